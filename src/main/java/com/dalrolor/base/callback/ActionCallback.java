package com.dalrolor.base.callback;

/**
 * Called once when a click or title animation has finished.
 */
public interface ActionCallback {
    void onComplete();
}
