/*
 * Drives the /wkpreview endpoints over HTTP. The proxy passes PDFs through and converts Office
 * files once into an MD5-keyed cache. It can stamp a watermark on every page of the reply while
 * the cached PDF stays unmarked, and it refuses unknown types and hosts. proxyExcel returns an
 * xlsx made from an xls, and the OFD upload returns a PDF. Replies are read page by page through
 * pageTexts, so each assertion can name the page it checks.
 */
package com.garnedor.filepreview.start.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnedor.filepreview.start.util.ResponseFileUtil;
import com.garnedor.stubs.ConcurrentMd5;
import com.garnedor.stubs.Samples;
import com.garnedor.stubs.StubHostApplication;
import com.garnedor.stubs.UpstreamFileServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;

@SpringBootTest(classes = StubHostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WkPreviewControllerTest {

    /**
     * The MIME type the upstream stub sends for the docx, matching an accepted content type
     * exactly.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    @Autowired
    private TestRestTemplate rest;

    /**
     * 每页的文本，去掉空白（水印是旋转的文字）
     */
    static String[] pageTexts(byte[] pdf) throws Exception {
        // Pages are numbered from 1 for PDFTextStripper, so index i reads page i + 1 alone.
        try (PDDocument document = PDDocument.load(pdf)) {
            String[] pages = new String[document.getNumberOfPages()];
            PDFTextStripper stripper = new PDFTextStripper();
            for (int i = 0; i < pages.length; i++) {
                stripper.setStartPage(i + 1);
                stripper.setEndPage(i + 1);
                // Removing all whitespace makes the rotated watermark "机密 secret" compare as
                // "机密secret".
                pages[i] = stripper.getText(document).replaceAll("\\s", "");
            }
            return pages;
        }
    }

    @Test
    void proxyConvertsOnceMarksEveryPageAndKeepsTheCacheUnmarked() throws Exception {
        try (UpstreamFileServer upstream = new UpstreamFileServer()) {
            String pdfUrl = upstream.serve("sample.pdf", "application/pdf", Samples.read("sample.pdf"));
            ResponseEntity<byte[]> pdf = rest.getForEntity("/wkpreview/proxy?url={url}", byte[].class, pdfUrl);
            assertArrayEquals(Samples.read("sample.pdf"), pdf.getBody());
            // 不在 hussar.docbase.proxyHosts 中的主机不代理
            for (String route : new String[]{"/wkpreview/proxy?url={url}", "/wkpreview/proxyExcel?url={url}"}) {
                assertEquals(HttpStatus.INTERNAL_SERVER_ERROR,
                        rest.getForEntity(route, String.class, UpstreamFileServer.onLocalhost(pdfUrl)).getStatusCode());
            }

            String docxUrl = upstream.serve("sample.docx", DOCX, Samples.read("sample.docx"));
            ResponseEntity<byte[]> converted = rest.getForEntity("/wkpreview/proxy?url={url}", byte[].class, docxUrl);
            assertEquals("application/pdf", converted.getHeaders().getContentType().toString());
            // This header has no space after the semicolon; the text must match exactly.
            assertEquals("attachment;filename=sample.pdf", converted.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION));
            // Index 1 is the second page of the converted document.
            assertTrue(pageTexts(converted.getBody())[1].contains("Secondpage"));

            byte[] marked = rest.getForObject("/wkpreview/proxy?url={url}&mark={mark}", byte[].class, docxUrl, "机密 secret");
            String[] pages = pageTexts(marked);
            // The watermark adds no pages; the two-page document stays two pages.
            assertEquals(2, pages.length);
            for (String page : pages) {
                assertTrue(page.contains("机密secret"), page);
            }
            // 水印追加的内容流中图形状态的保存与恢复成对
            try (PDDocument document = PDDocument.load(marked)) {
                for (PDPage page : document.getPages()) {
                    PDFStreamParser parser = new PDFStreamParser(page);
                    parser.parse();
                    // Counts q (save) as +1 and Q (restore) as -1 over each page's tokens; it must
                    // never drop below zero and must end at zero.
                    int depth = 0;
                    for (Object token : parser.getTokens()) {
                        if (token instanceof Operator) {
                            String name = ((Operator) token).getName();
                            depth += "q".equals(name) ? 1 : "Q".equals(name) ? -1 : 0;
                            assertTrue(depth >= 0);
                        }
                    }
                    assertEquals(0, depth);
                }
            }
            String md5 = ResponseFileUtil.getFileMD5String(new ClassPathResource("sample.docx").getFile());
            Path cached = Paths.get(System.getProperty("user.dir"), "temp", md5, "temp.pdf");
            // The cached PDF must hold no watermark, so marking applies only to the copy sent
            // back.
            for (String page : pageTexts(Files.readAllBytes(cached))) {
                assertFalse(page.contains("机密"));
            }
            // MD5 文件夹中没有 pdf（如转换失败）时重新转换
            Files.delete(cached);
            assertTrue(pageTexts(rest.getForObject("/wkpreview/proxy?url={url}", byte[].class, docxUrl))[1].contains("Secondpage"));

            // 同样内容再次请求时直接返回 MD5 缓存中的 pdf，不再转换
            Files.write(cached, Samples.read("sample.pdf"));
            // The planted bytes come back unchanged, which shows no conversion happened.
            assertArrayEquals(Samples.read("sample.pdf"), rest.getForObject("/wkpreview/proxy?url={url}", byte[].class, docxUrl));

            ResponseEntity<String> rejected = rest.getForEntity("/wkpreview/proxy?url={url}", String.class,
                    upstream.serve("notes.txt", "text/plain", "notes".getBytes()));
            assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, rejected.getStatusCode());
        }
    }

    @Test
    void md5OfConcurrentCallsIsThatOfEachFile() throws Exception {
        ConcurrentMd5.check(ResponseFileUtil::getFileMD5String);
    }

    @Test
    void proxyExcelServesTheXlsxThatLibreOfficeMade() throws Exception {
        try (UpstreamFileServer upstream = new UpstreamFileServer()) {
            ResponseEntity<byte[]> xlsx = rest.getForEntity("/wkpreview/proxyExcel?url={url}", byte[].class,
                    upstream.serve("sample.xls", "application/vnd.ms-excel", Samples.read("sample.xls")));
            // The workbook is served as octet-stream, and the name changes from sample.xls to
            // sample.xlsx.
            assertEquals("application/octet-stream", xlsx.getHeaders().getContentType().toString());
            assertEquals("attachment;filename=sample.xlsx", xlsx.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION));
            // Stays empty if the entry is missing, so the assertion below then fails.
            String sharedStrings = "";
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx.getBody()))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if ("xl/sharedStrings.xml".equals(entry.getName())) {
                        // ZipInputStream signals end at the close of the current entry, so only
                        // sharedStrings.xml is read.
                        sharedStrings = StreamUtils.copyToString(zip, StandardCharsets.UTF_8);
                    }
                }
            }
            assertTrue(sharedStrings.contains("marker-cell"));
        }
    }

    @Test
    void ofdIsConvertedToPdf() throws Exception {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ClassPathResource("sample.ofd"));
        ResponseEntity<byte[]> pdf = rest.postForEntity("/wkpreview/ofd", form, byte[].class);
        assertEquals("attachment;fileName=sample.pdf", pdf.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION));
        // Index 0 is the OFD's first page.
        assertTrue(pageTexts(pdf.getBody())[0].contains("HelloOFD"));
    }
}
