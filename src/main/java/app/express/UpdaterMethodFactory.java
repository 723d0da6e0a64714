/*
 * Supplies the UpdaterMethod that writes downloaded words into the auxiliary dictionary and
 * records them in the feed database. The default method keeps its state across calls.
 * prepareUpdate loads the database handle and may rebuild the dictionary. begin opens a dictionary
 * editor and a database session, the word operations use both, and end builds the dictionary and
 * commits, or just closes on failure. finish drops the database and context references, so
 * prepareUpdate must run before begin on each run.
 */
package app.express;

import android.content.Context;

import app.dic.AuxDicEditor;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class UpdaterMethodFactory {

	/**
	 * Type 1 and every other value return the same default method.
	 */
	public static UpdaterMethod create( int revisionType, Context context ) {
		switch( revisionType ) {
		case 1:
			return new DefaultUpdaterMethod( context );
		}
		return new DefaultUpdaterMethod( context );
	}


	static final class DefaultUpdaterMethod implements UpdaterMethod {

		/**
		 * The application context is kept, not the caller's context; finish nulls it.
		 */
		private Context context;
		private AuxDicEditor auxDic;
		private FeedDatabase.Editor session;
		/**
		 * Set by the first begin from insertUpdate and never reset, so every content updated
		 * through this object shares one update time.
		 */
		private long lastUpdated;
		private FeedDatabase prefs;

		DefaultUpdaterMethod( Context context ) {
			this.context = context.getApplicationContext();
		}


		/**
		 * Returns false only for error -1. Other negative results are logged and treated as
		 * success, so the rebuild continues.
		 */
		private boolean putWord( Word word, AuxDicEditor dicEditor, String operation ) {
			int result = dicEditor.put( word );
			if( result >= 0 ) {
				return true;

			} else {
				LogHelper.logErrorTagged( "Express", operation + ": #"
						+ String.valueOf( result ) + " AuxDicEditor.put() was failed." );

				if( result == -1 ) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Rebuilds a fresh dictionary from the words already saved in the database for each
		 * enabled content. It returns 304 when a put fails with -1, and 303 when building the
		 * dictionary fails.
		 */
		private int recreateDic( List<ContentEntry> contents, FeedListenerList listeners ) {
			List<ContentEntry> installed = filterEnabled( contents );

			AuxDicEditor clean = AuxDicEditor.create( context );

			// 有効なすべてのコンテンツについて、単語DBに保存済みの単語を新しい辞書に登録
			Iterator<ContentEntry> iterator = installed.iterator();
			while( iterator.hasNext() ) {
				final ContentEntry repoInfo = iterator.next();

				listeners.notifyItem( 4, repoInfo );

				// A content with no stored word list is skipped instead of failing the rebuild.
				List<Word> words = prefs.loadWords( repoInfo.getUid() );
				if( words == null ) {
					continue;
				}

				int len = words.size();
				for( int i = 0 ; i < len ; i++ ) {
					Word word = words.get( i );
					if( !putWord( word, clean, "Recreate Dic" ) ) {
						return 304;
					}
				}
			}

			if( !clean.makeDic( context ) ) {
				LogHelper.logWarningTagged( "Express", "Recreate Dic: AuxDicEditor.makeDic() was failed." );
				return 303;
			}
			return Result.CODE_OK;
		}

		private List<ContentEntry> filterEnabled( List<ContentEntry> contents ) {
			List<ContentEntry> result = new ArrayList<ContentEntry>();
			Iterator<ContentEntry> entries = contents.iterator();
			while( entries.hasNext() ) {
				ContentEntry content = entries.next();
				if( !content.isEnabled() ) {
					continue;
				}
				result.add( content );
			}
			return result;
		}

		/**
		 * Requires prefs from prepareUpdate. It returns 302 when the dictionary editor cannot open
		 * and 301 when the database session cannot.
		 */
		public FeedResult begin( String contentId ) {
			auxDic = AuxDicEditor.open( context );
			if( auxDic == null ) {
				return new FeedResult( 302 );
			}

			session = prefs.openEditor();
			if( session == null ) {
				return new FeedResult( 301 );
			}
			// データベースに更新を登録
			if( lastUpdated <= 0 ) {
				lastUpdated = session.insertUpdate( System.currentTimeMillis() );
			}

			return new FeedResult( FeedResult.CODE_OK );
		}

		public BatchResult finish( BatchResult causes ) {

			context = null;
			prefs = null;
			return causes;
		}

		public int addWord( String parent, DictionaryEntry target ) {
			Word word = target.toWord();
			int ret = auxDic.put( word );
			// Result -6 still records the word in the database, and -1 aborts with 304. Any other
			// negative result is logged, and the method returns CODE_OK without recording the
			// word. Database write failures return 300.
			if( ret < 0 ) {
				if( ret == -6 ) {
					// 登録済みの単語、単語DBへ保存
					if( !session.insertWord( parent, target, lastUpdated ) ) {
						return 300;
					}

				} else if( ret == -1 ) {
					return 304;

				} else {
					if( ret < 0 ) {
						LogHelper.logErrorTagged( "Express", "#" + String.valueOf( ret ) + " UpdaterMethod.addWord() was failed." );
					}
				}
			} else {
				// 単語DBへ保存
				if( !session.insertWord( parent, target, lastUpdated ) ) {
					return 300;
				}
			}

			return FeedResult.CODE_OK;
		}

		public BatchResult prepareUpdate( List<ContentEntry> allEntries, FeedListenerList listeners ) {
			prefs = FeedDatabase.getInstance( context );
			FeedPrefs prefs_ = FeedPrefs.getInstance( context );
			// 辞書の再作成処理
			if( prefs_.isNeedRecreateDic() ) {
				listeners.notifyState( 4 );
				// すべてのコンテンツにて登録済みの単語に対し、辞書の再作成を行う。
				int result = recreateDic( allEntries, listeners );
				if( result != Result.CODE_OK ) {
					return new BatchResult( result, new ArrayList<FeedResult>() );
				}
				prefs_.edit().setNeedRecreateDic( false ).commit();

				listeners.notifyState( 3 );
			}
			return new BatchResult( Result.CODE_OK, new ArrayList<FeedResult>() );
		}

		public FeedResult end( String contentId, FeedResult cause ) {
			FeedResult ret = cause;
			try {
				// 辞書の更新処理
				// 正常時は辞書の更新、異常時は作業キャンセルのロールバック
				if( cause.isSuccess() ) {
					// The dictionary is built and the session committed only when cause succeeded.
					// A failed cause, or a failed build (303), leaves the session uncommitted. The
					// session is closed on every path.
					if( !auxDic.makeDic( context ) ) {
						ret = new FeedResult( 303 );

					} else {
						session.commit();
					}
				}

			} finally {
				session.close();
				session = null;
				auxDic = null;
			}
			return ret;
		}

		public int removeWord( String contentId, DictionaryEntry target ) {
			// When nothing was deleted from the database the method stops with CODE_OK and leaves
			// the dictionary unchanged.
			if( !session.deleteWord( contentId, target ) ) {
				return FeedResult.CODE_OK;
			}

			Word word = target.toWord();
			// The word leaves the dictionary only when no stored entry still contains it, so a
			// word shared by another content is kept.
			if( !prefs.containsWord( word ) ) {
				// 単語がなければ辞書から削除
				if( !auxDic.remove( word ) ) {
					LogHelper.logErrorTagged( "Express", "UpdaterMethod.removeWord() was failed." +
							" Propably unsync between dic and db." );
					// A failed removal marks the dictionary for rebuild on the next prepareUpdate
					// instead of failing the update.
					FeedPrefs.getInstance( context ).edit().setNeedRecreateDic( true ).commit();
					return Result.CODE_OK;
				}
			}
			return Result.CODE_OK;
		}

		public FeedResult verifyContent( Article latestContent, FeedResult dlResult ) {

			// コンテンツの更新に成功したので、リモートのコンテンツ情報をもとにローカルのコンテンツ情報を上書きする
			if( latestContent == null ) {
				return new FeedResult( Result.CODE_BAD_PARAMETER );
			}

			// Stores the remote article under the shared update time. A failed write replaces the
			// download result with CODE_BAD_PARAMETER.
			if( !session.insertReceivedContent( latestContent, lastUpdated ) ) {
				return new FeedResult( Result.CODE_BAD_PARAMETER );
			}

			return dlResult;
		}

		public int replaceWord( String contentId, DictionaryEntry target ) {
			// The removal result is ignored; only addWord's code is returned.
			removeWord( contentId, target );
			return addWord( contentId, target );
		}

	}

}
