/*
 * Lists the document types the preview accepts, each with a MIME content type, a file suffix and a
 * conversion flag. getAcceptFileType resolves a type in two passes. The first compares the content
 * type exactly. The second runs only when that fails and a Content-Disposition with a filename is
 * present; it compares the filename's suffix with each suffix, ignoring case. It returns null when
 * neither pass matches.
 */
package com.garnedor.idp.common.enums.doc;

import org.springframework.http.ContentDisposition;

/**
 * 支持的文件解析
 *
 */
public enum AcceptFileType {
    /**
     * word文档
     */
    DOC("application/msword", "doc", true),
    /**
     * docx文档
     */
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx", true),
    /**
     * excel文档
     */
    XLS("application/vnd.ms-excel", "xls", true),
    /**
     * xlsx文档
     */
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx", true),
    /**
     * ppt文档
     */
    PPT("application/vnd.ms-powerpoint", "ppt", true),
    /**
     * pptx文档
     */
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx", true),
    /**
     * pdf文档
     */
    PDF("application/pdf", "pdf", false);

    /**
     * 获取content-type
     *
     * @return {@link String } content-type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * 获取type
     *
     * @return {@link String } type
     */
    public String getType() {
        return type;
    }

    /**
     * content-type
     */
    private final String contentType;
    /**
     * type
     */
    private final String type;

    /**
     * 获取convertFlag
     *
     * @return {@link Boolean } convertFlag
     */
    public Boolean getConvertFlag() {
        // True for the six Office types and false for PDF.
        return convertFlag;
    }

    /**
     * convertFlag
     */
    private final Boolean convertFlag;

    /**
     * Enum constants are built once, in declaration order, which is also the order both lookups
     * scan.
     */
    AcceptFileType(String contentType, String type, Boolean convertFlag) {
        this.contentType = contentType;
        this.type = type;
        this.convertFlag = convertFlag;
    }

    /**
     * 通过content-type获取AcceptFileType，未匹配时按文件名后缀匹配
     *
     * @param contentType 内容类型
     * @param disposition 内容描述（用于获取文件名）
     * @return {@link AcceptFileType } 文件类型
     */
    public static AcceptFileType getAcceptFileType(String contentType, ContentDisposition disposition) {
        // Stays null until a pass finds a match, which is also the result when nothing matches.
        AcceptFileType acceptFileType = null;
        for (AcceptFileType value : AcceptFileType.values()) {
            // equals is exact and case-sensitive, so "application/pdf;charset=UTF-8" does not
            // match PDF; a null content type matches nothing and falls through to the suffix.
            if (value.getContentType().equals(contentType)) {
                acceptFileType = value;
                break;
            }
        }
        // The suffix pass runs only when the content type failed and a disposition was given.
        if (acceptFileType == null && disposition != null) {
            String filename = disposition.getFilename();
            if (filename != null) {
                // Takes the text after the last dot: "Report.PDF" gives "PDF"; a name without a
                // dot gives the whole name, because -1 + 1 is 0.
                String suffix = filename.substring(filename.lastIndexOf(".") + 1);
                for (AcceptFileType value : AcceptFileType.values()) {
                    // Suffixes are distinct, so at most one constant can match.
                    if (value.getType().equalsIgnoreCase(suffix)) {
                        acceptFileType = value;
                        break;
                    }
                }
            }
        }
        return acceptFileType;
    }
}
