/*
 * Stand-in for the app's API server, which can't be had: plain HTTP on 127.0.0.1 with the three
 * calls VPNService makes. Run it alone with: java stubs/server/stubserver/ApiServer.java [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class ApiServer
{
    static final String LIST_FILE = "stubs/server/servers.json";
    static final long DAY = 24 * 3600 * 1000L;

    /** One account per uuid: nickname, expiration in milliseconds, and each task with its done flag. */
    static class Account
    {
        final String nickname = "member" + UUID.randomUUID().toString().replace("-", "");
        long expiration = System.currentTimeMillis() - 1000;
        final Map<String, Boolean> tasks = new LinkedHashMap<>();

        Account()
        {
            tasks.put("checkin", false);
            tasks.put("share", false);
        }
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 at the port (0: a free one), serving the list file. */
    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Map<String, Account> accounts = new HashMap<>();
        server.createContext("/service/servers", exchange -> reply(exchange, 200, new String(Files.readAllBytes(Paths.get(LIST_FILE)), StandardCharsets.UTF_8)));
        server.createContext("/service/getapi", exchange -> reply(exchange, 200, "{\"freeip\": \"" + exchange.getRequestHeaders().getFirst("Host") + "\"}"));
        server.createContext("/service/sync", exchange -> {
            Map<String, String> form = form(exchange);
            String uuid = form.get("uuid");
            if (uuid == null)
            {
                reply(exchange, 400, "no uuid");
                return;
            }
            Account account = accounts.computeIfAbsent(uuid, key -> new Account());
            String task = form.get("task");
            if (task != null && !account.tasks.containsKey(task))
            {
                reply(exchange, 400, "unknown task");
                return;
            }
            if (task != null && !account.tasks.get(task))
            {
                account.tasks.put(task, true);
                account.expiration = Math.max(account.expiration, System.currentTimeMillis()) + DAY;
            }
            reply(exchange, 200, json(account));
        });
        server.start();
        return server;
    }

    static String json(Account account)
    {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder tasks = new StringBuilder();
        for (Map.Entry<String, Boolean> task : account.tasks.entrySet())
        {
            tasks.append(tasks.length() > 0 ? "," : "").append("{\"title\": \"").append(task.getKey())
                    .append("\", \"done\": ").append(task.getValue()).append('}');
        }
        return "{\"nickname\": \"" + account.nickname + "\", \"expiration\": \"" + utc.format(new Date(account.expiration))
                + "\", \"tasks\": [" + tasks + "]}";
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
        {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2)
            {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
