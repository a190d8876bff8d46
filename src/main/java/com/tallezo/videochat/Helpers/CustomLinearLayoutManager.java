/*
 * Passes the context, orientation and reverse-layout flag to LinearLayoutManager and adds no
 * behaviour of its own.
 */
package com.tallezo.videochat.Helpers;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The names list's layout manager.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
