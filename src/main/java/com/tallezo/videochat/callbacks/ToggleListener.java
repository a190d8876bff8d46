package com.tallezo.videochat.callbacks;

/**
 * Told false once only the last preloaded clip is left, and true when the chosen clip has ended.
 */
public interface ToggleListener {
    public void onPlaybackChanged(boolean ended);
}
