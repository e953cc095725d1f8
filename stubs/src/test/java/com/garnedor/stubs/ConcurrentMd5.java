package com.garnedor.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.core.io.ClassPathResource;

/**
 * 两个线程同时计算不同文件的 MD5，各自的结果须与单独计算时相同，供 001_start、002_start 的测试调用
 */
public class ConcurrentMd5 {

    public static void check(Function<File, String> md5) throws Exception {
        File doc = new ClassPathResource("sample.doc").getFile();
        File pdf = new ClassPathResource("sample.pdf").getFile();
        String docMd5 = md5.apply(doc);
        String pdfMd5 = md5.apply(pdf);
        CompletableFuture<Boolean> pdfSame = CompletableFuture.supplyAsync(() -> {
            boolean same = true;
            for (int i = 0; i < 2000; i++) {
                same &= pdfMd5.equals(md5.apply(pdf));
            }
            return same;
        });
        for (int i = 0; i < 2000; i++) {
            assertEquals(docMd5, md5.apply(doc));
        }
        assertTrue(pdfSame.get());
    }
}
