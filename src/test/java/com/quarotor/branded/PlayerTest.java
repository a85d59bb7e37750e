/*
 * Robolectric tests of the lock-screen player loop. A broadcast to a player receiver yields a
 * service start, the service plays or stops and posts a notification, and that notification's
 * action broadcasts back to the receiver. press() covers the receiver half of the loop and fire()
 * the service half, and firing the action queues the next press. Each URL's media is registered
 * with ShadowMediaPlayer in advance and every created player is recorded, so the tests can check
 * its data source, playing state and release. The podcast tests set or leave unset the selected
 * podcast on BrandedApplication.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // Collects each MediaPlayer in creation order, so players.get(0) is the one the service
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    //what a lock-screen press delivers: the broadcast, then the service start it asks for
    private Intent press(Class<?> receiver, String broadcast) {
        app.sendBroadcast(new Intent(app, receiver).setAction(broadcast));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver started no service.
        return shadowOf(app).getNextStartedService();
    }

    private Notification.Action fire(ServiceController<? extends StreamService> service, Intent start, String url) throws Exception {
        // ShadowMediaPlayer can prepare a data source only after media info is registered for it:
        // here 1000 ms long with no preparation delay, so preparation completes on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Calls onStartCommand with the pressed intent, flags 0 and start id 1.
        service.withIntent(start).startCommand(0, 1);
        // Runs the prepared listener, which starts the player.
        shadowOf(Looper.getMainLooper()).idle();
        Notification.Action action = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        // Sends the notification's only action, a broadcast that is delivered on the next idle.
        action.actionIntent.send();
        return action;
    }

    @Test
    public void streamControlsPlayAndStopTheStream() throws Exception {
        Intent play = press(NotificationPlayerBroadcastReceiver.class, StreamService.BROADCAST_PLAYER_PLAY);
        assertEquals(StreamService.class.getName(), play.getComponent().getClassName());
        assertEquals(StreamService.ACTION_PLAYER_PLAY, play.getAction());
        // A Play press from the lock screen logs "play", and the Stop press below logs "pause".
        assertEquals("streaming_player action=play source=lock screen", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);

        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class).create();
        // While the stream plays, the action offers Stop.
        assertEquals(app.getString(R.string.stop), fire(service, play, app.getString(R.string.stream_url)).title);
        assertTrue(players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource(app.getString(R.string.stream_url)), shadowOf(players.get(0)).getDataSource());

        // Delivers the Stop broadcast sent by fire(), and the receiver answers with a stop start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.ACTION_PLAYER_STOP, stop.getAction());
        assertEquals("streaming_player action=pause source=lock screen", ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg);
        service.withIntent(stop).startCommand(0, 2);
        // END means release() was called on the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // Foreground ends, but the notification stays up and now offers Play.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(shadowOf(service.get()).getNotificationShouldRemoved());
        assertEquals(app.getString(R.string.play), shadowOf(service.get()).getLastForegroundNotification().actions[0].title);
    }

    @Test
    public void podcastControlsPlayTheSelectedPodcast() throws Exception {
        Podcast podcast = new Podcast("Morning Show", "http://localhost:8000/morning.mp3");
        // PodcastService reads this application-wide selection for both its audio URL and its
        // title.
        BrandedApplication.getContext().setSelectedPodcast(podcast);

        Intent play = press(NotificationPodcastPlayerBroadcastReceiver.class, StreamService.BROADCAST_PLAYER_PLAY);
        // The podcast receiver starts PodcastService with the same play action the stream receiver
        // uses.
        assertEquals(PodcastService.class.getName(), play.getComponent().getClassName());
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // One Play press logs two events: a podcast event with no episode, then a podcast_player
        // event.
        assertEquals("podcast action=play podcast=Morning Show", events.get(0).msg);
        assertEquals("podcast_player action=audio_playback podcast=Morning Show source=lock screen", events.get(1).msg);

        ServiceController<PodcastService> service = Robolectric.buildService(PodcastService.class).create();
        fire(service, play, podcast.getAudioUrl());
        assertTrue(players.get(0).isPlaying());
        // The title comes from getTitle(), here the podcast's name.
        assertEquals("Morning Show", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(PodcastService.class.getName(), stop.getComponent().getClassName());
        assertEquals(StreamService.ACTION_PLAYER_STOP, stop.getAction());
        // The Play press logged indexes 0 and 1, so the pause event comes later, at index 3.
        assertEquals("podcast_player action=audio_pause podcast=Morning Show source=lock screen", ShadowLog.getLogsForTag("FirebaseAnalytics").get(3).msg);
    }

    @Test
    public void podcastControlsDoNothingWithoutASelectedPodcast() {
        // Without a selected podcast, the receiver starts no service and logs nothing, for Play
        // and for Stop alike.
        assertNull(press(NotificationPodcastPlayerBroadcastReceiver.class, StreamService.BROADCAST_PLAYER_PLAY));
        assertNull(press(NotificationPodcastPlayerBroadcastReceiver.class, StreamService.BROADCAST_PLAYER_STOP));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }
}
