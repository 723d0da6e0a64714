/*
 * Base for a network command that downloads through a FeedClient2, holding the client, the target
 * file name, the HttpRequest2 in use and byte counters. cancel is passed to that request first,
 * and getPercent turns the subclass's done and total byte counts into a value from 0 to 100.
 */
package app.feed;

import app.net.HttpRequest2;
import app.net.NetworkCommand;

public abstract class FeedDownload extends NetworkCommand
{
    /**
     * Client.
     */
    protected final FeedClient2 feedClient;

    /**
     * Local file path for the download; empty to keep the body in memory.
     */
    protected final String name;

    /**
     * HttpRequest2 object.
     */
    protected HttpRequest2 request;

    /**
     * Done bytes.
     */
    protected long doneBytes;
    /**
     * Total bytes.
     */
    protected long totalBytes;

    /**
     * Negative counts give 0, and a total of 0 or done at or past total gives 100. Otherwise the
     * result is done*100/total, computed in double so done*100 cannot overflow a long, then
     * truncated: 250 of 1000 gives 25, and 999 of 1000 gives 99.
     */
    private static int percent( long done, long total )
    {
        int percent = 100;
        if( total >= 0 && done >= 0 )
        {
            if( total == 0 || done >= total )
            {
                percent = 100;
            }
            else
            {
                double d = done;
                percent = (int) ( d * 100 / total );
            }
        }
        else
        {
            percent = 0;
        }
        return percent;
    }

    /**
     * The int counts are widened to long, and request takes the client's HttpRequest2 at
     * construction time, so a later reconfigure of the client does not change it.
     */
    public FeedDownload( final FeedClient2 client, final String name, final int done,
            final int total )
    {
        this.feedClient = client;
        this.name = name;
        this.doneBytes = done;
        this.totalBytes = total;
        this.request = client.getClient();
    }

    @Override
    public final boolean cancel( int flag )
    {
        if( request == null )
        {
            return false;
        }
        // Only when request.cancel() returns true is the command itself cancelled; with no request,
        // nothing is cancelled.
        if( request.cancel() )
        {
            return super.cancel( flag );
        }
        else
        {
            return false;
        }
    }

    @Override
    public final int getPercent()
    {
        return percent( getDoneBytes(), getTotalBytes() );
    }

    public abstract long getDoneBytes();

    public abstract long getTotalBytes();

    public final String getName()
    {
        return name;
    }
}
