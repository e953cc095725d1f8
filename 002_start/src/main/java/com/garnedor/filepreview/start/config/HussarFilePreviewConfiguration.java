/*
 * Spring configuration that imports the same three classes and also scans the whole start package
 * for components.
 */
package com.garnedor.filepreview.start.config;

import com.garnedor.filepreview.start.controller.WkPreviewController;
import com.garnedor.filepreview.start.util.SpringContextUtil;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    // These imports register the listed classes directly, whether or not the scan below reaches
    // them.
    WkPreviewController.class,
    SpringContextUtil.class,
    RestTemplateConfig.class
})
@ComponentScan(basePackages = "com.garnedor.filepreview.start")
public class HussarFilePreviewConfiguration {
}
