/*
 * Pairs a response status code with the cursor that reads the response's feed content.
 */
package app.feed;

public interface ResponseParts
{
	public int getStatusCode();
	public FeedCursor getHandler();
}
