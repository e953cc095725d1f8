/*
 * Spring calls setApplicationContext after registering this class as a bean, storing the context
 * in a static field shared by all instances.
 */
package com.garnedor.idp.common.util.file;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring上下文工具类，持有应用上下文
 */
public class IDPSpringContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        // A later call overwrites the stored context.
        applicationContext = context;
    }
}
