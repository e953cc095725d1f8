/*
 * Serves documents for preview under /idp/preview, only in a web application. The endpoints are a
 * local file read, whole or by byte range, optionally converted first through
 * IDPLibreOfficePDFConvert and confined to previewDir; a validity check; a proxy that fetches a
 * Base64-encoded address from an allowed host through downloadProxyTemplate; and a download of a
 * stored record found by id. Most parameter, header and log texts come from
 * IDPRestTemplateConfig.decode.
 */
package com.garnedor.idpfilepreview.start.controller;

import com.garnedor.idp.common.enums.doc.AcceptFileType;
import com.garnedor.idp.common.exception.BusinessException;
import com.garnedor.idp.common.response.ApiResponse;
import com.garnedor.idp.common.util.file.FileUtil;
import com.garnedor.idp.common.util.file.IDPLibreOfficePDFConvert;
import com.garnedor.idp.interf.FileSystemInterface;
import com.garnedor.idp.po.DocFilePo;
import com.garnedor.idpfilepreview.start.config.IDPRestTemplateConfig;
import com.garnedor.idpfilepreview.start.util.IDPResponseFileUtil;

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
 * 文档预览
 *
 */
@RestController
@RequestMapping("/idp/preview")
@ConditionalOnWebApplication
public class IDPWkPreviewController {

    private static final Logger LOGGER = LoggerFactory.getLogger(IDPWkPreviewController.class);

    @Resource
    private RestTemplate downloadProxyTemplate;

    /**
     * Only the download endpoint uses it, casting the record it returns to DocFilePo.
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
     * Converts between two fixed decoded paths, prints the converter's result to stdout and
     * returns a decoded text; an OfficeException propagates.
     */
    @GetMapping("/test")
    public String getPostList() throws OfficeException {
        File input=new File(IDPRestTemplateConfig.decode(""));
        File output=new File(IDPRestTemplateConfig.decode(""));
        System.out.println(IDPLibreOfficePDFConvert.doDocToPdfLibre(input, output));

        return IDPRestTemplateConfig.decode("");
    }

