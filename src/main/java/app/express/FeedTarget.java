package app.express;

import android.content.Context;

import app.feed.FeedDetail;

/**
 * One word operation of a word file: type 1 append, 2 delete, 3 update (ParamUtils.parseAction).
 */
final class FeedTarget
{
	final int type;
	final DictionaryEntry source;

	private FeedTarget( int type, DictionaryEntry source )
	{
		this.type = type;
		this.source = source;
	}

	static FeedTarget create( FeedDetail feed, Context context )
	{
		return new FeedTarget( ParamUtils.parseAction( feed.getAction().getText() ),
				DictionaryEntry.fromNode( feed, context ) );
	}
}
