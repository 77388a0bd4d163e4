/*
 * Hosts the web app inside the bridge WebView and routes incoming intents into it. onCreate
 * creates the notification channels, lays a splash overlay over the WebView, asks for missing
 * permissions, posts the push token, then handles the launching intent; onNewIntent repeats that
 * last step for later intents. Intents carrying open_url, or a view link on the BASE host, load a
 * relative path on Net.BASE. Share intents are stashed in pendingShare, uploaded as multipart form
 * data on a worker thread, and the redirect target is then loaded. Back presses are first offered
 * to the page.
 */
package com.solmeno.go;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * KIM Go — app native Android yang membungkus web KIM Go.
 *
 * Spesialisasi:
 * 1) Buka via App Link / notifikasi → WebView ke path itu.
 * 2) Berbagi/Share (ACTION_SEND/SEND_MULTIPLE) → baca file/teks dari aplikasi lain,
 *    unggah lewat /share, lalu buka halaman hasil redirect.
 * 3) Izin mikrofon/kamera/notifikasi otomatis diminta.
 * 4) Token FCM didaftarkan ke server.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "KimMain";
    /**
     * Holds the latest share intent until the delayed processShare runs; each run takes and clears
     * it, so a run with nothing pending does nothing.
     */
    private Intent pendingShare = null;
    /**
     * Overlay added by showBootSplash; hideBootSplash sets it back to null as soon as the fade
     * starts.
     */
    private android.widget.FrameLayout bootView = null;
    /**
     * Makes hideBootSplash act once, whether the page-finished callback or the 12-second fallback
     * comes first.
     */
    private boolean bootHidden = false;

    /**
     * Channels are created before anything can post a notification, and handleIntent runs last,
     * after the overlay and the WebView client are in place.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotifHelper.ensureChannels(this);
        showBootSplash();
        requestNeededPermissions();
        registerFcmToken();
        handleIntent(getIntent());
    }

    /** Overlay loader dari kode — background solid, ditutup saat halaman selesai dimuat. */
    private void showBootSplash() {
        try {
            // Sizes are written in dp and multiplied by the density, e.g. an 84 dp logo at density
            // 2.75 becomes (int) 231.0 = 231 px.
            final float d = getResources().getDisplayMetrics().density;
            android.widget.LinearLayout col = new android.widget.LinearLayout(this);
            col.setOrientation(android.widget.LinearLayout.VERTICAL);
            col.setGravity(android.view.Gravity.CENTER);
            android.widget.ImageView logo = new android.widget.ImageView(this);
            logo.setImageResource(R.mipmap.ic_launcher);
            android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams((int)(84*d), (int)(84*d));
            lp.bottomMargin = (int)(14*d);
            col.addView(logo, lp);
            android.widget.TextView name = new android.widget.TextView(this);
            name.setText("KIM Go"); name.setTextSize(19); name.setTypeface(null, android.graphics.Typeface.BOLD);
            name.setTextColor(0xFF182A5E);
            android.widget.LinearLayout.LayoutParams np =
                new android.widget.LinearLayout.LayoutParams(-2, -2);
            np.bottomMargin = (int)(16*d); col.addView(name, np);
            android.widget.ProgressBar pb = new android.widget.ProgressBar(this);
            pb.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xFF2F80ED));
            android.widget.LinearLayout.LayoutParams pp =
                new android.widget.LinearLayout.LayoutParams((int)(30*d), (int)(30*d));
            pp.bottomMargin = (int)(10*d); col.addView(pb, pp);
            android.widget.TextView sub = new android.widget.TextView(this);
            sub.setText("Memuat peta lapangan…"); sub.setTextSize(12.5f); sub.setTextColor(0xFF7A869E);
            col.addView(sub);
            // FrameLayout berlatar solid menutupi WebView
            android.widget.FrameLayout frame = new android.widget.FrameLayout(this);
            frame.setBackgroundColor(0xFFF4F9FF);
            // Clickable so taps on the overlay are consumed instead of reaching the WebView
            // underneath.
            frame.setClickable(true);
            frame.addView(col, new android.widget.FrameLayout.LayoutParams(-2, -2, android.view.Gravity.CENTER));
            // -1 is MATCH_PARENT; addContentView stacks the frame above the existing content, so
            // it covers the whole WebView.
            addContentView(frame, new android.view.ViewGroup.LayoutParams(-1, -1));
            bootView = frame;
            // singkirkan saat halaman selesai dimuat (onPageFinished), dengan fallback di bawah
            if (bridge != null) {
                // Subclassing BridgeWebViewClient and calling super keeps the bridge's own page
                // handling and only adds the hide step.
                bridge.setWebViewClient(new com.getcapacitor.BridgeWebViewClient(bridge) {
                    @Override public void onPageFinished(WebView v, String url) {
                        super.onPageFinished(v, url);
                        runOnUiThread(() -> hideBootSplash());
                    }
                });
            }
            // pengaman: singkirkan paksa setelah 12 dtk apa pun
            new Handler(getMainLooper()).postDelayed(this::hideBootSplash, 12000);
        } catch (Exception e) { Log.w(TAG, "boot splash: " + e); }
    }
    private void hideBootSplash() {
        // Returns at once on the second trigger, and also when the overlay was never added because
        // showBootSplash failed.
        if (bootHidden || bootView == null) return;
        bootHidden = true;
        // bootView is cleared before the fade starts; the local copy is removed from its parent
        // when the 250 ms fade ends.
        final android.widget.FrameLayout f = bootView; bootView = null;
        f.animate().alpha(0f).setDuration(250).withEndAction(() -> {
            android.view.ViewGroup p = (android.view.ViewGroup) f.getParent(); if (p != null) p.removeView(f);
        });
    }

    /**
     * Later intents delivered to the running activity, such as notification taps that use
     * FLAG_ACTIVITY_SINGLE_TOP, arrive here; setIntent makes getIntent return the new one.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /** Tombol Back fisik: tutup lapisan teratas di web dulu (_closeTopLayer); kalau tidak ada, keluar ke launcher. */
    @Override public void onBackPressed() {
        WebView wv = (bridge != null) ? bridge.getWebView() : null;
        if (wv == null) { moveTaskToBack(true); return; }
        // The script returns the string '1' only when _closeTopLayer exists and returns a truthy
        // value. evaluateJavascript hands back the result JSON-encoded, so the callback compares
        // it against a quoted "1". Any other result, including an exception in the page, sends the
        // task to the background instead of finishing the activity.
        wv.evaluateJavascript(
            "(function(){try{return (typeof _closeTopLayer==='function'&&_closeTopLayer())?'1':'0'}catch(e){return '0'}})()",
            (val) -> { if (!"\"1\"".equals(val)) moveTaskToBack(true); });
    }

    private void requestNeededPermissions() {
        List<String> need = new ArrayList<>();
        // Notification permission is asked for only on API 33 and above, where it is a runtime
        // permission; microphone and camera are checked on every version.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.RECORD_AUDIO);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.CAMERA);
        // All missing permissions go into one system request with code 7001; when everything is
        // already granted, nothing is shown.
        if (!need.isEmpty())
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), 7001);
    }

    /** Daftarkan token FCM ke server. */
    private void registerFcmToken() {
        try {
            // getToken completes asynchronously. A failed or null result is dropped silently;
            // otherwise the token is posted on a background thread by Net.postJsonAsync.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful() || task.getResult() == null) return;
                String token = task.getResult();
                Net.postJsonAsync("/api/go/fcm-register",
                    "{\"token\":\"" + token + "\",\"device\":\"android-v2\"}");
            });
        } catch (Exception e) {
            // If the messaging setup throws here, the app keeps running without push registration.
            Log.w(TAG, "FCM belum aktif: " + e);
        }
    }

    /** Tangani buka-via-link / notifikasi (extra "open_url") / berbagi. */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        String openUrl = intent.getStringExtra("open_url");
        // open_url takes priority over the action, because openApp sends a VIEW action together
        // with this extra; loadPath still rejects values that are not relative paths.
        if (openUrl != null && !openUrl.isEmpty()) { loadPath(openUrl); return; }
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            Uri u = intent.getData();
            String host = u.getHost();
            // Only links on the same host as Net.BASE are loaded; a VIEW intent for any other host
            // is consumed without loading anything.
            if ("field-portal.example".equals(host)) {
                String path = u.getPath() == null ? "/" : u.getPath();
                String q = u.getQuery() == null ? "" : "?" + u.getQuery();
                loadPath(path + q);
            }
            return;
        }
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // A second share arriving within the delay overwrites this field. Both timers still
            // fire: the first uploads the newer intent and the second finds nothing.
            pendingShare = intent;
            // beri jeda agar WebView siap, lalu unggah & tampilkan
            new Handler(getMainLooper()).postDelayed(this::processShare, 1200);
        }
    }

    private void loadPath(final String path) {
        // hanya path relatif, agar host tujuan tidak bisa diganti lewat intent
        if (path == null || !path.startsWith("/")) return;
        final WebView wv = (bridge != null) ? bridge.getWebView() : null;
        if (wv == null) return;
        // Posting to the WebView queues the load on its UI thread, so callers on worker threads
        // work too; nothing happens before the bridge has a WebView.
        wv.post(() -> wv.loadUrl(Net.BASE + path));
    }

    /** Baca file/teks dari intent SEND → POST /share → buka halamannya. */
    private void processShare() {
        // Taking and clearing the field before anything else makes each stashed intent upload at
        // most once.
        final Intent share = pendingShare;
        pendingShare = null;
        if (share == null) return;
        // Reading the URIs and the upload both block, so they run on a new thread; only the final
        // page load goes back to the UI thread.
        new Thread(() -> {
            try {
                // The boundary changes with each upload and is passed to Net.postMultipart, which
                // puts it in the Content-Type header.
                String boundary = "kim" + System.currentTimeMillis();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                String text = share.getStringExtra(Intent.EXTRA_TEXT);
                if (text != null && !text.isEmpty()) {
                    // Shared text becomes a form field named text, written before any file parts.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\n" + text + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                List<Uri> uris = new ArrayList<>();
                // ACTION_SEND carries at most one stream URI; SEND_MULTIPLE carries a list, and
                // either may be absent.
                if (Intent.ACTION_SEND.equals(share.getAction())) {
                    Uri u = share.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (u != null) uris.add(u);
                } else {
                    ArrayList<Uri> us = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (us != null) uris.addAll(us);
                }
                int added = 0;
                for (Uri u : uris) {
                    // At most 10 files are attached; URIs skipped by the checks below do not count
                    // toward the limit.
                    if (added >= 10) break;
                    // URIs that point into the app's own provider or data directory are dropped.
                    if (!isForeignUri(u)) continue;
                    byte[] b = readUri(u);
                    // Unreadable, empty, or over 25 MiB (26,214,400 bytes) files are skipped.
                    // readUri stops reading just past 25 MiB, so a larger file never fills memory.
                    if (b == null || b.length == 0 || b.length > 25*1024*1024) continue;
                    // Each file part is named media and carries a sanitised display name and the
                    // resolver's MIME type, or application/octet-stream when the type is unknown.
                    String name = queryName(u);
                    String mime = getContentResolver().getType(u);
                    if (mime == null) mime = "application/octet-stream";
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\"" + name + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    body.write(b);
                    body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                    added++;
                }
                // The closing delimiter is always written, but the request is skipped unless at
                // least one file or non-empty text went into the body.
                body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                if (added == 0 && (text == null || text.isEmpty())) return;
                String redirect = Net.postMultipart("/share", boundary, body.toByteArray());
                if (redirect != null) {
                    final String path = redirect.startsWith("http") ? redirect.replace(Net.BASE, "") : redirect;
                    runOnUiThread(() -> loadPath(path));
                }
            } catch (Exception e) { Log.w(TAG, "share gagal: " + e); }
        }).start();
    }

    /** URI berbagi harus menunjuk data milik aplikasi lain, bukan file/provider internal KIM Go. */
    private boolean isForeignUri(Uri u) {
        // Null URIs and any scheme other than content or file are refused.
        if (u == null) return false;
        String scheme = u.getScheme();
        if ("content".equals(scheme)) {
            String auth = u.getAuthority();
            if (auth == null) return false;
            android.content.pm.ProviderInfo pi = getPackageManager().resolveContentProvider(auth, 0);
            // A content URI counts as foreign unless its authority resolves to a provider in this
            // package; an authority that resolves to no provider counts as foreign.
            return pi == null || !getPackageName().equals(pi.packageName);
        }
        if ("file".equals(scheme)) {
            String p = u.getPath();
            if (p == null) return false;
            try {
                // Canonical paths resolve ".." and symlinks, so the path is judged by where it
                // really lands. The added separator keeps a sibling directory whose name merely
                // starts with the data directory name from matching, and any I/O error refuses the
                // URI.
                String canon = new java.io.File(p).getCanonicalPath();
                String data = new java.io.File(getApplicationInfo().dataDir).getCanonicalPath();
                return !(canon.equals(data) || canon.startsWith(data + java.io.File.separator));
            } catch (java.io.IOException e) { return false; }
        }
        return false;
    }

    private byte[] readUri(Uri u) {
        // The stream is buffered until it ends or passes 25 MiB; any failure returns null.
        try (InputStream is = getContentResolver().openInputStream(u)) {
            if (is == null) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0 && bos.size() <= 25*1024*1024) bos.write(buf, 0, n);
            return bos.toByteArray();
        } catch (Exception e) { return null; }
    }

    private String queryName(Uri u) {
        // Falls back to "berbagi" when the provider gives no display name or the query fails.
        String name = "berbagi";
        try (Cursor c = getContentResolver().query(u, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0 && c.getString(idx) != null) name = c.getString(idx);
            }
        } catch (Exception ignored) {}
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "foto saya (1).jpg" becomes "foto_saya__1_.jpg". This also keeps quotes
        // out of the Content-Disposition header.
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
