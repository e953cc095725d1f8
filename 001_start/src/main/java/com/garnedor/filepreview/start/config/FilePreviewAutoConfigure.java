package com.garnedor.filepreview.start.config;

import com.garnedor.filepreview.start.controller.WkPreviewController;
import com.garnedor.filepreview.start.util.SpringContextUtil;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * <p>
 *  文件预览
 * </p>
 */
@Configuration
@Import(value = {WkPreviewController.class, SpringContextUtil.class, RestTemplateConfig.class})
@ComponentScan(basePackages = {"com.garnedor.filepreview.start.config"})
public class FilePreviewAutoConfigure {

}
