/*
 * Provides a request factory with five-minute timeouts and a RestTemplate built on it, each
 * registered only when no bean of that name already exists. It also has a static decrypt that XORs
 * a string against a key taken from its caller's method and class name.
 */
package com.garnedor.filepreview.start.config;

import java.nio.charset.StandardCharsets;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * http请求相关配置
 *
 */
public class RestTemplateConfig {

    @Bean
    @ConditionalOnMissingBean(name = "simpleClientHttpRequestFactory")
    public ClientHttpRequestFactory simpleClientHttpRequestFactory() {
    	SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // 300000 ms is five minutes for both reading and connecting.
        factory.setReadTimeout(300000);//单位为ms
        factory.setConnectTimeout(300000);//单位为ms
        return factory;
    }

    @Bean
    @ConditionalOnMissingBean(name = "downloadProxyTemplate")
    public RestTemplate downloadProxyTemplate(ClientHttpRequestFactory factory) {
        final RestTemplate restTemplate = new RestTemplate(factory);
        // Position 1 of RestTemplate's default converter list holds the string converter, so
        // replacing it in place keeps the list order and makes text bodies use UTF-8.
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));

        return restTemplate;
    }

    /**
     * 解密字符串，密钥由调用方的方法名和类名拼接而成
     */
    public static String decrypt(String str) {
        // Frame 1 is the method that called decrypt, so the same input gives different output from
        // different callers.
        StackTraceElement caller = new RuntimeException().getStackTrace()[1];
        String key = new StringBuffer(caller.getMethodName()).append(caller.getClassName()).toString();
        int kl = key.length() - 1;
        int oddMask = (2 ^ 5) << 3 ^ (3 ^ 5);
        int evenMask = 2 << 3 ^ 2;
        char[] cs = str.toCharArray();
        // Walks backward in pairs, each pair XORed with one key character. For a 3-char input,
        // indices 2 and 1 use key char kl and index 0 uses kl-1. Empty input returns empty.
        int i = cs.length - 1;
        int j = kl;
        while (i >= 0) {
            cs[i] = (char) (evenMask ^ (cs[i] ^ key.charAt(j)));
            if (--i < 0) break;
            cs[i] = (char) (oddMask ^ (cs[i] ^ key.charAt(j)));
            i--;
            j--;
            if (j < 0) j = kl;
        }
        return new String(cs);
    }
}
