package com.mirinix.wunderkauf.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handler that buffers incoming messages while no activity is attached
 * and delivers them again once an activity resumes.
 */
public abstract class PauseHandler extends Handler {
    /**
     * Messages buffered while paused
     */
    private final List<Message> messageQueueBuffer = Collections.synchronizedList(new ArrayList<Message>());

    /**
     * Current activity; null while paused
     */
    private Activity activity;

    /**
     * Indicate the activity is resumed and process any pending messages if necessary.
     */
    public final synchronized void resume(Activity activity) {
        // The activity is set before draining, so the resent messages are processed when they
        // arrive. They are resent in arrival order.
        this.activity = activity;
        while (messageQueueBuffer.size() > 0) {
            Message msg = messageQueueBuffer.get(0);
            messageQueueBuffer.remove(0);
            // Resent messages pass through handleMessage again. If the handler is paused before
            // they run, they are buffered again.
            sendMessage(msg);
        }
    }

    /**
     * Indicate the activity was paused.
     */
    public final synchronized void pause() {
        this.activity = null;
    }

    @Override
    public final synchronized void handleMessage(Message msg) {
        if (this.activity == null) {
            Message msgCopy = new Message();
            // The looper recycles msg after handleMessage returns, so a copy is buffered instead.
            msgCopy.copyFrom(msg);
            messageQueueBuffer.add(msgCopy);
        } else {
            processMessage(activity, msg);
        }
    }

    protected abstract void processMessage(Activity activity, Message msg);
}
