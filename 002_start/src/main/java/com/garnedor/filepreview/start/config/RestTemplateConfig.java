/*
 * Declares the HTTP client beans used for outbound requests. A SimpleClientHttpRequestFactory is
 * built with five-minute connect and read limits, and the RestTemplate bean is built on that
 * injected factory. The template's String converter is replaced with one that decodes as UTF-8.
 */
package com.garnedor.filepreview.start.config;

import java.nio.charset.StandardCharsets;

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
    public ClientHttpRequestFactory simpleClientHttpRequestFactory() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // 300000 ms equals 300 seconds; a slow upstream download is cut off only after this long.
        factory.setReadTimeout(300000);//单位为ms
        factory.setConnectTimeout(300000);//单位为ms
        return factory;
    }

    @Bean
    public RestTemplate downloadProxyTemplate(ClientHttpRequestFactory factory) {
        final RestTemplate restTemplate = new RestTemplate(factory);
        // Index 1 of RestTemplate's default converters is the String converter; replacing it keeps
        // converter order while changing its charset to UTF-8.
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
        return restTemplate;
    }
}
