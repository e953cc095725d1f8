package com.garnedor.stubs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.FileSystemUtils;

/**
 * 缓存过期检查，供各 starter 的 CacheExpiryTest 调用。
 * 这些测试由根 pom 的 cache-expiry 执行在 faketime 下运行：进程时钟比文件的创建时间快 7 天减 10 秒。
 * 先调用一次 deleteCache 完成首次请求的初始化，fresh 创建后的那次调用才不会用完这 10 秒。
 */
public class CacheExpiry {

    public static void check(TestRestTemplate rest, String deleteCacheRoute) throws Exception {
        Path cache = Paths.get(System.getProperty("user.dir"), "temp");
        Path expired = cacheFolder(cache.resolve("expired"));
        long created = Files.readAttributes(expired, BasicFileAttributes.class).creationTime().toMillis();
        assertTrue(System.currentTimeMillis() - created > TimeUnit.DAYS.toMillis(6), "测试进程须在 faketime 下运行");
        rest.getForEntity(deleteCacheRoute, String.class);
        Thread.sleep(12000);
        Path fresh = cacheFolder(cache.resolve("fresh"));
        try {
            rest.getForEntity(deleteCacheRoute, String.class);
            assertFalse(Files.exists(expired));
            assertTrue(Files.exists(fresh.resolve("temp.pdf")));
        } finally {
            FileSystemUtils.deleteRecursively(fresh);
        }
    }

    private static Path cacheFolder(Path folder) throws Exception {
        Files.createDirectories(folder);
        Files.write(folder.resolve("temp.pdf"), "pdf".getBytes());
        return folder;
    }
}
