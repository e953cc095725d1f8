package com.garnedor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 测试用的上游文件服务：在本机随机端口上返回给定内容，带 Content-Type 与 Content-Disposition
 */
public class UpstreamFileServer implements AutoCloseable {

    private final HttpServer server;

    public UpstreamFileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    /**
     * 以文件名 name 提供内容
     *
     * @return 文件 url 的 Base64 编码，即代理接口的 url 参数
     */
    public String serve(String name, String contentType, byte[] body) {
        server.createContext("/" + name, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        return Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 同一地址换用 localhost 为主机，替身宿主的 hussar.docbase.proxyHosts 不含它
     *
     * @param url serve 返回的 Base64 编码的 url
     */
    public static String onLocalhost(String url) {
        String decoded = new String(Base64.getDecoder().decode(url), StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(decoded.replace("127.0.0.1", "localhost").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
