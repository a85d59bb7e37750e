/*
 * Turns lock-screen stop and play broadcasts into matching stop and play commands for the
 * streaming service, then logs each as a streaming player analytics event from the "lock screen"
 * source; broadcasts with any other action do nothing.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

//uses FirebaseAnalyticsEvent
public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (null == context || null == intent) return;


        if (intent.getAction().equals("com.quarotor.us105fm.BROADCAST_PLAYER_STOP")) {
            Intent playerStopIntent = new Intent(context, StreamService.class);
            playerStopIntent.setAction("com.quarotor.us105fm.ACTION_PLAYER_STOP");
            // ContextCompat starts it as a foreground service on Android 8 and later, so the
            // service must promptly call startForeground.
            ContextCompat.startForegroundService(context, playerStopIntent);

            // A stop is logged as "pause", not "stop".
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);

        } else if (intent.getAction().equals("com.quarotor.us105fm.BROADCAST_PLAYER_PLAY")) {
            Intent playerPlayIntent = new Intent(context, StreamService.class);
            playerPlayIntent.setAction("com.quarotor.us105fm.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, playerPlayIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }

    }
}
