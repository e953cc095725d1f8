/*
 * Lets static code look up Spring beans by type. Spring calls setApplicationContext once this
 * class is registered as a bean, and getBean only works after that call.
 */
package com.garnedor.filepreview.start.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring上下文工具类，供静态方法获取容器中的Bean
 */
public class SpringContextUtil implements ApplicationContextAware {

    /**
     * Static so that every caller shares the one context captured by the bean instance.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /**
     * 按类型获取Bean
     * @param clazz 类型
     * @return Bean
     */
    public static <T> T getBean(Class<T> clazz) {
        // Spring throws if no bean, or more than one bean, of the requested type exists.
        return applicationContext.getBean(clazz);
    }
}
