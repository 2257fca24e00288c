/*
 * Stand-in for the trip backend: a small HTTP server on 127.0.0.1 that issues bearer and refresh
 * tokens, accepts POST /driver/location from a valid bearer (401 unknown or expired, 403 revoked,
 * 400 bad point) and keeps the points, and rotates tokens on POST /auth/device/refresh.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class TripBackend {
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    // Live tokens: access token -> plate, refresh token -> plate.
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> points = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    public static final class Credentials {
        public final String token;
        public final String refreshToken;

        Credentials(String token, String refreshToken) {
            this.token = token;
            this.refreshToken = refreshToken;
        }
    }

    private TripBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/driver/location", this::location);
        server.createContext("/auth/device/refresh", this::refresh);
        server.start();
    }

    public static TripBackend start() throws IOException {
        return new TripBackend();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Credentials issue(String plate) {
        final Credentials c = new Credentials(newToken(), newToken());
        accessTokens.put(c.token, plate);
        refreshTokens.put(c.refreshToken, plate);
        return c;
    }

    // The access token is no longer accepted (401); its refresh token still works.
    public void expire(String token) {
        accessTokens.remove(token);
    }

    // A revoked access token gets 403; a revoked refresh token can no longer refresh.
    public void revoke(String token) {
        revoked.add(token);
        refreshTokens.remove(token);
    }

    public List<JSONObject> points() {
        synchronized (points) {
            return new ArrayList<>(points);
        }
    }

    // One line per request: "METHOD path status".
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private String newToken() {
        final byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void location(HttpExchange ex) throws IOException {
        final String auth = ex.getRequestHeaders().getFirst("Authorization");
        final String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        final String body = read(ex.getRequestBody());
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, "{}");
        } else if (token != null && revoked.contains(token)) {
            answer(ex, 403, "{\"error\":\"revoked\"}");
        } else if (token == null || !accessTokens.containsKey(token)) {
            answer(ex, 401, "{\"error\":\"unauthorized\"}");
        } else {
            try {
                final JSONObject point = new JSONObject(body);
                final double lat = point.getDouble("lat");
                final double lng = point.getDouble("lng");
                if (!accessTokens.get(token).equals(point.getString("plate"))
                        || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                    throw new JSONException("bad point");
                }
                synchronized (points) {
                    points.add(point);
                }
                answer(ex, 201, "{}");
            } catch (JSONException e) {
                answer(ex, 400, "{\"error\":\"bad point\"}");
            }
        }
    }

    private void refresh(HttpExchange ex) throws IOException {
        String refreshToken = null;
        try {
            refreshToken = new JSONObject(read(ex.getRequestBody())).getString("refresh_token");
        } catch (JSONException e) {
            // no usable token
        }
        final String plate = refreshToken != null ? refreshTokens.remove(refreshToken) : null;
        if (!"POST".equals(ex.getRequestMethod()) || plate == null) {
            answer(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        final Credentials c = issue(plate);
        try {
            answer(ex, 200, new JSONObject().put("token", c.token)
                .put("refresh_token", c.refreshToken).toString());
        } catch (JSONException e) {
            answer(ex, 500, "{}");
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private void answer(HttpExchange ex, int status, String body) throws IOException {
        synchronized (log) {
            log.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status);
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
