/*
 * Imports the preview controller, a Spring context utility and the RestTemplate configuration, and
 * offers a static decoder that XORs characters from the last one backwards with two alternating
 * keys.
 */
package com.garnedor.idpfilepreview.start.config;

import com.garnedor.idp.common.util.file.IDPSpringContextUtil;
import com.garnedor.idpfilepreview.start.controller.IDPWkPreviewController;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 文档服务配置文件
 */
@Configuration
@Import({IDPWkPreviewController.class, IDPSpringContextUtil.class, IDPRestTemplateConfig.class})
public class IDPFilePreviewAutoConfigure {

    /**
     * 还原字符串：从末尾开始，交替使用两个密钥逐字符异或
     */
    public static String decode(String text) {
        int length = text.length();
        char[] chars = new char[length];
        // Shift binds before XOR, so secondKey is 40 ^ 7 = 47 and firstKey is 80 ^ 1 = 81; with
        // three characters, indexes 2 and 0 use 81 and index 1 uses 47.
        int secondKey = 5 << 3 ^ (2 ^ 5);
        int firstKey = 5 << 4 ^ 1;
        int index = length - 1;
        while (index >= 0) {
            chars[index] = (char) (text.charAt(index) ^ firstKey);
            index--;
            if (index < 0) {
                break;
            }
            chars[index] = (char) (text.charAt(index) ^ secondKey);
            index--;
        }
        return new String(chars);
    }
}
