/*
 * Declares a single callback that is told whether something was toggled on.
 */
package com.tallezo.videochat.callbacks;

public interface BooleanListener {
    public void onToggled(boolean enabled);
}
