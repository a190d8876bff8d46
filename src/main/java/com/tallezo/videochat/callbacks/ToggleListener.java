package com.tallezo.videochat.callbacks;

/**
 * Notified with the new enabled state whenever enabling changes.
 */
public interface ToggleListener {
    public void onEnabledChanged(boolean enabled);
}
