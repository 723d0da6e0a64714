/*
 * Runs executeTask under a thread name formatted once at construction. A finally block then
 * restores the thread's previous name, even when executeTask throws.
 */
package app.http;

import okhttp3.internal.Util;

public abstract class NamedRunnable implements Runnable {
    protected final String threadName;

    protected abstract void executeTask();

    public NamedRunnable(String format, Object... args) {
        this.threadName = Util.format(format, args);
    }

    @Override
    public final void run() {
        String currentThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName(this.threadName);
        try {
            executeTask();
        } finally {
            Thread.currentThread().setName(currentThreadName);
        }
    }
}
