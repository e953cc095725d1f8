/*
 * Sends the body of a client HTTP response to a servlet response, either unchanged or after
 * converting it to PDF with LibreOffice. transferOrConvertResponse checks the file type's convert
 * flag and hands unconverted types to transferResponse. For convertible types it saves the body to
 * a per-call temporary directory, converts the file and streams the resulting PDF back. Both paths
 * close the client body and the servlet output stream when they finish, so the caller cannot write
 * more afterwards.
 */
package com.garnedor.idpfilepreview.start.util;

import com.garnedor.idp.common.enums.doc.AcceptFileType;
import com.garnedor.idp.common.util.file.IDPLibreOfficePDFConvert;
import com.garnedor.idpfilepreview.start.config.IDPFilePreviewAutoConfigure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.jodconverter.office.OfficeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;

public class IDPResponseFileUtil {

    /**
     * Records conversion progress and any failures while closing streams or cleaning up.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(IDPResponseFileUtil.class);

    public static final String FILE_LENGTH_HEADER = "Content-Length";

    /**
     * Appended to a base directory read from a system property, and then a UUID subdirectory is
     * added.
     */
    public static final String TEMP_FILE_DIR = "/temp";

    /**
     * Joined directly onto the directory path, so a type value t gives a file named temp.t inside
     * that directory.
     */
    public static final String TEMP_FILE_PREFIX = "/temp.";

    /**
     * 将客户端响应的输入流直接写入响应结果
     *
     * @param clientResponse ClientHttpResponse
     * @param response HttpServletResponse
     * @return void
     */
    public static void transferResponse(ClientHttpResponse clientResponse, HttpServletResponse response) {
        try {
            // requireNonNull raises an exception before copying if the client body is null.
            StreamUtils.copy(Objects.requireNonNull(clientResponse.getBody()), response.getOutputStream());
        } catch (IOException e) {
            // The IO failure is rethrown unchecked, but the finally block still closes both
            // streams.
            throw new RuntimeException(e);
        } finally {
            try {
                clientResponse.getBody().close();
                response.getOutputStream().close();
            } catch (IOException e) {
                LOGGER.error(IDPFilePreviewAutoConfigure.decode(""), e);
            }
        }
    }

    /**
     * 根据文件类型判断是否需要转换
     *
     * @param clientResponse ClientHttpResponse
     * @param response HttpServletResponse
     * @param fileType AcceptFileType
     * @return void
     */
    public static void transferOrConvertResponse(ClientHttpResponse clientResponse,
                                                 HttpServletResponse response,
                                                 AcceptFileType fileType) {
        // 文件不需要转换直接返回
        if (!fileType.getConvertFlag()) {
            // Returning here means no temporary directory is created for types that need no
            // conversion.
            transferResponse(clientResponse, response);
            return;
        }

        // 在 temp 下面创建随机目录. 如果目录存在则不创建
        String tempDirPath = System.getProperty(IDPFilePreviewAutoConfigure.decode("")) + TEMP_FILE_DIR
                + File.separator + UUID.randomUUID();
        // A fresh UUID for each call keeps concurrent conversions in separate directories, and
        // success of mkdirs is only logged.
        File tempDir = new File(tempDirPath);
        if (!tempDir.exists()) {
            // 创建目录
            boolean createFlag = tempDir.mkdirs();
            if (createFlag) {
                LOGGER.info(IDPFilePreviewAutoConfigure.decode(""));
            }
        }
        // The source file and the PDF share one directory, so deleting that directory removes
        // both.
        File srcFile = new File(tempDirPath + TEMP_FILE_PREFIX + fileType.getType());
        File pdfFile = new File(tempDirPath + TEMP_FILE_PREFIX + AcceptFileType.PDF.getType());
        FileOutputStream outStream = null;
        FileInputStream inStream = null;

        try {
            // 文件转字节流保存到服务器
            outStream = new FileOutputStream(srcFile);
            // The whole body is written to disk before the converter reads the source file.
            StreamUtils.copy(clientResponse.getBody(), outStream);

            // 使用libre转换
            String pdfFilePath = IDPLibreOfficePDFConvert.doDocToPdfLibre(srcFile, pdfFile);
            LOGGER.info(IDPFilePreviewAutoConfigure.decode(""), pdfFilePath);

            // 将转换好的PDF文件重新读取到响应结果
            response.setContentType(IDPFilePreviewAutoConfigure.decode(""));
            // Headers are set before any bytes are written, since they cannot change once the
            // output is committed.
            response.setHeader(FILE_LENGTH_HEADER, String.valueOf(pdfFile.length()));
            inStream = new FileInputStream(pdfFilePath);
            StreamUtils.copy(inStream, response.getOutputStream());
        } catch (IOException | OfficeException e) {
            LOGGER.error(IDPFilePreviewAutoConfigure.decode(""), e);
            // The error is logged and rethrown unchecked, while the finally block still releases
            // streams and temporary files.
            throw new RuntimeException(e);
        } finally {
            try {
                if (null != outStream) {
                    outStream.close();
                }
                if (null != inStream) {
                    inStream.close();
                }
                clientResponse.getBody().close();
                if (response.getOutputStream() != null) {
                    response.getOutputStream().close();
                }
                // Each stream is closed first, and then the whole temporary directory is deleted
                // recursively.
                LOGGER.info(IDPFilePreviewAutoConfigure.decode(""));
                // 删除指定目录及其下所有文件，包括目录
                FileUtils.deleteDirectory(tempDir);
            } catch (IOException e) {
                LOGGER.error(IDPFilePreviewAutoConfigure.decode(""), e);
                // If a close or the recursive delete throws, deleteQuietly attempts removal again
                // without raising a new exception.
                FileUtils.deleteQuietly(tempDir);
            }
        }
    }
}
