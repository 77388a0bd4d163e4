/*
 * Drives KimFirebaseService with the intents Firebase delivers: a RECEIVE intent whose string
 * extras are a push's data, and a NEW_TOKEN intent. Results are checked in Robolectric's
 * notification manager or in the portal's log. push turns alternating keys and values into extras,
 * calls handleIntent, and idles the main looper so that posted work is done before the assertions.
 * The tests pin the tags and ids, the channel per type, the call's actions and the token
 * registration with the session cookie.
 */
package com.solmeno.go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushes and tokens, delivered to the service as Firebase delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * JUnit makes a new test instance per method, so each test gets a fresh service and a fresh
     * shadow of the notification manager.
     */
    final KimFirebaseService service = Robolectric.setupService(KimFirebaseService.class);
    final ShadowNotificationManager notifications =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));

    void push(String... keyValues) {
        Intent it = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments are read in pairs, key then value; an odd count fails on the missing value,
        // and no arguments gives a push with no data at all.
        for (int i = 0; i < keyValues.length; i += 2) it.putExtra(keyValues[i], keyValues[i + 1]);
        service.handleIntent(it);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void messagePushShowsANotificationThatOpensItsUrl() throws Exception {
        push("type", "message", "title", "Budi", "body", "Titik 4 sudah dicek", "url", "/chat/9", "tag", "chat-9");
        // Pushes are posted under their tag with id 1001, so a later push with the same tag
        // replaces the earlier one.
        Notification n = notifications.getNotification("chat-9", 1001);
        assertEquals("pesan", n.getChannelId());
        assertEquals("Budi", n.extras.getString(Notification.EXTRA_TITLE));
        n.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("/chat/9", opened.getStringExtra("open_url"));
    }

    @Test public void callPushRingsUntilDeclinedOrCancelled() throws Exception {
        push("type", "call", "call_id", "c77", "caller", "Sari", "kind", "video");
        Notification n = notifications.getNotification("kim-call", 2000);
        assertEquals("panggilan", n.getChannelId());
        // The call uses the fixed tag kim-call with id 2000, and it must be ongoing, so the user
        // cannot swipe it away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("✅ Angkat", n.actions[0].title.toString());
        // Accepting opens MainActivity with open_url /?call_accept=c77; declining must cancel the
        // notification once the looper has run.
        n.actions[0].actionIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("/?call_accept=c77", opened.getStringExtra("open_url"));
        assertEquals("❌ Tolak", n.actions[1].title.toString());
        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification("kim-call", 2000));

        // A call without a kind still rings, and a call_cancel push naming its call_id removes the
        // notification.
        push("type", "call", "call_id", "c78", "caller", "Sari");
        assertNotNull(notifications.getNotification("kim-call", 2000));
        push("type", "call_cancel", "call_id", "c78");
        assertNull(notifications.getNotification("kim-call", 2000));
    }

    @Test public void channelsAndDefaults() {
        push("type", "mention", "title", "Andi menyebutmu", "tag", "g1");
        // The channel follows the type: mention and summary have their own channels, with summary
        // at low priority, and an unknown type such as poll falls back to pesan.
        assertEquals("mention", notifications.getNotification("g1", 1001).getChannelId());
        push("type", "summary", "title", "Ringkasan", "tag", "g2");
        Notification summary = notifications.getNotification("g2", 1001);
        assertEquals("ringkasan", summary.getChannelId());
        assertEquals(Notification.PRIORITY_LOW, summary.priority);
        push("type", "poll", "tag", "g3");
        assertEquals("pesan", notifications.getNotification("g3", 1001).getChannelId());

        // A push with no data gets the defaults: tag kim, channel pesan, the default title and
        // open_url /.
        push();
        Notification plain = notifications.getNotification("kim", 1001);
        assertEquals("pesan", plain.getChannelId());
        assertEquals("KIM Go", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/", shadowOf(plain.contentIntent).getSavedIntent().getStringExtra("open_url"));
        push("title", "Kedua");
        // Four remain, g1, g2, g3 and kim, because the second push without a tag replaced the
        // first under kim and 1001.
        assertEquals(4, notifications.size());
        assertEquals("Kedua", notifications.getNotification("kim", 1001).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void newTokenReachesThePortalWithTheSessionCookie() throws Exception {
        Host.startPortal();
        // Nanosecond suffixes make the cookie and the token unique, so a line left in the log by
        // an earlier run cannot satisfy the check.
        CookieManager.getInstance().setCookie(Net.BASE, "kim_session=s-" + System.nanoTime());
        // The cookie is read back in the form CookieManager returns, because the portal logs the
        // Cookie header as it was received.
        String cookie = CookieManager.getInstance().getCookie(Net.BASE);
        String token = "tok-" + System.nanoTime();
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        // The log is polled through Host.await for up to 20 s, and the whole log becomes the
        // failure message if the line never appears.
        assertTrue(Host.portalLog(), Host.await(() -> Host.portalLog().contains(
            "fcm-register token=" + token + " device=android-v2 cookie=" + cookie)));
    }
}
