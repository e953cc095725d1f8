package com.garnedor.stubs;

import java.io.IOException;
import java.nio.file.Files;

import org.springframework.core.io.ClassPathResource;

/**
 * 测试样例文件，位于 stubs/src/test/resources
 */
public class Samples {

    public static byte[] read(String name) throws IOException {
        return Files.readAllBytes(new ClassPathResource(name).getFile().toPath());
    }
}
