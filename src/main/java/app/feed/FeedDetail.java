/*
 * Holds the fourteen elements of one word entry. The no-argument constructor gives each element an
 * empty FeedElement, and the other keeps the given ones in parameter order. Only six elements have
 * getters, and a getter's name does not tell which element it returns; the comment on each getter
 * does.
 */
package app.feed;

/**
 * One entry of a word list: a word operation (atws:action append, delete or update) on the auxiliary dictionary.
 */
public final class FeedDetail
{
	protected FeedElement title;
	protected FeedElement id;
	protected FeedElement link;
	protected FeedElement summary;
	protected FeedElement updated;
	protected FeedElement wordId;
	protected FeedElement word;
	protected FeedElement reading;
	protected FeedElement style;
	protected FeedElement comment;
	protected FeedElement wordType;
	/**
	 * FeedTarget.create turns this element's text into the operation type through
	 * ParamUtils.parseAction.
	 */
	protected FeedElement action;
	protected FeedElement announce;
	protected FeedElement fileUpdated;

	public FeedDetail()
	{
		title = new FeedElement();
		id = new FeedElement();
		link = new FeedElement();
		summary = new FeedElement();
		updated = new FeedElement();
		wordId = new FeedElement();
		word = new FeedElement();
		reading = new FeedElement();
		style = new FeedElement();
		comment = new FeedElement();
		wordType = new FeedElement();
		action = new FeedElement();
		announce = new FeedElement();
		fileUpdated = new FeedElement();
	}

	/**
	 * Arguments are stored as given with no checks; since all fourteen share one type, swapping
	 * two compiles and silently swaps the elements, and a null stays null.
	 */
	public FeedDetail(FeedElement title, FeedElement id, FeedElement link, FeedElement summary, FeedElement updated, FeedElement wordId, FeedElement word, FeedElement reading, FeedElement style, FeedElement comment, FeedElement wordType, FeedElement action, FeedElement announce, FeedElement fileUpdated)
	{
		this.title = title;
		this.id = id;
		this.link = link;
		this.summary = summary;
		this.updated = updated;
		this.wordId = wordId;
		this.word = word;
		this.reading = reading;
		this.style = style;
		this.comment = comment;
		this.wordType = wordType;
		this.action = action;
		this.announce = announce;
		this.fileUpdated = fileUpdated;
	}

	/** atws:reading */
	public FeedElement getBody()
	{
		return reading;
	}

	/** atws:word */
	public FeedElement getLink()
	{
		return word;
	}

	/** atws:comment */
	public FeedElement getAuthor()
	{
		return comment;
	}

	/** atws:wordtype, the part-of-speech name */
	public FeedElement getDate()
	{
		return wordType;
	}

	/** atws:style, ON hides the word */
	public FeedElement getSummary()
	{
		return style;
	}

	/** atws:action: append, delete or update */
	public FeedElement getAction()
	{
		return action;
	}
}
