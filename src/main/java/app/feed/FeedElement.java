/*
 * Holds one element's text and an untyped attribute map; the text only grows, since appendText
 * concatenates each chunk onto what is already there.
 */
package app.feed;

import java.util.HashMap;

public class FeedElement {

	protected String text;
	protected HashMap attributes;

	public FeedElement()
	{
		text = "";
		attributes = new HashMap();
	}

	public FeedElement(String text)
	{
		this.text = text;
		attributes = new HashMap();
	}

	public void appendText(String text)
	{
		// A null text from the one-argument constructor is appended as the four characters null.
		this.text = (new StringBuilder()).append(this.text).append(text).toString();
	}

	public HashMap getAttributes()
	{
		return attributes;
	}

	public String getText()
	{
		return text;
	}

	public void putAttribute(String key, String value)
	{
		attributes.put(key, value);
	}
}
