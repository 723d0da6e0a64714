/*
 * Keeps downloaded feed contents, their received metadata, their words and a numbered log of
 * updates in one SQLite database behind a process-wide singleton. Reads go through synchronized
 * methods that return null or coded results when the database can't be opened. Writes go through
 * an Editor from openEditor, which holds one open transaction: make inserts and deletes, then
 * commit, then close once. Close ends the transaction, and only a prior commit keeps the changes.
 * Editor methods lock the same FeedDatabase monitor as the read methods, one call at a time.
 */
package app.express;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FeedDatabase {

	/**
	 * Created lazily in the synchronized getInstance from the application context, so the one
	 * helper outlives any single component.
	 */
	private static FeedDatabase instance;

	public static synchronized FeedDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new FeedDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private SQLiteOpenHelper helper;

	private FeedDatabase(Context context) {
		helper = new DatabaseHelper(context.getApplicationContext());
	}

	public synchronized Editor openEditor() {
		SQLiteDatabase db = null;
		try {
			// getWritableDatabase may throw SQLiteException. The transaction started here stays
			// open until Editor.close.
			db = helper.getWritableDatabase();
			db.beginTransaction();
			return new Editor(db);
		} catch (SQLiteException e) {
			LogHelper.logWarningTagged("Express",
					"Can't create Editor on editing by other Editor.");
			// Closes the handle on failure so none is left open; callers must check for the null
			// result.
			if (db != null) {
				db.close();
			}
			return null;
		}
	}

	private SQLiteDatabase openReadableDatabase() {
		try {
			// Returns null on failure, and every read method below treats null as an unavailable
			// database.
			return helper.getReadableDatabase();
		} catch (SQLiteException e) {
			LogHelper.logErrorTagged("Express",
					"Can't read db by editing.");
			return null;
		}
	}

	/**
	 * Maps one row of the contents LEFT OUTER JOIN received_contents query in loadAllContents. The
	 * indexes assume the 5 contents columns come before the 8 received_contents columns, so adding
	 * a column to either table shifts them.
	 */
	private ContentRecord readContent(Cursor cs) {
		final int INDEX_UID = 0 ;// uid TEXT PRIMARY KEY
		final int INDEX_TYPE = 1; // type INTEGER
		final int INDEX_FILENAME = 2; // filename TEXT UNIQUE
		final int INDEX_TITLE = 3; // title TEXT
		final int INDEX_ENABLED = 4; // enabled INTEGER DEFAULT 0
		final int INDEX_RECEIVED_UID = 5; // received_contents.uid, null if not received
		final int INDEX_GUIDANCE = 6; // guidance TEXT
		final int INDEX_COPYRIGHT = 7; // copyright TEXT
		final int INDEX_VERSION = 8; // version TEXT
		final int INDEX_NEED_AUTH = 9; // need_auth INTEGER DEFAULT 1
		final int INDEX_CAN_DISPLAY_USER = 10; // can_display_user INTEGER DEFAULT 1
		final int INDEX_LAST_FED_AT = 11; // last_fed_at INTEGER DEFAULT 0
		String uid = cs.getString(INDEX_UID);
		int type = cs.getInt(INDEX_TYPE);
		String filename = cs.getString(INDEX_FILENAME);
		String title = cs.getString(INDEX_TITLE);
		boolean enabled = cs.getInt(INDEX_ENABLED) != 0;

		// Column 5 is received_contents.uid, which is null when the join found no row; that case
		// yields the short record without received metadata.
		if (cs.getString(INDEX_RECEIVED_UID) != null) {
			String guidance = cs.getString(INDEX_GUIDANCE);
			String copyright = cs.getString(INDEX_COPYRIGHT);
			String version = cs.getString(INDEX_VERSION);
			boolean needAuth = cs.getInt(INDEX_NEED_AUTH) != 0;
			boolean canDisplayUser = cs.getInt(INDEX_CAN_DISPLAY_USER) != 0;
			long lastFedAt = cs.getLong(INDEX_LAST_FED_AT);

			return new ContentRecord(uid, type, filename, title, enabled,
					guidance, copyright, version, canDisplayUser, needAuth, lastFedAt);
		} else {
			return new ContentRecord(uid, type, filename, title, enabled);
		}
	}

	/**
	 * Returns true when a words row of any contents matches the word's spelling, reading and part
	 * of speech. It also returns false when the database can't be opened.
	 */
	public synchronized boolean containsWord(Word word) {
		if (word == null) {
			throw new IllegalArgumentException("word is not allowed to be null.");
		}

		SQLiteDatabase db = openReadableDatabase();
		if (db == null) {
			return false;
		}

		String[] columns = { "contents_uid" };
		String selection = "word = ? AND reading = ? AND hinshi = ?";
		String[] selectionArgs = { word.getWord(), word.getReading(),
				String.valueOf(word.getPartOfSpeech()) };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		// Only existence matters, so one row is enough.
		String limit = "1";

		boolean exists = false;
		Cursor cs = null;
		try {
			cs = db.query("words", columns, selection, selectionArgs, groupBy, having,
					orderBy, limit);
			if (cs.moveToFirst()) {
				exists = true;
			}
		} finally {
			if (cs != null) {
				cs.close();
			}
		}
		return exists;
	}

	/**
	 * Returns uid to ContentRecord for every contents row. It returns null when the database is
	 * unavailable and an empty map when the table is empty; uid is the primary key, so no entry
	 * overwrites another.
	 */
	public synchronized Map loadAllContents() {
		SQLiteDatabase d = openReadableDatabase();
		if (d == null) {
			return null;
		}

		Cursor cs = null;
		Map m = new HashMap();
		try {
			String sql = "SELECT * FROM contents LEFT OUTER JOIN received_contents ON contents.uid = received_contents.uid";
			cs = d.rawQuery(sql, null);
			while (cs.moveToNext()) {
				ContentRecord content = readContent(cs);
				m.put(content.getUid(), content);
			}
		} finally {
			if (cs != null) {
				cs.close();
			}
		}

		return m;
	}

	/**
	 * Describes the newest update. The result code is 301 when the database is unavailable and 300
	 * when the updates table is empty or a query fails. Otherwise it is 0, with one WordCount for
	 * each contents whose last_updated_num equals that update's num.
	 */
	public synchronized UpdatesResult loadUpdates() {
		ArrayList updates = new ArrayList();
		SQLiteDatabase d = openReadableDatabase();
		if (d == null) {
			return new UpdatesResult(
					301,
					0,
					0,
					updates);
		}

		Cursor cs = null;
		try {
			long num;
			long updatedAt;
			Cursor cs3 = null;

			// max(num) picks the latest update; for example, nums 1 to 7 give 7.
			cs = d.rawQuery(
					"SELECT num, updated_at FROM updates WHERE num = (SELECT max(num) FROM updates)",
					null);
			if (!cs.moveToFirst()) {
				return new UpdatesResult(
						300,
						0,
						0,
						updates);
			}
			num = cs.getLong(0);
			updatedAt = cs.getLong(1);
			cs.close();
			cs = null;

			cs = d.rawQuery("SELECT contents.uid, title FROM received_contents " +
					"INNER JOIN contents ON received_contents.uid = contents.uid " +
					"WHERE last_updated_num = ?",
					new String[] { String.valueOf(num) });

			Map m = new HashMap();
			// Skips the word-count query when no contents were received in this update.
			if (cs.getCount() > 0) {
				try {
					cs3 = d.rawQuery("SELECT contents_uid,  count(*) FROM words WHERE last_updated_num = ?" +
							" GROUP BY contents_uid",
							new String[] { String.valueOf(num) });
					while (cs3.moveToNext()) {
						m.put(cs3.getString(0), Integer.valueOf(cs3.getInt(1)));
					}
				} catch (SQLiteException e) {
					// A failing count query is only logged; the loop below then reports 0 words
					// for each contents.
					LogHelper.logWarningWithCause("Express",
							"Get words count was failed.", e);
				} finally {
					if (cs3 != null) {
						cs3.close();
					}
				}
			}

			// After getCount the cursor is still before the first row, so moveToNext visits every
			// row. Example: counts {a: 12} and contents a and b give WordCount(a, …, 12) and
			// WordCount(b, …, 0).
			for (; cs.moveToNext(); ) {
				String uid = cs.getString(0);
				Integer count = (Integer) m.get(uid);
				updates.add(new WordCount(uid, cs.getString(1),
						count != null ? count.intValue() : 0));
			}

			return new UpdatesResult(0, num, updatedAt, updates);

		} catch (SQLiteException e) {
			return new UpdatesResult(300, 0, 0, updates);
		} finally {
			if (cs != null) {
				cs.close();
			}
		}
	}

	/**
	 * Lists the displayable words that one contents got in one update. An updatedNum above 0
	 * selects that update; 0 or less means the update in which the contents were last received,
	 * and the num found is returned in the result. Codes are 301 when the database is unavailable,
	 * 300 when the update is not found or a query fails, and 0 on success.
	 */
	public synchronized ContentsResult loadUpdatedWords(String contentsUid,
			long updatedNum) {
		ArrayList updatedWords = new ArrayList();
		SQLiteDatabase d = openReadableDatabase();
		if (d == null) {
			return new ContentsResult(
					301,
					0,
					0,
					updatedWords);
		}

		Cursor cs = null;
		try {
			long updatedAt;
			try {
				if (updatedNum > 0) {
					cs = d.query("updates", new String[] { "updated_at" }, "num = ?",
							new String[] { String.valueOf(updatedNum) }, null, null, null);
					if (!cs.moveToFirst()) {
						return new ContentsResult(
								300,
								updatedNum,
								0,
								updatedWords);
					}
					updatedAt = cs.getLong(0);
				} else {
					cs = d.rawQuery(
							"SELECT num, updated_at FROM updates WHERE "
									+ "num = (SELECT last_updated_num FROM received_contents WHERE uid = ?)",
							new String[] { contentsUid });
					if (!cs.moveToFirst()) {
						return new ContentsResult(
								300,
								updatedNum,
								0,
								updatedWords);
					}
					// Example: updatedNum 0 with received_contents.last_updated_num 7 returns the
					// words of update 7 and num 7.
					updatedNum = cs.getLong(0);
					updatedAt = cs.getLong(1);
				}
			} catch (SQLiteException e) {
				return new ContentsResult(
						300,
						updatedNum,
						0,
						updatedWords);
			}
			try {
				cs.close();
				cs = null;
				// Keeps only rows with can_display_user 1, which insertWord writes for entries
				// that are not hidden.
				cs = d.rawQuery(
						"SELECT word, reading, hinshi FROM words "
								+ "WHERE contents_uid = ? AND last_updated_num = ? AND can_display_user = 1",
						new String[] { contentsUid, String.valueOf(updatedNum) });
				while (cs.moveToNext()) {
					// The Word gets the reading column first and the word column second, the same
					// pairing loadWords uses.
					updatedWords.add(new Word(cs.getString(1), cs.getString(0),
							cs.getInt(2)));
				}
				cs.close();
			} catch (SQLiteException e) {
				// A failure here still returns the num and timestamp found above, with the words
				// read so far.
				return new ContentsResult(
						300,
						updatedNum,
						updatedAt,
						updatedWords);
			}
			return new ContentsResult(0, updatedNum, updatedAt,
					updatedWords);
		} finally {
			if (cs != null) {
				cs.close();
			}
		}
	}

	/**
	 * Returns all words of one contents, hidden ones included. It returns null when the database
	 * is unavailable and an empty list when there are none.
	 */
	public synchronized List loadWords(String contentsUid) {
		SQLiteDatabase d = openReadableDatabase();
		if (d == null) {
			return null;
		}
		ArrayList words = new ArrayList();

		Cursor cs = null;
		try {
			cs = d.query("words", new String[] { "word", "reading", "hinshi" }, "contents_uid = ?",
					new String[] { contentsUid }, null, null, null);
			while (cs.moveToNext()) {
				words.add(new Word(cs.getString(1), cs.getString(0), cs.getInt(2)));
			}
		} finally {
			if (cs != null) {
				cs.close();
			}
		}
		return words;
	}

	/**
	 * Write handle over one open transaction. After close, db is null and every method except
	 * close throws IllegalStateException through checkOpen.
	 */
	public class Editor {
		private SQLiteDatabase db;
		private SQLiteStatement insertStatement;

		private Editor(SQLiteDatabase db) {
			this.db = db;
		}

		private void checkOpen() {
			if (db == null) {
				throw new IllegalStateException("Editor has already closed.");
			}
		}

		/**
		 * Returns true when a row was removed. The word column is matched against de.reading and
		 * the reading column against de.word, the same pairing insertWord stores.
		 */
		public boolean deleteWord(String contentsUid, DictionaryEntry de) {
			synchronized (FeedDatabase.this) {
				checkOpen();
				String selection = "contents_uid = ? AND word = ? AND reading = ? AND hinshi = ?";
				String[] args = { contentsUid,
						de.reading,
						de.word, String.valueOf(de.partOfSpeech) };

				return db.delete("words", selection, args) != 0;
			}
		}

		public boolean insertWord(String contentsUid, DictionaryEntry de, long updatedNum) {
			synchronized (FeedDatabase.this) {
				checkOpen();
				// Compiled once per Editor and reused for every insert; close releases it.
				if (insertStatement == null) {
					insertStatement = db
							.compileStatement("INSERT OR REPLACE INTO words(word, reading, hinshi, comment, last_updated_num, can_display_user, contents_uid) VALUES(?, ?, ?, ?, ?, ?, ?)");
				}
				long id;
				SQLiteStatement s = insertStatement;
				try {
					// de.reading goes into the word column and de.word into the reading column,
					// matching deleteWord's selection.
					s.bindString(1, de.reading);
					s.bindString(2, de.word);
					s.bindLong(3, de.partOfSpeech);
					s.bindString(4, de.comment);
					s.bindLong(5, updatedNum);
					// Hidden entries get can_display_user 0, so loadUpdatedWords leaves them out.
					s.bindLong(6, de.hidden ? 0 : 1);
					s.bindString(7, contentsUid);
					// INSERT OR REPLACE replaces a row with the same word, reading, hinshi and
					// contents_uid, so re-sending a word moves it to the new updatedNum.
					id = s.executeInsert();
				} finally {
					// Clearing the bindings in finally leaves the cached statement empty even when
					// a bind or the insert throws.
					s.clearBindings();
				}
				// executeInsert returns -1 when the row could not be inserted.
				return id != -1;
			}
		}

		/**
		 * Empties all four tables inside the open transaction and returns this, so inserts can
		 * follow; nothing is kept unless commit is called before close.
		 */
		public Editor clearAll() {
			synchronized (FeedDatabase.this) {
				checkOpen();
				db.delete("contents", null, null);
				db.delete("received_contents", null, null);
				db.delete("words", null, null);
				db.delete("updates", null, null);
				return this;
			}
		}

		public void close() {
			synchronized (FeedDatabase.this) {
				if (insertStatement != null) {
					insertStatement.close();
					insertStatement = null;
				}
				// Ending without a prior setTransactionSuccessful rolls back every change made
				// through this Editor.
				db.endTransaction();
				db.close();
				db = null;
			}
		}

		/**
		 * The returned row id is the new num, an INTEGER PRIMARY KEY AUTOINCREMENT, to pass as
		 * updatedNum to the insert methods. It is -1 on failure.
		 */
		public long insertUpdate(long updated_at) {
			synchronized (FeedDatabase.this) {
				checkOpen();
				ContentValues values = new ContentValues(1);
				values.put("updated_at", Long.valueOf(updated_at));

				return db.insert("updates", null, values);
			}
		}

		/**
		 * Writes only the contents row. replace overwrites a row with the same uid or the same
		 * filename (UNIQUE), and received metadata is not touched.
		 */
		public boolean insertContent(ContentRecord content) {
			synchronized (FeedDatabase.this) {
				checkOpen();
				ContentValues values = new ContentValues(5);
				values.put("uid", content.getUid());
				values.put("type", Integer.valueOf(content.getType()));
				values.put("filename", content.getFilename());
				values.put("title", content.getTitle());
				values.put("enabled", Boolean.valueOf(content.isEnabled()));

				return db.replace("contents", null, values) != -1;
			}
		}

		/**
		 * Writes both rows for a received article: first an enabled contents row with the author
		 * as filename, then the received_contents row. It returns false without writing the second
		 * row if the first fails.
		 */
		public boolean insertReceivedContent(Article article, long updatedNum) {
			synchronized (FeedDatabase.this) {
				checkOpen();
				ContentValues values = new ContentValues(5);
				values.put("uid", article.getId());
				values.put("type", Integer.valueOf(article.getKind()));
				values.put("filename", article.getAuthor());
				values.put("title", article.getTitle());
				values.put("enabled", Boolean.TRUE);
				if (db.replace("contents", null, values) == -1) {
					return false;
				}

				values = new ContentValues(8);
				values.put("uid", article.getId());
				values.put("guidance", article.getSummary());
				values.put("copyright", article.getUrl());
				values.put("version", article.getImage());
				values.put("need_auth", article.isBookmarked());
				values.put("can_display_user", article.isRead());
				// Storing published as last_fed_at means a ContentEntry built afterwards from the
				// stored record and the same article gets state 2.
				values.put("last_fed_at", article.getPublished());
				values.put("last_updated_num", updatedNum);

				return db.replace("received_contents", null, values) != -1;
			}
		}

		public void commit() {
			synchronized (FeedDatabase.this) {
				checkOpen();
				// Only marks the transaction as successful; the changes are applied when close
				// ends it.
				db.setTransactionSuccessful();
			}
		}
	}

	/**
	 * Opens feed.db at schema version 1.
	 */
	static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "feed.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates the four tables in one transaction. A SQLiteException is logged, and
			// endTransaction then rolls back because success was never set.
			db.beginTransaction();
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS contents(uid TEXT PRIMARY KEY, type INTEGER, filename TEXT UNIQUE, "
						+ "title TEXT, enabled INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE IF NOT EXISTS updates(num INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "updated_at INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE IF NOT EXISTS received_contents("
						+ "uid TEXT PRIMARY KEY, "
						+ "guidance TEXT, "
						+ "copyright TEXT, "
						+ "version TEXT, "
						+ "need_auth INTEGER DEFAULT 1, "
						+ "can_display_user INTEGER DEFAULT 1, "
						+ "last_fed_at INTEGER DEFAULT 0, "
						+ "last_updated_num INTEGER DEFAULT 0)");
				// UNIQUE(word, reading, hinshi, contents_uid) is the key that INSERT OR REPLACE in
				// insertWord resolves on.
				db.execSQL("CREATE TABLE IF NOT EXISTS words("
						+ "word TEXT, "
						+ "reading TEXT, "
						+ "hinshi INTEGER, "
						+ "comment TEXT, "
						+ "can_display_user INTEGER DEFAULT 0, "
						+ "last_updated_num INTEGER REFERENCES updates(num), "
						+ "contents_uid TEXT REFERENCES contents(uid), "
						+ "UNIQUE(word, reading, hinshi, contents_uid))");
				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				LogHelper.logWarningWithCause("Express",
						"DB creation was failed.", e);
			} finally {
				db.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
