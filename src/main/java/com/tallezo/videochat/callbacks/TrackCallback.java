package com.tallezo.videochat.callbacks;

/**
 * Reports a tapped name, its row and whether that row shows the lock.
 */
public interface TrackCallback {
    public void onNameClicked(String name, int position, boolean isLocked);
}
