/*
 * Callbacks that apply downloaded changes. ContentsUpdater calls prepareUpdate once, then for each
 * content begin, the word operations, verifyContent after a successful apply, and end, and finally
 * finish. The word operations return int codes that the updater wraps in FeedResult.
 */
package app.express;

import java.util.List;

public interface UpdaterMethod
{

	public int addWord( String contentId, DictionaryEntry target );

	public int removeWord( String contentId, DictionaryEntry target );

	public int replaceWord( String contentId,  DictionaryEntry target );

	/**
	 * トランザクションの開始。
	 */
	public FeedResult begin( String contentId );

	/**
	 * トランザクションの終了。
	 */
	public FeedResult end( String contentId, FeedResult cause );

	/**
	 * 全コンテンツの更新処理の後に呼ばれる。
	 */
	public BatchResult finish( BatchResult causes );

	/**
	 * コンテンツの適用に成功した後に呼ばれる。
	 */
	public FeedResult verifyContent( Article article, FeedResult result );

	/**
	 * 更新処理の前に呼ばれる。
	 */
	public BatchResult prepareUpdate( List<ContentEntry> allEntries, FeedListenerList listeners );
}
