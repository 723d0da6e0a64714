/*
 * Delays sending key code -51 to a KeyboardTouchHandler by a fixed number of milliseconds, using a
 * one-shot Android Handler message, or sends it at once when the delay is zero. commitOrSchedule
 * commits a cyclic candidate list through the callback and then either finishes right away or
 * calls schedule. The handler field marks a pending send: it is non-null while a message is queued
 * and is cleared when the message fires or cancel runs. schedule and cancel only remove message 0,
 * the only one this class posts.
 */
package com.taltero.mobile.core.keyboard;

import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.CyclicCandidateList;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public class DelayedCallback {
    final private KeyboardTouchHandler callback;
    final private long delayMillis;
    private Handler handler;

    public DelayedCallback(KeyboardTouchHandler callback, long delay) {
        this.callback = callback;
        this.delayMillis = delay;
    }

    static Handler getHandler(DelayedCallback cb) {
        return cb.handler;
    }

    static void setHandler(DelayedCallback cb, Handler handler) {
        cb.handler = handler;
    }

    private boolean isImmediate() {
        return this.delayMillis == 0L;
    }

    /**
     * Returns true only if a send was pending; clearing the field also makes the queued
     * handleMessage a no-op.
     */
    final boolean cancel() {
        boolean canceled = false;
        if (this.handler != null) {
            this.handler.removeMessages(0);
            this.handler = null;
            canceled = true;
        }

        return canceled;
    }

    protected void fire() {
        this.callback.sendKeyCode(-51);
    }

    /**
     * With the old-digits workaround, the list is always committed with false, and the final
     * candidate sends -51 immediately instead of waiting. Otherwise a final candidate or a zero
     * delay commits with true and schedules nothing.
     */
    void commitOrSchedule(CyclicCandidateList list, boolean isFinalCandidate) {
        if (BaseAtokInputMethodService.getInstance().getInputSettings().isOldDigitsWorkaround()) {
            this.callback.commitResult(list, false);
            if (isFinalCandidate) {
                this.callback.sendKeyCode(-51);
            } else {
                this.schedule();
            }
        } else {
            if (isFinalCandidate || this.isImmediate()) {
                this.callback.commitResult(list, true);
            } else {
                this.callback.commitResult(list, false);
                this.schedule();
            }
        }
    }

    final void schedule() {
        // Drops any earlier pending send so that only the latest schedule call fires.
        if (this.handler != null) {
            this.handler.removeMessages(0);
        }

        if (this.delayMillis == 0L) {
            this.fire();
        } else if (this.delayMillis > 0L) {
            // new Handler() binds to the calling thread's Looper, so schedule must run on a Looper
            // thread such as the UI thread.
            this.handler = new Handler() {
                public final void handleMessage(Message msg) {
                    // Skips firing if cancel has already cleared the handler.
                    if (getHandler(DelayedCallback.this) != null) {
                        DelayedCallback.this.fire();
                        setHandler(DelayedCallback.this, null);
                    }
                }
            };
            Message msg = new Message();
            msg.what = 0;
            this.handler.sendMessageDelayed(msg, this.delayMillis);
        }
    }
}
