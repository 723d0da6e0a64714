/*
 * Builds the content list the UI shows by merging the contents stored in the local database with
 * the entries of the server's index.xml, matched by id. load reads the stored records first, then
 * loadIndex downloads index.xml into a temp file and parses each feed entry into an Article. When
 * the index loads, each id found on either side becomes one ContentEntry. When it fails, only the
 * local records are returned, with the index's failure code. Both fields are set only while load
 * runs and are cleared on exit.
 */
package app.express;

import android.content.Context;

import app.feed.FeedClient;
import app.feed.FeedEntry;
import app.feed.FeedRequestBase;
import app.feed.FeedSource;
import app.feed.FeedUpdateTask;

import cloud.garrobex.ShareSettings;

import com.taltero.mobile.core.common.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ローカルにダウンロード済みのコンテンツ情報を含むリスト取得用のクラス。
 * 与えられたリポジトリインスタンスより、コンテンツリストを取得できる。
 */
public final class ContentsLoader
{

	private FeedRequestBase indexReader;
	private FeedClient source;

	/**
	 * Puts each parsed Article into result, keyed by its id, and returns the request's status. A
	 * later entry with the same id replaces an earlier one, and entries that do not parse are
	 * skipped. The temp file is deleted on every path.
	 */
	private StatusResult loadIndex( Map<String, Article> result, Context context )
	{
		ShareSettings config = source.getConfig();

		String indexUri = UrlUtils.join( config.path, "index.xml" );
		File tmpFile = FeedFiles.newTempFile( context );
		FeedUpdateTask request = source.newUpdateRequest( tmpFile.getAbsolutePath(), indexUri );
		// Holds the running request only while it is being waited on; it is reset in the finally
		// block as well, so it never outlives the call.
		indexReader = request;
		try {
			SingleQuery in = new SingleQuery( request );
			in.waitForReady();
			indexReader = null;

			StatusResult statusObj = StatusResult.fromResponse( in );
			if( statusObj.isSuccess() ) {
				// A response that cannot be read turns the request's own result code into a
				// StatusResult through CodeMapper.
				if( !in.readNextEntry() ) {
					statusObj = new StatusResult( CodeMapper.toResultCode( in.getResult() ) );
				} else {
					FeedSource feeds = in.fetchOne();
					try {
						while( feeds.hasNext() ) {
							FeedEntry feed = feeds.getFeedData();
							Article distInfo = Article.fromEntry( feed, config );
							if( distInfo != null ) {
								result.put( distInfo.getId(), distInfo );
							}
						}
					} finally {
						if( feeds != null ) {
							feeds.close();
						}
					}
					statusObj = new StatusResult( StatusResult.CODE_OK );
				}
			}

			return statusObj;
		} finally {
			indexReader = null;
			if( tmpFile.exists() ) {
				tmpFile.delete();
			}
		}
	}

	/**
	 * コンテンツリストを取得する。
	 */
	public StatusResult load( FeedClient source, Context context )
	{
		this.source = source;
		// Thread.interrupted clears the interrupt flag as it tests it, so an interrupted call
		// returns CODE_INTERRUPTED and leaves the flag unset.
		if( Thread.interrupted() ) {
			return new StatusResult( FeedResult.CODE_INTERRUPTED );
		}

		StatusResult ret;
		try {
			// データベースからデータの取得
			FeedDatabase repo = FeedDatabase.getInstance( context );
			Map<String, ContentRecord> stored = repo.loadAllContents();
			if( stored == null ) {
				// A null map means the database could not be read; code 301 is returned before any
				// network access.
				return new StatusResult( 301 );
			}
			if( Thread.interrupted() ) {
				return new StatusResult( FeedResult.CODE_INTERRUPTED );
			}

			// Retrieve index.xml.
			Map<String, Article> latest = new HashMap<String, Article>();
			ret = loadIndex( latest, context );

			List<ContentEntry> allContents = new ArrayList<ContentEntry>();
			if( ret.isSuccess() ) {
				boolean failed = false;
				Set<String> unionKeys = new HashSet<String>();
				unionKeys.addAll( latest.keySet() );
				unionKeys.addAll( stored.keySet() );
				// Each id in the union is looked up on both sides, so either record may be null.
				// An id that ContentEntry.of cannot merge is left out of the list and switches the
				// final code to CODE_SOME_ENTRIES_ERROR.
				for( String key : unionKeys ) {
					ContentRecord localContent = stored.get( key );
					Article latestInfo = latest.get( key );
					ContentEntry unionEntry = ContentEntry.of( localContent, latestInfo );
					if( unionEntry == null ) {
						// error
						failed = true;
						continue;
					}

					allContents.add( unionEntry );
				}

				ret = new StatusResult( failed ? FeedResult.CODE_SOME_ENTRIES_ERROR : FeedResult.CODE_OK, allContents );
			} else {
				// Fallback when index.xml fails: the local records still come back, carrying the
				// index request's failure code.
				Iterator<ContentRecord> iterator = stored.values().iterator();
				while( iterator.hasNext() ) {
					ContentRecord localInfo = iterator.next();
					allContents.add( new ContentEntry( localInfo ) );
				}
				ret = new StatusResult( ret.code, allContents );
			}
		} catch( Exception e ) {
			LogHelper.logWarningWithCause( "Express", "ContentsLoader#loadContents() was failed.", e );
			// Any exception gives CODE_SOME_ENTRIES_ERROR with no content list.
			ret = new StatusResult( FeedResult.CODE_SOME_ENTRIES_ERROR );

		} finally {
			this.source = null;
			this.indexReader = null;
		}

		return ret;
	}

}
