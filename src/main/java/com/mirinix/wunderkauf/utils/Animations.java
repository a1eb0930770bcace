/*
 * Fades one view in while another fades out over the same duration; the outgoing view is set to
 * GONE only when its fade ends, so it keeps its space until then.
 */
package com.mirinix.wunderkauf.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public abstract class Animations {

    public static void crossfade(final View toHide, View toShow, int duration) {

        // fade in the view to show
        toShow.setAlpha(0);
        toShow.setVisibility(View.VISIBLE);
        // Clearing the listener matters because a view's property animator keeps its last
        // listener, and a view once faded out here would otherwise be set to GONE again at the end
        // of this fade-in.
        toShow.animate()
                .alpha(1)
                .setDuration(duration)
                .setListener(null);

        // fade out the view to hide
        toHide.animate()
                .alpha(0)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toHide.setVisibility(View.GONE);
                    }
                });
    }

}
