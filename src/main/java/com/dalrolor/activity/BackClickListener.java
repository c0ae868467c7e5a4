/*
 * Accepts a back-button tap only while the activity's navigating flag is clear, sets the flag,
 * then hands BackActionCallback to the click animation.
 */
package com.dalrolor.activity;

import android.view.View;

import com.dalrolor.util.ClickGuard;

class BackClickListener implements View.OnClickListener {

    final OtherDeviceActivity activity;

    BackClickListener(OtherDeviceActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        if (!activity.navigating) {
            activity.navigating = true;
            ClickGuard.animateClick(activity.backButton, new BackActionCallback(this));
        }
    }
}
