/*
 * Binds hussar.docbase.officeHomeDir into a Spring bean so code can read the LibreOffice install
 * directory; it is the only key of that prefix bound here.
 */
package com.garnedor.filepreview.start.util;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * LibreOffice装配属性
 */
@Component
@ConfigurationProperties("hussar.docbase")
public class PreviewNewProperties {

    /**
     * Stays null when the property is absent from configuration.
     */
    private String officeHomeDir;

    public String getOfficeHomeDir() {
        return officeHomeDir;
    }

    public void setOfficeHomeDir(String officeHomeDir) {
        this.officeHomeDir = officeHomeDir;
    }

}
