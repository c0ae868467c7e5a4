package com.dalrolor.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalrolor.base.callback.ActionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Short feedback animations for taps. The callback runs exactly once, after the animation has
 * ended or was cancelled, or right away when the animation cannot be started.
 */
public final class ClickGuard {
    private static final long CLICK_DURATION = 150;
    private static final long TITLE_DURATION = 300;
    private static final float CLICK_SCALE = 0.9f;
    private static final float JUMP_DP = 12f;

    private ClickGuard() {
    }

    /**
     * Shrinks the view to 90% and back, then calls onComplete().
     */
    public static void animateClick(final View view, final ActionCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> animateClick(view, callback));
            return;
        }
        AnimatorSet set = null;
        try {
            if (view != null) {
                set = new AnimatorSet();
                set.playTogether(
                        ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, CLICK_SCALE, 1f),
                        ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, CLICK_SCALE, 1f));
                set.setDuration(CLICK_DURATION);
            }
        } catch (Exception e) {
            set = null;
        }
        start(set, callback);
    }

    /**
     * Lets the icon and the title jump up and back, then calls onComplete().
     */
    public static void animateTitle(View icon, TextView title, ActionCallback callback) {
        animateJump(callback, icon, title);
    }

    /**
     * Same jump as animateTitle, with the hat moving along.
     */
    public static void animateTitleWithHat(View hat, View icon, TextView title, ActionCallback callback) {
        animateJump(callback, hat, icon, title);
    }

    private static void animateJump(final ActionCallback callback, final View... views) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> animateJump(callback, views));
            return;
        }
        AnimatorSet set = null;
        try {
            List<Animator> animators = new ArrayList<>();
            for (View view : views) {
                if (view != null) {
                    float base = view.getTranslationY();
                    float jump = JUMP_DP * view.getResources().getDisplayMetrics().density;
                    animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, base, base - jump, base));
                }
            }
            if (!animators.isEmpty()) {
                set = new AnimatorSet();
                set.playTogether(animators);
                set.setDuration(TITLE_DURATION);
            }
        } catch (Exception e) {
            set = null;
        }
        start(set, callback);
    }

    /**
     * Starts the set and calls the callback once when it ends. A null set calls it at once.
     */
    private static void start(AnimatorSet set, final ActionCallback callback) {
        final boolean[] done = {false};
        final Runnable finish = () -> {
            if (!done[0]) {
                done[0] = true;
                if (callback != null) {
                    callback.onComplete();
                }
            }
        };
        if (set == null) {
            finish.run();
            return;
        }
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish.run();
            }
        });
        try {
            set.start();
        } catch (Exception e) {
            finish.run();
        }
    }
}
