package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

//uses FirebaseAnalyticsEvent
public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Listens for the same player actions as the stream receiver but drives PodcastService. Both
     * the service start and the analytics are skipped while no podcast is selected.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (null == context || null == intent) return;


        if (intent.getAction().equals("com.quarotor.us105fm.BROADCAST_PLAYER_STOP")) {
            //only act when a podcast is selected
            if (null != BrandedApplication.getContext().getSelectedPodcast()) {
                Intent podcastPlayerStopIntent = new Intent(context, PodcastService.class);
                podcastPlayerStopIntent.setAction("com.quarotor.us105fm.ACTION_PLAYER_STOP");
                // On Android 8+ PodcastService must call startForeground shortly after this, or
                // the app is stopped with an error.
                ContextCompat.startForegroundService(context, podcastPlayerStopIntent);

                // Each action logs two events: a podcast event and a player event with source
                // "lock screen".
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                //this is the entire podcast clicked on, so when its paused, just indicate the podcast
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }

        } else if (intent.getAction().equals("com.quarotor.us105fm.BROADCAST_PLAYER_PLAY")) {
            //only act when a podcast is selected
            if (null != BrandedApplication.getContext().getSelectedPodcast()) {
                Intent podcastPlayerPlayIntent = new Intent(context, PodcastService.class);
                podcastPlayerPlayIntent.setAction("com.quarotor.us105fm.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, podcastPlayerPlayIntent);

                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                //this is the entire podcast clicked on, so when its played, just indicate the podcast
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }

    }
}
