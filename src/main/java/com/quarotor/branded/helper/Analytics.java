/*
 * Builds a Firebase Analytics parameter bundle for each of three player and podcast events and
 * logs it under a fixed event name: "streaming_player", "podcast" or "podcast_player". Podcast and
 * episode names pass through Utility.truncate at 97 characters, so a long name is logged as its
 * first 97 characters plus "...".
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/**
 * Logs the players' Firebase events.
 */
public class Analytics {

    /**
     * Logged as the lowercase constant name, so AUDIO_PAUSE becomes "audio_pause".
     */
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static final Analytics INSTANCE = new Analytics();

    /**
     * The context is ignored, so every caller shares the one instance.
     */
    public static Analytics getInstance(Context context) {
        return INSTANCE;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle streamingBundle = new Bundle();
        streamingBundle.putString("action", action);
        streamingBundle.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", streamingBundle);
    }

    //episode is null when the whole podcast is meant
    public void trackFirebasePodcastEvent(String action, Podcast podcast, String episode, Context context) {
        Bundle podcastBundle = new Bundle();
        podcastBundle.putString("action", action);
        // The podcast must not be null, since getName() is called on it. A 120-character name is
        // logged as its first 97 characters plus "...", 100 in all.
        podcastBundle.putString("podcast", Utility.truncate(podcast.getName(), 97));
        if (episode != null) {
            podcastBundle.putString("episode", Utility.truncate(episode, 97));
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", podcastBundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle podcastPlayerBundle = new Bundle();
        // Locale.US keeps the lowercasing the same whatever the device's locale is.
        podcastPlayerBundle.putString("action", event.name().toLowerCase(Locale.US));
        podcastPlayerBundle.putString("source", source);
        podcastPlayerBundle.putString("podcast", Utility.truncate(podcast.getName(), 97));
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", podcastPlayerBundle);
    }
}
