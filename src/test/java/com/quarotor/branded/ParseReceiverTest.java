/*
 * Robolectric tests of ParseReceiver driven by broadcasts alone: each sends a Parse push intent
 * with a JSON "com.parse.Data" payload, drains the main looper, then checks the posted
 * notifications, broadcasts, started activities and "FirebaseAnalytics" log lines. A received push
 * is expected to post a group summary under ParseReceiver.NOTIFICATION_ID plus one child. Media
 * pushes load their image off the main thread, so those tests poll for it. The tap test follows
 * the whole chain from the child's content intent through NotificationActivity and the open
 * broadcast to MainActivity.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.parsepush.ParseReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {

    /**
     * Robolectric makes a new application for each test, so the chat-screen flag and the posted
     * notifications start clear.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    @After
    public void destroyImageLoader() {
        // ImageLoader is a process-wide singleton that outlives each test's application, and
        // destroying it lets the next application's onCreate initialise it again.
        ImageLoader.getInstance().destroy();
    }

    private void push(String action, String data) {
        // Setting the package limits delivery to this app's receivers, and Parse reads the payload
        // from the "com.parse.Data" extra.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("com.parse.Data", data));
        // Robolectric holds the main looper, so idling it is what delivers the broadcast and runs
        // anything the receiver posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    //the one child beside the summary that a push posts
    private Notification child() {
        List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
        // The two are the summary and the child. Removing the summary by its id leaves the child,
        // whatever order the manager lists them in.
        assertEquals(2, posted.size());
        assertTrue(posted.remove(shadowOf(notificationManager).getNotification(ParseReceiver.NOTIFICATION_ID)));
        return posted.get(0);
    }

    @Test
    public void pushPostsSummaryAndChildWithTitleAndText() {
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"title\":\"News\",\"alert\":\"Hello\"}");

        Notification child = child();
        assertEquals("News", child.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", child.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("branded_notification_channel", child.getChannelId());
        // BigTextStyle lets a long alert expand beyond one line.
        assertEquals(Notification.BigTextStyle.class.getName(), child.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void pushWithoutTitleUsesAppName() {
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"Hello\"}");

        // A payload without "title" falls back to the app name.
        assertEquals(app.getString(R.string.app_name), child().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void mediaPushPostsBigPicture() throws Exception {
        File image = new File(app.getCacheDir(), "push.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(Notification.BigPictureStyle.class.getName(), mediaPush("file://" + image).extras.getString(Notification.EXTRA_TEMPLATE));
        // Clears the first push's two notifications, so child()'s check for exactly two still
        // holds for the second push.
        notificationManager.cancelAll();
        //an image that can't be loaded still gives the text notification
        assertEquals(Notification.BigTextStyle.class.getName(), mediaPush("file://" + image + ".missing").extras.getString(Notification.EXTRA_TEMPLATE));
    }

    private Notification mediaPush(String url) throws InterruptedException {
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"Look\",\"media-url\":\"" + url + "\"}");
        // The image loads on another thread, so the notifications arrive later. This polls up to
        // 100 times at 50 ms, about 5 seconds, idling the looper each time so the posting callback
        // runs.
        for (int i = 0; i < 100 && shadowOf(notificationManager).size() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return child();
    }

    @Test
    public void chatPushOnChatScreenBroadcastsShowNameInsteadOfNotifying() {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ParseReceiver.ACTION_RESP_MESSAGE);
        // A filter's categories must include every category the intent names, so this lets the
        // filter match a broadcast that carries CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // While the chat screen shows, a chat push goes to it as a broadcast instead of a
        // notification.
        BrandedApplication.getContext().setOnChatScreen(true);

        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"Hi\",\"url\":\"app://chat/Morning%20Show\"}");

        assertEquals(1, received.size());
        assertEquals("Morning Show", received.get(0).getStringExtra("deepLinkShowName"));
        //a name that can't be decoded is left out, but the broadcast still goes
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"Hi\",\"url\":\"app://chat/100%\"}");
        // "100%" ends in a % with no two hex digits after it, which URL decoding rejects.
        assertEquals(2, received.size());
        assertNull(received.get(1).getStringExtra("deepLinkShowName"));
        // Neither chat push posted a notification.
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void tapOnChatPushLogsAndOpensMainActivityWithExtras() throws Exception {
        // The alert is 120 characters, more than the 97 kept in the logged message, so the log
        // shows the cut.
        String alert = "A".repeat(120);
        String data = "{\"alert\":\"" + alert + "\",\"url\":\"app://chat/Morning%20Show\",\"pushStatusId\":\"42\"}";
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, data);

        // The content intent starts NotificationActivity, which Robolectric records instead of
        // launching.
        child().contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        // setup() runs onCreate, which sends the open broadcast, and idling then lets the receiver
        // handle it and start MainActivity.
        Robolectric.buildActivity(NotificationActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The push's payload reaches MainActivity unchanged.
        assertEquals(data, main.getStringExtra("com.parse.Data"));
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(2, events.size());
        // Parameters are logged in key order. alert_id comes from "pushStatusId", and message is
        // the alert cut to 97 characters plus "...".
        assertEquals("push_notification_tap alert_id=42 message=" + alert.substring(0, 97) + "... source=push_notification url=app://chat/Morning%20Show", events.get(0).msg);
        // A tap on a chat push also logs an entry into live chat.
        assertEquals("live_chat action=entry origin=message push", events.get(1).msg);
    }

    @Test
    public void payloadThatIsNotJsonDoesNothing() {
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "not json");
        push(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN, "not json");

        // Invalid JSON stops both the receive and the open path: nothing is posted, started or
        // logged.
        assertEquals(0, shadowOf(notificationManager).size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }
}