    /**
     * 源文件预览，支持按 Range 分段读取
     *
     * @param params   :
     * @param request  :
     * @param response :
     */
    @PostMapping("/list2")
    public synchronized void getPostList(@RequestBody Map<String, String> params,
                                         HttpServletRequest request,
                                         HttpServletResponse response) {
        // The method is synchronized on the singleton controller, so only one range or full-file
        // read runs at a time across all clients.
        LOGGER.info(IDPRestTemplateConfig.decode(""));
        FileInputStream fis = null;
        RandomAccessFile raf = null;
        // These are int offsets, so a range bound above Integer.MAX_VALUE fails to parse and ends
        // in the generic catch with status 500.
        int start, end;
        InputStream inputStream = null;

        try {
            LOGGER.info(IDPRestTemplateConfig.decode(""));
            String pdfPath = params.get(IDPRestTemplateConfig.decode(""));
            String type = params.get(IDPRestTemplateConfig.decode(""));
            // When type matches and the path lacks the decoded suffix, the file is converted
            // beside the source. The output keeps the text before the last decoded marker plus a
            // new suffix, and pdfPath becomes the converter's returned path.
            if(IDPRestTemplateConfig.decode("").equals(type)&&!pdfPath.endsWith(IDPRestTemplateConfig.decode(""))){
                try{
                    String outPdf=pdfPath.substring(0,pdfPath.lastIndexOf(IDPRestTemplateConfig.decode("")))+IDPRestTemplateConfig.decode("");
                    pdfPath=IDPLibreOfficePDFConvert.doDocToPdfLibre(new File(pdfPath),new File(outPdf));
                } catch (Exception e){
                    LOGGER.error(IDPRestTemplateConfig.decode("") + e);
                    // BusinessException is unchecked, so the outer generic catch takes it and
                    // answers 500 without rethrowing.
                    throw new BusinessException(IDPRestTemplateConfig.decode(""));
                }

            }
            File file = new File(pdfPath);
            // Canonical paths resolve '..' and symbolic links before the comparison, and
            // Path.startsWith matches whole name elements. So previewDir/../x and a sibling
            // directory whose name only begins with previewDir's name are both refused; the
            // refusal is handled below as 404.
            if (!file.getCanonicalFile().toPath().startsWith(new File(previewDir).getCanonicalFile().toPath())) {
                throw new FileNotFoundException("文件不在预览目录中：" + pdfPath);
            }
            // 500K以内的小文件浏览器缓存7天
            LOGGER.info(IDPRestTemplateConfig.decode(""));
            fis = new FileInputStream(file);
            // 500L * 1024L = 512000 bytes; the date header lies 604800000 ms ahead.
            if (file.length() < 500L * 1024L) {
                response.setDateHeader(IDPRestTemplateConfig.decode(""), System.currentTimeMillis() + 7L * 24L * 3600L * 1000L);
            }
            response.setHeader(IDPRestTemplateConfig.decode(""), IDPRestTemplateConfig.decode(""));
            response.setHeader(IDPRestTemplateConfig.decode(""), IDPRestTemplateConfig.decode(""));
            // A non-empty header selects the partial branch; an absent or empty one falls through
            // to a full copy.
            String filerange = request.getHeader(IDPRestTemplateConfig.decode(""));
            LOGGER.info(IDPRestTemplateConfig.decode("") + filerange);
            if (!StringUtils.isEmpty(filerange)) {
                long begin = new Date().getTime();
                LOGGER.info(IDPRestTemplateConfig.decode(""));
                filerange = filerange.replace(IDPRestTemplateConfig.decode(""), "");
                String[] ranges = filerange.split(IDPRestTemplateConfig.decode(""));
                // After the prefix is removed, the value is split. For a 1000-byte file, parts
                // [100] give start 100, end 999 and a 900-byte buffer, while [0, 499] give 500
                // bytes.
                start = Integer.parseInt(ranges[0]);
                end = ranges.length > 1 ? Integer.parseInt(ranges[1]) : (int) file.length() - 1;
                // The whole range is held in memory at once; start above end gives a negative
                // size, which is caught below as 500.
                byte[] pdfbyte = new byte[end - start + 1];
                raf = new RandomAccessFile(file, IDPRestTemplateConfig.decode(""));
                raf.seek(start);
                LOGGER.info(IDPRestTemplateConfig.decode(""));
                raf.read(pdfbyte);
                LOGGER.info(IDPRestTemplateConfig.decode(""));
                // The value joins start, end and the total length with decoded separators, and
                // status 206 marks the body as part of the file.
                response.setHeader(IDPRestTemplateConfig.decode(""), IDPRestTemplateConfig.decode("") + start + IDPRestTemplateConfig.decode("") + end + IDPRestTemplateConfig.decode("") + file.length());
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                LOGGER.info(IDPRestTemplateConfig.decode(""));
                response.getOutputStream().write(pdfbyte);
                LOGGER.info(IDPRestTemplateConfig.decode(""));
                long endc = new Date().getTime();
                long time = endc - begin;
                LOGGER.info(IDPRestTemplateConfig.decode("") + time);
            } else {
                LOGGER.info(IDPRestTemplateConfig.decode(""));
                // The full copy goes in 1024-byte chunks until read returns -1, with the default
                // status.
                inputStream = new FileInputStream(file);
                byte[] bytes = new byte[1024];
                OutputStream outStream = response.getOutputStream();
                int len = 0;
                while ((len = inputStream.read(bytes)) != -1) {
                    outStream.write(bytes, 0, len);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file or one outside previewDir gets 404 and is rethrown with its cause;
            // other failures only get 500 and are swallowed.
            e.printStackTrace();
            LOGGER.error(IDPRestTemplateConfig.decode("") + e);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            throw new BusinessException(IDPRestTemplateConfig.decode(""), e);
        } catch (Exception e) {
            LOGGER.error(IDPRestTemplateConfig.decode("") + e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            e.printStackTrace();
        } finally {
            try {
                // The response stream closes first, then each stream this request opened; one
                // IOException skips the remaining closes and is only logged.
                if (response.getOutputStream() != null) {
                    response.getOutputStream().close();
                }
                if (null != inputStream) {
                    inputStream.close();
                }
                if (null != raf) {
                    raf.close();
                }
                if (null != fis) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LOGGER.error(IDPRestTemplateConfig.decode("") + e);
            }

        }
    }


    /**
     * 校验文件有效性
     */
    @GetMapping("/checkFileExists")
    public ApiResponse<String> checkFileExists(@RequestParam("pdfPath") String pdfPath) {
        //检验文件有效性
        String invalidMessage = FileUtil.checkFileValidity(pdfPath);
        // A null message counts as valid; any other message goes back as a failed ApiResponse.
        if (invalidMessage != null) {
            return ApiResponse.fail(invalidMessage);
        }
        //文件正常
        return ApiResponse.success(IDPRestTemplateConfig.decode(""));
    }

    /**
     * 文件预览代理请求，url 为 Base64 编码的地址
     */
    @GetMapping("/proxy")
    public void getPostList(@RequestParam("url") String url,
                            HttpServletResponse response) {
        long startTime = System.currentTimeMillis();   //获取开始时间
        LOGGER.info(IDPRestTemplateConfig.decode(""));
        // This is the standard Base64 alphabet, so URL-safe input with '-' or '_' throws
        // IllegalArgumentException; the bytes become a String in the platform default charset.
        byte[] decoded = Base64.getDecoder().decode(url);
        String filePath = new String(decoded);
        // Only the host is checked, so any scheme, port or path on a listed host passes;
        // URI.create throws on a malformed address before any connection.
        if (!proxyHosts.contains(URI.create(filePath).getHost())) {
            throw new RuntimeException("不允许代理的地址：" + filePath);
        }
        ResponseExtractor<Boolean> responseExtractor = clientResponse -> {
            final HttpHeaders headers = clientResponse.getHeaders();
            // 1.复制全部响应头
            // 2.主流预览文件转流输出，其它下载
            headers.forEach((k, v) -> response.setHeader(k, v.get(0)));
            ContentDisposition contentDisposition = headers.getContentDisposition();
            // A response without a Content-Disposition, without a content type, or with a type
            // AcceptFileType does not match yields false, and no body is written.
            if (contentDisposition == null) {
                return false;
            }
            MediaType mediaType = headers.getContentType();
            if (mediaType == null) {
                return false;
            }
            AcceptFileType acceptFileType = AcceptFileType.getAcceptFileType(mediaType.toString(), contentDisposition);
            if (acceptFileType == null) {
                return false;
            }
            LOGGER.info(IDPRestTemplateConfig.decode("") + acceptFileType.getContentType());
            LOGGER.info(IDPRestTemplateConfig.decode("") + headers.getContentLength());
            // The upstream response, the servlet response and the matched type go to
            // IDPResponseFileUtil, which produces the body.
            IDPResponseFileUtil.transferOrConvertResponse(clientResponse, response, acceptFileType);
            return true;
        };
        // execute returns the extractor's result; Boolean.TRUE.equals treats null like false,
        // which ends in a RuntimeException after the headers were already copied.
        final Boolean done = downloadProxyTemplate.execute(filePath, HttpMethod.GET, null, responseExtractor);
        if (Boolean.TRUE.equals(done)) {
            LOGGER.info(IDPRestTemplateConfig.decode(""));
            LOGGER.info(response.getContentType());
            long endTime = System.currentTimeMillis(); //获取结束时间
            System.out.println(IDPRestTemplateConfig.decode("") + (endTime - startTime) + IDPRestTemplateConfig.decode(""));    //输出程序运行时间
        } else {
            throw new RuntimeException(IDPRestTemplateConfig.decode(""));
        }

    }

    /**
     * 下载文件
     *
     * @param request
     * @param response
     * @throws OfficeException
     */
    @GetMapping("/excel")
    public void downloadXlxsFile(HttpServletRequest request, HttpServletResponse response) throws OfficeException {
        // 获取传递过来的参数
        String id = request.getParameter(IDPRestTemplateConfig.decode(""));      // id
        // Both parameters are read under decoded names; the second picks whether to convert, and
        // its variable is later reused for the download name.
        String fileName = request.getParameter(IDPRestTemplateConfig.decode(""));  // 获取文件类型

        DocFilePo filePo=(DocFilePo) fileSystemInterface.getById(id);
        String filePath = filePo.getPdfPath();
        String target = filePath.substring(filePath.lastIndexOf(IDPRestTemplateConfig.decode("")));
        // target keeps the text before the last decoded marker and appends a decoded suffix; its
        // parent directories are created even when no conversion follows.
        target = filePath.substring(0,filePath.lastIndexOf(IDPRestTemplateConfig.decode("")))+IDPRestTemplateConfig.decode("");
        File targetFile = new File(target);
        if(!targetFile.getParentFile().exists()){
            targetFile.getParentFile().mkdirs();
        }
        File sourceFile=new File(filePath);
        // 如果是Word转Pdf
        if(IDPRestTemplateConfig.decode("").equals(fileName)){
            // On a match the converter writes targetFile and the response serves target; otherwise
            // the original file is served.
            IDPLibreOfficePDFConvert.doDocToPdfLibre(sourceFile,targetFile);
            filePath = target;
        }
        //  获取文件路径
        File file = new File(filePath);
        // 用以输入文件流
        InputStream in = null;
        // 用以输出文件流
        BufferedOutputStream out = null;
        // The read buffer is sized by in.available(), the bytes readable without blocking, so a
        // local file usually goes in one pass; an empty file gives a zero-length buffer, read
        // returns 0 and the loop stops at once.
        try {
            // 将文件转换成输入流形式
            in = new BufferedInputStream(new FileInputStream(file), 10240);
            // 获取文件名称
            fileName = IDPRestTemplateConfig.decode("");
            // 将文件名称进行转码
            fileName = URLEncoder.encode(fileName, IDPRestTemplateConfig.decode(""));
            // 在相应头中设置传递过去的文件名
            response.addHeader(IDPRestTemplateConfig.decode(""), IDPRestTemplateConfig.decode("") + fileName);
            response.setContentType(IDPRestTemplateConfig.decode(""));
            response.setHeader(IDPRestTemplateConfig.decode(""), IDPRestTemplateConfig.decode(""));
            // 获取response对应的输出流
            out = new BufferedOutputStream(response.getOutputStream());
            // 定义
            int len = 0;
            // 定义每次循环读取的文件
            byte[] bytes = new byte[in.available()];
            // 循环将输入流中的内容读取到缓冲区当中
            while ((len = in.read(bytes)) > 0) {
                // 将输入流写到输出流中
                out.write(bytes, 0, len);
                out.flush();
            }
        } catch (FileNotFoundException ex) {
            LOGGER.error(IDPRestTemplateConfig.decode("") + ex.getMessage());
            // A missing file is rethrown with its own message, while encoding and other I/O
            // failures get a decoded message; none of them sets a status here.
            throw new RuntimeException(ex.getMessage());
        } catch (UnsupportedEncodingException ex) {
            LOGGER.error(IDPRestTemplateConfig.decode("") + ex.getMessage());
            throw new RuntimeException(IDPRestTemplateConfig.decode(""));
        } catch (IOException ex) {
            LOGGER.error(IDPRestTemplateConfig.decode("") + ex.getMessage());
            throw new RuntimeException(IDPRestTemplateConfig.decode(""));
        } finally {
            // 关闭输入流了
            try {
                // Each stream closes in its own try, so a failure on the input still lets the
                // output close, and closing the BufferedOutputStream flushes it and closes the
                // servlet stream.
                if (null != in) {
                    in.close();
                }
            } catch (IOException ex) {
                LOGGER.error(IDPRestTemplateConfig.decode("") + ex.getMessage());
            }
            // 关闭输出流
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException ex) {
                LOGGER.error(IDPRestTemplateConfig.decode("") + ex.getMessage());
            }
        }
    }

}
