// Stand-in for the field portal (https://field-portal.example), which these machines can't reach.
// Only what the app calls: POST /api/go/fcm-register keeps a device's token with its session cookie;
// POST /share keeps a multipart share and redirects to GET /share/ID, the page that shows it.
// Run with the JDK: java stubs/PortalStub.java KEYSTORE PASSWORD [PORT]; it serves HTTPS on 127.0.0.1,
// and the hosts file stubs/hosts points field-portal.example at it. It logs what it keeps on stdout.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {
    record Device(String device, String cookie) {}
    record Media(String filename, String type, byte[] bytes) {}
    record Share(String cookie, String text, List<Media> media) {}

    static final Map<String, Device> devices = new ConcurrentHashMap<>();
    static final Map<Integer, Share> shares = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] pass = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/go/fcm-register", PortalStub::register);
        server.createContext("/share", PortalStub::share);
        server.start();
        System.out.println("portal stand-in listening on https://127.0.0.1:" + port);
    }

    static void register(HttpExchange ex) throws java.io.IOException {
        if (!"POST".equals(ex.getRequestMethod())) { reply(ex, 405, "text/plain", "POST only"); return; }
        String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = jsonString(json, "token"), device = jsonString(json, "device");
        if (token == null || token.isEmpty()) { reply(ex, 400, "application/json", "{\"ok\":false}"); return; }
        String cookie = cookie(ex);
        devices.put(token, new Device(device, cookie));
        System.out.println("fcm-register token=" + token + " device=" + device + " cookie=" + cookie);
        reply(ex, 200, "application/json", "{\"ok\":true}");
    }

    static void share(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        if ("POST".equals(ex.getRequestMethod()) && path.equals("/share")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(
                String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
            if (!m.find()) { reply(ex, 400, "text/plain", "multipart boundary missing"); return; }
            String text = null;
            List<Media> media = new ArrayList<>();
            for (byte[] part : split(ex.getRequestBody().readAllBytes(), ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1))) {
                int end = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
                if (end < 0) continue;
                String head = new String(part, 0, end, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(part, end + 4, part.length);
                String name = header(head, "name=\"([^\"]*)\""), filename = header(head, "filename=\"([^\"]*)\"");
                if (filename != null) {
                    String type = header(head, "(?i)Content-Type:\\s*(\\S+)");
                    media.add(new Media(filename, type == null ? "application/octet-stream" : type, content));
                } else if ("text".equals(name)) {
                    text = new String(content, StandardCharsets.UTF_8);
                }
            }
            int id;
            synchronized (shares) { id = shares.size() + 1; shares.put(id, new Share(cookie(ex), text, media)); }
            System.out.println("share " + id + ": text=" + text + " media=" + media.size());
            ex.getResponseHeaders().set("Location", "/share/" + id);
            reply(ex, 303, "text/plain", "");
            return;
        }
        Matcher m = Pattern.compile("/share/(\\d+)").matcher(path);
        Share s = m.matches() ? shares.get(Integer.parseInt(m.group(1))) : null;
        if (!"GET".equals(ex.getRequestMethod()) || s == null) { reply(ex, 404, "text/plain", "not found"); return; }
        StringBuilder html = new StringBuilder("<!doctype html><title>Berbagi</title><h1>Berbagi #" + m.group(1) + "</h1>");
        if (s.text() != null) html.append("<p class=\"text\">").append(escape(s.text())).append("</p>");
        html.append("<ul>");
        for (Media f : s.media()) {
            String sha;
            try { sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(f.bytes())); }
            catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
            html.append("<li>").append(escape(f.filename())).append(" | ").append(escape(f.type()))
                .append(" | ").append(f.bytes().length).append(" bytes | sha256 ").append(sha).append("</li>");
        }
        reply(ex, 200, "text/html; charset=utf-8", html.append("</ul>").toString());
    }

    /** The parts between the boundary delimiters, each without the line break that ends it. */
    static List<byte[]> split(byte[] body, byte[] delim) {
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            parts.add(java.util.Arrays.copyOfRange(body, start, Math.max(start, next - 2)));
            at = next;
        }
        return parts;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String header(String head, String regex) {
        Matcher m = Pattern.compile(regex).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static String jsonString(String json, String key) {
        return header(json, "\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    }

    static String cookie(HttpExchange ex) {
        String c = ex.getRequestHeaders().getFirst("Cookie");
        return c == null ? "" : c;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }
}
