package com.garnedor.filepreview.start.service;

import javax.servlet.http.HttpServletResponse;

/**
 * 文件预览
 *
 */
public interface WkPreviewService {
    /**
     * 文件预览
     *
     * @param url      Base64编码的文件地址
     * @param response
     * @param mark     转换方式
     */
    void getPostList(String url, HttpServletResponse response, String mark);

    void getPostListExcel(String url, HttpServletResponse response, String mark);
}
