package com.garnedor.stubs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 替身（stand-in）：代替加载文件预览 starter 的宿主应用。
 * 自身不含业务，starter 经自动配置注册其路由。
 */
@SpringBootApplication
public class StubHostApplication {

    public static void main(String[] args) {
        SpringApplication.run(StubHostApplication.class, args);
    }
}
