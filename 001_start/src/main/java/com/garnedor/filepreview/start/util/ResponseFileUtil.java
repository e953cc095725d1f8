/*
 * Streams a proxied HTTP response body to the servlet response, either unchanged or, for types
 * flagged for conversion, as a PDF that is cached on disk. Conversion first writes the body into a
 * UUID-named folder under user.dir/temp and hashes it with MD5. A folder named by that hash holds
 * temp.pdf: if the file is already there it is streamed directly, otherwise LibreOfficePDFConvert
 * produces it first. The UUID folder is removed afterwards while the MD5 folder stays as a cache
 * entry, and deleteCache later removes folders created more than a week earlier. One shared
 * MessageDigest serves every hash call.
 */
package com.garnedor.filepreview.start.util;

import com.garnedor.filepreview.start.enums.AcceptFileType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.jodconverter.office.OfficeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;

/**
 * 文件工具类
 *
 */
public class ResponseFileUtil {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseFileUtil.class);

    /**
     * 转换临时文件夹位置
     */
    public static final String TEMP_FILE_DIR = "/temp";

    /**
     * 转换临时文件名前缀
     */
    public static final String TEMP_FILE_PREFIX = "/temp.";

    /**
     * 文件长度head名
     */
    public static final String FILE_LENGTH_HEADER = "Content-Length";

    /**
     * Content-Disposition
     */
    public static final String CONTENT_DISPOSITION = "Content-Disposition";

    /**
     * 正则表达式,过滤字符串中的文件类型
     */
    public static final String REGEX_FILETYPE = "\\.[a-zA-Z]*(?=\"?$)";

    /**
     * PDF文件类型
     */
    public static final String PDF_FILETYPE = ".pdf";

    /**
     * 缓存时间，一周
     */
    private static final long cacheTime = 1000 * 60 * 60 * 24 * 7;

    /**
     * MD5获取
     */
    private static MessageDigest mMessageDigest = null;

    static {
        try {
            // Created once and shared; getFileMD5String is synchronized because the digest keeps
            // state between update and digest calls.
            mMessageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * 文件流直接输出
     * @param clientHttpResponse 代理请求响应
     * @param response 响应
     */
    public static void transferResponse(ClientHttpResponse clientHttpResponse, HttpServletResponse response) {
        try {
            // Copies the body as-is and sets no headers here.
            StreamUtils.copy(Objects.requireNonNull(clientHttpResponse.getBody()), response.getOutputStream());
        } catch (IOException e) {
            // IO failures are rethrown unchecked, and the finally block still closes both streams.
            throw new RuntimeException(e);
        } finally {
            try {
                clientHttpResponse.getBody().close();
                response.getOutputStream().close();
            } catch (IOException e) {
                // A failure while closing is only logged, so it never hides the copy result.
                ResponseFileUtil.LOGGER.error("关闭输出流失败", e);
            }
        }
    }

    /**
     * 转换或直接输出
     * @param clientHttpResponse 代理请求响应
     * @param response 响应
     * @param acceptFileType 文件类型
     */
    public static void transferOrConvertResponse(ClientHttpResponse clientHttpResponse, HttpServletResponse response, AcceptFileType acceptFileType) {
        // acceptFileType must be non-null here, since its flag is unboxed immediately.
        if(!acceptFileType.getConvertFlag()){
            transferResponse(clientHttpResponse, response);
        } else {
            FileOutputStream outtemp = null;
            /* 代理请求下载的文件目录*/
            String dirFilePaths = System.getProperty("user.dir") + TEMP_FILE_DIR + File.separator + UUID.randomUUID();
            // A random UUID folder per call keeps concurrent downloads of the same content from
            // writing to the same temp file.
            File dirFiletemp = new File(dirFilePaths);
            if (!dirFiletemp.exists()) {
                if(dirFiletemp.mkdirs()) {
                    LOGGER.info("创建临时文件夹成功");
                }
            }

            // For DOCX the download lands at user.dir/temp/<uuid>/temp.docx.
            File filetemp = new File(dirFiletemp + TEMP_FILE_PREFIX + acceptFileType.getType());
            try {
                outtemp = new FileOutputStream(filetemp);
                StreamUtils.copy(clientHttpResponse.getBody(), outtemp);
            } catch (IOException e) {
                LOGGER.error("文件下载失败", e);
                // On a failed download the UUID folder is removed before rethrowing, so no partial
                // file is left to hash.
                FileUtils.deleteQuietly(dirFiletemp);
                throw new RuntimeException(e);
            } finally {
                try {
                    if(outtemp!=null) {
                        outtemp.close();
                    }
                } catch (IOException e) {
                    LOGGER.error("关闭输出流失败", e);
                }
            }
            // The hash is based on content alone, so identical documents from different requests
            // or with different filenames share one cached PDF.
            String md5 = ResponseFileUtil.getFileMD5String(filetemp);
            String dirFilePath = System.getProperty("user.dir") + TEMP_FILE_DIR + File.separator + md5;
            // 已经有转换文件
            File dirFile = new File(dirFilePath);
            File result = new File(dirFilePath + TEMP_FILE_PREFIX + AcceptFileType.PDF.getType());
            // An existing temp.pdf in the MD5 directory counts as a finished conversion, and is
            // streamed without converting again.
            if (result.exists()) {
                FileInputStream inresult = null;
                try {
                    LOGGER.info("转换后的文件路径：{}", result.getPath());
                    response.setContentType(MediaType.APPLICATION_PDF_VALUE);
                    // REGEX_FILETYPE matches a final dot-plus-letters run that is followed only by
                    // an optional closing quote, so attachment; filename="a.docx" becomes
                    // attachment; filename="a.pdf". The header is rewritten only if one was
                    // already set on the response.
                    if(response.getHeader(CONTENT_DISPOSITION) != null) {
                        // Content-Disposition
                        response.setHeader(CONTENT_DISPOSITION
                                , response.getHeader(CONTENT_DISPOSITION).replaceAll(REGEX_FILETYPE, PDF_FILETYPE));
                    }
                    // Length comes from the cached file, matching exactly the bytes copied next.
                    response.setHeader(FILE_LENGTH_HEADER, String.valueOf(result.length()));
                    inresult = new FileInputStream(result);
                    StreamUtils.copy(inresult, response.getOutputStream());
                } catch (IOException e) {
                    LOGGER.error("文件转换失败", e);
                    throw new RuntimeException(e);
                } finally {
                    try {
                        if(inresult!=null) {
                            inresult.close();
                        }
                        // The upstream body was already fully read into the temp file; it is
                        // closed here as well.
                        clientHttpResponse.getBody().close();
                        if (response.getOutputStream() != null){
                            response.getOutputStream().close();
                        }
                        LOGGER.info("删除临时文件夹");
                        // Only the UUID download folder is deleted; the MD5 folder with temp.pdf
                        // remains as the cache entry.
                        FileUtils.deleteDirectory(dirFiletemp);
                    } catch (IOException e) {
                        LOGGER.error("关闭输出流失败", e);
                        FileUtils.deleteQuietly(dirFiletemp);
                    }
                }
            } else {
                // Ensures pdfFile's parent folder exists before the converter is given that path.
                if(!dirFile.exists()){
                    if(dirFile.mkdirs()) {
                        LOGGER.info("创建临时文件夹成功");
                    }
                }
                File pdfFile =  new File(dirFilePath + TEMP_FILE_PREFIX + AcceptFileType.PDF.getType());
                FileInputStream in = null;
                try {
                    // The returned path is what gets streamed, while Content-Length is taken from
                    // pdfFile, so both must refer to the same file.
                    String path = LibreOfficePDFConvert.doDocToPdfLibre(filetemp, pdfFile);
                    LOGGER.info("转换后的文件路径：{}", path);
                    response.setContentType(MediaType.APPLICATION_PDF_VALUE);
                    if(response.getHeader(CONTENT_DISPOSITION) != null) {
                        // Content-Disposition
                        response.setHeader(CONTENT_DISPOSITION
                                , response.getHeader(CONTENT_DISPOSITION).replaceAll(REGEX_FILETYPE, PDF_FILETYPE));
                    }
                    response.setHeader(FILE_LENGTH_HEADER, String.valueOf(pdfFile.length()));
                    in = new FileInputStream(path);
                    StreamUtils.copy(in, response.getOutputStream());
                } catch (IOException | OfficeException e) {
                    LOGGER.error("文件转换失败", e);
                    throw new RuntimeException(e);
                } finally {
                    try {
                        if(in!=null) {
                            in.close();
                        }
                        clientHttpResponse.getBody().close();
                        if (response.getOutputStream() != null){
                            response.getOutputStream().close();
                        }
                        LOGGER.info("删除临时文件夹");
                        // Cleanup mirrors the cached branch: the download folder goes and the
                        // newly created MD5 folder is kept.
                        FileUtils.deleteDirectory(dirFiletemp);
                    } catch (IOException e) {
                        LOGGER.error("关闭输出流失败", e);
                        FileUtils.deleteQuietly(dirFiletemp);
                    }
                }
            }
        }
    }

    /**
     * 查询文件的MD5
     * @param file 文件
     * @return md5
     */
    public static synchronized String getFileMD5String(File file) {
        try {
            InputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            // Reads in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
            while ((length = fis.read(buffer, 0, 1024)) >0) {
                mMessageDigest.update(buffer, 0, length);
            }
            fis.close();
            // digest() also resets the shared digest for the next call. BigInteger with signum 1
            // treats the 16 bytes as positive, and toString(16) drops leading zeros, so a hash
            // whose first byte is 0x0f yields 31 hex characters rather than 32.
            return new BigInteger(1, mMessageDigest.digest()).toString(16);
        } catch (IOException e) {
            e.printStackTrace();
            // Returns null when the file cannot be read.
            return null;
        }
    }

    /**
     * 删除缓存
     */
    public static void deleteCache(){
        String path = System.getProperty("user.dir") + TEMP_FILE_DIR;
        File file = new File(path);
        // Cutoff is now minus seven days, 604,800,000 ms; that product stays below the int limit
        // of 2,147,483,647.
        long cutoffMillis = System.currentTimeMillis()-cacheTime;
        if (!file.exists()) {
            return;
        }
        for(File f:file.listFiles()){
            // Only directories are examined, which covers both the UUID download folders and the
            // MD5 cache folders.
            if(f.isDirectory()){
                try {
                    Path filePath = f.toPath();
                    BasicFileAttributes attributes= Files.readAttributes(filePath, BasicFileAttributes.class);
                    long createMillis = attributes.creationTime().toMillis();
                    // Age is measured from creation time, so a cached PDF is removed once its
                    // folder is over a week old even if it was served recently.
                    if(createMillis < cutoffMillis) {
                        FileUtils.deleteDirectory(f);
                    }
                } catch (Exception e) {
                    // A failure on one folder is printed and the loop goes on with the remaining
                    // ones.
                    e.printStackTrace();
                }
            }
        }
    }
}
