/*
 * Holds an attachment's PDF path through plain get and set accessors.
 */
package com.garnedor.idp.po;

/**
 * 附件信息
 */
public class DocFilePo {

    /**
     * 文件路径
     */
    private String pdfPath;

    public String getPdfPath() {
        return pdfPath;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }
}
