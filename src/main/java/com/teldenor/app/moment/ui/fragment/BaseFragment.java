/*
 * Gives each fragment a guarded entry/exit pair: entry() calls onEntry only when the fragment is
 * not already entered, and exit() calls onExit only after an entry, so repeated calls are ignored.
 */
package com.teldenor.app.moment.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * This file defines an abstract class named BaseFragment.
 * The class is based on the Fragment class.
 */
public abstract class BaseFragment extends Fragment {
    private boolean isEntry = false;

    public void entry() {
        if (!isEntry) {
            isEntry = true;
            onEntry();
        }
    }

    public void exit() {
        if (isEntry) {
            isEntry = false;
            onExit();
        }
    }

    public void setCurrentItem(int currentItem) {

    }

    /**
     * Returns -1 unless a subclass overrides it.
     */
    public int getCurrentItem() {
        return -1;
    }

    protected abstract void onEntry();

    protected abstract void onExit();
}
