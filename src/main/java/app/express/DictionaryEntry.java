/*
 * Holds one dictionary change read from a feed entry node. fromNode takes each field from a fixed
 * part of the node, and toWord converts the entry to the dictionary's Word type.
 */
package app.express;

import android.content.Context;

import app.feed.FeedDetail;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.PartOfSpeechMap;

final class DictionaryEntry
{
	final String reading;
	final String word;
	final String comment;
	final int partOfSpeech;
	final boolean hidden;

	DictionaryEntry( String reading, String word, String comment, int partOfSpeech, boolean hidden )
	{
		this.reading = reading;
		this.word = word;
		this.comment = comment;
		this.partOfSpeech = partOfSpeech;
		this.hidden = hidden;
	}

	static DictionaryEntry fromNode(FeedDetail node, Context context)
	{
		// Node parts map as follows: body to reading, link to word, author to comment, and date
		// text to a part-of-speech code through PartOfSpeechMap.
		String reading = node.getBody().getText();
		String word =  node.getLink().getText();
		String comment = node.getAuthor().getText();
		int partOfSpeech =  PartOfSpeechMap.getAtokCode( node.getDate().getText(), context );

		String hidden = node.getSummary().getText();
		boolean hiddenFlag = false;
		// An empty summary leaves hidden false without consulting ParamUtils.isOn.
		if( hidden.length() > 0 ) {
			hiddenFlag = ParamUtils.isOn( hidden );
		}

		return new DictionaryEntry( reading, word, comment, partOfSpeech, hiddenFlag );
	}

	public Word toWord()
	{
		// Only word, reading and part of speech are passed on; comment and hidden stay in this
		// object.
		return new Word( word, reading, partOfSpeech );
	}
}
