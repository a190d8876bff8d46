/*
 * An abstract holder of one Fragment reference; subclasses must implement onAttached, and
 * onPositionChanged does nothing unless overridden.
 */
package com.tallezo.videochat.Helpers;

import androidx.fragment.app.Fragment;

public abstract class FragmentHolder {

    private Fragment fragment;

    public void onPositionChanged(int position) {

    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public abstract void onAttached();
}
