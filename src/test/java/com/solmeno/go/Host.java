package com.solmeno.go;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The host's part for the tests and the start: the device, the intent, the looper, the portal. */
final class Host {
    static final File PORTAL_LOG = new File("target/portal.log");

    private Host() {}

    /** Starts MainActivity for the intent as Android does, on a device whose WebView is 120. */
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The URL the bridge's WebView loaded last, once posted loads have run. */
    static String loaded(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    /** Runs the main looper, its clock included, until the condition holds or 20 s have passed. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return true;
    }

    /** Starts the portal stand-in, stubs/PortalStub.java, as its own process unless one answers. */
    static synchronized void startPortal() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 443)) { return; } catch (java.io.IOException notRunning) { }
        Files.deleteIfExists(PORTAL_LOG.toPath());
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PortalStub.java",
                "target/portal.p12", "changeit")
            .redirectErrorStream(true).redirectOutput(PORTAL_LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        if (!await(() -> portalLog().contains("listening"))) throw new IllegalStateException(portalLog());
    }

    static String portalLog() {
        try { return PORTAL_LOG.exists() ? Files.readString(PORTAL_LOG.toPath()) : ""; }
        catch (java.io.IOException e) { return ""; }
    }

    /** What the portal answers to a GET of the URL, as the WebView would show it. */
    static String page(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally { c.disconnect(); }
    }
}
