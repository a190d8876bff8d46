/*
 * Declares a single callback that receives a changed boolean option.
 */
package com.tallezo.videochat.callbacks;

public interface BooleanCallback {
    public void onChanged(boolean option);
}
