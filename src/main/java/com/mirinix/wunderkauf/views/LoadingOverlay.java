/*
 * Shows a centered logo image that pulses whenever the overlay is visible and stops the pulse when
 * it is hidden. setup loads the animation and builds and adds the image. Inflation from XML calls
 * setup through onFinishInflate; code that constructs the view directly must call it itself before
 * changing visibility, because the start and stop paths use the image. An AtomicBoolean records
 * whether the pulse is running, so repeated show or hide calls start or clear the animation at
 * most once per change.
 */
package com.mirinix.wunderkauf.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mirinix.wunderkauf.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoadingOverlay extends FrameLayout {

    /**
     * Set only when startAnimating flips it from false and cleared by stopAnimating, so a running
     * pulse is never restarted.
     */
    private final AtomicBoolean isAnimating = new AtomicBoolean(false);

    private ImageView image;

    private Animation pulseAnimation;

    public LoadingOverlay(Context context) {
        super(context);
    }

    public LoadingOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setup();
    }

    public void setup() {
        pulseAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);

        image = new ImageView(getContext());

        setupImage();

        addView(image);

        // A view that is already visible gets no setVisibility call, so its pulse has to start
        // here.
        if(getVisibility() == VISIBLE) {
            startAnimating();
        }
    }

    private void setupImage() {
        Drawable logo = getContext().getResources().getDrawable(R.drawable.wunderkauf_logo_animation_loading);

        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        image.setImageDrawable(logo);
        image.setLayoutParams(params);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if(visibility == VISIBLE) {
            startAnimating();
        } else {
            stopAnimating();
        }
    }


    private void startAnimating() {
        if(isAnimating.compareAndSet(false, true)) {
            image.startAnimation(pulseAnimation);
        }
    }

    private void stopAnimating() {
        if(isAnimating.get()) {
            Animation animation = image.getAnimation();
            if(animation != null) {
                animation.cancel();
                animation.reset();
            }

            image.clearAnimation();

            isAnimating.set(false);
        }
    }
}
