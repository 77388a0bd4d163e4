/*
 * Sends HTTP requests to the fixed BASE host and attaches the WebView's cookies for that host, so
 * native calls share the page's login session. postJson blocks and returns the response body.
 * postJsonAsync runs it on a new thread and only logs failures. postMultipart returns only a
 * redirect's Location.
 */
package com.solmeno.go;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Util HTTP kecil memakai cookie sesi WebView (HttpURLConnection bawaan Android). */
public final class Net {
    private static final String TAG = "KimNet";
    public static final String BASE = "https://field-portal.example";
    private Net() {}

    /**
     * Returns an empty string rather than null when no cookie is stored or CookieManager throws,
     * so callers only need an isEmpty check.
     */
    public static String cookie() {
        try { String c = CookieManager.getInstance().getCookie(BASE); return c == null ? "" : c; }
        catch (Exception e) { return ""; }
    }

    /**
     * The response and any error are discarded, and the call returns before the request is sent.
     */
    public static void postJsonAsync(final String path, final String json) {
        new Thread(() -> {
            try { postJson(path, json); } catch (Exception e) { Log.w(TAG, "postJson " + path + ": " + e); }
        }).start();
    }

    /**
     * Blocks the calling thread, so it must not run on the main thread, where Android throws
     * NetworkOnMainThreadException.
     */
    public static String postJson(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setConnectTimeout(10000); c.setReadTimeout(15000);
        c.setRequestProperty("Content-Type", "application/json");
        String ck = cookie(); if (!ck.isEmpty()) c.setRequestProperty("Cookie", ck);
        try {
            OutputStream os = c.getOutputStream(); os.write(json.getBytes(StandardCharsets.UTF_8)); os.close();
            int code = c.getResponseCode();
            // Status 400 and above reads the error stream, because getInputStream throws for those
            // codes; a null stream yields an empty string.
            InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while (is != null && (n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    /** Multipart ke path; kembalikan header Location dari respons redirect (3xx), atau null. */
    public static String postMultipart(String path, String boundary, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so the 3xx response and its Location header reach the caller
        // instead of the target page.
        c.setInstanceFollowRedirects(false); c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setConnectTimeout(15000); c.setReadTimeout(60000);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String ck = cookie(); if (!ck.isEmpty()) c.setRequestProperty("Cookie", ck);
        try {
            OutputStream os = c.getOutputStream(); os.write(body); os.close();
            int code = c.getResponseCode();
            String loc = c.getHeaderField("Location");
            // A 2xx response, a 3xx without Location, and any 4xx or 5xx all return null; the
            // response body is never read.
            if (code >= 300 && code < 400 && loc != null) return loc;
            return null;
        } finally { c.disconnect(); }
    }
}
