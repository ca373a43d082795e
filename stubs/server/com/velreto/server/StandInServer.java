// Stand-in for the app's backend (the news, forum, shop and user servers), which can't be had
// here. One small HTTP server answers the paths the app calls, as http://HERE/HOST/path?q, from
// an in-memory store seeded from data.json beside this file. Writes change the store and later
// reads show them; every answer is computed from the store and the request.
package com.velreto.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInServer {

    /** One endpoint: answers a request with a String, a JSONObject or bytes (a PNG). */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    /**
     * A request as the endpoints see it: host, path, the query and form parameters and the files
     * of a multipart form.
     */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

        public String param(String name) {
            return params.get(name);
        }
    }

    /** The store: the seed data, changed by the writes. */
    public final JSONObject store;
    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<String, Route>();
    final byte[] placeholder;

    private StandInServer() throws Exception {
        store = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
        placeholder = resource("placeholder.png");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> answer(exchange));
        NewsApi.register(this);
        UserApi.register(this);
        ShopApi.register(this);
        CreditsApi.register(this);
        OrderApi.register(this);
        WalletApi.register(this);
        MessageApi.register(this);
        ForumApi.register(this);
        CarsApi.register(this);
    }

    /** Starts a server on a free port and points the app at it (the velreto.server setting). */
    public static StandInServer start() throws Exception {
        StandInServer server = new StandInServer();
        server.http.start();
        System.setProperty("velreto.server", server.url());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty("velreto.server");
        http.stop(0);
    }

    /**
     * Adds an endpoint for HOST/path, or for one "action" parameter of it when the key ends in
     * "?action=NAME", or for one call of it when the key ends in "?m=MODULE&c=CALL".
     */
    public void route(String key, Route route) {
        routes.put(key, route);
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            Request request = parse(exchange);
            String key = request.host + request.path;
            Route route = routes.get(key + "?action=" + request.param("action"));
            if (route == null) {
                route = routes.get(key + "?m=" + request.param("m") + "&c=" + request.param("c"));
            }
            if (route == null) {
                route = routes.get(key);
            }
            Object result;
            if (route != null) {
                result = route.handle(request);
            } else if (request.path.matches("(?i).*\\.(png|jpe?g|gif)")) {
                result = placeholder;
            } else {
                result = null;
            }
            if (result == null) {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            } else if (result instanceof byte[]) {
                body = (byte[]) result;
                type = "image/png";
            } else {
                body = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String full = exchange.getRequestURI().getRawPath();
        int slash = full.indexOf('/', 1);
        request.host = slash < 0 ? full.substring(1) : full.substring(1, slash);
        request.path = slash < 0 ? "/" : full.substring(slash);
        readForm(exchange.getRequestURI().getRawQuery(), request.params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            readForm(new String(body, StandardCharsets.UTF_8), request.params);
        } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
            readMultipart(contentType.substring(contentType.indexOf("boundary=") + 9), body,
                    request);
        }
        return request;
    }

    /** Each part of a multipart body: a file part goes to files, any other to params. */
    private static void readMultipart(String boundary, byte[] body, Request into) {
        // ISO-8859-1 keeps every byte as one char, so file parts come back unchanged.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) {
                continue;
            }
            String field = part.substring(name + 6, part.indexOf('"', name + 6));
            String content = part.substring(split + 4, part.lastIndexOf("\r\n"));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, split).contains("filename=")) {
                into.files.put(field, bytes);
            } else {
                into.params.put(field, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static void readForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing " + name);
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }
}
