package app.net;

/**
 * A unit of sync or download work driven by its caller: start() arms it, each poll() advances
 * it, and getState() tells when it has finished. States: 0 new, 1 running, 2 done,
 * 3 cancelling, 4 cancelled. The work itself is execute(), which returns the result code.
 */
public abstract class NetworkCommand {

    private volatile int state = 0;
    private int resultCode = 0;

    protected abstract int execute();

    /**
     * False while the command is already running or being cancelled.
     */
    public boolean start() {
        if (state == 1 || state == 3) {
            return false;
        }
        resultCode = 0;
        state = 1;
        return true;
    }

    public void poll() {
        if (state == 1) {
            resultCode = execute();
            if (state == 1) {
                state = 2;
            }
        }
        if (state == 3) {
            state = 4;
        }
    }

    public void cancel() {
        if (state == 1) {
            state = 3;
        }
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
