/*
 * Stand-in for the licence server that RemoteLicenseService calls; it is not the real server.
 * It always refuses: the system licence is invalid and no module is licensed, whatever is asked.
 *
 * Start: java stubs/LicenseServer.java [port]   (default port 9201)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves three local HTTP paths with R-shaped JSON replies, all carrying code 200; the batch path
 * maps each quoted string found in the request body to false.
 */
public class LicenseServer
{
    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9201;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/license/validate", exchange -> answer(exchange, "系统许可证无效", "false"));
        server.createContext("/license/module/batch", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringJoiner modules = new StringJoiner(",", "{", "}");
            Matcher matcher = QUOTED.matcher(body);
            while (matcher.find())
            {
                modules.add("\"" + matcher.group(1) + "\":false");
            }
            answer(exchange, "模块未被许可", modules.toString());
        });
        server.createContext("/license/module/", exchange -> answer(exchange, "模块未被许可", "false"));
        server.start();
        System.out.println("licence server stand-in listening on 127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, String msg, String data) throws IOException
    {
        byte[] body = ("{\"code\":200,\"msg\":\"" + msg + "\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
