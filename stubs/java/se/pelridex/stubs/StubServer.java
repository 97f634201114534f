/*
 * STAND-IN for the user's HTTPS equation server and for the auth provider the app signs in with;
 * neither can be had here. One HTTPS server on this machine's port 443 answers both host names
 * (stubs/hosts points them at 127.0.0.1), with the certificate the build makes in
 * target/stub-tls.p12. Auth provider (project-auth.example): id-token exchange, refresh-token
 * rotation and logout. Equation server (any other host): /auth/config, /auth/me, the account
 * library under /v1/, /analyze-text, /solve, /ocr and the packaged page at /. State is in memory.
 * The solver handles a plain "target = expression" equation; the OCR reader is a plain stand-in
 * that answers with the image's width over its height, and offers both readings for an upright
 * image.
 */
package se.pelridex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    public static final String PUBLISHABLE_KEY = "sb_publishable_stub_equation_server";
    private static StubServer running;
    /** A variable name as the analyzer lists it and the solver reads it: a letter with an optional subscript. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z](?:_\\{?[A-Za-z0-9]+\\}?)?");

    /** Paths that tests make answer 503, to reach each failure the app reports. */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();
    private final Map<String, String> accessOwners = new ConcurrentHashMap<>();
    private final Map<String, String> refreshOwners = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JSONObject>> libraries = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StubServer() {}

    /** Starts the server once for this class loader and returns it. */
    public static synchronized StubServer start() throws Exception {
        if (running != null) return running;
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        StubServer stub = new StubServer();
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "StubServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        running = stub;
        return stub;
    }

    /** The equations one owner has saved, for a check after a save or delete. */
    public synchronized List<JSONObject> library(String owner) {
        return new ArrayList<>(libraries.getOrDefault(owner, new LinkedHashMap<>()).values());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            if (refused.contains(path)) {
                send(exchange, 503, new JSONObject().put("detail", "Unavailable"));
            } else if ("project-auth.example".equals(host)) {
                provider(exchange, path);
            } else {
                server(exchange, path);
            }
        } catch (Exception error) {
            send(exchange, 400, "{\"detail\":\"Bad request\"}");
        } finally {
            exchange.close();
        }
    }

    // ---- auth provider -------------------------------------------------------------------

    private void provider(HttpExchange exchange, String path) throws Exception {
        if (!PUBLISHABLE_KEY.equals(exchange.getRequestHeaders().getFirst("apikey"))
                || !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 401, new JSONObject().put("error", "invalid_api_key"));
            return;
        }
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        JSONObject body = json(exchange);
        if ("/auth/v1/token".equals(path) && "grant_type=id_token".equals(query)) {
            String[] parts = body.getString("id_token").split("\\.");
            // The id token's payload is only Base64-decoded and its nonce compared with the
            // request's; its signature, issuer, audience and expiry are never checked here,
            // whereas a real OpenID Connect id-token exchange rejects a token whose signature does
            // not verify against the issuer's published keys.
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            if (!"google".equals(body.optString("provider")) || !claims.getString("nonce").equals(body.getString("nonce"))) {
                send(exchange, 400, new JSONObject().put("error", "invalid_nonce"));
                return;
            }
            send(exchange, 200, issue(UUID.nameUUIDFromBytes(("google:" + claims.getString("sub"))
                    .getBytes(StandardCharsets.UTF_8)).toString()));
        } else if ("/auth/v1/token".equals(path) && "grant_type=refresh_token".equals(query)) {
            String owner = refreshOwners.remove(body.getString("refresh_token"));
            if (owner == null) send(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            else send(exchange, 200, issue(owner));
        } else if ("/auth/v1/logout".equals(path)) {
            String token = bearer(exchange);
            if (token == null || accessOwners.remove(token) == null) send(exchange, 401, "{}");
            else send(exchange, 204, "");
        } else {
            send(exchange, 404, "{}");
        }
    }

    private JSONObject issue(String owner) throws JSONException {
        String access = token();
        String refresh = token();
        accessOwners.put(access, owner);
        refreshOwners.put(refresh, owner);
        // The reply always advertises an expiry of 3600 seconds, but the stub never drops an
        // access token by age, so it keeps working until logout removes it; a real provider
        // refuses an access token once it has expired.
        return new JSONObject().put("access_token", access).put("token_type", "bearer")
                .put("expires_in", 3600).put("refresh_token", refresh)
                .put("user", new JSONObject().put("id", owner));
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    // ---- equation server -----------------------------------------------------------------

    private void server(HttpExchange exchange, String path) throws Exception {
        String method = exchange.getRequestMethod();
        if ("/".equals(path) && "GET".equals(method)) {
            byte[] page = Files.readAllBytes(Paths.get(System.getProperty("stub.assets", "src/main/assets"),
                    "android-ui", "index.html"));
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            return;
        }
        if ("/auth/config".equals(path)) {
            send(exchange, 200, new JSONObject().put("publishableKey", PUBLISHABLE_KEY));
            return;
        }
        String token = bearer(exchange);
        String owner = token == null ? null : accessOwners.get(token);
        if (owner == null) {
            send(exchange, 401, new JSONObject().put("detail", "Sign in required"));
            return;
        }
        if ("/auth/me".equals(path)) {
            send(exchange, 200, new JSONObject().put("id", owner));
        } else if ("/v1/status".equals(path)) {
            send(exchange, 200, new JSONObject().put("enabled", true).put("mode", "vps-postgres"));
        } else if (path.equals("/v1/equations") || path.startsWith("/v1/equations/")) {
            library(exchange, owner, path.equals("/v1/equations") ? null : path.substring("/v1/equations/".length()));
        } else if ("/analyze-text".equals(path) && "POST".equals(method)) {
            send(exchange, 200, analyze(json(exchange).getString("text")));
        } else if ("/solve".equals(path) && "POST".equals(method)) {
            solve(exchange, json(exchange));
        } else if ("/ocr".equals(path) && "POST".equals(method)) {
            ocr(exchange);
        } else {
            send(exchange, 404, new JSONObject().put("detail", "Not found"));
        }
    }

    private synchronized void library(HttpExchange exchange, String owner, String id) throws Exception {
        Map<String, JSONObject> saved = libraries.computeIfAbsent(owner, key -> new LinkedHashMap<>());
        String method = exchange.getRequestMethod();
        if (id == null && "GET".equals(method)) {
            Matcher offset = Pattern.compile("offset=(\\d+)").matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
            int start = offset.find() ? Integer.parseInt(offset.group(1)) : 0;
            JSONArray items = new JSONArray();
            List<JSONObject> all = new ArrayList<>(saved.values());
            for (int index = start; index < all.size() && index < start + 50; index++) items.put(all.get(index));
            send(exchange, 200, new JSONObject().put("items", items).put("offset", start).put("total", all.size()));
        } else if (id == null && "POST".equals(method)) {
            JSONObject document = json(exchange);
            String now = OffsetDateTime.now(ZoneOffset.UTC).toString();
            document.put("version", 1).put("created_at", now).put("updated_at", now);
            saved.put(document.getString("id"), document);
            send(exchange, 201, document);
        } else if (id != null && !saved.containsKey(id)) {
            send(exchange, 404, new JSONObject().put("detail", "Not found"));
        } else if (id != null && "GET".equals(method)) {
            send(exchange, 200, saved.get(id));
        } else if (id != null && "DELETE".equals(method)) {
            if (!String.valueOf(saved.get(id).getInt("version")).equals(exchange.getRequestHeaders().getFirst("If-Match"))) {
                send(exchange, 409, new JSONObject().put("detail", "Version conflict"));
                return;
            }
            saved.remove(id);
            send(exchange, 200, new JSONObject().put("deleted", true));
        } else {
            send(exchange, 405, "{}");
        }
    }

    /** Identifiers outside LaTeX commands, such as v, t or v_0. */
    static JSONObject analyze(String text) throws JSONException {
        String latex = text.trim();
        Set<String> names = new LinkedHashSet<>();
        Matcher name = NAME.matcher(latex.replaceAll("\\\\[A-Za-z]+", " "));
        while (name.find()) names.add(name.group().replace("{", "").replace("}", ""));
        return new JSONObject().put("latex", latex).put("mode", latex.contains("=") ? "solve" : "evaluate")
                .put("all_variables", new JSONArray(names));
    }

    private void solve(HttpExchange exchange, JSONObject request) throws Exception {
        String latex = request.getString("latex");
        String target = request.getString("target");
        int equals = latex.indexOf('=');
        if (equals < 0 || !latex.substring(0, equals).trim().equals(target)) {
            send(exchange, 422, new JSONObject().put("detail", "Only target = expression can be solved here."));
            return;
        }
        Map<String, Double> values = new LinkedHashMap<>();
        JSONObject given = request.getJSONObject("values");
        for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, given.getDouble(key));
        }
        double value;
        try {
            value = new Expression(latex.substring(equals + 1), values).parse();
        } catch (IllegalArgumentException unsolvable) {
            send(exchange, 422, new JSONObject().put("detail", unsolvable.getMessage()));
            return;
        }
        String shown = value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.valueOf(value);
        send(exchange, 200, new JSONObject().put("target", target).put("value", value)
                .put("latex", target + " = " + shown));
    }

    /** Numbers, names, + - * / ^, \cdot, \times, \frac{}{}, \sqrt{} and brackets. */
    private static final class Expression {
        private final String text;
        private final Map<String, Double> values;
        private int at;

        Expression(String text, Map<String, Double> values) {
            this.text = text.replace("\\left", "").replace("\\right", "").replace("\\cdot", "*")
                    .replace("\\times", "*").replaceAll("\\s+", "");
            this.values = values;
        }

        double parse() {
            double value = sum();
            if (at != text.length()) throw new IllegalArgumentException("Unexpected " + text.substring(at));
            return value;
        }

        private boolean eat(String token) {
            if (!text.startsWith(token, at)) return false;
            at += token.length();
            return true;
        }

        private double sum() {
            double value = product();
            while (true) {
                if (eat("+")) value += product();
                else if (eat("-")) value -= product();
                else return value;
            }
        }

        private double product() {
            double value = power();
            while (true) {
                if (eat("*")) value *= power();
                else if (eat("/")) value /= power();
                else if (at < text.length() && (Character.isLetterOrDigit(text.charAt(at))
                        || "({\\".indexOf(text.charAt(at)) >= 0)) value *= power();
                else return value;
            }
        }

        private double power() {
            double base = unary();
            return eat("^") ? Math.pow(base, power()) : base;
        }

        private double unary() {
            if (eat("-")) return -unary();
            if (eat("(")) return close(sum(), ")");
            if (eat("{")) return close(sum(), "}");
            if (eat("\\frac{")) {
                double top = close(sum(), "}");
                if (!eat("{")) throw new IllegalArgumentException("Fraction");
                return top / close(sum(), "}");
            }
            if (eat("\\sqrt{")) return Math.sqrt(close(sum(), "}"));
            Matcher number = Pattern.compile("\\d+(\\.\\d+)?").matcher(text).region(at, text.length());
            if (number.lookingAt()) {
                at = number.end();
                return Double.parseDouble(number.group());
            }
            Matcher name = NAME.matcher(text).region(at, text.length());
            if (name.lookingAt()) {
                at = name.end();
                Double value = values.get(name.group().replace("{", "").replace("}", ""));
                if (value == null) throw new IllegalArgumentException("No value for " + name.group());
                return value;
            }
            throw new IllegalArgumentException("Cannot read " + text.substring(at));
        }

        private double close(double value, String bracket) {
            if (!eat(bracket)) throw new IllegalArgumentException("Missing " + bracket);
            return value;
        }
    }

    /**
     * Takes both multipart forms the app writes (mode and file, or profile, mode and file) and
     * reads the image's size from its JPEG, PNG or WebP header.
     */
    private void ocr(HttpExchange exchange) throws Exception {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=([A-Za-z0-9]+)").matcher(type);
        byte[] body = read(exchange);
        byte[] image = boundary.find() ? filePart(body, boundary.group(1)) : null;
        int[] size = image == null ? null : size(image);
        if (size == null) {
            send(exchange, 422, new JSONObject().put("detail", "No readable image"));
            return;
        }
        String wide = "\\frac{" + size[0] + "}{" + size[1] + "}";
        JSONObject reply = new JSONObject().put("latex", wide);
        if (size[1] > size[0]) {
            reply.put("candidates", new JSONArray().put(new JSONObject().put("latex", wide))
                    .put(new JSONObject().put("latex", "\\frac{" + size[1] + "}{" + size[0] + "}")))
                    .put("requireChoice", true);
        }
        send(exchange, 200, reply);
    }

    private static byte[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("name=\"file\"");
        int start = header < 0 ? -1 : text.indexOf("\r\n\r\n", header);
        int end = start < 0 ? -1 : text.indexOf("\r\n--" + boundary, start);
        if (end < 0) return null;
        return text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    static int[] size(byte[] image) {
        if (image.length > 24 && image[0] == (byte) 0x89 && image[1] == 'P') {
            return new int[] {int32(image, 16), int32(image, 20)};
        }
        if (image.length > 30 && image[0] == 'R' && image[8] == 'W' && image[15] == ' ') {
            return new int[] {((image[26] & 0xff) | (image[27] & 0xff) << 8) & 0x3fff,
                    ((image[28] & 0xff) | (image[29] & 0xff) << 8) & 0x3fff};
        }
        for (int at = 2; at + 9 < image.length && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8; ) {
            int marker = image[at + 1] & 0xff;
            if (marker >= 0xc0 && marker <= 0xc3) {
                return new int[] {(image[at + 7] & 0xff) << 8 | (image[at + 8] & 0xff),
                        (image[at + 5] & 0xff) << 8 | (image[at + 6] & 0xff)};
            }
            at += 2 + ((image[at + 2] & 0xff) << 8 | (image[at + 3] & 0xff));
        }
        return null;
    }

    private static int int32(byte[] data, int at) {
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | (data[at + 3] & 0xff);
    }

    private static JSONObject json(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(read(exchange), StandardCharsets.UTF_8));
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(bytes);
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
