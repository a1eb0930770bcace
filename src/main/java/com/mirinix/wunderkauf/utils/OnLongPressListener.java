package com.mirinix.wunderkauf.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * onTouch listener implementation for events that include long presses.
 * <p/>
 * The listener allows for setting custom delay. Delay changes will not affect the current onTouch event.
 * The listener's callback can be changed, but replacing the callback effectively cancels the current onTouch event.
 * <p/>
 * To cancel the current onTouch event, simply set a null callback.
 * To cancel the onTouch event and reassign a new event, simply reassign the new callback.
 * A new callback can be set at any time and will only take effect the next onTouch event.
 */
public class OnLongPressListener implements View.OnTouchListener {

    private final Handler handler;
    private Runnable callback;
    private int delay;
    private static final int DEFAULT_DELAY = 500;

    public OnLongPressListener(Runnable onLongPressedCallback) {
        this(onLongPressedCallback, DEFAULT_DELAY);
    }

    public OnLongPressListener(Runnable onLongPressedCallback, int delay) {
        this.callback = onLongPressedCallback;
        this.delay = delay;
        // Uses the main looper, so the callback always runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With a null callback, events are not consumed and other touch handling on the view
        // proceeds.
        if (callback == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The delay is read at press time, so setDelay only affects later presses. Moves
                // do not cancel, so a drag held past the delay still fires.
                handler.postDelayed(callback, delay);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallback();
                break;
        }

        // Consuming ACTION_DOWN is what lets this listener receive the matching UP or CANCEL.
        return true;
    }

    public void setCallback(Runnable callback) {
        if (this.callback != null) {
            // removeCallbacks matches by Runnable, so the old callback's pending run must be
            // removed before the field changes.
            removeCallback();
        }
        this.callback = callback;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    private void removeCallback() {
        handler.removeCallbacks(callback);
    }
}
