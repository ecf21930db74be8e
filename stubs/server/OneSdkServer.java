// Stand-in for the SDK's own server: the endpoints the SDK posts to, doing their work in memory.
// Run it with `java stubs/server/OneSdkServer.java PORT [APP_ID ...]`; the app ids after the port
// are those whose logs are collected (isOpenLogCos answers 1 for them).
package com.baidu.mgame.onesdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OneSdkServer {
    private final Set<String> logApps;
    private final Map<String, String> sdkUids = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

    private OneSdkServer(Set<String> logApps) {
        this.logApps = logApps;
    }

    /** Starts the server on this port (0: a free one). */
    public static HttpServer start(int port, String... logAppIds) throws IOException {
        OneSdkServer sdkServer = new OneSdkServer(new HashSet<>(Arrays.asList(logAppIds)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", sdkServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("listening on " + server.getAddress());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new IllegalArgumentException("POST only");
            answer = answer(endpoint, form);
        } catch (IllegalArgumentException e) {
            status = 400;
            answer = e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String endpoint, Map<String, String> form) {
        switch (endpoint) {
            case "sessionVerification": {
                require(form, "uapi_key", "uid", "token");
                String uid = form.get("uid");
                String sdkUid = sdkUids.computeIfAbsent(form.get("uapi_key") + "/" + uid,
                        key -> UUID.randomUUID().toString().replace("-", ""));
                return "{\"uid\":" + quote(sdkUid) + ",\"channelUid\":" + quote(uid) + "}";
            }
            case "syncOrderNo":
                require(form, "orderNo", "gameKey", "userToken", "userId", "productcode", "serverId", "payfee");
                if (!form.get("payfee").matches("\\d+")) throw new IllegalArgumentException("payfee is no whole number of fen");
                return UUID.randomUUID().toString().replace("-", "");
            case "reportDeviceInfo":
                require(form, "appId", "pushToken", "model");
                devices.put(form.get("pushToken"), form);
                return "ok";
            case "isOpenLogCos":
                require(form, "appId");
                return logApps.contains(form.get("appId")) ? "1" : "0";
            default:
                throw new IllegalArgumentException("no endpoint " + endpoint);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void require(Map<String, String> form, String... fields) {
        for (String field : fields) {
            if (form.get(field) == null) throw new IllegalArgumentException(field + " is missing");
        }
    }
}
