/*
 * Runs once the back button's click animation ends. If the list is scrolled past its first row, it
 * scrolls smoothly to the top and the screen stays open. Otherwise it finishes the activity with a
 * slide-to-the-right transition. Last, it always clears the activity's navigating flag, so
 * BackClickListener accepts taps again.
 */
package com.dalrolor.activity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrolor.R;
import com.dalrolor.base.callback.ActionCallback;

class BackActionCallback implements ActionCallback {
    final BackClickListener listener;

    BackActionCallback(BackClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete() {
        try {
            if (listener.activity.recyclerView != null) {
                RecyclerView.LayoutManager layoutManager = listener.activity.recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int firstVisible = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    // Example: a first visible row of 3 scrolls back to the top; 0, or -1 for an
                    // empty list, finishes the screen.
                    if (firstVisible > 0) {
                        listener.activity.recyclerView.smoothScrollToPosition(0);
                    } else {
                        listener.activity.finish();
                        listener.activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }
                } else {
                    listener.activity.finish();
                    listener.activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            } else {
                listener.activity.finish();
                listener.activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        } catch (Exception e) {
            // A failed cast or any other error here still closes the screen.
            listener.activity.finish();
            listener.activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }

        listener.activity.navigating = false;
    }
}
