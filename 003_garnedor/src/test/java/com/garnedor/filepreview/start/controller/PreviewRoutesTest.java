/*
 * Starts one stub host and runs the same checks against both the /preview and /idp/preview
 * prefixes. The proxy passes PDFs through and refuses other hosts and types. checkFileExists
 * answers with the JSON envelope. list2 reads the file path from the empty-string key and refuses
 * files that are missing or outside the preview directory.
 */
package com.garnedor.filepreview.start.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnedor.stubs.Samples;
import com.garnedor.stubs.StubHostApplication;
import com.garnedor.stubs.UpstreamFileServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * /preview 与 /idp/preview 两组路由在同一应用中启动
 */
@SpringBootTest(classes = StubHostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PreviewRoutesTest {

    @Autowired
    private TestRestTemplate rest;

    /**
     * list2 允许预览的目录
     */
    @TempDir
    static Path previewDir;

    @DynamicPropertySource
    static void previewDir(DynamicPropertyRegistry registry) {
        // Resolved lazily, after JUnit has created the static directory, so list2's allowed
        // directory is this one.
        registry.add("hussar.docbase.previewDir", () -> previewDir.toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"/preview", "/idp/preview"})
    void proxyPassesPdfThroughAndRejectsOtherTypes(String prefix) throws Exception {
        byte[] pdf = Samples.read("sample.pdf");
        try (UpstreamFileServer upstream = new UpstreamFileServer()) {
            String pdfUrl = upstream.serve("sample.pdf", "application/pdf", pdf);
            // A PDF comes back through the proxy unchanged.
            assertArrayEquals(pdf, rest.getForObject(prefix + "/proxy?url={url}", byte[].class, pdfUrl));
            // 不在 hussar.docbase.proxyHosts 中的主机不代理
            assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, rest.getForEntity(prefix + "/proxy?url={url}", String.class,
                    UpstreamFileServer.onLocalhost(pdfUrl)).getStatusCode());
            // Plain text with a .txt name is not an accepted type, so the proxy answers 500.
            ResponseEntity<String> rejected = rest.getForEntity(prefix + "/proxy?url={url}", String.class,
                    upstream.serve("notes.txt", "text/plain", "notes".getBytes()));
            assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, rejected.getStatusCode());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"/preview", "/idp/preview"})
    void checkFileExistsAnswersJson(String prefix, @TempDir Path dir) throws Exception {
        // A one-byte file is enough, since only existence and readability are checked.
        Path file = Files.write(dir.resolve("a.pdf"), new byte[]{1});
        // Success gives an empty-string data field and a null message; the failure message uses
        // the same wording as FileUtil.checkFileValidity for a path that is not a file.
        assertEquals("{\"success\":true,\"message\":null,\"data\":\"\"}",
                rest.getForObject(prefix + "/checkFileExists?pdfPath={path}", String.class, file.toString()));
        String missing = dir.resolve("missing.pdf").toString();
        assertEquals("{\"success\":false,\"message\":\"文件不存在：" + missing + "\",\"data\":null}",
                rest.getForObject(prefix + "/checkFileExists?pdfPath={path}", String.class, missing));
    }

    @ParameterizedTest
    @ValueSource(strings = {"/preview", "/idp/preview"})
    void list2ServesTheWholeFileNamedByTheEmptyKey(String prefix, @TempDir Path outside) throws Exception {
        byte[] pdf = Samples.read("sample.pdf");
        Path file = Files.write(previewDir.resolve("a.pdf"), pdf);
        // The body names the file under the key "" rather than "path".
        assertArrayEquals(pdf, rest.postForObject(prefix + "/list2",
                Collections.singletonMap("", file.toString()), byte[].class));
        // 文件不存在或不在预览目录中；应答之后服务端关闭连接，故不复用连接
        HttpHeaders close = new HttpHeaders();
        close.setConnection("close");
        // A missing file and an existing file outside the preview directory both get 404.
        for (Path missing : Arrays.asList(previewDir.resolve("missing.pdf"), Files.write(outside.resolve("a.pdf"), pdf))) {
            assertEquals(HttpStatus.NOT_FOUND, rest.postForEntity(prefix + "/list2",
                    new HttpEntity<>(Collections.singletonMap("", missing.toString()), close), byte[].class).getStatusCode());
        }
    }
}
