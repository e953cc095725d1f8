/*
 * Serves file previews under /htszPreview in three flows. The proxy flow decodes a Base64 URL,
 * checks its host against proxyHosts, and streams the remote body through ResponseFileUtil while
 * the upstream connection is still open. The local flow confines the requested path to previewDir,
 * can first convert it to PDF with LibreOfficePDFConvert, then answers either a byte range or the
 * whole file. The OFD flow converts an uploaded file to PDF in memory before writing it. The two
 * injected settings are the only shared state, and the local flow is synchronized, so one local
 * preview runs at a time on this singleton.
 */
package com.garnedor.filepreview.start.controller;

import com.garnedor.filepreview.start.enums.AcceptFileType;
import com.garnedor.filepreview.start.util.LibreOfficePDFConvert;
import com.garnedor.filepreview.start.util.ResponseFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.jodconverter.office.OfficeException;
import org.ofdrw.converter.ConvertHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * <p>
 *  文件预览
 * </p>
 */
@RestController
@RequestMapping("/htszPreview")
@ConditionalOnWebApplication
public class WkPreviewController {

    @Resource
    private RestTemplate downloadProxyTemplate;

    /**
     * 允许代理请求的主机
     */
    @Value("${hussar.docbase.proxyHosts:}")
    private List<String> proxyHosts;

    /**
     * 允许预览的本地文件目录，为空时为工作目录
     */
    @Value("${hussar.docbase.previewDir:}")
    private String previewDir;

    private static final Logger LOGGER = LoggerFactory.getLogger(WkPreviewController.class);

    @GetMapping("/test")
    public String getPostList() throws OfficeException {
        File docFile = new File("F:\\360MoveData\\Users\\HP\\Desktop\\附件预览方案 .doc");
        File pdfFile = new File("F:\\360MoveData\\Users\\HP\\Desktop\\用户管理.pdf");
        // Prints whatever doDocToPdfLibre returns. The local preview flow treats that value as the
        // path of the converted file.
        System.out.println(LibreOfficePDFConvert.doDocToPdfLibre(docFile, pdfFile));
        // Sent as plain response text, not as a view name, because the class is a @RestController.
        return "index";
    }
    /**
     * 代理请求文件
     * @param url base64编码的url
     */
    @GetMapping("/proxy")
    public void getPostList(@RequestParam String url, HttpServletResponse response) {
        long start = System.currentTimeMillis();
        LOGGER.info("==========代理请求文件===========");
        // The basic decoder throws IllegalArgumentException on invalid Base64. The bytes become
        // text in the platform default charset.
        byte[] decodedBytes = Base64.getDecoder().decode(url);
        url = new String(decodedBytes);
        // The host is compared exactly, without the port. A relative URI has a null host and is
        // rejected unless the list holds null. URI.create throws on malformed input.
        if (!proxyHosts.contains(URI.create(url).getHost())) {
            throw new RuntimeException("不允许代理的地址：" + url);
        }

        // Runs while the upstream response is open. It returns false when a header is missing or
        // the type is not accepted, and true once the body is written.
        ResponseExtractor<Boolean> responseExtractor = clientHttpResponse -> {
            // 填入响应头
            HttpHeaders headers = clientHttpResponse.getHeaders();
            // Copies every upstream header, but only the first value of each. This happens before
            // the checks, so rejected downloads still have headers set before the exception below.
            headers.forEach((key, value) -> {
                response.setHeader(key, value.get(0));
            });

            // 提取文件类型
            ContentDisposition contentDisposition = headers.getContentDisposition();
            if (contentDisposition == null) {
                return false;
            }

            MediaType contentType = headers.getContentType();
            if (contentType == null) {
                return false;
            }
            // A null result means the content type and disposition match no accepted preview type.
            AcceptFileType acceptFileType =
                    AcceptFileType.getAcceptFileType(contentType.toString(), contentDisposition);
            if (acceptFileType == null) {
                return false;
            }
            LOGGER.info("文件类型："+acceptFileType.getContentType());
            LOGGER.info("文件大小："+headers.getContentLength());
            // Writes the preview here because the upstream body stream is only readable inside the
            // extractor.
            ResponseFileUtil.transferOrConvertResponse(clientHttpResponse, response, acceptFileType);
            return true;
        };
        Boolean execute = downloadProxyTemplate.execute(
                url,
                HttpMethod.GET,
                null,
                responseExtractor
        );
        // Boolean.TRUE.equals also treats a null result from execute as failure.
        if (Boolean.TRUE.equals(execute)) {
            LOGGER.info("文件下载成功");
            LOGGER.info(response.getContentType());
        } else {
            throw new RuntimeException("文件下载失败, 请检查文件类型是否支持预览");
        }
        long end = System.currentTimeMillis();
        System.out.println("耗时："+(end-start)+"ms");
    }

