/*
 * Base for feed records that carry seven FeedElement slots, named only by position. The
 * no-argument constructor fills each slot with a new empty FeedElement, so a record built that way
 * has no null slot. The other constructor takes all seven as given.
 */
package app.feed;

/**
 * The seven elements of a feed header or entry, in the order the subclasses pass them.
 */
public abstract class EntryBase
{
	protected FeedElement first;
	protected FeedElement second;
	protected FeedElement third;
	protected FeedElement fourth;
	protected FeedElement fifth;
	protected FeedElement sixth;
	protected FeedElement seventh;

	protected EntryBase()
	{
		first = new FeedElement();
		second = new FeedElement();
		third = new FeedElement();
		fourth = new FeedElement();
		fifth = new FeedElement();
		sixth = new FeedElement();
		seventh = new FeedElement();
	}

	protected EntryBase(FeedElement first, FeedElement second, FeedElement third, FeedElement fourth, FeedElement fifth, FeedElement sixth, FeedElement seventh)
	{
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.fifth = fifth;
		this.sixth = sixth;
		this.seventh = seventh;
	}
}
