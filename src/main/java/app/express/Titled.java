package app.express;

/**
 * Exposes a single read-only title; implementers decide its source.
 */
public interface Titled
{
	/**
	 * Returns the title.
	 */
	public String getTitle();

}
