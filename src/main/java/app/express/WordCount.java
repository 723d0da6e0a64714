package app.express;

/**
 * A genre of the last received batch and how many of its words that batch brought.
 */
public final class WordCount
{
	public final String id;
	public final String title;
	public final int count;

	WordCount( String id, String title, int count )
	{
		this.id = id;
		this.title = title;
		this.count = count;
	}
}
