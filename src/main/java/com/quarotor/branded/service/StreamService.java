/*
 * Runs a MediaPlayer for an audio URL as a foreground service, driven by start intents:
 * ACTION_PLAYER_PLAY plays, and any other action stops. Each start command first posts the
 * notification with the opposite control (Stop while playing, Play otherwise), then starts or
 * releases the player. The notification's action broadcasts to getReceiverClass(), which in
 * PlayerTest answers with a start command carrying the matching action, closing the loop.
 * Subclasses change the URL, title, receiver and notification id through the four protected hooks,
 * as PodcastService does for the selected podcast.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the live stream in the foreground. Each start command brings the player notification,
 * whose one action, Stop or Play, goes back to the lock-screen player receiver.
 */
public class StreamService extends Service {

    /**
     * The ACTION_ values are service start actions, and the BROADCAST_ values are what the
     * notification button sends to the receiver.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.us105fm.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.us105fm.ACTION_PLAYER_STOP";
    public static final String BROADCAST_PLAYER_PLAY = "com.quarotor.us105fm.BROADCAST_PLAYER_PLAY";
    public static final String BROADCAST_PLAYER_STOP = "com.quarotor.us105fm.BROADCAST_PLAYER_STOP";

    private MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any action but play, including a null one, is treated as stop.
        boolean play = ACTION_PLAYER_PLAY.equals(intent.getAction());
        //a service started with startForegroundService must call this at once
        startForeground(getNotificationId(), buildNotification(play));
        if (play) {
            play();
        } else {
            releasePlayer();
            //the notification stays, showing Play
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        }
        // After the process is killed, the service is not recreated until a new start, so playback
        // doesn't resume on its own.
        return START_NOT_STICKY;
    }

    /**
     * A play while a player exists is ignored, so repeated Play presses never open a second
     * stream.
     */
    private void play() {
        if (player != null) {
            return;
        }
        player = new MediaPlayer();
        // Playback starts only once the asynchronous preparation finishes, which keeps buffering
        // off the main thread.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(getAudioUrl());
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A data source that fails drops the player, so the next play starts from a new one.
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Notification buildNotification(boolean playing) {
        Intent control = new Intent(this, getReceiverClass());
        control.setAction(playing ? BROADCAST_PLAYER_STOP : BROADCAST_PLAYER_PLAY);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on, and
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that already
        // exists.
        PendingIntent controlPendingIntent = PendingIntent.getBroadcast(this, 0, control, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id must match the one BrandedApplication creates, or Android 8 and later
        // won't show the notification.
        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, getString(playing ? R.string.stop : R.string.play), controlPendingIntent)
                .build();
    }

    protected String getAudioUrl() {
        return getString(R.string.stream_url);
    }

    protected String getTitle() {
        return getString(R.string.app_name);
    }

    protected Class<?> getReceiverClass() {
        return NotificationPlayerBroadcastReceiver.class;
    }

    protected int getNotificationId() {
        // Differs from PodcastService's 2, so the stream and podcast notifications don't replace
        // each other.
        return 1;
    }

    @Override
    public void onDestroy() {
        // Frees the native player if the service is destroyed while still playing.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
