package app.dic;

import android.content.Context;

import app.express.FeedFiles;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.Word;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Edits the feed's auxiliary dictionary (engine auxiliary id 1, the feed slot). Edits go to
 * feed.aad.tmp; the engine takes that file over as feed.aad when it next loads its auxiliary
 * dictionaries (AtokEngine.changeAuxDic).
 */
public final class AuxDicEditor
{
	private static final int FEED_AUX_ID = 1;

	private AuxDicEditor()
	{
	}

	/** An empty dictionary, for a rebuild from the stored words. */
	public static AuxDicEditor create( Context context )
	{
		AtokEngine.initAuxDic( FEED_AUX_ID, FeedFiles.encryptedFeedTempFile( context ).getAbsolutePath() );
		return new AuxDicEditor();
	}

	/** The dictionary as it stands (the pending file, else feed.aad, else empty); null on failure. */
	public static AuxDicEditor open( Context context )
	{
		File work = FeedFiles.encryptedFeedTempFile( context );
		File current = FeedFiles.encryptedFeedFile( context );
		boolean opened;
		if( !work.exists() && current.exists() ) {
			try {
				Files.copy( current.toPath(), work.toPath() );
			} catch( IOException e ) {
				return null;
			}
		}
		if( work.exists() ) {
			opened = AtokEngine.makeAuxDic( FEED_AUX_ID, work.getAbsolutePath() );
		} else {
			opened = AtokEngine.initAuxDic( FEED_AUX_ID, work.getAbsolutePath() );
		}
		return opened ? new AuxDicEditor() : null;
	}

	/**
	 * @return the new word's index, or a negative status (-1 no space).
	 */
	public int put( Word word )
	{
		return AtokEngine.registerWord( FEED_AUX_ID, word );
	}

	public boolean remove( Word word )
	{
		return AtokEngine.removeWord( FEED_AUX_ID, word );
	}

	/** Writes the dictionary out to feed.aad.tmp. */
	public boolean makeDic( Context context )
	{
		return AtokEngine.makeAuxDic( FEED_AUX_ID, FeedFiles.encryptedFeedTempFile( context ).getAbsolutePath() );
	}
}
