package com.quarotor.branded.model;

/**
 * A podcast the user selected: its name and the URL of its audio.
 */
public class Podcast {

    private final String name;
    private final String audioUrl;

    public Podcast(String name, String audioUrl) {
        this.name = name;
        this.audioUrl = audioUrl;
    }

    public String getName() {
        return name;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
