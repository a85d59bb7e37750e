package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * The player for the selected podcast: plays its audio and names it, and its notification's action
 * goes to the podcast player receiver.
 */
public class PodcastService extends StreamService {

    @Override
    protected String getAudioUrl() {
        return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
    }

    @Override
    protected String getTitle() {
        return BrandedApplication.getContext().getSelectedPodcast().getName();
    }

    @Override
    protected Class<?> getReceiverClass() {
        return NotificationPodcastPlayerBroadcastReceiver.class;
    }

    @Override
    protected int getNotificationId() {
        return 2;
    }
}
