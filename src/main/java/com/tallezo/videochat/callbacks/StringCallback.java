package com.tallezo.videochat.callbacks;

/**
 * Notified with the url of the action the user chose.
 */
public interface StringCallback {
    public abstract void onActionChosen(String url);
}
