/*
 * Updates the user dictionary from the server for every enabled content that needs it. update
 * calls the UpdaterMethod's prepareUpdate hook first, filters the targets, and passes each one to
 * updateContent2. updateContent2 opens a transaction with begin, then downloadItems fetches the
 * content's category index and collects file URLs, either by the differential or the full path.
 * applyFiles downloads each collected file and feeds its entries through processOps and dispatchOp
 * to the hook's add, remove and replace word calls. end closes each transaction, and finish closes
 * the run. client and context are shared by these methods only while update runs.
 */
package app.express;

import android.content.Context;

import app.feed.EntrySource;
import app.feed.FeedClient;
import app.feed.FeedDetail;
import app.feed.FeedFetchTask;
import app.feed.FeedFetchTask2;
import app.feed.FeedMeta;
import app.feed.FeedSyncTask;
import app.feed.InfoBase;

import cloud.garrobex.ShareSettings;

import com.taltero.mobile.core.common.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ユーザ辞書を更新するためのクラス
 */
public final class ContentsUpdater
{

	private UpdaterMethod updaterMethod;
	private FeedClient client;
	private Context context;


	/**
	 * The strategy receives every dictionary change and owns the transaction; the updater only
	 * downloads and dispatches.
	 */
	public ContentsUpdater( UpdaterMethod updaterMethod )
	{
		this.updaterMethod = updaterMethod;
	}

	/**
	 * プリファレンスが有効であるコンテンツが一つもない場合は false を返す。
	 */
	private static boolean anyEnabled( List<ContentEntry> contents )
	{
		for( ContentEntry distContent : contents ) {
			if( !distContent.isEnabled() ) {
				continue;
			}
			return true;
		}
		return false;
	}

