/*
 * Starts the app under Robolectric as a launcher, a link, a notification or another app's share
 * would, chosen by system properties, and prints what MainActivity then does. It makes sure the
 * portal process answers, builds one intent, and launches through Host.launch. It then reports the
 * boot overlay and the last permission request, ends the page load by hand, prints any page a
 * share opened, and dumps the app's log lines.
 */
package com.solmeno.go;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start (README): starts the portal stand-in, then MainActivity as a phone's launcher would, or
 * with the intent that -Dlink=URL, -Dopen_url=PATH, or -Dtext=.. and -Dfiles=PATH,PATH (a share
 * from another app's gallery) describe, and prints what the app then shows. Not run by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        Host.startPortal();
        // The default is a launcher start; each property that is set replaces the intent built
        // before it, so a share wins over open_url and open_url wins over link.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String link = System.getProperty("link"), openUrl = System.getProperty("open_url");
        String text = System.getProperty("text"), files = System.getProperty("files");
        if (link != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (openUrl != null) intent = new Intent(Intent.ACTION_VIEW).putExtra("open_url", openUrl);
        if (text != null || files != null) {
            Robolectric.setupContentProvider(GalleryProvider.class, GalleryProvider.AUTHORITY);
            ArrayList<Uri> uris = new ArrayList<>();
            if (files != null) for (String f : files.split(",")) uris.add(GalleryProvider.uriFor(new File(f)));
            // Two or more files give SEND_MULTIPLE with a URI list; one file, or text alone, gives
            // SEND. For example, files=a.jpg,b.png sends two streams.
            intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType("*/*");
            if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
            if (uris.size() > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            else if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        System.out.println("Started MainActivity with " + intent);
        MainActivity a = Host.launch(intent).get();
        System.out.println("Boot overlay: " + (MainActivityTest.overlay(a) != null ? "shown (KIM Go, Memuat peta lapangan…)" : "none"));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        System.out.println("Permissions asked: " + (asked == null ? "none"
            : Arrays.toString(asked.requestedPermissions) + ", code " + asked.requestCode));
        WebView wv = a.getBridge().getWebView();
        String url = Host.loaded(a);
        System.out.println("WebView loaded: " + url);
        // The page's end is signalled by calling the client's onPageFinished with the loaded URL,
        // and the 300 ms idle runs what the app posted after it.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        System.out.println("Boot overlay after the page finished: " + (MainActivityTest.overlay(a) != null ? "shown" : "gone"));
        if (intent.hasExtra(Intent.EXTRA_STREAM) || intent.hasExtra(Intent.EXTRA_TEXT)) {
            String[] now = new String[1];
            // Each polled URL is kept in now[0] so that the load that differs from the first can
            // be printed; false after the timeout means the share caused no new load.
            if (Host.await(() -> !(now[0] = Host.loaded(a)).equals(url))) {
                System.out.println("WebView loaded: " + now[0] + "\n" + Host.page(now[0]));
            } else System.out.println("Share: nothing sent");
        }
        // Only tags starting with Kim, and Firebase lines at Log.WARN (5) or above, are printed.
        for (ShadowLog.LogItem l : ShadowLog.getLogs())
            if (l.tag.startsWith("Kim") || (l.tag.startsWith("Firebase") && l.type >= android.util.Log.WARN))
                System.out.println("log " + l.tag + ": " + l.msg);
    }
}
