/*
 * Runs one feed request until it finishes, then reads a single parsed response from it.
 * waitForReady starts the request and polls it every 10 ms for up to five minutes, returning once
 * it reports state 2, 4 or 5. An interrupt cancels the request and records state 4; reaching the
 * deadline cancels it, records state 5 and sets the timed-out flag. Subclasses call readNextEntry
 * afterwards and read the parsed response from entry.
 */
package app.express;

import app.feed.FeedRequestBase;
import app.feed.ResponseParts;

abstract class AbstractDownloader
{
	private FeedRequestBase source;

	private int state;
	protected ResponseParts entry;
	private int code;

	private boolean timedOut;

	AbstractDownloader( FeedRequestBase source )
	{
		this.source = source;
	}

	final int waitForReady()
	{
		timedOut = false;

		FeedRequestBase in = source;
		in.start();

		long deadline = System.currentTimeMillis() + ( 5 * 60 * 1000 );
		while( System.currentTimeMillis() < deadline ) {

			in.poll();
			state = in.getState();
			switch( state ) {
			case 2:
			case 4:
			case 5:
				return state;
			}

			try {
				Thread.sleep( 10 );
			} catch( InterruptedException ex ) {
				Thread.currentThread().interrupt();
				in.cancel();
				state = 4;
				return state;
			}
		}

		in.cancel();
		timedOut = true;
		state = 5;
		return state;
	}

	final int getStatusCode()
	{
		return source.getResultCode();
	}

	final int getResult()
	{
		return code;
	}

	final int getState()
	{
		return state;
	}

	boolean readNextEntry()
	{
		source.getResultCode();
		entry = source.createResponse();
		if( entry == null ) {
			return false;
		}
		code = entry.getStatusCode();
		// Only status code 0 counts as a readable entry. A null response returns false and leaves
		// code at its previous value.
		return code == 0;
	}

	final boolean isTimedOut()
	{
		return timedOut;
	}
}
