// Stand-in for the portal's servers: one HTTPS server on 127.0.0.1 for every host name the app
// uses (portal API, notify server, image hosts), dispatching on the Host header. Entry points:
// startOnce() (tests, through StubRunListener) and main(). See README.md.
package com.obrizo.swimin.stubs;

import com.obrizo.swimin.stubs.TinyHttps.Request;
import com.obrizo.swimin.stubs.TinyHttps.Response;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public final class PortalStub {
    static final String PORTAL = "www.portal.example", NOTIFY = "notify.portal.example";
    static final Set<String> IMAGE_HOSTS = Set.of("www.media-host.example", "www.media.example",
            "www.aquatics-media.example", "www.poolgear.example", "www.vendor.example", "www.poolmaker.example");
    static final String SESSION_COOKIE = "ASP.NET_SessionId";
    private static final String JSON = "application/json; charset=utf-8";

    private static boolean started;
    private static TinyHttps server;
    private final Store store;
    private final boolean quiet = Boolean.getBoolean("swimin.stub.quiet");

    private PortalStub(Store store) { this.store = store; }

    /** Starts the stub once per JVM; a failure is logged, not thrown, so a test run goes on. */
    public static synchronized void startOnce() {
        if (started) return;
        started = true;
        try {
            start();
        } catch (Exception e) {
            System.err.println("[portal-stub] not started: " + e);
            return;
        }
        warmUp();
    }

    public static void main(String[] args) throws Exception {
        synchronized (PortalStub.class) { started = true; start(); }
        warmUp();
        Thread.currentThread().join();
    }

    private static void start() throws Exception {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        String ks = System.getProperty("swimin.stub.keystore");
        if (ks == null) throw new IllegalStateException("system property swimin.stub.keystore is not set");
        char[] pw = System.getProperty("swimin.stub.keystorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { keyStore.load(in, pw); }
        // The JDK's own TLS provider, also when another one (as in the Android test runtime) was installed first.
        boolean jdkTls = Security.getProvider("SunJSSE") != null;
        KeyManagerFactory kmf = jdkTls ? KeyManagerFactory.getInstance("SunX509", "SunJSSE")
                : KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pw);
        SSLContext ssl = jdkTls ? SSLContext.getInstance("TLS", "SunJSSE") : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Path data = Path.of(System.getProperty("swimin.stub.data", "stubs/portal-data.json"));
        PortalStub stub = new PortalStub(new Store(Files.readString(data, StandardCharsets.UTF_8)));
        int port = Integer.getInteger("swimin.stub.port", 443);
        server = new TinyHttps(ssl, new InetSocketAddress("127.0.0.1", port), stub::handle);
        server.start();
        System.err.println("[portal-stub] listening on 127.0.0.1:" + port + ", data " + data.toAbsolutePath());
    }

    /** One TLS handshake to ourselves with the default trust store, before anything else changes the providers. */
    private static void warmUp() {
        int port = server.port();
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + PORTAL + (port == 443 ? "" : ":" + port) + "/").openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            int code = c.getResponseCode();
            c.getInputStream().readAllBytes();
            System.err.println("[portal-stub] warm-up handshake ok (" + code + ")");
        } catch (Exception e) {
            System.err.println("[portal-stub] warm-up handshake failed: " + e);
        }
    }

    /** Builders of the answers. */
    private static final class Reply {
        static Response json(int status, Object value) { return new Response(status, JSON, Json.write(value).getBytes(StandardCharsets.UTF_8), null); }
        static Response ok(Object value) { return json(200, value); }
        static Response message(int status, String message) { return json(status, Map.of("message", message)); }
        static Response text(int status, String text) { return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null); }
    }

    private Response handle(Request req) {
        String host = req.header("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String method = req.method(), target = req.target();
        int q = target.indexOf('?');
        Response r;
        try {
            String body = new String(req.body(), StandardCharsets.UTF_8);
            List<String> path = new ArrayList<>();
            String rawPath = q < 0 ? target : target.substring(0, q);
            for (String s : rawPath.split("/"))   // "a//b" is the same as "a/b", except on the portal
                if (!s.isEmpty()) path.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            Map<String, String> query = form(q < 0 ? "" : target.substring(q + 1));
            if (host.equals(PORTAL) && rawPath.contains("//")) r = Reply.message(404, "Not found");   // no route has an empty segment
            else if (host.equals(PORTAL)) r = portal(method, path, query, body, req.header("Cookie"));
            else if (host.equals(NOTIFY)) r = notify(method, path, body);
            else if (IMAGE_HOSTS.contains(host)) r = image(method, path);
            else r = Reply.message(404, "Unknown host");
        } catch (Store.Fail f) {
            r = Reply.message(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            r = Reply.message(500, "Server error");
        }
        if (!quiet) System.err.println("[portal-stub] " + method + " " + host + target + " -> " + r.status());
        return r;
    }

    // ---- www.portal.example ----

    private Response portal(String method, List<String> p, Map<String, String> q, String body, String cookie) {
        String lang = q.getOrDefault("lang", "it");
        String a = seg(p, 0), b = seg(p, 1), c = seg(p, 2);
        if (p.isEmpty()) return Reply.text(200, "portal stand-in\n");
        if (!a.equals("api")) return Reply.message(404, "Not found");
        if (b.equals("user")) {
            switch (c) {
                case "loginapi" -> {
                    need(method, "POST");
                    Map<String, String> f = form(body);
                    return signedIn(store.login(f.get("email"), f.get("password")));
                }
                case "recoverypassword" -> {
                    need(method, "POST");
                    store.recover(unquote(form(body).getOrDefault("email", "")));
                    return Reply.ok(Map.of("message", "Recovery e-mail sent"));
                }
                case "registerapi" -> {
                    need(method, "POST");
                    return signedIn(store.register(jsonObject(body)));
                }
                case "registerfb", "loginfb" -> {
                    need(method, "POST");
                    return signedIn(store.social(jsonString(body), c.equals("registerfb")));
                }
                case "editapi" -> {
                    need(method, "POST");
                    Map<String, Object> u = store.sessionUser(cookie);
                    return Reply.ok(store.userJson(store.edit(u, jsonObject(body))));
                }
                case "wishlist" -> {
                    Map<String, Object> u = store.sessionUser(cookie);
                    if (method.equals("GET") && p.size() == 3) return Reply.ok(store.wishlist(u));
                    if (method.equals("POST") && p.size() == 3) return Reply.ok(store.toggle(u, Store.num(body)));
                    if (method.equals("DELETE") && p.size() == 4) return Reply.ok(store.remove(u, id(seg(p, 3))));
                    return Reply.message(405, "Method not allowed");
                }
                default -> { return Reply.message(404, "Not found"); }
            }
        }
        need(method, "GET");
        String key = Store.kindKey(b);
        if (key == null || p.size() > 4) return Reply.message(404, "Not found");
        if (p.size() == 2) return Reply.ok(store.listOf(key, lang));
        if (p.size() == 3) return Reply.ok(store.one(key, id(c), lang));
        if (b.equals("training") && (c.equals("exercise") || c.equals("tool"))) return Reply.ok(store.trainingsUsing(c, id(seg(p, 3)), lang));
        if (b.equals("training") && c.equals("print")) {
            store.sessionUser(cookie);
            byte[] pdf = Media.trainingPdf(store.one("trainings", id(seg(p, 3)), lang));
            return new Response(200, "application/pdf", pdf, null);
        }
        return Reply.message(404, "Not found");
    }

    private Response signedIn(Map<String, Object> user) {
        String cookie = SESSION_COOKIE + "=" + store.newSession(user) + "; path=/; HttpOnly";
        return new Response(200, JSON, Json.write(store.userJson(user)).getBytes(StandardCharsets.UTF_8), cookie);
    }

    // ---- notify.portal.example ----

    private Response notify(String method, List<String> p, String body) {
        if (!seg(p, 0).equals("swim")) return Reply.message(404, "Not found");
        String what = seg(p, 1);
        if (p.size() == 4 && seg(p, 2).equals("language") && (what.equals("news") || what.equals("socialwall"))) {
            need(method, "GET");
            String lang = p.get(3).toLowerCase();
            return Reply.ok(what.equals("news") ? store.news(lang) : store.socialWall());
        }
        if (p.size() == 2 && what.equals("register")) { need(method, "POST"); return Reply.ok(store.registerDevice(form(body))); }
        if (p.size() == 2 && what.equals("settings")) { need(method, "POST"); return Reply.ok(store.updateSettings(form(body))); }
        return Reply.message(404, "Not found");
    }

    // ---- image hosts: any path whose last segment is an image the data names ----

    private Response image(String method, List<String> p) {
        need(method, "GET", "HEAD");
        String name = p.isEmpty() ? "" : p.get(p.size() - 1);
        byte[] bytes = store.upload(name);
        if (bytes == null && store.knownImage(name)) bytes = Media.placeholder(name);
        if (bytes == null) return Reply.text(404, "not found\n");
        return new Response(200, Media.contentType(bytes), bytes, null);
    }

    // ---- helpers ----

    private static String seg(List<String> p, int i) { return i < p.size() ? p.get(i).toLowerCase() : ""; }

    private static void need(String method, String... allowed) {
        for (String m : allowed) if (m.equals(method)) return;
        throw new Store.Fail(405, "Method not allowed");
    }

    private static long id(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { throw new Store.Fail(404, "Not found"); }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null || text.isBlank()) return m;
        for (String pair : text.trim().split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String unquote(String s) {
        s = s.trim();
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private static Map<String, Object> jsonObject(String body) {
        try {
            if (Json.parse(body) instanceof Map<?, ?> m) return (Map<String, Object>) m;
        } catch (IllegalArgumentException ignored) { }
        throw new Store.Fail(400, "A JSON object is expected");
    }

    /** The body "\"token\"" (a JSON string); a bare token is taken as is. */
    private static String jsonString(String body) {
        try {
            if (Json.parse(body) instanceof String s) return s;
        } catch (IllegalArgumentException ignored) { }
        return body.trim();
    }
}
