/*
 * Base for network commands that report download progress from the HTTP client taken from the
 * SyncClient at construction. getPercent turns the subclass's done and total counts into a whole
 * percentage, and cancel asks the client to stop before cancelling the command itself. Subclasses
 * can report the default counts while no client exists.
 */
package dictionary.update;

import app.net.HttpRequest2;
import app.net.NetworkCommand;

public abstract class DownloadProgress extends NetworkCommand
{
    protected final SyncClient source;
    protected final String name;
    protected HttpRequest2 info;
    protected long defaultTotal;
    protected long defaultDone;
    
    DownloadProgress (SyncClient source, String name, long defaultTotal,
                 long defaultDone)
    {
        this.source = source;
        this.name = name;
        this.defaultTotal = defaultTotal;
        this.defaultDone  = defaultDone;
        this.info = source.getClient ();
    }

    @Override
    public final boolean cancel (int interval)
    {
        if (info == null) { return false; }
        // The command itself is cancelled only when a client exists and its cancel() returns true.
        if (! info.cancel ()) { return false; }

        return super.cancel (interval);
    }

    @Override
    public final int getPercent ()
    {
        return percentOf (getDone (), getTotal ());
    }
    
    /**
     * Negative counts, such as an unknown total of -1, give 0. A zero total, or done at or past
     * the total, gives 100. Otherwise the share is truncated, so 1 of 3 gives 33.
     */
    private static int percentOf (long doneLength, long totalLength)
    {
        if (totalLength < 0 || doneLength < 0) {
            return 0;
        }
        if (totalLength == 0 || doneLength >= totalLength) { 
            return 100;
        } else {
            return (int)(doneLength * 100.0 / totalLength);
        }
    }

    public final String getName ()
    {
        return name;
    }

    public abstract long getDone ();

    public abstract long getTotal ();
}
