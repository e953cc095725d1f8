/*
 * Holds the front-end address as a Spring bean bound from configuration keys under
 * hussar.nocode.public, falling back to a localhost default when unset.
 */
package com.garnedor.filepreview.start.util;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "hussar.nocode.public")
public class HussarNoCodePreViewProperties {

    /**
     * 前端地址
     */
    private String frontIp = "http://localhost:8086";

    public String getFrontIp() {
        return frontIp;
    }

    /**
     * Spring Boot's binder calls this setter for hussar.nocode.public.front-ip, overriding the
     * default.
     */
    public void setFrontIp(String frontIp) {
        this.frontIp = frontIp;
    }
}
