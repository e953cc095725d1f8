/*
 * Proxies a remote file into the servlet response for preview. The caller's URL arrives
 * Base64-encoded; it is decoded, checked against a configured host list and fetched with GET
 * through the injected RestTemplate. A ResponseExtractor copies the upstream headers onto the
 * servlet response, resolves the AcceptFileType and hands the live stream to ResponseFileUtil
 * along with the mark and the workspace directory. Both public methods follow this path and differ
 * only in which ResponseFileUtil method gets the stream. An unresolved type makes the extractor
 * return false, which becomes a RuntimeException.
 */
package com.garnedor.filepreview.start.service.impl;

import com.garnedor.filepreview.start.enums.AcceptFileType;
import com.garnedor.filepreview.start.service.WkPreviewService;
import com.garnedor.filepreview.start.util.HussarNoCodePreViewProperties;
import com.garnedor.filepreview.start.util.LibreOfficePDFConvert;
import com.garnedor.filepreview.start.util.ResponseFileUtil;

import java.net.URI;
import java.util.Base64;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

/**
 * 文件预览服务
 *
 */
@Service
public class WkPreviewServiceImpl implements WkPreviewService {

    @Resource
    private RestTemplate downloadProxyTemplate;
    @Resource
    private LibreOfficePDFConvert libreOfficePDFConvert;
    @Resource
    private HussarNoCodePreViewProperties hussarNoCodePreViewProperties;
    @Resource
    private ResponseFileUtil responseFileUtil;
    /**
     * 工作目录
     */
    @Value("${hussar-formdesign.workspace:}")
    private String outputPath;
    /**
     * 允许代理请求的主机
     */
    @Value("${hussar.docbase.proxyHosts:}")
    private List<String> proxyHosts;


    private static final Logger LOGGER = LoggerFactory.getLogger(WkPreviewServiceImpl.class);

    @Override

    public void getPostList(String url, HttpServletResponse response, String mark) {
        // The start time is taken before decoding, so the logged duration covers decoding, the
        // host check, the download and any conversion.
        long s = System.currentTimeMillis();
        LOGGER.info("==========代理请求文件===========");
        // Base64解码
        byte[] decodedBytes = Base64.getDecoder().decode(url);
        // The Base64 decoder above is the basic one, so URL-safe encoded input throws
        // IllegalArgumentException before this point.
        url = new String(decodedBytes);
        // Only an exact host name from proxyHosts passes; scheme and port are not compared. A URL
        // without a host, such as a relative path, gives a null host and is rejected, and a
        // malformed URL makes URI.create throw IllegalArgumentException.
        if (!proxyHosts.contains(URI.create(url).getHost())) {
            throw new RuntimeException("不允许代理的地址：" + url);
        }
        LOGGER.info("------------------------打印预览url：{}----------------------", url);
        ResponseExtractor<Boolean> responseExtractor = (clientHttpResponse) -> {
            HttpHeaders headers = clientHttpResponse.getHeaders();
            // Copies every upstream header using only its first value. This runs before the type
            // checks, so the servlet response already carries these headers even when the
            // extractor then returns false.
            headers.forEach((key, value) -> response.setHeader(key, value.get(0)));
            ContentDisposition contentDisposition = headers.getContentDisposition();
            MediaType mediaType = headers.getContentType();
            // Guards the toString call below. A response without Content-Type counts as
            // unsupported even if its file name would match a suffix.
            if (mediaType == null) {
                return false;
            }
            AcceptFileType acceptFileType = AcceptFileType.getAcceptFileType(mediaType.toString(), contentDisposition);
            if (acceptFileType == null) {
                return false;
            }
            LOGGER.info("文件类型：" + acceptFileType.getContentType());

            LOGGER.info("文件大小：" + headers.getContentLength());
            // The upstream body is only readable inside the extractor, because RestTemplate closes
            // the response when the extractor returns. All copying or converting must therefore
            // finish within this call.
            responseFileUtil.transferOrConvertResponse(clientHttpResponse, response, acceptFileType, mark, outputPath);
            return true;
        };
        // execute hands back whatever the extractor returned, and Boolean.TRUE.equals also treats
        // a null result as failure.
        Boolean execute = downloadProxyTemplate.execute(url, HttpMethod.GET, null, responseExtractor);
        if (Boolean.TRUE.equals(execute)) {
            LOGGER.info("文件下载成功");
            LOGGER.info(response.getContentType());
            long e = System.currentTimeMillis();
            LOGGER.info("耗时：" + (e - s) + "ms");
        } else {
            throw new RuntimeException("文件下载失败, 请检查文件类型是否支持预览");
        }
    }

    /**
     * Same flow as getPostList, except the decoded URL is not logged and the stream goes to
     * transferOrConvertResponseExcel.
     */
    @Override
    public void getPostListExcel(String url, HttpServletResponse response, String mark) {
        long s = System.currentTimeMillis();
        LOGGER.info("==========代理请求文件===========");
        // Base64解码
        byte[] decodedBytes = Base64.getDecoder().decode(url);
        url = new String(decodedBytes);
        if (!proxyHosts.contains(URI.create(url).getHost())) {
            throw new RuntimeException("不允许代理的地址：" + url);
        }
        ResponseExtractor<Boolean> responseExtractor = (clientHttpResponse) -> {
            HttpHeaders headers = clientHttpResponse.getHeaders();
            headers.forEach((key, value) -> response.setHeader(key, value.get(0)));
            ContentDisposition contentDisposition = headers.getContentDisposition();
            MediaType mediaType = headers.getContentType();
            if (mediaType == null) {
                return false;
            }
            AcceptFileType acceptFileType = AcceptFileType.getAcceptFileType(mediaType.toString(), contentDisposition);
            if (acceptFileType == null) {
                return false;
            }
            LOGGER.info("文件类型：" + acceptFileType.getContentType());
            LOGGER.info("文件大小：" + headers.getContentLength());
            responseFileUtil.transferOrConvertResponseExcel(clientHttpResponse, response, acceptFileType, mark, outputPath);
            return true;
        };
        Boolean execute = downloadProxyTemplate.execute(url, HttpMethod.GET, null, responseExtractor);
        if (Boolean.TRUE.equals(execute)) {
            LOGGER.info("文件下载成功");
            LOGGER.info(response.getContentType());
            long e = System.currentTimeMillis();
            LOGGER.info("耗时：" + (e - s) + "ms");
        } else {
            throw new RuntimeException("文件下载失败, 请检查文件类型是否支持预览");
        }
    }

}
