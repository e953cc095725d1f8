/*
 * Checks a path before use: it returns a readable reason when the path is blank, does not name a
 * regular file, or cannot be read, and returns null otherwise.
 */
package com.garnedor.idp.common.util.file;

import java.io.File;

import org.springframework.util.StringUtils;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * 校验文件有效性
     *
     * @param path 文件路径
     * @return 文件无效时返回原因，有效时返回null
     */
    public static String checkFileValidity(String path) {
        // Null, empty and whitespace-only paths all count as blank.
        if (!StringUtils.hasText(path)) {
            return "文件路径为空";
        }
        File file = new File(path);
        // isFile is false both for missing paths and for directories.
        if (!file.isFile()) {
            return "文件不存在：" + path;
        }
        if (!file.canRead()) {
            return "文件不可读：" + path;
        }
        return null;
    }
}