	private static boolean anyHasSource( List<ContentEntry> contents )
	{
		for( ContentEntry content : contents ) {
			if( content.getRemote() == null ) {
				continue;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Keeps the enabled entries whose state is 3 or 4, in input order; an empty result makes
	 * update report CODE_IGNORE_MISSING_DATA.
	 */
	private static List<ContentEntry> filterTargets( List<ContentEntry> contents )
	{
		List<ContentEntry> targets = new ArrayList<ContentEntry>();
		int len = contents.size();
		for( int i = 0 ; i < len ; i++ ) {
			ContentEntry content = contents.get( i );
			if( !content.isEnabled() ) {
				continue;
			}

			if( content.getState() == 4 || content.getState() == 3 ) {
				targets.add( content );
			}
		}
		return targets;
	}

	/**
	 * Returns the first category that holds all entries.
	 */
	private static FeedCategory firstDownloadable( List<FeedCategory> categories )
	{
		// Full update
		int len = categories.size();
		for( int i = 0; i < len; i++ ) {
			FeedCategory category = categories.get( i );
			if( !category.isAll() ) {
				continue;
			}

			return category;
		}
		// No downloadable content
		return null;
	}

	private static String buildUrl( ShareSettings settings, Article article )
	{
		String pathTmpl = settings.useSsl ? "https://%s%s" : "http://%s%s";
		return String.format( pathTmpl, settings.host, UrlUtils.join( settings.path, article.getLink() ) );
	}

	/**
	 * 2つのバージョン番号が一致しているかどうかを判定する
	 * @return 一致しているか、比較できなければ true.
	 */
	private static boolean matchesVersion( ContentEntry entry )
	{
		final Article remote = entry.getRemote();
		ContentRecord local = entry.getContent();
		if( remote == null || local == null ) {
			return true;
		}
		// The local version is compared with the remote article's getImage value. A null or empty
		// local version counts as a match.
		String version = local.getVersion();

		return ( version != null && version.length() > 0 ) ? version.equals( remote.getImage() ) : true;
	}

	/**
	 * コンテンツのカテゴリ一覧を取得する。
	 */
	private FeedResult downloadIndex( ContentEntry content, List<FeedCategory> categories )
	{
		// The content's own remote link is the category index. It is downloaded to a temp file
		// that is deleted in the finally block, and the parsed categories are appended to the
		// caller's list.
		String indexUri = buildUrl( client.getConfig(), content.getRemote() );
		File tmpIndex = FeedFiles.newTempFile( context );
		FeedFetchTask request = client.newFeedRequest( indexUri, tmpIndex.getAbsolutePath() );

		ListQuery in = new ListQuery( request );
		try {
			in.waitForReady();

			FeedResult ret = FeedResult.fromRequest( in );
			if( ret.isSuccess() ) {
				if( !in.readNextEntry() ) {
					ret = new FeedResult( CodeMapper.toResultCode( in.getResult() ) );
				} else {
					categories.addAll( in.fetchAll() );
					ret = new FeedResult( FeedResult.CODE_OK );
				}
			}

			return ret;
		} finally {
			if( tmpIndex.exists() ) {
				tmpIndex.delete();
			}
		}
	}

	/**
	 * １つのコンテンツについて、適用するファイルの URL を集める。
	 */
	private FeedResult downloadItems( ContentEntry content, List<String> entries ) 
	{
		List<FeedCategory> categories = new ArrayList<FeedCategory>();
		FeedResult result = downloadIndex( content, categories );
		if( !result.isSuccess() ) {
			return result;
		}

		ContentRecord distContent = content.getContent();
		// Differential path: only categories that are not the full set and whose updated time is
		// later than lastFedAt are fetched. With lastFedAt 1000, categories updated at 900 and
		// 1200 yield only the 1200 one. The first failing download ends the method with its
		// result.
		if( distContent != null && distContent.getLastFedAt() > 0 ) {
			// Differential update
			long latestTime = distContent.getLastFedAt();

			Iterator<FeedCategory> iterator = categories.iterator();
			while( iterator.hasNext() ) {
				FeedCategory category = iterator.next();

				if( category.isAll() ) {
					continue;
				}
				if( category.updated <= latestTime ) {
					continue;
				}

				result = downloadFile( content, category, entries );
				if( !result.isSuccess() ) {
					return result;
				}
			}

		} else {
			// Full update
			FeedCategory fullContent = firstDownloadable( categories );
			if( fullContent != null ) {
				result = downloadFile( content, fullContent, entries );
				if( !result.isSuccess() ) {
					return result;
				}
			} else {
				// No downloadable content
				Iterator<FeedCategory> iterator = categories.iterator();
				while( iterator.hasNext() ) {
					FeedCategory category = iterator.next();

					result = downloadFile( content, category, entries );
					if( !result.isSuccess() ) {
						return result;
					}
				}
			}
		}

		// Success
		return new FeedResult( FeedResult.CODE_OK );
	}

	private FeedResult downloadFile( ContentEntry content, FeedCategory category, List<String> entries )
	{
		final String baseUrl = buildUrl( client.getConfig(), content.getRemote() );
		final String url = UrlUtils.join( UrlUtils.parentPath( baseUrl ), category.url );
		File tmpIndex = FeedFiles.newTempFile( context );
		FeedFetchTask2 request = client.newPostRequest( url, tmpIndex.getAbsolutePath() );

		final ListLoader in = new ListLoader( request );
		try {
			in.waitForReady();

			// Read the content XML list
			FeedResult ret = FeedResult.fromRequest( in );
			if( ret.isSuccess() ) {
				if( !in.readNextEntry() ) {
					ret = new FeedResult( CodeMapper.toResultCode( in.getResult() ) );
				} else {
					List<FeedMeta> files = new ArrayList<FeedMeta>();
					files.addAll( in.getAll() );

					String baseUrl_ = UrlUtils.parentPath( url );
					Iterator<FeedMeta> iterator = files.iterator();
					while( iterator.hasNext() ) {
						InfoBase info = iterator.next();

						if( Thread.interrupted() ) {
							return new FeedResult( FeedResult.CODE_INTERRUPTED );
						}

						String link = UrlUtils.join( baseUrl_, (String)info.getElement().getAttributes().get( "href" ) );
						entries.add( link );
					}
					ret = new FeedResult( FeedResult.CODE_OK );
				}
			}

			return ret;

		} finally {
			if( tmpIndex.exists() ) {
				tmpIndex.delete();
			}
		}
	}

	private FeedResult dispatchOp( String parent, FeedTarget op )
	{
		// Types 1, 2 and 3 map to addWord, removeWord and replaceWord. Any other type yields
		// CODE_BAD_PARAMETER without touching the dictionary.
		int result = 0;
		switch( op.type ) {
		case 1:
			result = updaterMethod.addWord( parent, op.source );
			break;
		case 2:
			result = updaterMethod.removeWord( parent, op.source );
			break;
		case 3:
			result = updaterMethod.replaceWord( parent, op.source );
			break;
		default:
			result = Result.CODE_BAD_PARAMETER;
		}

		return new FeedResult( result );
	}

	private FeedResult processOps( String parent, EntrySource dic )
	{
		FeedResult ret = new FeedResult( FeedResult.CODE_OK );
		while( dic.hasNext() ) {
			FeedDetail feed = dic.nextEntry();
			if( Thread.interrupted() ) {
				return new FeedResult( FeedResult.CODE_INTERRUPTED );
			}

			// The entry is consumed before the interrupt check, so an interrupt here drops it
			// unapplied.
			FeedTarget op = FeedTarget.create( feed, context );
			ret = dispatchOp( parent, op );
			// 305 の場合は処理を続ける
			if( !ret.isSuccess() && ret.code != 305 ) {
				return ret;
			}
		}
		// The loop ends at the first failure, except code 305, which lets it continue. A run that
		// ends normally returns CODE_OK even if some entries returned 305.
		return new FeedResult( FeedResult.CODE_OK );
	}

	/**
	 * １つのコンテンツを更新する。
	 */
	private FeedResult updateContent2( ContentEntry content )
	{
		// Required order: remote check, version check (206 on mismatch), begin, download, apply,
		// then verifyContent only after a successful apply. end runs in finally on every path.
		// Because a return inside try fixes its value before finally runs, the early returns and
		// the exception return ignore what end gives back. Only a try that completes normally
		// returns end's result.
		if( content.getRemote() == null ) {
			return new FeedResult( Result.CODE_BAD_PARAMETER );
		}

		// ローカルとリモートのバージョンが一致しなければ更新しない
		if( !matchesVersion( content ) ) {
			return new FeedResult( 206 );
		}

		// Prepare the transaction
		FeedResult result = updaterMethod.begin( content.getUid() );
		try {
			if( !result.isSuccess() ) {
				// Transaction cannot be get, Stop downloading content and return error result.
				return result;
			}

			// Download
			List<String> bag = new ArrayList<String>();
			result = downloadItems( content, bag );
			if( !result.isSuccess() ) {
				return result;
			}

			// Apply downloaded files
			result = applyFiles( content.getUid(), bag );
			if( result.isSuccess() ) {
				result = updaterMethod.verifyContent( content.getRemote(), result );
			}

		} catch( Exception e ) {
			LogHelper.logWarningWithCause( "Express", "Updater#updateContent() was failed.", e );
			return new FeedResult( Result.CODE_BAD_PARAMETER );

		} finally {
			// Finalize the transaction
			result = updaterMethod.end( content.getUid(), result );
		}
		return result;
	}

	/**
	 * Each URL is fetched into its own temp file through an authenticated request, and its entries
	 * are applied under parent. The first failure stops the loop. A response with no entry source
	 * gives 206, and an empty bag returns CODE_OK.
	 */
	private FeedResult applyFiles( String parent, List<String> bag )
	{
		FeedResult ret = new FeedResult( FeedResult.CODE_OK );

		Iterator<String> iterator = bag.iterator();
		while( iterator.hasNext() ) {
			String path = iterator.next();
			if( Thread.interrupted() ) {
				return new FeedResult( FeedResult.CODE_INTERRUPTED );
			}
			
			final File tmpFile = FeedFiles.newTempFile( context );
			FeedSyncTask request = client.newAuthRequest( path, tmpFile.getAbsolutePath() );

			SingleResultLoader in = new SingleResultLoader( request );
			try {
				in.waitForReady();

				// Read the content XML
				ret = FeedResult.fromRequest( in );
				if( ret.isSuccess() ) {
					if( !in.readNextEntry() ) {
						return new FeedResult( CodeMapper.toResultCode( in.getResult() ) );
					} else {

						EntrySource feeds = null;
						try {
							 feeds = in.getResult2();
							 if( feeds != null ) {
								 ret = processOps( parent, feeds );
							 }
						} finally {
							 if( feeds != null ) {
								 feeds.close();
							 }
							 // These checks sit in finally so they run only after the entry source
							 // has been closed.
							 if( feeds == null ) {
								 return new FeedResult( 206 );
							 }
							 if( !ret.isSuccess() ) {
								 return ret;
							 }
						}
					}
				} else {
					return ret;
				}

			} finally {
				if( tmpFile.exists() ) {
					tmpFile.delete();
				}
			}
		}
		return ret;
	}

	/**
	 * 全コンテンツを更新する。
	 */
	public BatchResult update( List<ContentEntry> contents, FeedClient client, 
			Context context, FeedListenerList listeners )
	{

		// Only successful per-content results are added, so after a failure the list holds the
		// contents that finished before it.
		List<FeedResult> results = new ArrayList<FeedResult>();
		this.client = client;
		this.context = context;

		// Before execution
		BatchResult result = updaterMethod.prepareUpdate( contents, listeners );
		// A failed prepareUpdate returns before the try, so finish is not called for that run.
		if( !result.isSuccess() ) {
			return result;
		}

		// Execute the job
		BatchResult ret = new BatchResult( Result.CODE_OK, results );
		try {
			// Checks run in this order: no content with a remote gives CODE_SERVICE_NOT_SPECIFIED,
			// no enabled content gives CODE_NO_DOWNLOADABLE_ENTRIES, and no target in state 3 or 4
			// gives CODE_IGNORE_MISSING_DATA, which isSuccess still treats as success.
			if( !anyHasSource( contents ) ) {
				// リモートが設定されていない
				ret = new BatchResult( Result.CODE_SERVICE_NOT_SPECIFIED, results );
				return ret;
			}

			if( !anyEnabled( contents ) ) {
				// 一つも有効なコンテンツがない
				ret = new BatchResult( Result.CODE_NO_DOWNLOADABLE_ENTRIES, results );
				return ret;
			}

			List<ContentEntry> targets = filterTargets( contents );
			if( targets.size() == 0 ) {
				// 更新対象がない
				ret = new BatchResult( Result.CODE_IGNORE_MISSING_DATA, results );
				return ret;
			}

			int len = targets.size();
			for( int i = 0 ; i < len ; i++ ) {
				if( Thread.interrupted() ) {
					ret = new BatchResult( Result.CODE_INTERRUPTED, results );
					break;
				}

				ContentEntry entry = targets.get( i );
				// Listeners are told about each entry with notifyItem( 3, entry ) before its
				// update starts. The first failing entry ends the run with that entry's code.
				listeners.notifyItem( 3, entry );

				FeedResult entryResult = updateContent2( entry );
				if( !entryResult.isSuccess() ) {
					ret = new BatchResult( entryResult.code, results );
					return ret;
				}
				results.add( entryResult );
			}

		} catch( Exception e ) {
			ret = new BatchResult( Result.CODE_BAD_PARAMETER, results );
			
		} finally {
			// After execution
			ret = updaterMethod.finish( ret );

			this.context = null;
			this.client = null;
		}
		return ret;
	}
}
