package com.tallezo.videochat.callbacks;

/**
 * Notified with the new path whenever the tracked path changes.
 */
public interface StringCallback {
    public abstract void onPathChanged(String path);
}
