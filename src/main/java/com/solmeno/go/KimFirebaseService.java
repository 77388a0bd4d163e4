/*
 * Receives push messages and turns each one into a local notification through NotifHelper; it also
 * reports refreshed push tokens to the server. Each data field falls back to a default when it is
 * absent. The type field then picks the path: a ringing call notification, removal of that call
 * notification, or a plain notification on a channel chosen by type.
 */
package com.solmeno.go;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Penerima push FCM:
 *  - type=call/call_cancel → notifikasi panggilan (berdering, tombol Angkat/Tolak) / tutup
 *  - type=mention → notif di channel mention
 *  - type=summary → ringkasan grup
 *  - default/message → pesan biasa
 */
public class KimFirebaseService extends FirebaseMessagingService {
    /**
     * Runs when the messaging library issues a new token. It posts the same JSON body as
     * MainActivity.registerFcmToken, on a background thread, so this returns at once.
     */
    @Override public void onNewToken(String token) {
        Net.postJsonAsync("/api/go/fcm-register",
            "{\"token\":\"" + token + "\",\"device\":\"android-v2\"}");
    }

    @Override public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> data = msg.getData();
        // A missing type counts as an ordinary message, so such payloads end up on the message
        // channel.
        String type = data.containsKey("type") ? data.get("type") : "message";
        String title = data.containsKey("title") ? data.get("title") : "KIM Go";
        String body  = data.containsKey("body")  ? data.get("body")  : "";
        String url   = data.containsKey("url")   ? data.get("url")   : "/";
        String tag   = data.containsKey("tag")   ? data.get("tag")   : "kim";

        // The caller name falls back to the title, and the call id to an empty string; any kind
        // other than "video" is treated as a voice call.
        if ("call".equals(type)) {
            NotifHelper.showCall(this,
                data.containsKey("call_id") ? data.get("call_id") : "",
                data.containsKey("caller") ? data.get("caller") : title,
                "video".equals(data.get("kind")));
            return;
        }
        if ("call_cancel".equals(type)) { NotifHelper.cancelCall(this); return; }

        // Unknown types, including "message", fall through to CH_MSG; only mention and summary get
        // their own channels.
        String ch = "mention".equals(type) ? NotifHelper.CH_MENTION
                  : "summary".equals(type) ? NotifHelper.CH_SUM
                  : NotifHelper.CH_MSG;
        NotifHelper.show(this, ch, title, body, url, tag);
    }
}
