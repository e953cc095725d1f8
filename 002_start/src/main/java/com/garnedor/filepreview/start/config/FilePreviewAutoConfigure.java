/*
 * Spring configuration that registers the preview controller, the context utility and the REST
 * template configuration as beans through @Import, with no component scan.
 */
package com.garnedor.filepreview.start.config;

import com.garnedor.filepreview.start.controller.WkPreviewController;
import com.garnedor.filepreview.start.util.SpringContextUtil;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 文件预览自动配置
 */
@Configuration
@Import({
    // Imported classes become beans even when their package is not scanned.
    WkPreviewController.class,
    SpringContextUtil.class,
    RestTemplateConfig.class
})
public class FilePreviewAutoConfigure {

}
