/*
 * Maps an incoming file to one of seven accepted document kinds, first by its exact MIME type and,
 * failing that, by the extension of the Content-Disposition filename. Each kind carries the
 * extension used to name temp files and a flag saying whether it must be converted to PDF before
 * streaming. Only XLSX and PDF are passed through unconverted; the other five are converted.
 */
package com.garnedor.filepreview.start.enums;

import org.springframework.http.ContentDisposition;

/**
 * 可接受的文件类型枚举类
 *
 */
public enum AcceptFileType {
    /**
     * doc
     */
    DOC("application/msword", "doc", Boolean.TRUE),
    /**
     * docx
     */
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx", Boolean.TRUE),
    /**
     * xls
     */
    XLS("application/vnd.ms-excel", "xls", Boolean.TRUE),
    /**
     * xlsx
     */
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx", false),
    /**
     * ppt
     */
    PPT("application/vnd.ms-powerpoint", "ppt", Boolean.TRUE),
    /**
     * pptx
     */
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx", Boolean.TRUE),
    /**
     * pdf
     */
    PDF("application/pdf", "pdf", false);

    /**
     * ContentType
     */
    private final String contentType;

    /**
     * 类型
     */
    private final String type;

    /**
     * 是否需要转换
     */
    private final Boolean convertFlag;

    public String getContentType() {
        return contentType;
    }

    public String getType() {
        return type;
    }

    /**
     * Boxed Boolean that transferOrConvertResponse unboxes directly, so each constant must supply
     * a non-null value.
     */
    public Boolean getConvertFlag() {
        return convertFlag;
    }

    AcceptFileType(String contentType, String type, Boolean convertFlag) {
        this.contentType = contentType;
        this.type = type;
        this.convertFlag = convertFlag;
    }

    /**
     * 获取文件类型
     * @param contentType 根据contentType
     * @param contentDisposition 根据文件名称
     * @return 文件类型
     */
    public static AcceptFileType getAcceptFileType(String contentType, ContentDisposition contentDisposition){
        AcceptFileType result = null;
        // Exact, case-sensitive match on the whole content type, so a null contentType, or one
        // with parameters such as a charset appended, finds nothing here.
        for (AcceptFileType acceptFileType : values()) {
            if (acceptFileType.getContentType().equals(contentType)) {
                result = acceptFileType;
                break;
            }
        }
        if((result == null) && (contentDisposition != null) && (contentDisposition.getFilename() != null)){
            String fileName = contentDisposition.getFilename();
            // With no dot, lastIndexOf gives -1 and the whole name becomes the suffix;
            // "report.DOCX" gives "DOCX", which matches DOCX ignoring case.
            String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
            for (AcceptFileType acceptFileType : values()) {
                if (acceptFileType.getType().equalsIgnoreCase(suffix)) {
                    result = acceptFileType;
                    break;
                }
            }
        }
        // Null when neither header identifies an accepted type; transferOrConvertResponse reads
        // the flag of its argument at once, so callers must deal with null before calling it.
        return result;
    }

}
