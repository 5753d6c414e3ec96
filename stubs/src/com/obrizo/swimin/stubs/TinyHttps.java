// Stand-in for the portal's servers: a small HTTP/1.1 server over TLS (keep-alive, Content-Length
// and chunked request bodies). The JDK's com.sun.net.httpserver answers 400 to any request target
// that starts with "//", and the app asks the image hosts for "https://host//media/...".
package com.obrizo.swimin.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLContext;

final class TinyHttps {
    /** A request: header names are lower case; target is the raw request target (path and query). */
    record Request(String method, String target, Map<String, String> headers, byte[] body) {
        String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
    }

    /** An answer; cookie, when set, goes out as Set-Cookie. */
    record Response(int status, String type, byte[] body, String cookie) { }

    interface Handler { Response handle(Request r) throws Exception; }

    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 400, "Bad Request", 401, "Unauthorized",
            403, "Forbidden", 404, "Not Found", 405, "Method Not Allowed", 409, "Conflict", 500, "Internal Server Error");
    private static final int MAX_LINE = 64 * 1024, MAX_BODY = 16 * 1024 * 1024;

    private final ServerSocket server;
    private final Handler handler;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "portal-stub");
        t.setDaemon(true);
        return t;
    });

    TinyHttps(SSLContext ssl, InetSocketAddress address, Handler handler) throws IOException {
        this.server = ssl.getServerSocketFactory().createServerSocket(address.getPort(), 64, address.getAddress());
        this.handler = handler;
    }

    int port() { return server.getLocalPort(); }

    void start() { pool.execute(this::acceptLoop); }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("[portal-stub] accept failed: " + e);
            }
        }
    }

    /** Answers requests on one connection until the client closes it or asks to. */
    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(60_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (true) {
                String line = readLine(in);
                if (line == null) return;
                if (line.isEmpty()) continue;
                String[] parts = line.split(" ");
                if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) {
                    write(out, "HEAD", new Response(400, "text/plain", "bad request line\n".getBytes(StandardCharsets.UTF_8), null), false);
                    return;
                }
                Map<String, String> headers = new LinkedHashMap<>();
                for (String h = readLine(in); !"".equals(h); h = readLine(in)) {
                    if (h == null) return;
                    int colon = h.indexOf(':');
                    if (colon > 0) headers.merge(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim(), (a, b) -> a + ", " + b);
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                byte[] body = readBody(in, headers);
                String connection = headers.getOrDefault("connection", "").toLowerCase(Locale.ROOT);
                boolean keepAlive = parts[2].equals("HTTP/1.1") ? !connection.contains("close") : connection.contains("keep-alive");
                Response r;
                try {
                    r = handler.handle(new Request(parts[0], parts[1], headers, body));
                } catch (Exception e) {
                    e.printStackTrace();
                    r = new Response(500, "text/plain", "server error\n".getBytes(StandardCharsets.UTF_8), null);
                }
                write(out, parts[0], r, keepAlive);
                if (!keepAlive) return;
            }
        } catch (SocketException | java.net.SocketTimeoutException | javax.net.ssl.SSLException e) {
            // the client went away, timed out or failed the handshake: nothing to answer
        } catch (IOException | RuntimeException e) {
            System.err.println("[portal-stub] connection dropped: " + e);
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if (headers.getOrDefault("transfer-encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) throw new IOException("body cut short");
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) { } // trailers
                    return b.toByteArray();
                }
                if (b.size() + n > MAX_BODY) throw new IOException("body too large");
                b.write(in.readNBytes(n));
                readLine(in);
            }
        }
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0").trim());
        if (length < 0 || length > MAX_BODY) throw new IOException("bad content length");
        byte[] body = in.readNBytes(length);
        if (body.length != length) throw new IOException("body cut short");
        return body;
    }

    private static void write(OutputStream out, String method, Response r, boolean keepAlive) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.status()).append(' ')
                .append(REASONS.getOrDefault(r.status(), "Status")).append("\r\n")
                .append("Content-Type: ").append(r.type()).append("\r\n")
                .append("Content-Length: ").append(r.body().length).append("\r\n")
                .append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
        if (r.cookie() != null) h.append("Set-Cookie: ").append(r.cookie()).append("\r\n");
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!method.equals("HEAD")) out.write(r.body());
        out.flush();
    }

    /** A CRLF- (or LF-) terminated line, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                if (b.size() == 0) return null;
                throw new IOException("connection closed mid-line");
            }
            if (b.size() > MAX_LINE) throw new IOException("line too long");
            b.write(c);
        }
        String s = b.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
