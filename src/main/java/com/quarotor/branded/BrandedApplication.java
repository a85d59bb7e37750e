package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

/**
 * The running application: holds the chat-screen flag and the selected podcast, creates the
 * notification channel that pushes and the players post on, and sets up the image loader.
 */
public class BrandedApplication extends Application {

    private static BrandedApplication instance;

    private boolean onChatScreen;
    private Podcast selectedPodcast;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("branded_notification_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        //ParseReceiver loads push images with it, which throws until it is initialised
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    //set by the chat screen while it shows
    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(Podcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }
}
