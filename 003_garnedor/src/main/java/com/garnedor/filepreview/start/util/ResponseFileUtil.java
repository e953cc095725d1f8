/*
 * Sends a file fetched by an HTTP client call to a servlet response, either unchanged or converted
 * to PDF first. transferOrConvertResponse checks the file type's convert flag. When the flag is
 * false it hands off to transferResponse, which copies the body and closes both streams. When it
 * is true, it saves the body into a new per-call temp directory, runs the LibreOffice conversion,
 * sends the resulting PDF with a length header, then closes the streams and deletes the directory.
 * Both paths close the servlet output stream, so callers cannot write to the response afterwards.
 */
package com.garnedor.filepreview.start.util;

import com.garnedor.filepreview.start.config.FilePreviewAutoConfigure;
import com.garnedor.filepreview.start.config.RestTemplateConfig;
import com.garnedor.idp.common.enums.doc.AcceptFileType;
import com.garnedor.idp.common.util.file.LibreOfficePDFConvert;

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

/**
 * 响应文件转换公共方法
 */
public class ResponseFileUtil {

    /**
     * 输出文件长度
     */
    public static final String FILE_LENGTH_HEADER = "Content-Length";

    /**
     * 临时文件的前缀
     */
    public static final String TEMP_FILE_PREFIX = "/temp.";

    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseFileUtil.class);

    /**
     * 文件下载时,临时文件存放的目录
     */
    public static final String TEMP_FILE_DIR = "/temp";

    /**
     * 转换或转发文件
     *
     * @param response 响应流
     * @param httpResponse http相应流
     * @param fileType 需转换文件类型
     */
    public static void transferOrConvertResponse(ClientHttpResponse response, HttpServletResponse httpResponse, AcceptFileType fileType) {

        // The file type's convert flag alone picks the path; a null fileType throws
        // NullPointerException here.
        if (!fileType.getConvertFlag()) {

            // 不需要转换文件的格式，直接传输
            transferResponse(response, httpResponse);

        } else {

            // 创建临时文件夹 临时文件地址为 : .../temp/uuid
            String tempDirPath = System.getProperty(RestTemplateConfig.decrypt("")) + TEMP_FILE_DIR
                    + File.separator + UUID.randomUUID();
            // A random UUID subdirectory keeps concurrent calls apart: source and target become
            // <base>/temp/<uuid>/temp.<type> and <base>/temp/<uuid>/temp.pdf.
            File tempFileDir = new File(tempDirPath);
            // The mkdirs result only drives the log line; if creation fails, opening the source
            // stream below throws IOException.
            if (!tempFileDir.exists()) {
                // 不存在目录则创建
                if (tempFileDir.mkdirs()) {
                    LOGGER.info(FilePreviewAutoConfigure.decode(""));
                }
            }

            // 转换的源文件
            File sourceFile = new File(tempDirPath + TEMP_FILE_PREFIX + fileType.getType());
            // 转换后的pdf文件
            File targetFile = new File(tempDirPath + TEMP_FILE_PREFIX + AcceptFileType.PDF.getType());

            // Both streams are declared outside the try so the finally block can close whichever
            // ones were opened; null means the stream was never opened.
            FileOutputStream fos = null;
            FileInputStream fis = null;

            try {

                // 接收到的输入流写入临时文件
                fos = new FileOutputStream(sourceFile);
                // 接收输入文件
                StreamUtils.copy(response.getBody(), fos);
                // 调用 libreOffice 进行转换
                String targetPdfPath = LibreOfficePDFConvert.doDocToPdfLibre(sourceFile, targetFile);
                LOGGER.info(RestTemplateConfig.decrypt(""), targetPdfPath);

                // 传递转换后的pdf
                httpResponse.setContentType(FilePreviewAutoConfigure.decode(""));
                // The length is taken from targetFile, while the body is read from the path the
                // converter returns.
                httpResponse.setHeader(FILE_LENGTH_HEADER, String.valueOf(targetFile.length()));
                fis = new FileInputStream(targetPdfPath);
                StreamUtils.copy(fis, httpResponse.getOutputStream());

            } catch (IOException | OfficeException e) {
                LOGGER.error(RestTemplateConfig.decrypt(""), e);
                // IO and office failures are logged and rethrown unchecked; the finally block
                // still runs cleanup.
                throw new RuntimeException(e);
            } finally {
                try {
                    // 关闭流
                    if (fos != null) {
                        fos.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                    // The upstream body is closed on success and failure alike; an IOException
                    // here skips the normal delete and falls to the quiet delete below.
                    response.getBody().close();
                    if (httpResponse.getOutputStream() != null) {
                        httpResponse.getOutputStream().close();
                    }
                    LOGGER.info(FilePreviewAutoConfigure.decode(""));
                    // 删除临时文件
                    FileUtils.deleteDirectory(tempFileDir);
                } catch (IOException e) {
                    LOGGER.error(RestTemplateConfig.decrypt(""), e);
                    // deleteQuietly suppresses its own errors, so a cleanup failure never replaces
                    // the original exception.
                    FileUtils.deleteQuietly(tempFileDir);
                }
            }

        }

    }

    /**
     * 转发文件的响应
     *
     * @param response 响应流
     * @param httpResponse http相应流
     */
    public static void transferResponse(ClientHttpResponse response, HttpServletResponse httpResponse) {
        try {
            // 将响应体的流传输到调用方
            StreamUtils.copy(Objects.requireNonNull(response.getBody()), httpResponse.getOutputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // 关闭流
                response.getBody().close();
                // Close failures are only logged, so a successful copy is not turned into an
                // error.
                httpResponse.getOutputStream().close();
            } catch (IOException e) {
                LOGGER.error(FilePreviewAutoConfigure.decode(""), e);
            }
        }
    }

}
