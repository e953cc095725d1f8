/*
 * Supplies the proxy's outbound HTTP client: a request factory with five-minute timeouts feeds a
 * RestTemplate with a UTF-8 string converter, and each bean yields to an existing bean of the same
 * name. It also holds the backwards XOR decoder that the controller calls for its texts.
 */
package com.garnedor.idpfilepreview.start.config;

import java.nio.charset.StandardCharsets;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class IDPRestTemplateConfig {

    /**
     * 还原字符串：从末尾开始，交替使用两个密钥逐字符异或
     */
    public static String decode(String text) {
        int length = text.length();
        char[] chars = new char[length];
        // Here secondKey is 32 ^ 2 = 34 and firstKey is 64 ^ 14 = 78, because shifts bind before
        // XOR.
        int secondKey = 4 << 3 ^ 2;
        int firstKey = 4 << 4 ^ (2 ^ 5) << 1;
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

    @Bean
    @ConditionalOnMissingBean(name = "downloadProxyTemplate")
    public RestTemplate downloadProxyTemplate(ClientHttpRequestFactory simpleClientHttpRequestFactory) {
        // Index 1 of RestTemplate's default converter list is the String converter, which defaults
        // to ISO-8859-1, so swapping it makes text bodies UTF-8.
        RestTemplate restTemplate = new RestTemplate(simpleClientHttpRequestFactory);
        // 设置字符集
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
        return restTemplate;
    }

    @Bean
    @ConditionalOnMissingBean(name = "simpleClientHttpRequestFactory")
    public ClientHttpRequestFactory simpleClientHttpRequestFactory() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // 读取超时5分钟
        factory.setReadTimeout(5*60*1000);
        // 300000 ms, the same limit as the read timeout.
        factory.setConnectTimeout(5*60*1000);
        return factory;
    }
}
