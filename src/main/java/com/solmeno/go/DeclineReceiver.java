package com.solmeno.go;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tombol "Tolak" pada notif panggilan → tutup notif. */
public class DeclineReceiver extends BroadcastReceiver {
    /**
     * Any decline only removes the single call notification; the call_id extra that showCall puts
     * on this intent is not read here.
     */
    @Override public void onReceive(Context ctx, Intent intent) {
        NotifHelper.cancelCall(ctx);
    }
}
