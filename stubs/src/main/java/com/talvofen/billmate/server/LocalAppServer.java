// Stand-in for the app's own servers, which can't be had here: the push server's active notices
// (GET /api/notifications/active?limit=N, with the background bearer token) and the weather server
// (GET /api/v1/weather/current?city=..&district=..). One small local server answers both from the
// data it is given. The push URL is fixed in the code (https://push.example), so that server runs
// over HTTPS on port 443 with the certificate the build makes at run time; the JVM's hosts file
// points push.example at this machine and trusts that certificate (see pom.xml).
package com.talvofen.billmate.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalAppServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, JSONObject> weatherByCity = new ConcurrentHashMap<>();
    private final List<JSONObject> notices = new CopyOnWriteArrayList<>();
    private volatile String token = "";
    private volatile String lastAuthorization;

    private LocalAppServer(HttpServer server) {
        this.server = server;
        server.createContext("/api/v1/weather/current", this::weather);
        server.createContext("/api/notifications/active", this::activeNotices);
        server.start();
    }

    /** Plain HTTP on a free loopback port; its base URL is what server_base_url names. */
    public static LocalAppServer http() throws Exception {
        return new LocalAppServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    /**
     * HTTPS on the given port with the key in the JVM's trust store file (javax.net.ssl.trustStore),
     * which the build makes when it runs, so the app's own HTTPS client trusts this server.
     */
    public static LocalAppServer https(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return new LocalAppServer(server);
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The weather the server reports for a city: weather_temp, weather_air, weather_icon. */
    public void putWeather(String city, JSONObject weather) {
        weatherByCity.put(city, weather);
    }

    /** A notice: id, title, content, action_url, and active (true unless given false). */
    public void putNotice(JSONObject notice) {
        notices.add(notice);
    }

    /** The bearer token the push server accepts; any other answers 401. */
    public void acceptToken(String token) {
        this.token = token;
    }

    public String lastAuthorization() {
        return lastAuthorization;
    }

    private void weather(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = query(exchange);
        String city = query.getOrDefault("city", "");
        JSONObject known = weatherByCity.get(city);
        JSONObject answer = new JSONObject();
        try {
            if (known == null) {
                answer.put("success", false).put("message", "no weather for " + city);
            } else {
                answer = new JSONObject(known.toString()).put("success", true).put("city", city)
                        .put("district", query.getOrDefault("district", ""));
            }
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
        send(exchange, 200, answer.toString());
    }

    private void activeNotices(HttpExchange exchange) throws java.io.IOException {
        lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (token.isEmpty() || !("Bearer " + token).equals(lastAuthorization)) {
            send(exchange, 401, "{\"message\":\"unauthorized\"}");
            return;
        }
        int limit;
        try {
            limit = Integer.parseInt(query(exchange).getOrDefault("limit", "10"));
        } catch (NumberFormatException e) {
            send(exchange, 400, "{\"message\":\"bad limit\"}");
            return;
        }
        JSONArray active = new JSONArray();
        for (JSONObject notice : notices) {
            if (active.length() < limit && notice.optBoolean("active", true)) active.put(notice);
        }
        send(exchange, 200, active.toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
