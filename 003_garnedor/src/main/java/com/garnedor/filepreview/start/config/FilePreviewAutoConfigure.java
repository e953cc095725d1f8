/*
 * Spring configuration that imports the preview controller, the context utility and the
 * RestTemplate configuration. It also provides a static decode helper that XORs each input
 * character with a key character and a fixed mask, walking from the end of the string.
 */
package com.garnedor.filepreview.start.config;

import com.garnedor.filepreview.start.controller.WkPreviewController;
import com.garnedor.idp.common.util.file.IDPSpringContextUtil;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * <h1>文件预览配置</h1>
 */
@Configuration
@Import({WkPreviewController.class, IDPSpringContextUtil.class, RestTemplateConfig.class})
public class FilePreviewAutoConfigure {

    /**
     * 解密字符串，密钥取自调用方的类名与方法名
     *
     * @param encoded 加密字符串
     * @return 解密结果
     */
    public static String decode(String encoded) {
        // Index 1 is the method that called decode, so the same input gives a different result
        // when decode is called from another method or class.
        StackTraceElement caller = new RuntimeException().getStackTrace()[1];
        String key = new StringBuffer(caller.getClassName()).append(caller.getMethodName()).toString();
        int keyEnd = key.length() - 1;
        int length = encoded.length();
        char[] chars = new char[length];
        // Shift binds tighter than XOR: 1<<3 is 8 and 3^5 is 6, so oddMask is 14; evenMask below
        // is 2^5, which is 7.
        int oddMask = 1 << 3 ^ (3 ^ 5);
        int evenMask = 2 ^ 5;
        int keyIndex = keyEnd;
        int index = length - 1;
        // 从末尾向前，每两个字符使用同一个密钥字符
        while (index >= 0) {
            chars[index] = (char) (evenMask ^ (encoded.charAt(index) ^ key.charAt(keyIndex)));
            index--;
            if (index < 0) {
                break;
            }
            chars[index] = (char) (oddMask ^ (encoded.charAt(index) ^ key.charAt(keyIndex)));
            index--;
            keyIndex--;
            if (keyIndex < 0) {
                keyIndex = keyEnd;
            }
        }
        return new String(chars);
    }
}
