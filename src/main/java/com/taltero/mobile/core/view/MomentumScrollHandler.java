/*
 * Continues a fling after the finger lifts. Every 30 ms it moves the host by the distance the
 * current velocity covers in that time, then shrinks the velocity, and each axis stops once it
 * falls below 50. addVelocity starts or restarts the chain; reset zeroes both axes, so the next
 * step ends it.
 */
package com.taltero.mobile.core.view;

import android.os.Handler;
import android.os.Message;

public final class MomentumScrollHandler extends Handler {
    private final ScrollBarHost listener;
    private float velocityX;
    private float velocityY;

    public MomentumScrollHandler(ScrollBarHost listener) {
        this.listener = listener;
    }

    public void addVelocity(float velX, float velY) {
        velocityX += velX;
        velocityY += velY;
        // A step still pending is replaced, so a scroll runs as one chain of steps.
        removeMessages(0);
        sendMessageDelayed(new Message(), 30L);
    }

    public void reset() {
        velocityY = 0.0f;
        velocityX = 0.0f;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (Math.abs(velocityX) < 50.0f) {
            velocityX = 0.0f;
        } else {
            listener.containsPoint(-velocityX * 0.03f, 0.0f);
            // With a decay of 0.925 per step, 1000 px/s gives 39 moves, the first of 30 px, before
            // it drops under 50.
            velocityX *= 0.925f;
        }

        if (Math.abs(velocityY) < 50.0f) {
            velocityY = 0.0f;
        } else {
            listener.containsPoint(0.0f, -velocityY * 0.03f);
            velocityY *= 0.925f;
        }

        if (velocityX != 0.0f || velocityY != 0.0f) {
            sendMessageDelayed(new Message(), 30L);
        }
    }
}
