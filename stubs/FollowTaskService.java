/*
 * Stand-in for FOLLOW-TASK-SERVICE, another service of the same system, which is not part of this
 * project. It serves only the call this service makes: POST /follow/service/follow/subscribe/remove
 * with {"id":...}. It answers {"code":200,...} when the body names an id, else {"code":400,...},
 * and prints one line per request with the id and the Access-Token, Feign-Token and Language headers.
 *
 * Run: java stubs/FollowTaskService.java [port]   (default 8091, the port application.yml names)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FollowTaskService {

    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/follow/service/follow/subscribe/remove", FollowTaskService::remove);
        server.start();
        System.out.println("FOLLOW-TASK-SERVICE stand-in listening on " + port);
    }

    private static void remove(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher id = ID.matcher(body);
        boolean removed = "POST".equals(exchange.getRequestMethod()) && id.find();
        System.out.printf("remove id=%s Access-Token=%s Feign-Token=%s Language=%s%n", removed ? id.group(1) : "-",
                exchange.getRequestHeaders().getFirst("Access-Token"), exchange.getRequestHeaders().getFirst("Feign-Token"),
                exchange.getRequestHeaders().getFirst("Language"));
        String answer = removed ? "{\"code\":200,\"msg\":\"removed\",\"data\":" + id.group(1) + "}"
                : "{\"code\":400,\"msg\":\"no id\",\"data\":null}";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
