/*
 * Streams a file fetched from another service into a servlet response, either copied as is or,
 * when the accepted file type asks for conversion, saved into a per-request UUID folder under
 * user.dir/temp and then converted to PDF or XLSX before it is sent. Conversion output goes into a
 * sibling folder named by the MD5 of the downloaded bytes. On the PDF path, that folder acts as a
 * cache: identical content is converted only once. addMark sets Content-Length and may swap in a
 * watermarked copy, and buildResponse rewrites the file name's extension in Content-Disposition.
 * The UUID folder is deleted after each request, while MD5 folders stay until deleteCache removes
 * those older than seven days.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.jodconverter.office.OfficeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

/**
 * A Spring bean, so the converter and the office path are injected; the static helpers also work
 * without an instance, but both transferOrConvert methods need the bean.
 */
@Component
public class ResponseFileUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseFileUtil.class);

    /**
     * Appended to the user.dir system property, so every temp and cache folder lives under the
     * process working directory.
     */
    public static final String TEMP_FILE_DIR = "/temp";
    /**
     * Joined directly after a folder path and before a type string, so a file path reads folder +
     * "/temp." + type.
     */
    public static final String TEMP_FILE_PREFIX = "/temp.";

    public static final String FILE_LENGTH_HEADER = "Content-Length";
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String REGEX_FILETYPE = "\\.[a-zA-Z]*$";

    public static final String PDF_FILETYPE = ".pdf";
    /**
     * Group 1 is the name without its last extension; for the header attachment;
     * filename="report.docx", the lazy group stops before .docx, the lookahead accepts the closing
     * quote at the end, and the group yields report.
     */
    public static final String REGEX_FILENAME = "(?:filename=\"?)([^\"]+?)(?:\\.\\w+)?(?=\"?\\s*$)";
    public static final String XLSX_FILETYPE = ".xlsx";

    //缓存周期 7天 超过7天 删除旧缓存
    private static final long cacheTime = 86400000 * 7;

    /**
     * Falls back to an empty string when the property is not set; only the Excel conversion reads
     * it.
     */
    @Value("${hussar.docbase.officeHomeDir:}")
    private String libOfficePath;

    @Resource
    private LibreOfficePDFConvert libreOfficePDFConvert;

    /**
     * One digest instance is shared by all calls, which is why getFileMD5String is synchronized.
     */
    private static MessageDigest mMessageDigest = null;

    static {
        try {
            // Runs once at class load; if MD5 were unavailable the field would stay null.
            mMessageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the upstream body straight to the servlet output, wraps a copy failure in a
     * RuntimeException, and closes both streams in finally whether or not the copy worked.
     */
    public static void transferResponse(ClientHttpResponse clientHttpResponse, HttpServletResponse response) {
        try {
            StreamUtils.copy(Objects.requireNonNull(clientHttpResponse.getBody()), response.getOutputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                clientHttpResponse.getBody().close();
                response.getOutputStream().close();
            } catch (IOException e) {
                LOGGER.error("关闭输出流失败", e);
            }
        }
    }

    /**
     * Downloads to a UUID folder, hashes the bytes, and then either serves the cached PDF from the
     * MD5 folder or converts into it; both branches watermark, fix the headers, stream, and delete
     * only the UUID folder.
     */
    public void transferOrConvertResponse(ClientHttpResponse clientHttpResponse, HttpServletResponse response, AcceptFileType acceptFileType,
                                          String mark, String outputPath) {
        // Types that need no conversion skip all disk work and are piped through unchanged.
        if (!acceptFileType.getConvertFlag()) {
            transferResponse(clientHttpResponse, response);
        } else {
            FileOutputStream outtemp = null;
            // A fresh UUID per call keeps concurrent downloads of the same type from writing into
            // the same temp file.
            String dirFilePaths = System.getProperty("user.dir") + TEMP_FILE_DIR + File.separator + UUID.randomUUID();
            File dirFiletemp = new File(dirFilePaths);//可以是多级目录
            if (!dirFiletemp.exists() && dirFiletemp.mkdirs()) {
                LOGGER.info("创建临时文件夹成功");
            }
            // The download keeps its own type as its suffix, which the converter gets as its input
            // file.
            File filetemp = new File(dirFiletemp + TEMP_FILE_PREFIX + acceptFileType.getType());//文件夹里面,创建新的文件,用于存放临时文件
            try {
                outtemp = new FileOutputStream(filetemp);
                //获取文件流
                StreamUtils.copy(clientHttpResponse.getBody(), outtemp);
            } catch (IOException e) {
                LOGGER.error("文件下载失败", e);
                FileUtils.deleteQuietly(dirFiletemp);
                throw new RuntimeException(e);
            } finally {
                try {
                    if (outtemp != null) {
                        outtemp.close();
                    }
                } catch (IOException e) {
                    LOGGER.error("关闭输出流失败", e);
                }

            }
            //生成MD5
            String md5 = getFileMD5String(filetemp);
            // The hash names the shared cache folder, so two requests with byte-identical content
            // resolve to the same folder and the same temp.pdf.
            String dirFilePath = System.getProperty("user.dir") + TEMP_FILE_DIR + File.separator + md5;
            File dirFile = new File(dirFilePath);
            File result = new File(dirFilePath + TEMP_FILE_PREFIX + AcceptFileType.PDF.getType());
            //缓存过就直接从缓存中获取pdf
            if (result.exists()) {
                // A cache hit only checks that temp.pdf exists in the MD5 folder, then serves it
                // without converting again.
                FileInputStream inresult = null;
                try {
                    String path = result.getPath();
                    long orgLength = result.length();
                    LOGGER.info("转换后的文件路径：{}", result.getPath());
                    // Must run before the body is written, because it sets Content-Length and may
                    // return the path of a watermarked copy instead of the cached file.
                    path = addMark(path, mark, outputPath, response, orgLength);
                    response.setContentType("application/pdf");
                    // The header is only rewritten when one is already present on the response,
                    // which also keeps buildResponse from matching against null.
                    if (response.getHeader(CONTENT_DISPOSITION) != null) {
                        //重写文件名后缀
                        buildResponse(response, PDF_FILETYPE);
                    }
                    // Reads from the path addMark returned, which is the watermarked file when a
                    // mark was applied.
                    inresult = new FileInputStream(path);
                    StreamUtils.copy(inresult, response.getOutputStream());
                } catch (IOException e) {
                    LOGGER.error("文件转换失败", e);
                    throw new RuntimeException(e);
                } finally {
                    try {
                        if (inresult != null) {
                            inresult.close();
                        }
                        clientHttpResponse.getBody().close();
                        if (response.getOutputStream() != null) {
                            response.getOutputStream().close();
                        }
                        // Only the UUID download folder is removed here; the MD5 folder with
                        // temp.pdf is kept so later requests hit the cache.
                        LOGGER.info("删除临时文件夹");
                        //删除临时文件夹
                        FileUtils.deleteDirectory(dirFiletemp);
                    } catch (IOException e) {
                        LOGGER.error("关闭输出流失败", e);
                        FileUtils.deleteQuietly(dirFiletemp);
                    }
                }
            } else {
                // On a miss, the MD5 folder is created so the converter can write temp.pdf into
                // it; this file is exactly what later cache checks look for.
                if (!dirFile.exists() && dirFile.mkdirs()) {
                    LOGGER.info("创建临时文件夹成功");
                }
                File pdfFile = new File(dirFilePath + TEMP_FILE_PREFIX + AcceptFileType.PDF.getType());
                FileInputStream in = null;
                try {
                    // The converter's returned path, not pdfFile, is what gets watermarked and
                    // streamed.
                    String path = libreOfficePDFConvert.doDocToPdfLibre(filetemp, pdfFile);
                    // The length is read after conversion, so it is the size of the PDF actually
                    // written.
                    long orgLength = pdfFile.length();
                    LOGGER.info("转换后的文件路径：{}", path);
                    path = addMark(path, mark, outputPath, response, orgLength);
                    response.setContentType("application/pdf");
                    if (response.getHeader(CONTENT_DISPOSITION) != null) {
                        //重写文件名后缀
                        buildResponse(response, PDF_FILETYPE);
                    }

                    in = new FileInputStream(path);
                    StreamUtils.copy(in, response.getOutputStream());
                } catch (IOException | OfficeException e) {
                    LOGGER.error("文件转换失败", e);
                    throw new RuntimeException(e);
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        clientHttpResponse.getBody().close();
                        if (response.getOutputStream() != null) {
                            response.getOutputStream().close();
                        }
                        LOGGER.info("删除临时文件夹");
                        //删除临时文件夹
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
     * Replaces Content-Disposition with an attachment header whose name keeps the original base
     * name and takes the new extension, such as report.docx becoming
     * attachment;filename=report.pdf.
     */
    private void buildResponse(HttpServletResponse response, String type) {
        String header = response.getHeader(CONTENT_DISPOSITION);
        LOGGER.info("Content-Disposition:{}", header);
        Pattern pattern = Pattern.compile(REGEX_FILENAME);
        // The caller checks that the header exists first, so header is not null here.
        Matcher matcher = pattern.matcher(header);
        String replaced="";
        if (matcher.find()) {
            replaced = "attachment;filename=" + matcher.group(1) + type;
        }
        // When the pattern finds no file name, the response still gets a usable name, unknown
        // followed by the new extension.
        if(replaced.isEmpty()){
            replaced = "attachment;filename=unknown"+type;
        }
        LOGGER.info("Content-Disposition replaced:{}", replaced);
        response.setHeader(CONTENT_DISPOSITION, replaced);
    }

    /**
     * Follows the same download, hash and cleanup steps as the PDF path, but there is no cache
     * check: the sheet is converted to temp.xlsx in the MD5 folder on every call.
     */
    public void transferOrConvertResponseExcel(ClientHttpResponse clientHttpResponse, HttpServletResponse response, AcceptFileType acceptFileType,
                                               String mark, String outputPath) {
        if (!acceptFileType.getConvertFlag()) {
            transferResponse(clientHttpResponse, response);
        } else {
            FileOutputStream outtemp = null;
            String dirFilePaths = System.getProperty("user.dir") + TEMP_FILE_DIR + File.separator + UUID.randomUUID();
            File dirFiletemp = new File(dirFilePaths);//可以是多级目录
            if (!dirFiletemp.exists() && dirFiletemp.mkdirs()) {
                LOGGER.info("创建临时文件夹成功");
            }
            File filetemp = new File(dirFiletemp + TEMP_FILE_PREFIX + acceptFileType.getType());//文件夹里面,创建新的文件,用于存放临时文件

            try {
                outtemp = new FileOutputStream(filetemp);
                //获取文件流
                StreamUtils.copy(clientHttpResponse.getBody(), outtemp);
            } catch (IOException e) {
                LOGGER.error("文件下载失败", e);
                FileUtils.deleteQuietly(dirFiletemp);
                throw new RuntimeException(e);
            } finally {
                try {
                    if (outtemp != null) {
                        outtemp.close();
                    }
                } catch (IOException e) {
                    LOGGER.error("关闭输出流失败", e);
                }

            }
            //生成MD5
            String md5 = getFileMD5String(filetemp);
            // The output lands in the MD5 folder, so a later call with the same bytes overwrites
            // the same temp.xlsx.
            String dirFilePath = System.getProperty("user.dir") + TEMP_FILE_DIR + File.separator + md5;
            File dirFile = new File(dirFilePath);
            if (!dirFile.exists() && dirFile.mkdirs()) {
                LOGGER.info("创建临时文件夹成功");
            }
            File xlsxFile = new File(dirFilePath + TEMP_FILE_PREFIX + AcceptFileType.XLSX.getType());
            FileInputStream in = null;
            try {
                // Takes plain paths and the injected office directory rather than File objects.
                LibreOfficeExcelConverter.convertXlsToXlsx(filetemp.getPath(), xlsxFile.getPath(), libOfficePath);
                String path = xlsxFile.getPath();
                long orgLength = xlsxFile.length();
                LOGGER.info("转换后的文件路径：{}", path);
                // With a mark, addMark tries to load the file as a PDF; if that throws, the error
                // is logged and the unmarked path and original length come back.
                path = addMark(path, mark, outputPath, response, orgLength);
                // Sent as a generic binary type, while the name's extension is rewritten to .xlsx
                // below.
                response.setContentType("application/octet-stream");
                if (response.getHeader(CONTENT_DISPOSITION) != null) {
                    //重写文件名后缀
                    buildResponse(response, XLSX_FILETYPE);
                }
                in = new FileInputStream(path);
                StreamUtils.copy(in, response.getOutputStream());
            } catch (IOException | OfficeException e) {
                LOGGER.error("文件转换失败", e);
                throw new RuntimeException(e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    clientHttpResponse.getBody().close();
                    if (response.getOutputStream() != null) {
                        response.getOutputStream().close();
                    }
                    LOGGER.info("删除临时文件夹");
                    //删除临时文件夹
                    FileUtils.deleteDirectory(dirFiletemp);
                } catch (IOException e) {
                    LOGGER.error("关闭输出流失败", e);
                    FileUtils.deleteQuietly(dirFiletemp);
                }
            }
        }
    }

    /**
     * Returns the path to stream and always sets Content-Length to the matching size, either the
     * original file's or the watermarked copy's.
     */
    private static String addMark(String path, String mark, String outputPath, HttpServletResponse response, Long orgLength) {
        // A null or empty mark skips all PDF work and leaves path and length unchanged.
        if (StringUtils.isNotEmpty(mark)) {
            PDDocument document = null;
            try {
                //文件路径
                File file = new File(path);
                //字体大小
                float fontSize = 13;
                //间隔
                int rowSpace = 150;
                int colSpace = 150;
                // Loads the whole PDF into memory; every page is changed in this one document
                // before it is saved once.
                document = PDDocument.load(file);
                // Lets an encrypted source be saved without its encryption, so the marked copy can
                // be written.
                document.setAllSecurityToBeRemoved(true);
                for (PDPage page : document.getPages()) {
                    // APPEND draws over the existing page content, and the final true resets the
                    // graphics state so earlier page transforms do not skew the marks.
                    PDPageContentStream stream = new PDPageContentStream(document, page,
                            PDPageContentStream.AppendMode.APPEND, true, true);
                    stream.saveGraphicsState();
                    //获取字体文件
                    PDFont font = PDType0Font.load(document, ResponseFileUtil.class.getResourceAsStream("/fonts/AlibabaPuHuiTi-2-55-Regular.ttf"), true);

                    // An extended graphics state is applied before the text is drawn, inside the
                    // saved state that is restored after endText.
                    PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
                    graphicsState.setAlphaSourceFlag(true);
                    stream.setGraphicsStateParameters(graphicsState);
                    //设置颜色
                    stream.setNonStrokingColor(200, 200, 200);
                    // One text object holds every copy of the mark on the page; each copy is
                    // placed by its own text matrix, not by line offsets.
                    stream.beginText();
                    stream.setFont(font, fontSize);
                    //左下角
                    stream.newLineAtOffset(0, -15);
                    // The loop bounds come from the media box in PDF units, so larger pages get
                    // more copies.
                    float pageHeight = page.getMediaBox().getHeight();
                    float pageWidth = page.getMediaBox().getWidth();
                    // On a 595 by 842 page, rows sit at h = 10, 160, 310, 460, 610 and 760, and
                    // columns at w = -10, 140, 290, 440 and 590, giving 30 copies, each turned
                    // 0.45 radians about its own origin.
                    for (int h = 10; h < pageHeight; h += rowSpace) {
                        //根据水印位置参数设置循环逻辑，此处为了让水印占满整个页面
                        for (int w = -10; w < pageWidth; w += colSpace) {
                            //旋转  每个水印旋转方向统一
                            stream.setTextMatrix(Matrix.getRotateInstance(0.45, w, h));
                            //水印内容
                            stream.showText(mark);
                        }
                    }
                    stream.endText();
                    stream.restoreGraphicsState();
                    stream.close();
                    LOGGER.info("第：{}页水印添加完成", document.getPages().indexOf(page));
                }

                LOGGER.info("水印添加完成");
                long current = System.currentTimeMillis();

                //创建输出文件夹
                String fileOutPath = outputPath + File.separator + "markPdf";
                // mkdir creates only the last level, so outputPath itself must already exist for
                // the save below to succeed.
                File file1 = new File(fileOutPath);
                if (!file1.exists()) {
                    file1.mkdir();
                }
                // The watermarked copy is named by the current time in milliseconds and a random UUID
                // and is written outside the MD5 cache, so the cached PDF stays unmarked.
                String outPath = fileOutPath + File.separator + current + "_" + UUID.randomUUID() + ".pdf";
                // The save target is a new file each time, so concurrent requests never write to
                // the same output.
                file1 = new File(outPath);
                document.save(file1);
                LOGGER.info("pdf输出完成");
                // The document is closed here on success; the catch closes it quietly when any
                // step fails.
                document.close();

                /**设置response Content-Length*/
                orgLength = file1.length();

                // From here on, the caller streams the watermarked copy instead of the converted
                // file.
                path = outPath;

                LOGGER.info("添加水印成功,水印pdf；路径：{}", path);
            } catch (Exception ex) {
                // On any failure, path and orgLength keep their incoming values, so the unmarked
                // file is served with its own size.
                LOGGER.error("添加水印失败", ex);
                IOUtils.closeQuietly(document);
            }
        }

        /**设置response Content-Length*/
        response.setHeader(FILE_LENGTH_HEADER, String.valueOf(orgLength));

        return path;
    }

    /**
     * Streams the file through the shared digest in 1 KB chunks; digest() returns the hash and
     * resets the instance for the next caller.
     */
    public static synchronized String getFileMD5String(File file) {
        InputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            // read returns -1 at the end of the file, which stops the loop; an empty file yields
            // the MD5 of empty input.
            while ((length = fis.read(buffer, 0, 1024)) > 0) {
                mMessageDigest.update(buffer, 0, length);
            }
            // The signum of 1 keeps the value positive, and toString(16) drops leading zeros, so
            // the hex name can be shorter than 32 characters.
            return new BigInteger(1, mMessageDigest.digest()).toString(16);
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable file yields null, which the callers put straight into the cache folder
            // path.
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LOGGER.error("关闭输出流失败", e);
                }
            }
        }
    }

    /**
     * Only folders directly under user.dir/temp are considered. Each one whose creation time is
     * older than the cutoff is deleted with its content, and any error is printed and that folder
     * skipped.
     */
    public static void deleteCache() {
        // This is the same root that holds both the UUID download folders and the MD5 cache
        // folders, so both kinds are subject to the age cutoff.
        String path = System.getProperty("user.dir") + ResponseFileUtil.TEMP_FILE_DIR;
        File file = new File(path);
        // cacheTime is computed in int arithmetic as 604,800,000 ms, which is below
        // Integer.MAX_VALUE, so the cutoff is exactly seven days before now.
        long cutoffMillis = System.currentTimeMillis() - cacheTime;
        if (!file.exists()) {
            return;
        }

        // Plain files at this level are left alone; only folders are checked.
        for (File f : file.listFiles()) {
            if (f.isDirectory()) {
                try {
                    Path filePath = f.toPath();
                    BasicFileAttributes attributes = Files.readAttributes(filePath, BasicFileAttributes.class);

                    // 删除创建时间早于7天的文件夹及其中的文件
                    if (attributes.creationTime().toMillis() < cutoffMillis) {
                        // Removes the folder and everything in it, including any cached temp.pdf
                        // or temp.xlsx, so the next request for that content converts again.
                        FileUtils.deleteDirectory(f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
