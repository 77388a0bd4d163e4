/*
 * Creates the app's four notification channels and posts and removes its notifications. Message,
 * mention and summary pushes go through show, which makes each tap open MainActivity with an
 * open_url extra. Calls go through showCall, an insistent ongoing notification under a fixed tag
 * and id; cancelCall removes it, whether DeclineReceiver or a call_cancel push triggers the
 * removal. Both posting methods call ensureChannels first, so the channel exists even when no
 * activity has started.
 */
package com.solmeno.go;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Pusat notifikasi KIM Go: 4 channel + notifikasi panggilan + notifikasi biasa.
 */
public final class NotifHelper {
    private NotifHelper() {}

    /**
     * Channel ids, also passed as the ch argument of show; a channel's sound and vibration stay as
     * first created, so changing them needs a new id.
     */
    public static final String CH_MSG     = "pesan";
    public static final String CH_CALL    = "panggilan";
    public static final String CH_MENTION = "mention";
    public static final String CH_SUM     = "ringkasan";

    public static void ensureChannels(Context ctx) {
        // Channels exist only from API 26; below that, NotificationCompat ignores the channel ids.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Re-creating an existing channel does not undo changes the user made to it, so this can
        // safely run before every post.
        NotificationChannel msg = new NotificationChannel(CH_MSG, "Pesan",
            NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription("Pesan chat & DM");
        msg.enableVibration(true);
        nm.createNotificationChannel(msg);

        NotificationChannel mention = new NotificationChannel(CH_MENTION, "Mention (@nama)",
            NotificationManager.IMPORTANCE_HIGH);
        mention.setDescription("Saat kamu disebut di grup");
        mention.enableVibration(true);
        // Vibration values are milliseconds, alternating wait and buzz: no wait, buzz 250, pause
        // 120, buzz 250.
        mention.setVibrationPattern(new long[]{0, 250, 120, 250});
        nm.createNotificationChannel(mention);

        NotificationChannel call = new NotificationChannel(CH_CALL, "Panggilan",
            NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("Panggilan suara/video masuk — berdering");
        // The default ringtone with ringtone usage makes incoming calls ring like a phone call
        // instead of playing a short alert.
        call.setSound(RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        call.enableVibration(true);
        call.setVibrationPattern(new long[]{0, 800, 500, 800, 500, 800});
        nm.createNotificationChannel(call);

        // Low importance: summaries arrive without sound or a heads-up popup.
        NotificationChannel sum = new NotificationChannel(CH_SUM, "Ringkasan grup",
            NotificationManager.IMPORTANCE_LOW);
        sum.setDescription("Ringkasan pesan grup WA/Slack");
        nm.createNotificationChannel(sum);
    }

    /**
     * Two PendingIntents to the same activity count as one when their request codes match, and
     * FLAG_UPDATE_CURRENT then replaces the older extras. Callers pass distinct codes so taps keep
     * their own open_url. FLAG_IMMUTABLE is added on every version that has it.
     */
    static PendingIntent openApp(Context ctx, String url, int requestCode) {
        Intent it = new Intent(ctx, MainActivity.class);
        it.setAction(Intent.ACTION_VIEW);
        // The VIEW action together with open_url makes MainActivity.handleIntent take its open_url
        // branch.
        it.putExtra("open_url", url == null ? "/" : url);
        // SINGLE_TOP delivers the tap to onNewIntent of an activity already on top instead of
        // stacking a new one.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int fl = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) fl |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, requestCode, it, fl);
    }

    /**
     * Notifications are keyed by tag with the fixed id 1001, so a push with the same tag replaces
     * the earlier one; e.g. two pushes tagged "grup-7" leave one notification showing the later
     * text. A null tag falls back to "kim" for the key and to request code 0 for the tap.
     */
    public static void show(Context ctx, String ch, String title, String text,
                             String url, String tag) {
        ensureChannels(ctx);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ch)
            .setSmallIcon(R.drawable.ic_stat_kim)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setNumber(1)
            .setContentIntent(openApp(ctx, url, tag == null ? 0 : tag.hashCode()));
        // Priority matters only below API 26, where it stands in for channel importance.
        if (CH_SUM.equals(ch)) b.setPriority(NotificationCompat.PRIORITY_LOW);
        else b.setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any exception from notify is swallowed, so a failed post never crashes the caller.
        try { nm.notify(tag == null ? "kim" : tag, 1001, b.build()); }
        catch (Exception ignored) {}
    }

    public static void showCall(Context ctx, String callId, String caller,
                                boolean video) {
        ensureChannels(ctx);
        String title = (video ? "🎥 Panggilan video" : "📞 Panggilan") + " masuk";
        // Angkat and a tap on the notification both reopen the app at /?call_accept= plus the call
        // id. The fixed request code 2001 means a newer call replaces the older accept target.
        PendingIntent acceptPi = openApp(ctx, "/?call_accept=" + callId, 2001);
        Intent decline = new Intent(ctx, DeclineReceiver.class);
        decline.putExtra("call_id", callId);
        int fl = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) fl |= PendingIntent.FLAG_IMMUTABLE;
        // Tolak broadcasts to DeclineReceiver under the fixed request code 2002; the call_id extra
        // goes along with it.
        PendingIntent declinePi = PendingIntent.getBroadcast(ctx, 2002, decline, fl);
        // The notification is ongoing and not auto-cancelled, so it stays until it is declined,
        // removed by a call_cancel push, or dropped by the 50-second timeout.
        Notification n = new NotificationCompat.Builder(ctx, CH_CALL)
            .setSmallIcon(R.drawable.ic_stat_kim)
            .setContentTitle(title)
            .setContentText(caller + " menelepon kamu")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(50000)
            .setContentIntent(acceptPi)
            .addAction(0, "✅ Angkat", acceptPi)
            .addAction(0, "❌ Tolak", declinePi)
            .build();
        // FLAG_INSISTENT keeps repeating the channel's ringtone until the notification is
        // cancelled or the user opens the shade.
        n.flags |= Notification.FLAG_INSISTENT;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed tag and id allow one call notification at a time, so a second incoming call
        // replaces the first.
        try { nm.notify("kim-call", 2000, n); } catch (Exception ignored) {}
    }

    /**
     * Uses the same tag and id as showCall and does nothing when no call notification is showing.
     */
    public static void cancelCall(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        try { nm.cancel("kim-call", 2000); } catch (Exception ignored) {}
    }
}