    /**
     * 预览本地文件，支持Range分片请求
     *
     * @param params path 文件路径，convertFlag 为 "true" 时先转换为pdf
     * @param request 请求
     * @param response 响应
     */
    @PostMapping("/list2")
    public synchronized void getPostList(@RequestBody Map<String,String> params,HttpServletRequest request, HttpServletResponse response) {
        // Synchronized on the controller, so concurrent previews, including slow conversions,
        // queue behind each other.
        LOGGER.info("==========进入预览===========");
        // Declared outside try so the finally block can close whichever streams were opened.
        RandomAccessFile randomAccessFile = null;
        InputStream inputStream = null;
        try {
            LOGGER.info("==========进入分片预览===========");
            String path = params.get("path");
            // Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
            // elements, so "/data/previewX" is not inside "/data/preview". An empty previewDir
            // canonicalizes to the working directory. A missing path gives a NullPointerException,
            // which is answered with 500. A rejection is answered with 404 by the catch below.
            if (!new File(path).getCanonicalFile().toPath().startsWith(new File(previewDir).getCanonicalFile().toPath())) {
                throw new FileNotFoundException("文件不在预览目录中：" + path);
            }
            // 需要转换的文件直接在此方法中进行
            String convertFlag = params.get("convertFlag");
            if ("true".equals(convertFlag)) {
                // Swaps the last extension, e.g. "/docs/a.docx" becomes "/docs/a.pdf". A path
                // without a dot makes substring(0, -1) throw, which is answered with 500.
                String pdfPath = path.substring(0, path.lastIndexOf(".")) + ".pdf";
                path= LibreOfficePDFConvert.doDocToPdfLibre(new File(path), new File(pdfPath));
            }
            File file = new File(path);
            LOGGER.info("==========file创建完成，进行判断===========");
            // A missing or zero-length file gets a bare 404 with no body.
            if (!file.exists() || file.length() == 0) {
                LOGGER.info("==========文件不存在===========");
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }else {
                LOGGER.info("==========获得文件===========");
                inputStream = new FileInputStream(file);
                // Files under 512,000 bytes get an expiry one week ahead: 1000*60*60*24*7 =
                // 604,800,000 ms, which still fits in an int.
                if (file.length() < 1024*500) {
                    response.setDateHeader("expires", System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7);
                }
                response.setHeader("Accept-Ranges", "bytes");
                // The content type is always PDF, whatever the file holds.
                response.setHeader("Content-Type", "application/pdf");
                String range = request.getHeader("Range");
                LOGGER.info("==========获得文件RANGE===========" + range);
                if (!StringUtils.isEmpty(range)) {
                    Date readFileStartTime = new Date();
                    LOGGER.info("==========进入206分片===========");
                    // "bytes=100-199" gives start 100, end 199 and a 100-byte buffer. "bytes=100-"
                    // splits to one element, so the end becomes length-1. A suffix form like
                    // "bytes=-500" or a multi-range header fails in parseInt and gets 500.
                    range = range.replace("bytes=", "");
                    String[] ranges = range.split("-");
                    int startIndex = Integer.parseInt(ranges[0]);
                    int endIndex = ranges.length > 1 ? Integer.parseInt(ranges[1]) : (int) file.length() - 1;
                    // The whole requested range is held in memory at once.
                    byte[] buffer = new byte[endIndex - startIndex + 1];
                    randomAccessFile = new RandomAccessFile(file, "r");
                    randomAccessFile.seek(startIndex);
                    LOGGER.info("==========进入206分片 读取文件===========");
                    randomAccessFile.read(buffer);
                    LOGGER.info("==========进入206分片 读取文件结束===========");
                    // With those numbers and a 1000-byte file this sends "bytes 100-199/1000".
                    response.setHeader("Content-Range", "bytes " + startIndex + "-" + endIndex + "/" + file.length());
                    response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                    LOGGER.info("==========进入206分片 写入文件===========");
                    response.getOutputStream().write(buffer);
                    LOGGER.info("==========进入206分片 写入文件结束===========");
                    Date readFileEndTime = new Date();
                    LOGGER.info("==========进入206分片结束===========" + (readFileEndTime.getTime() - readFileStartTime.getTime()));
                } else {
                    // 一次性加载文件
                    LOGGER.info("==========首次加载===========");
                    // Without a Range header the file is copied in 1 KB chunks under the default
                    // 200 status.
                    byte[] bytes = new byte[1024];
                    OutputStream os = response.getOutputStream();
                    int bytesRead = 0;
                    while ((bytesRead = inputStream.read(bytes)) != -1) {
                        os.write(bytes, 0, bytesRead);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LOGGER.error("没有找到文件："+e);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.error("文件预览失败："+e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }catch (Exception e){
            LOGGER.error("文件下载失败："+e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            e.printStackTrace();
        }finally {
            try {
                // 关闭流
                if (response.getOutputStream() != null){
                    response.getOutputStream().close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LOGGER.error("文件预览失败："+e);
            }
        }
    }

    /**
     * 删除缓存
     */
    @GetMapping("/deleteCache")
    public void deleteCache() {
        // Delegates entirely to ResponseFileUtil; nothing in this controller holds cached data.
        ResponseFileUtil.deleteCache();
    }
    @PostMapping("/ofd")
    public void pdfConvert(MultipartHttpServletRequest multipartRequest, HttpServletResponse response) {
        MultipartFile multipartFile = null;
        // Keeps the last entry of the file map, so only one upload is converted. With no upload
        // the variable stays null and getInputStream fails.
        for (MultipartFile file : multipartRequest.getFileMap().values()) {
            multipartFile = file;
        }
        try (InputStream inputStream = multipartFile.getInputStream()) {
            // The whole PDF is built in memory first, so a conversion failure happens before any
            // header or byte is sent.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ConvertHelper.toPdf(inputStream, outputStream);
            response.setHeader("Content-Disposition", "attachment;fileName="+ getPdfFilename(multipartFile.getOriginalFilename()));
            response.setHeader("Content-Type", "application/pdf");
            StreamUtils.copy(outputStream.toByteArray(), response.getOutputStream());
        } catch (IOException e) {
            // The IOException is wrapped unchecked and reaches Spring's error handling.
            throw new RuntimeException("Failed to convert OFD to PDF", e);
        }
    }

    /**
     * getBaseName drops the directory and the extension, e.g. "dir/report.ofd" gives "report",
     * then ResponseFileUtil.PDF_FILETYPE is appended.
     */
    private String getPdfFilename(String originalFilename) {
        String baseName = FilenameUtils.getBaseName(originalFilename);
        return baseName + ResponseFileUtil.PDF_FILETYPE;
    }
}
