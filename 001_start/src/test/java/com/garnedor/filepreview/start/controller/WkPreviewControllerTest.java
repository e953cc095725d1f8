/*
 * Drives the /htszPreview endpoints of a stub host over real HTTP. The proxy passes PDFs through
 * unchanged. It converts Office files to PDF once, caching each result under temp/<MD5 of the
 * content>/temp.pdf in the working directory, and refuses unknown types and hosts. The tests also
 * cover list2, which serves files from the configured preview directory whole or by byte range and
 * converts them on request, the OFD upload, and the test route. PDF replies are checked by
 * extracting their text with PDFBox through text().
 */
package com.garnedor.filepreview.start.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnedor.filepreview.start.util.ResponseFileUtil;
import com.garnedor.stubs.ConcurrentMd5;
import com.garnedor.stubs.Samples;
import com.garnedor.stubs.StubHostApplication;
import com.garnedor.stubs.UpstreamFileServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SpringBootTest(classes = StubHostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WkPreviewControllerTest {

    /**
     * The exact MIME type the upstream stub sends for .docx, so the server can recognise the file
     * by content type alone.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    @Autowired
    private TestRestTemplate rest;

    /**
     * list2 允许预览的目录
     */
    @TempDir
    static Path previewDir;

    /**
     * The supplier runs lazily, after JUnit has created the static temp directory, so the server's
     * preview directory and the test files share one location.
     */
    @DynamicPropertySource
    static void previewDir(DynamicPropertyRegistry registry) {
        registry.add("hussar.docbase.previewDir", () -> previewDir.toString());
    }

    /**
     * Extracts the text of all pages; try-with-resources closes the document even when parsing
     * fails.
     */
    static String text(byte[] pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    void proxyPassesPdfConvertsOfficeFilesOnceAndRejectsOtherTypes() throws Exception {
        try (UpstreamFileServer upstream = new UpstreamFileServer()) {
            String pdfUrl = upstream.serve("sample.pdf", "application/pdf", Samples.read("sample.pdf"));
            ResponseEntity<byte[]> pdf = rest.getForEntity("/htszPreview/proxy?url={url}", byte[].class, pdfUrl);
            // Byte-for-byte equality shows a PDF is relayed without conversion.
            assertArrayEquals(Samples.read("sample.pdf"), pdf.getBody());
            // 不在 hussar.docbase.proxyHosts 中的主机不代理
            assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, rest.getForEntity("/htszPreview/proxy?url={url}", String.class,
                    UpstreamFileServer.onLocalhost(pdfUrl)).getStatusCode());

            // A docx is converted, so the reply becomes application/pdf and the name sample.docx
            // becomes sample.pdf in the exact header text compared below.
            String docxUrl = upstream.serve("sample.docx", DOCX, Samples.read("sample.docx"));
            ResponseEntity<byte[]> converted = rest.getForEntity("/htszPreview/proxy?url={url}", byte[].class, docxUrl);
            assertEquals("application/pdf", converted.getHeaders().getContentType().toString());
            assertEquals("attachment; filename=sample.pdf", converted.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION));
            // Text from the second page proves the conversion kept the whole document.
            assertTrue(text(converted.getBody()).contains("Second page"));

            // MD5 文件夹中没有 pdf（如转换失败）时重新转换
            String md5 = ResponseFileUtil.getFileMD5String(new ClassPathResource("sample.docx").getFile());
            // The cache key is the MD5 of the file content, not of the URL, so the same bytes from
            // any URL share this folder.
            Path cached = Paths.get(System.getProperty("user.dir"), "temp", md5, "temp.pdf");
            Files.delete(cached);
            assertTrue(text(rest.getForObject("/htszPreview/proxy?url={url}", byte[].class, docxUrl)).contains("Second page"));

            // 同样内容再次请求时直接返回 MD5 缓存中的 pdf，不再转换
            Files.write(cached, Samples.read("sample.pdf"));
            // The cache now holds sample.pdf's bytes, so receiving exactly those bytes proves the
            // server read the cache instead of converting again.
            ResponseEntity<byte[]> fromCache = rest.getForEntity("/htszPreview/proxy?url={url}", byte[].class, docxUrl);
            assertEquals("application/pdf", fromCache.getHeaders().getContentType().toString());
            assertArrayEquals(Samples.read("sample.pdf"), fromCache.getBody());

            // A .txt with text/plain matches no accepted type by content type or suffix, so the
            // proxy answers 500.
            ResponseEntity<String> rejected = rest.getForEntity("/htszPreview/proxy?url={url}", String.class,
                    upstream.serve("notes.txt", "text/plain", "notes".getBytes()));
            assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, rejected.getStatusCode());
        }
    }

    @Test
    void list2ServesWholeFileRangesAndConvertedDocuments(@TempDir Path outside) throws Exception {
        Path dir = previewDir;
        byte[] pdf = Samples.read("sample.pdf");
        Path pdfPath = Files.write(dir.resolve("a.pdf"), pdf);
        Map<String, String> body = Collections.singletonMap("path", pdfPath.toString());
        // With no Range header the whole file comes back.
        assertArrayEquals(pdf, rest.postForObject("/htszPreview/list2", body, byte[].class));

        HttpHeaders headers = new HttpHeaders();
        // Byte ranges are inclusive: 10-19 is 10 bytes, matching copyOfRange(pdf, 10, 20) with its
        // exclusive end.
        headers.set(HttpHeaders.RANGE, "bytes=10-19");
        ResponseEntity<byte[]> part = rest.postForEntity("/htszPreview/list2", new HttpEntity<>(body, headers), byte[].class);
        assertEquals(HttpStatus.PARTIAL_CONTENT, part.getStatusCode());
        assertEquals("bytes 10-19/" + pdf.length, part.getHeaders().getFirst(HttpHeaders.CONTENT_RANGE));
        assertArrayEquals(Arrays.copyOfRange(pdf, 10, 20), part.getBody());
        // 没有结束位置的 Range 读到文件末尾
        headers.set(HttpHeaders.RANGE, "bytes=10-");
        ResponseEntity<byte[]> tail = rest.postForEntity("/htszPreview/list2", new HttpEntity<>(body, headers), byte[].class);
        // An open range ends at the last byte; for a 1000-byte file the header would read "bytes
        // 10-999/1000".
        assertEquals("bytes 10-" + (pdf.length - 1) + "/" + pdf.length, tail.getHeaders().getFirst(HttpHeaders.CONTENT_RANGE));
        assertArrayEquals(Arrays.copyOfRange(pdf, 10, pdf.length), tail.getBody());

        // 文件不存在或不在预览目录中
        for (Path missing : Arrays.asList(dir.resolve("missing.pdf"), Files.write(outside.resolve("a.pdf"), pdf))) {
            // A file that does not exist and a file that exists outside the preview directory both
            // get 404.
            assertEquals(HttpStatus.NOT_FOUND, rest.postForEntity("/htszPreview/list2",
                    Collections.singletonMap("path", missing.toString()), byte[].class).getStatusCode());
        }

        // The .doc sits in the preview directory, and convertFlag asks list2 to convert it first.
        Path doc = Files.write(dir.resolve("b.doc"), Samples.read("sample.doc"));
        Map<String, String> convert = new HashMap<>();
        convert.put("path", doc.toString());
        convert.put("convertFlag", "true");
        byte[] converted = rest.postForObject("/htszPreview/list2", convert, byte[].class);
        assertTrue(text(converted).contains("Hello preview"));
        // The converted PDF is written beside the source with the same base name, b.doc to b.pdf,
        // and that file is what gets served.
        assertArrayEquals(Files.readAllBytes(dir.resolve("b.pdf")), converted);
    }

    @Test
    void md5OfConcurrentCallsIsThatOfEachFile() throws Exception {
        // The helper receives the MD5 function and checks it under concurrent calls.
        ConcurrentMd5.check(ResponseFileUtil::getFileMD5String);
    }

    @Test
    void ofdIsConvertedToPdfNamedAfterTheUpload() throws Exception {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ClassPathResource("sample.ofd"));
        // The multipart field must be named "file" for the upload to be accepted.
        ResponseEntity<byte[]> pdf = rest.postForEntity("/htszPreview/ofd", form, byte[].class);
        // The PDF name is taken from the upload's name, sample.ofd to sample.pdf, and the header
        // spells it fileName.
        assertEquals("attachment;fileName=sample.pdf", pdf.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION));
        assertTrue(text(pdf.getBody()).contains("Hello OFD"));
    }

    @Test
    void testConvertsTheSampleDocumentTheCodeNames() throws Exception {
        // 在 Linux 上代码中的 Windows 路径是工作目录下的相对文件名
        File doc = new File("F:\\360MoveData\\Users\\HP\\Desktop\\附件预览方案 .doc");
        File pdf = new File("F:\\360MoveData\\Users\\HP\\Desktop\\用户管理.pdf");
        Files.write(doc.toPath(), Samples.read("sample.doc"));
        // The finally block removes both files from the working directory even when an assertion
        // fails.
        try {
            // The route answers "index" after writing the PDF to the fixed path.
            assertEquals("index", rest.getForObject("/htszPreview/test", String.class));
            assertTrue(text(Files.readAllBytes(pdf.toPath())).contains("Hello preview"));
        } finally {
            Files.deleteIfExists(doc.toPath());
            Files.deleteIfExists(pdf.toPath());
        }
    }
}
