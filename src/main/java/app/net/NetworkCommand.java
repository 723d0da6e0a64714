package app.net;

/**
 * A unit of sync or download work run on its own thread: start() launches execute(), and the
 * caller polls getState() until the command has finished. States: 0 new, 1 running, 2 done,
 * 3 cancelling, 4 cancelled, 5 failed (execute() returned a code other than 0).
 * getResultCode() gives execute()'s code.
 */
public abstract class NetworkCommand {

    private volatile int state = 0;
    private volatile int resultCode = 0;
    private Thread worker;

    /**
     * The work; 0 on success, an error code otherwise. It may watch getState() for 3 to stop early.
     */
    protected abstract int execute();

    /**
     * False while the command is already running or being cancelled.
     */
    public synchronized boolean start() {
        if (state == 1 || state == 3) {
            return false;
        }
        resultCode = 0;
        state = 1;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    code = execute();
                } catch (RuntimeException e) {
                    code = -1;
                }
                finish(code);
            }
        }, getClass().getSimpleName());
        worker.start();
        return true;
    }

    private synchronized void finish(int code) {
        resultCode = code;
        state = state == 3 ? 4 : (code == 0 ? 2 : 5);
    }

    /**
     * Waits up to a millisecond for the work to finish.
     */
    public void poll() {
        Thread t = worker;
        if (t != null) {
            try {
                t.join(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void cancel() {
        cancel(0);
    }

    /**
     * Asks the work to stop and waits up to timeoutMillis (0: not at all) for it to end.
     * Subclasses stop their transfer first. False when the command was not running.
     */
    public boolean cancel(int timeoutMillis) {
        Thread t;
        synchronized (this) {
            if (state != 1) {
                return false;
            }
            state = 3;
            t = worker;
        }
        if (timeoutMillis > 0 && t != null) {
            try {
                t.join(timeoutMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    public int getState() {
        return state;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Progress in percent; 100 once done.
     */
    public int getPercent() {
        return state == 2 ? 100 : 0;
    }
}
