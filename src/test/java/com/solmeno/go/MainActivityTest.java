/*
 * Checks MainActivity's start-up and navigation under Robolectric. Each test launches through
 * Host.launch and reads the WebView's last URL through Host.loaded. The tests cover the first
 * load, the notification channels, the runtime permission request, and how long the boot overlay
 * lasts. They also check which VIEW links and open_url extras are followed, and how back is routed
 * through the page's JavaScript. view and overlay are shared helpers that AppStart also uses.
 */
package com.solmeno.go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launchOpensThePortalUnderTheBootOverlay() {
        // CAMERA is granted first; the request checked below must then hold exactly
        // POST_NOTIFICATIONS and RECORD_AUDIO, in that order, under code 7001.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        assertTrue(Host.loaded(a).startsWith(Net.BASE));
        List<String> channels = new ArrayList<>();
        a.getSystemService(NotificationManager.class).getNotificationChannels().forEach(c -> channels.add(c.getId()));
        assertTrue(channels.containsAll(Arrays.asList("pesan", "panggilan", "mention", "ringkasan")));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(7001, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO),
            Arrays.asList(asked.requestedPermissions));
        assertNotNull(overlay(a));
        WebView wv = a.getBridge().getWebView();
        // Ending the page by hand and advancing 300 ms must remove the overlay. The same launch
        // must also have initialised Firebase and logged no KimMain line starting with FCM belum
        // aktif.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, Net.BASE + "/");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertNull(overlay(a));
        assertFalse(FirebaseApp.getApps(a).isEmpty());
        assertTrue(ShadowLog.getLogsForTag("KimMain").stream().noneMatch(l -> l.msg.startsWith("FCM belum aktif")));
        assertFalse(a.isFinishing());
    }

    @Test public void linkOpensItsPathAtLaunchAndWhileRunning() {
        ActivityController<MainActivity> c = Host.launch(view(Net.BASE + "/peta/7?lapis=jalan"));
        assertEquals(Net.BASE + "/peta/7?lapis=jalan", Host.loaded(c.get()));
        // A link to another host while running leaves the loaded page as it was; only links under
        // Net.BASE are loaded, at launch and through newIntent alike.
        c.newIntent(view("https://other.example/peta/8"));
        assertEquals(Net.BASE + "/peta/7?lapis=jalan", Host.loaded(c.get()));
        c.newIntent(view(Net.BASE + "/laporan"));
        assertEquals(Net.BASE + "/laporan", Host.loaded(c.get()));
    }

    @Test public void notificationOpensOnlyARelativeOpenUrl() {
        ActivityController<MainActivity> c = Host.launch(
            new Intent(Intent.ACTION_VIEW).putExtra("open_url", "/chat/12?pesan=5"));
        assertEquals(Net.BASE + "/chat/12?pesan=5", Host.loaded(c.get()));
        // An absolute open_url is ignored, so the last load stays the relative one resolved
        // against Net.BASE.
        c.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("open_url", "https://other.example/chat"));
        assertEquals(Net.BASE + "/chat/12?pesan=5", Host.loaded(c.get()));
    }

    @Test public void backClosesTheTopLayerOrMovesTheTaskBack() {
        MainActivity a = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView wv = a.getBridge().getWebView();
        // Back first asks the page to close its top layer. The callback value arrives as a JSON
        // string, hence the quotes. "1" keeps the task in front, and "0" moves the task back.
        a.onBackPressed();
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("_closeTopLayer()"));
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.onBackPressed();
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test public void bootOverlayGoesAfterTwelveSecondsWithoutAPage() {
        MainActivity a = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        // The overlay must still be there at 11 s and gone by 12.3 s, which brackets a timeout of
        // about twelve seconds when no page finishes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(11000));
        assertNotNull(overlay(a));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300));
        assertNull(overlay(a));
    }

    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
    }

    /** The boot overlay: the view that shows the text "Memuat peta lapangan…", or null. */
    static View overlay(MainActivity a) {
        ArrayList<View> found = new ArrayList<>();
        // Returns the first view in the window that holds the overlay text, or null when none
        // does.
        a.getWindow().getDecorView().findViewsWithText(found, "Memuat peta lapangan…", View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }
}
