/*
 * REST endpoints under /preview that stream documents to the client. /proxy fetches a
 * Base64-encoded URL from an allowed host and hands the response to ResponseFileUtil. /excel loads
 * a stored record by id, can convert it with LibreOffice and sends the file whole. /list2 serves a
 * local file inside the preview directory, can convert it first, and honours range requests.
 * /checkFileExists and /test wrap FileUtil and the converter. Literal strings come from decode,
 * whose key depends on the calling method, so a literal cannot be moved to another method
 * unchanged.
 */
package com.garnedor.filepreview.start.controller;

import static com.garnedor.filepreview.start.config.FilePreviewAutoConfigure.decode;

import com.garnedor.filepreview.start.util.ResponseFileUtil;
import com.garnedor.idp.common.enums.doc.AcceptFileType;
import com.garnedor.idp.common.exception.BusinessException;
import com.garnedor.idp.common.response.ApiResponse;
import com.garnedor.idp.common.util.file.FileUtil;
import com.garnedor.idp.common.util.file.LibreOfficePDFConvert;
import com.garnedor.idp.interf.FileSystemInterface;
import com.garnedor.idp.po.DocFilePo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jodconverter.office.OfficeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

/**
 * 文档预览功能接口
 */
@RestController
@RequestMapping("/preview")
@ConditionalOnWebApplication
public class WkPreviewController {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WkPreviewController.class);

    /**
     * 文件下载代理模板
     */
    @Resource
    private RestTemplate downloadProxyTemplate;
    /**
     * 附件管理接口
     */
    @Resource
    private FileSystemInterface fileSystemInterface;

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

    /**
     * 基于代理的文件预览
     *
     * @param url     资源路径url（Base64编码）
     * @param resp    返回值
     */
    @GetMapping("/proxy")
    public void getPostList(@RequestParam("url") String url, HttpServletResponse resp) {
        // Start time for the elapsed-time line printed after a successful transfer.
        long start = System.currentTimeMillis();
        LOGGER.info(decode(""));
        // The url parameter is standard Base64; malformed input makes decode throw
        // IllegalArgumentException. The bytes are turned into a string with the platform default
        // charset.
        byte[] decode =  Base64.getDecoder().decode(url);
        url = new String(decode);
        // The host check runs before any request is made. A URL with no host gives a null host,
        // which the list does not contain, so the URL is rejected.
        if (!proxyHosts.contains(URI.create(url).getHost())) {
            throw new RuntimeException("不允许代理的地址：" + url);
        }
        // Runs while the upstream response is still open. Returning false makes the caller throw,
        // so a missing disposition, content type or accepted file type fails the whole request.
        ResponseExtractor<Boolean> responseExtractor = clientResponse -> {
            // 转发请求头
            HttpHeaders headers = clientResponse.getHeaders();
            // Only the first value of each upstream header is copied. This happens before the
            // checks below, so the headers are set even when the extractor later returns false.
            headers.forEach((key, value) -> resp.setHeader(key, value.get(0)));
            // 处理附件名称
            ContentDisposition contentDisposition = headers.getContentDisposition();
            if(contentDisposition == null){
                return false;
            }

            // 获取附件类型
            MediaType mediaType = headers.getContentType();
            if(mediaType == null){
                return false;
            }

            // The accepted file type is chosen from both the media type string and the content
            // disposition; null means the type is not served.
            AcceptFileType acceptFileType = AcceptFileType.getAcceptFileType(mediaType.toString(), contentDisposition);
            if(acceptFileType == null){
                return false;
            }
            LOGGER.info(decode("") + acceptFileType.getContentType());

            LOGGER.info(decode("") + headers.getContentLength());


            // 处理下载  转换 直接流式
            ResponseFileUtil.transferOrConvertResponse(clientResponse, resp, acceptFileType);
            return true;
        };
        // No request callback is passed, so a plain GET is sent. execute returns whatever the
        // extractor returned.
        Boolean isSuccess = downloadProxyTemplate.execute(url, HttpMethod.GET, null, responseExtractor);
        // Boolean.TRUE.equals treats a null result as failure.
        if (Boolean.TRUE.equals(isSuccess)) {
            LOGGER.info(decode(""));
            LOGGER.info(resp.getContentType());
            long over = System.currentTimeMillis();

            System.out.println(decode("") + (over - start) + decode(""));
        } else {
            throw new RuntimeException(decode(""));
        }
    }



    /**
     * 转换excel
     *
     * @param req  请求参数
     * @param resp 返参
     * @throws OfficeException 异常
     */
    @GetMapping("/excel")
    public void downloadXlxsFile(HttpServletRequest req, HttpServletResponse resp) throws OfficeException {
        String id = req.getParameter(decode(""));
        String type = req.getParameter(decode(""));
        // The record is looked up by the id parameter, and its PDF path is the file that is served
        // or converted.
        DocFilePo docFilePo = (DocFilePo) fileSystemInterface.getById(id);
        String filePath = docFilePo.getPdfPath();
        filePath.substring(filePath.lastIndexOf(decode("")));
        // Cuts the path at the last separator found by lastIndexOf. The path must contain it,
        // because an index of -1 makes substring throw.
        String pdfFileName = filePath.substring(0, filePath.lastIndexOf(decode("")));
        String pdfPath = pdfFileName + decode("");
        File targetFile = new File(pdfPath);
        // Creates the target's parent directories so the converter can write the output there.
        if(!targetFile.getParentFile().exists()){
            targetFile.getParentFile().mkdirs();
        }
        File sourceFile = new File(filePath);
        // Only when the type parameter matches is the file converted and the converted output
        // served; otherwise the stored path is served as it is.
        if(decode("").equals(type)){
            LibreOfficePDFConvert.doDocToPdfLibre(sourceFile, targetFile);
            filePath = pdfPath;
        }
        File file = new File(filePath);
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(file), 10240);
            // The download file name is URL-encoded with the charset given as the second argument,
            // so non-ASCII names survive in the header.
            String disposition = URLEncoder.encode(decode(""), decode(""));
            resp.addHeader(decode(""), decode("") + disposition);
            resp.setContentType(decode(""));
            resp.setHeader(decode(""), decode(""));
            bos = new BufferedOutputStream(resp.getOutputStream());

            int i = 0;
            //创建缓冲字节数组
            byte[] buffer = new byte[bis.available()];
            while((i = bis.read(buffer)) > 0){
                bos.write(buffer, 0, i);
                bos.flush();
            }
        } catch (FileNotFoundException e) {
            LOGGER.error(decode("") + e.getMessage());
            throw new RuntimeException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(decode("") + e.getMessage());
            throw new RuntimeException(decode(""));
        } catch (IOException e) {
            LOGGER.error(decode("") + e.getMessage());
            throw new RuntimeException(decode(""));
        } finally{
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output be closed.
            try {
                if(null != bis){
                    bis.close();
                }
            } catch (IOException e) {
                LOGGER.error(decode("") + e.getMessage());
            }

            try {
                if(null != bos){
                    bos.close();
                }
            } catch (IOException e) {
                LOGGER.error(decode("") + e.getMessage());
            }
        }
    }

    /**
     * 校验文件
     * 
     * @param pdfPath 文件路径
     * @return 结果
     */
    @GetMapping("/checkFileExists")
    public ApiResponse<String> checkFileExists(@RequestParam("pdfPath") String pdfPath){
        // checkFileValidity returns null when the file passes and an error message otherwise.
        String errorMsg = FileUtil.checkFileValidity(pdfPath);
        if(errorMsg != null){
            return ApiResponse.fail(errorMsg);
        }

        return ApiResponse.success(decode(""));
    }



    /**
     * pdf、word在线预览
     *
     * @param params   statement属性信息
     * @param req      请求参数
     * @param response 返回值
     */
    @PostMapping("/list2")
    public synchronized void getPostList(@RequestBody Map<String, String> params,
        HttpServletRequest req, HttpServletResponse response) {
        // 这里进行文件流的获取处理
        LOGGER.info(decode("") );
        FileInputStream fileInputStream = null;
        RandomAccessFile ra = null;
        InputStream inputStream = null;
        try {
            LOGGER.info(decode(""));
            String filePath = params.get(decode(""));
            String fileType = params.get(decode(""));
            // Conversion runs only for the matching file type and only when the path does not
            // already end with the converted suffix. The converter's return value becomes the path
            // that is served.
            if (decode("").equals(fileType) && !filePath.endsWith(decode(""))){
                try {
                    String pdfFileName = filePath.substring(0, filePath.lastIndexOf(decode("")));
                    String pdfPath = pdfFileName + decode("");
                    filePath = LibreOfficePDFConvert.doDocToPdfLibre(new File(filePath), new File(pdfPath));
                } catch (Exception e){
                    LOGGER.error(decode("") + e);
                    // BusinessException must be unchecked, because the method declares no throws.
                    // It is caught by the generic handler below, which answers 500 and does not
                    // rethrow.
                    throw new BusinessException(decode(""));
                }
            }
            File file = new File(filePath);
            // The check compares canonical paths, so ".." segments and symbolic links are resolved
            // first. It runs after conversion, so the converted output is also checked. A failed
            // check goes to the 404 handler.
            if (!file.getCanonicalFile().toPath().startsWith(new File(previewDir).getCanonicalFile().toPath())) {
                throw new FileNotFoundException("文件不在预览目录中：" + filePath);
            }
            LOGGER.info(decode(""));
            fileInputStream = new FileInputStream(file);
            long size = file.length();
            // Files under 512000 bytes get a date header 7 days ahead: 60*60*24*7*1000 is
            // 604800000 ms, which still fits in an int.
            if ( size < 500 * 1024) {
                long cacheTime = System.currentTimeMillis() + 60 * 60 * 24 * 7 * 1000;
                response.setDateHeader(decode(""), cacheTime);
            }
            response.setHeader(decode(""), decode("" ));
            response.setHeader(decode(""), decode(""));
            // 获取从那个字节开始读取文件
            String rangeString = req.getHeader(decode(""));
            //            1.图片或数据范围请求
            LOGGER.info(decode("") + rangeString);

            if (!StringUtils.isEmpty(rangeString)) {
                long startMill = new Date().getTime();
                LOGGER.info(decode(""));
                if(rangeString.contains(decode(""))){
                    rangeString = rangeString.replace(decode(""), "");
                }
                // The first part is the start byte. A second part, if present, is the inclusive
                // end; otherwise the end is the last byte. For example, a 2000-byte file with
                // start 100 gives end 1999 and a 1900-byte array.
                final String[] split = rangeString.split(decode(""));
                //(1)获取要开始读取的字节
                final int start = Integer.parseInt(split[0]);
                //(2)获取要结束读取的字节
                final int end = split.length > 1 ? Integer.parseInt(split[1]) : (int) file.length() - 1;
                // Values are parsed as int, so a number outside the int range throws
                // NumberFormatException, which ends in the 500 handler.
                byte[] bytes = new byte[end - start + 1];

                //(3)获取Pdf文件内容
                ra = new RandomAccessFile(file, decode(""));
                //以快速定位的方式，开始读取文件
                ra.seek(start);
                LOGGER.info(decode(""));
                ra.read(bytes);
                LOGGER.info(decode(""));
                // The header carries the start, the inclusive end and the total file length, and
                // is sent with status 206.
                response.setHeader(decode(""), decode("") + start + decode("") + end + decode("") + file.length());
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

                LOGGER.info(decode(""));
                response.getOutputStream().write(bytes);
                LOGGER.info(decode(""));

                long endMill = new Date().getTime();
                LOGGER.info(decode("") + (endMill - startMill));
            }else {
                LOGGER.info(decode(""));

                // With no range header, the whole file is copied in 1 KB chunks.
                inputStream = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                OutputStream out = response.getOutputStream();
                // 判断文件流是否读完了
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }

        } catch (FileNotFoundException e) {
            // A missing file or a path outside the preview directory sets 404 and is rethrown as a
            // BusinessException. Any other exception sets 500 and is only logged.
            e.printStackTrace();
            LOGGER.error(decode("") + e);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            throw new BusinessException(decode(""),e);
        }catch (Exception e) {
            LOGGER.error(decode("") + e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            e.printStackTrace();
        } finally {
            // 做关闭流的操作
            try {
                // The servlet output stream is closed first, then the file handles; an IOException
                // on one close skips the closes after it.
                if (response.getOutputStream() != null) {
                    response.getOutputStream().close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (ra != null) {
                    ra.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LOGGER.error(decode("") + e);
            }
        }
    }




    /**
     * 文档转换测试接口
     *
     * @return 结果
     * @throws OfficeException 异常
     */
    @GetMapping("/test")
    public String getPostList() throws OfficeException {
        // Converts a file at a fixed path to a second fixed path and prints what the converter
        // returns.
        File file = new File(decode(""));
        File thFile = new File(decode(""));
        System.out.println(LibreOfficePDFConvert.doDocToPdfLibre(file, thFile));
        return decode("");
    }

}
