/*
 * Checks how getAcceptFileType picks a type. An exact content-type match wins; otherwise the
 * filename suffix in the Content-Disposition decides, ignoring case; with an unknown suffix or no
 * filename the result is null.
 */
package com.garnedor.filepreview.start.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.http.ContentDisposition;

class AcceptFileTypeTest {

    /**
     * Builds an attachment disposition that carries only a filename.
     */
    private static ContentDisposition named(String filename) {
        return ContentDisposition.attachment().filename(filename).build();
    }

    @Test
    void typeComesFromTheExactContentTypeElseFromTheFileSuffix() {
        // An exact content-type match needs no disposition, so null is allowed here.
        assertEquals(AcceptFileType.PPTX, AcceptFileType.getAcceptFileType(AcceptFileType.PPTX.getContentType(), null));
        // 带参数的 content-type 不相等，按文件名后缀匹配且不区分大小写
        assertEquals(AcceptFileType.PDF, AcceptFileType.getAcceptFileType("application/pdf;charset=UTF-8", named("Report.PDF")));
        // application/octet-stream matches no listed type, so the .xls suffix decides.
        assertEquals(AcceptFileType.XLS, AcceptFileType.getAcceptFileType("application/octet-stream", named("book.xls")));
        assertNull(AcceptFileType.getAcceptFileType("text/plain", named("notes.txt")));
        // An empty disposition has no filename, so no suffix can match.
        assertNull(AcceptFileType.getAcceptFileType("application/octet-stream", ContentDisposition.empty()));
    }
}
