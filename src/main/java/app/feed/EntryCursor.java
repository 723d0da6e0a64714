/*
 * Adds a next method to the feed cursor that returns one FeedInfo entry per call.
 */
package app.feed;

public interface EntryCursor extends FeedCursor 
{
	public FeedInfo next();
}
