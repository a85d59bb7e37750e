package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces the Parse push handling. On receipt it either forwards chat pushes to an open chat
 * screen or posts a grouped notification. On open it logs analytics and starts MainActivity.
 */
public class ParseReceiver extends ParsePushBroadcastReceiver {


    /**
     * Broadcast action used instead of a notification when a chat push arrives while the chat
     * screen is showing. The extra "deepLinkShowName" may carry the decoded name.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

    //our grouping key to group all of the broadcasted notifications together for android 7+
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.us105fm.NOTIFICATION_GROUP";

    //fixed id that is always used for the summary grouping of the notifications in android 7+
    public static final int NOTIFICATION_ID = 888888;

    /**
     * super is not called, so this fully replaces the default open handling. Nothing happens when
     * the intent has no "com.parse.Data" string.
     */
    @Override
    protected void onPushOpen(Context context, Intent intent) {

        if(intent != null && intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {

            try {

                // Only this constructor can throw here. A malformed payload skips both the
                // analytics and the activity start.
                JSONObject rootJSON = new JSONObject(intent.getStringExtra("com.parse.Data"));

                //the payload carries "title", "alert", "url" and "pushStatusId" fields
                String urlPartOfPayload = rootJSON.optString("url");
                String alertPartOfPayload = rootJSON.optString("alert");
                String pushStatusId = rootJSON.optString("pushStatusId");

                // optString returns "" rather than null for a missing key, so this block runs for
                // every parsed payload and logs missing fields as empty strings.
                if (urlPartOfPayload != null && alertPartOfPayload != null) {

                    Bundle pushClickedBundle = new Bundle();
                    pushClickedBundle.putString("message", Utility.truncate(alertPartOfPayload, 97)); //user defined text body of the push notification
                    pushClickedBundle.putString("url", Utility.truncate(urlPartOfPayload, 97)); //user defined url of the push notification
                    pushClickedBundle.putString("source", "push_notification");

                    // alert_id is left out rather than logged empty.
                    if (pushStatusId != null && !pushStatusId.isEmpty()) {
                        pushClickedBundle.putString("alert_id", pushStatusId);
                    }

                    FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", pushClickedBundle);


                    //url may not start with app://chat  1st condition OR 2nd condition is:  wont be a deeplink at all
                    if (urlPartOfPayload.startsWith("app://chat")) {
                        // A chat deep link is also counted as a live_chat entry. An empty url
                        // never matches.
                        Bundle pushMessageBundle = new Bundle();
                        pushMessageBundle.putString("action", "entry");
                        pushMessageBundle.putString("origin", "message push");
                        FirebaseAnalytics.getInstance(context).logEvent("live_chat", pushMessageBundle);
                    }
                }

                //when the push is opened, go to the main activity with the push extras
                System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                // The received extras, including "com.parse.Data", are passed on so MainActivity
                // can act on the payload.
                Intent i = new Intent(context, MainActivity.class);
                if (intent.getExtras() != null ) {
                    i.putExtras(intent.getExtras());
                }
                // NEW_TASK is required to start an activity from a receiver's non-activity
                // context. CLEAR_TOP finishes any activities above an existing MainActivity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

     }


    /**
     * super is not called, so Parse posts no notification of its own. This method alone decides
     * between a chat broadcast and a notification.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        if(intent != null && intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {

            try {

                //parse exposes these parts of the payload in case you need them
                JSONObject rootJSON = new JSONObject(intent.getStringExtra("com.parse.Data"));
                System.out.println("PUSH RECEIVED");

                //depending on if onChatScreen then we will boradcast the message intent so that it can come through to the chatfragment, otherwise we create a notification
                boolean isOnChatScreen = BrandedApplication.getContext().isOnChatScreen();

                //url may not start with app://chat  1st condition OR 2nd condition is:  wont be a deeplink at all
                String urlRecieved = rootJSON.optString("url");
                // Only a chat deep link while the chat screen is showing is broadcast. Every other
                // push, including chat pushes while elsewhere, becomes a notification.
                if (urlRecieved != null && urlRecieved.startsWith("app://chat") && isOnChatScreen) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_RESP_MESSAGE);
                    // Every category on an intent must appear in a receiver's filter, so the
                    // receiver for this action has to declare CATEGORY_DEFAULT.
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    try {
                        //if push broadcanst is sent, then we want the deep link send over so we can then set the appropriate name for the user if that happens
                        String deepLinkTriggeredString = urlRecieved.split("app://")[1];
                        String[] deepLinkData = deepLinkTriggeredString.split("/");
                        //The name should be at index 1: the first part (the 0th part will be chat activity)
                        if(deepLinkData.length > 1 && !deepLinkData[1].isEmpty()) {
                            // Decodes %XX and turns "+" into a space, so "Morning%20Show" becomes
                            // "Morning Show".
                            String decodedName = URLDecoder.decode(deepLinkData[1], "UTF-8"); //url decode it
                            broadcastIntent.putExtra("deepLinkShowName", decodedName);
                        }
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        // If decoding fails the broadcast is still sent, just without a name.
                        e.printStackTrace();
                    }

                    context.sendBroadcast(broadcastIntent);
                } else {

                    String title = null;
                    String message = null;
                    if (rootJSON.has("title")) {
                        title = rootJSON.getString("title");
                    }
                    if (rootJSON.has("alert")) {
                        message = rootJSON.getString("alert");
                    }

                    //whether the payload defines a sound at all
                    final boolean userDefinedSounds = rootJSON.has("sound");
                    //false only when the payload asks for push-sound.wav
                    final boolean useDefaultSound = !userDefinedSounds || !rootJSON.getString("sound").equals("push-sound.wav");
                    // The || above reads "sound" only when the key exists, since getString throws
                    // on a missing key.
                    final String finalMessage = message; //need final due to loadImage onLoadingComplete
                    final String finalTitle = title; //need final due to loadImage onLoadingComplete
                    // With "media-url" the notification is posted asynchronously from the image
                    // callback, not before onPushReceive returns.
                    if (rootJSON.has("media-url")) {

                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .bitmapConfig(Bitmap.Config.ARGB_8888)
                                .cacheOnDisk(true)
                                .build();
                        //load it with ImageLoader Bitmap image as a bit map, add to our notification

                        String url = rootJSON.getString("media-url");

                        ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                //Create the notification and send it
                                if (loadedImage != null && finalMessage != null) {
                                    // No notification is posted when the payload has no "alert". A
                                    // null image falls back to the text style.
                                    generateNotification(context, intent, finalTitle, finalMessage, loadedImage, userDefinedSounds, useDefaultSound);
                                } else if (finalMessage != null) {
                                    generateNotification(context, intent, finalTitle, finalMessage, null, userDefinedSounds, useDefaultSound);
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                //the image could not be had: the null-image fallback posts the text notification
                                onLoadingComplete(imageUri, view, null);
                            }
                        });
                    } else if (message != null) {
                        generateNotification(context, intent, title, message, null, userDefinedSounds, useDefaultSound);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Posts one child notification and, on Android 7+, a group summary. Both share the same title,
     * text, style, sound and tap target.
     */
    private void generateNotification(Context context, Intent intent, String title, String message, Bitmap image, boolean userDefinedSounds, boolean useDefaultSound) {

        Random randomGenerator = new Random();
        Intent pushOpen = new Intent(context, NotificationActivity.class);
        if (intent.getExtras() != null ) {
            pushOpen.putExtras(intent.getExtras());
        }

        pushOpen.setPackage(context.getPackageName());


        //each pending intent needs  a unique request code to avoid the pending intents overwriting intents of previous pending intents.
        int requestID = randomGenerator.nextInt(8999) + 999;
        PendingIntent pushOpenPendingIntent;

        // FLAG_IMMUTABLE exists only from API 23, and newer targets must state mutability, so it
        // is added wherever available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pushOpenPendingIntent = PendingIntent.getActivity(context, requestID, pushOpen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pushOpenPendingIntent = PendingIntent.getActivity(context, requestID, pushOpen, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //if title is null, use the app name
        if (title == null) {
            title = context.getResources().getString(R.string.app_name);
        }


        // The channel id must match a channel created before posting. On Android 8+ a notification
        // on an unknown channel is not shown.
        NotificationCompat.Builder notificationSummaryBuilder;
        notificationSummaryBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color)) //color of icon
                .setContentTitle(title)
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pushOpenPendingIntent)
                .setAutoCancel(true);


        NotificationCompat.Builder mNotification;
        mNotification = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color)) //color of icon
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pushOpenPendingIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        //use BigPictureStyle if we have an image, otherwise we do not :)
        if (image != null) {
            // bigLargeIcon(null) hides the large icon when expanded so the picture is not shown
            // twice.
            notificationSummaryBuilder.setLargeIcon(image);
            notificationSummaryBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(null));

            mNotification.setLargeIcon(image);
            mNotification.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(null));

        } else {
            notificationSummaryBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            mNotification.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        }


        //now, set the sound we want based upon the user defined sound ones.
        SharedPreferences prefs = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        // Sounds stay on until the "PushSounds" preference has been written. The false default in
        // getBoolean is never used.
        boolean isPushSoundsEnabled = true;
        if (prefs.contains("PushSounds")) {
            isPushSoundsEnabled = prefs.getBoolean("PushSounds", false);
        }

        //if the payload asked for push-sound.wav, play the bundled push sound
        //if the payload asked for any other sound, use the system defaults
        if (isPushSoundsEnabled) {
            // On Android 8+ the channel's own settings decide sound and vibration, so these calls
            // take effect only below that.
            if (userDefinedSounds && !useDefaultSound) {
                notificationSummaryBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.push_sound));
                mNotification.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.push_sound));
            } else if (userDefinedSounds && useDefaultSound) {
                //use the default sound, lights and vibration
                notificationSummaryBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                mNotification.setDefaults(NotificationCompat.DEFAULT_ALL);
            } else {
                //the payload defines no sound, so only vibrate
                notificationSummaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                mNotification.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            //if push sounds are disabled in the settings, only vibrate
            notificationSummaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            mNotification.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // Child ids fall in 1000..9998, so a child never replaces the summary at 888888. Two
        // pushes drawing the same id replace each other.
        int notificationIdChild = randomGenerator.nextInt(8999) + 1000;
        // Grouping is shown from Android 7, so below that only the child is posted. The fixed id
        // makes each new summary replace the previous one instead of stacking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationManager.notify(NOTIFICATION_ID, notificationSummaryBuilder.build());
        }

        notificationManager.notify(notificationIdChild, mNotification.build());

    }

}
