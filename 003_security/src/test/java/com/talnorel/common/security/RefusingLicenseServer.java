/*
 * Runs a JDK HttpServer on a free loopback port that answers every path with code 200 and data
 * false. It records the headers and query string of the latest request in two volatile fields,
 * written on the server's thread and read by the test thread afterwards. Tests build their URLs
 * from url() and call close() to stop the server.
 */
package com.talnorel.common.security;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * 测试用许可证服务器：总是拒绝，并记录最近一次请求的请求头和查询参数
 */
class RefusingLicenseServer implements AutoCloseable
{
    private final HttpServer server;

    volatile Headers headers;

    volatile String query;

    RefusingLicenseServer() throws IOException
    {
        // Port 0 lets the operating system choose a free port, which url() reads back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            headers = exchange.getRequestHeaders();
            query = exchange.getRequestURI().getQuery();
            byte[] body = "{\"code\":200,\"msg\":\"refused\",\"data\":false}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
