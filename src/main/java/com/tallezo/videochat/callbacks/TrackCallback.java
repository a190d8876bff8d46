package com.tallezo.videochat.callbacks;

/**
 * Reports a played file, its progress and whether it is audio.
 */
public interface TrackCallback {
    public void onFilePlayed(String file, int progress, boolean isAudio);
}
