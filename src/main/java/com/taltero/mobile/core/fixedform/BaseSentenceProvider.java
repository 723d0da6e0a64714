/*
 * Exposes two SQLite tables, fixed_form_category and fixed_form_sentence, through a content
 * provider whose URIs share one authority. Each ContentProvider entry point first matches the URI
 * with uriMatcher. For item and child URIs it then reads the numeric id from path segment 1 and
 * turns it into a where fragment with equalsClause. All database access goes through the
 * FixedFormOpenHelper created in onCreate. A successful insert, and every update and delete, calls
 * notifyChange so that cursors returned by query can refresh. The initialize and import URIs are
 * acted on only in update, which hands the open database to FixedFormSchema.
 */
package com.taltero.mobile.core.fixedform;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.taltero.mobile.core.common.LogHelper;

import config.dictionary.ComponentClasses;

import fileutils.FixedFormOpenHelper;

import java.util.HashMap;
import java.util.List;

public class BaseSentenceProvider extends ContentProvider {

	public static final String authority = ComponentClasses.SENTENCE_PROVIDER_NAME;
	/**
	 * The four public URIs are built once from authority; initializeUri and importUri match only
	 * in update, and every other method sends them to its default branch.
	 */
	public static final Uri categoriesUri = Uri.parse("content://" + authority + "/categories");
	public static final Uri sentencesUri = Uri.parse("content://" + authority + "/sentences");
	public static final Uri initializeUri = Uri.parse("content://" + authority + "/initialize");
	public static final Uri importUri = Uri.parse("content://" + authority + "/import");
	
	/**
	 * Set in onCreate; every data method asks it for a readable or writable database on each call
	 * rather than holding one.
	 */
	private FixedFormOpenHelper dbHelper;
	
	/**
	 * A '#' segment matches only digits, so a URI such as categories/abc yields NO_MATCH and
	 * reaches each method's default branch.
	 */
	private static final UriMatcher uriMatcher;
	private static final int CATEGORIES = 1;
	private static final int CATEGORY_ID = 2;
	private static final int CATEGORY_SENTENCES = 3;
	private static final int SENTENCE_ID = 4;
	private static final int INITIALIZE = 5;
	private static final int IMPORT = 6;
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "categories", CATEGORIES);
		uriMatcher.addURI(authority, "categories/#", CATEGORY_ID);
		uriMatcher.addURI(authority, "categories/#/sentences", CATEGORY_SENTENCES);
		uriMatcher.addURI(authority, "sentences/#", SENTENCE_ID);
		uriMatcher.addURI(authority, "initialize", INITIALIZE);
		uriMatcher.addURI(authority, "import", IMPORT);
	}
	
	/**
	 * Shared by every query branch as the builder's projection map; each name maps to itself, so
	 * requested columns keep their names in the returned cursor.
	 */
	private static final HashMap<String, String> projectionMap;
	
	static {
		projectionMap = new HashMap<String, String>();
		projectionMap.put("_id", "_id");
		projectionMap.put("category", "category");
		projectionMap.put("title", "title");
		projectionMap.put("content", "content");
		projectionMap.put("sort_index", "sort_index");
	}
	
	public static Uri sentencesUriForCategory(long categoryId) {
		return Uri.withAppendedPath(Uri.withAppendedPath(categoriesUri, Long.toString(categoryId)), "sentences");
	}
	
	/**
	 * Builds an unquoted column=value fragment, e.g. ("category", "3") gives category=3; every
	 * caller here passes a path segment that the '#' pattern restricted to digits.
	 */
	private static String equalsClause(String column, String value) {
		return column + "=" + value;
	}
	
	/**
	 * Inserts the whole batch in one transaction with one compiled statement, reading only title
	 * from each entry and forcing sort_index to Integer.MAX_VALUE. If any insert throws
	 * (bindString rejects a null title), endTransaction runs without setTransactionSuccessful and
	 * every row in the batch is rolled back.
	 */
	private int bulkInsertCategories(ContentValues[] initialValues) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowCount = 0;
		db.beginTransaction();
		try {
			SQLiteStatement c = db.compileStatement("INSERT INTO fixed_form_category (title, sort_index) VALUES (?,?);");
			
			for (ContentValues values : initialValues) {
				c.bindString(1, values.getAsString("title"));
				c.bindLong(2, Integer.MAX_VALUE);
				c.executeInsert();
				rowCount++;
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return rowCount;
	}
	
	/**
	 * Fills a missing title with the platform's untitled string and always overwrites sort_index
	 * with Integer.MAX_VALUE. Under query's default order (sort_index, _id), new categories
	 * therefore follow any with a smaller index and are ordered among themselves by _id.
	 */
	private Uri insertCategory(ContentValues values) {
		if (!values.containsKey("title")) {
			values.put("title", Resources.getSystem().getString(android.R.string.untitled));
		}
		
		values.put("sort_index", Integer.MAX_VALUE);
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId = db.insert("fixed_form_category", null, values);
		// SQLiteDatabase.insert returns -1 on failure, so a non-positive id yields null and sends
		// no notification.
		if (rowId > 0) {
			Uri uri = ContentUris.withAppendedId(categoriesUri, rowId);
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}
		
		return null;
	}
	
	/**
	 * A missing title comes from the URI's title query parameter, or else the platform untitled
	 * string plus a tab. Missing content becomes an empty string.
	 */
	private Uri insertSentence(Uri sourceUri, ContentValues values) {
		if (!values.containsKey("title")) {
			String titleFromUri = sourceUri.getQueryParameter("title");
			if (titleFromUri == null) {
				titleFromUri = Resources.getSystem().getString(android.R.string.untitled) + "\t";
			}
			values.put("title", titleFromUri);
		}
		if (!values.containsKey("content")) {
			values.put("content", "");
		}
		
		int category;
		if (!values.containsKey("category")) {
			// For categories/4/sentences the segments are [categories, 4, sentences], so segment 1
			// gives category 4.
			List<String> segments = sourceUri.getPathSegments();
			category = Integer.parseInt(segments.get(1));
			values.put("category", category);
		} else {
			// getAsInteger returns null for a value it cannot convert, and unboxing that null
			// throws here.
			category = values.getAsInteger("category");
		}
		
		int nextSortIndex = FixedFormDb.nextSortIndex(getContext(), category);
		// Stored as one past FixedFormDb.nextSortIndex for the category, e.g. 11 gives "12", so
		// the new sentence orders after that value.
		values.put("sort_index", Integer.toString(nextSortIndex + 1));
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// content is the null-column hack; by this point values always holds title, content,
		// category and sort_index.
		long rowId = db.insert("fixed_form_sentence", "content", values);
		if (rowId > 0) {
			Uri uri = ContentUris.withAppendedId(sentencesUri, rowId);
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}
		
		return null;
	}
	
	/**
	 * One transaction covers the whole batch, and sort_index is taken as given rather than
	 * computed. Each entry needs all four keys: a missing category or sort_index makes getAsLong
	 * return null and unboxing throw, which rolls back every row.
	 */
	private int bulkInsertSentences(ContentValues[] values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowCount = 0;
		db.beginTransaction();
		try {
			SQLiteStatement c = db.compileStatement("INSERT INTO fixed_form_sentence (title, content, category, sort_index) VALUES (?,?,?,?);");
			
			for (ContentValues v : values) {
				c.bindString(1, v.getAsString("title"));
				c.bindString(2, v.getAsString("content"));
				c.bindLong(3, v.getAsLong("category"));
				c.bindLong(4, v.getAsLong("sort_index"));
				c.executeInsert();
				rowCount++;
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return rowCount;
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Only the categories collection and a sentences/# item URI take batches; the item id is
		// not used, because each row's category comes from its own values.
		switch (uriMatcher.match(uri)) {
		case CATEGORIES:
			return bulkInsertCategories(values);
		case SENTENCE_ID:
			return bulkInsertSentences(values);
		default:
			LogHelper.logWarningTagged(this, "bulkInsert / Unknown URI : " + uri);
		}
		// ContentProvider's default calls insert once per value, so a batch sent to
		// categories/#/sentences still succeeds row by row through insertSentence, with computed
		// sort indexes.
		return super.bulkInsert(uri, values);
	}
	
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		// The caller's where and selectionArgs are never used; each branch filters only by the id
		// in path segment 1.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		int count;
		switch (uriMatcher.match(uri)) {
		case CATEGORY_ID:
			String categoryIdStr = uri.getPathSegments().get(1);
			// The category's sentences are deleted before its row, and count sums both, e.g. 4
			// sentences plus the category gives 5.
			count = db.delete("fixed_form_sentence", equalsClause("category", categoryIdStr), null);
			count += db.delete("fixed_form_category", equalsClause("_id", categoryIdStr), null);
			break;
		case CATEGORY_SENTENCES:
			count = db.delete("fixed_form_sentence", equalsClause("category", uri.getPathSegments().get(1)), null);
			break;
		case SENTENCE_ID:
			count = db.delete("fixed_form_sentence", equalsClause("_id", uri.getPathSegments().get(1)), null);
			break;
		default:
			LogHelper.logWarningTagged(this, "delete / Unknown URI : " + uri);
			count = 0;
			break;
		}
		
		// Notifies on the request URI in every case, including an unmatched URI or a zero count.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	@Override
	public String getType(Uri uri) {
		String type;
		// Only the categories list, a category's sentences and a single sentence have types;
		// CATEGORY_ID, initialize and import log a warning and return null.
		switch (uriMatcher.match(uri)) {
		case CATEGORIES:
			type = "vnd.android.cursor.dir/vnd.atok.fixedform-category";
			break;
		case CATEGORY_SENTENCES:
			type = "vnd.android.cursor.dir/vnd.atok.fixedform-sentence";
			break;
		case SENTENCE_ID:
			type = "vnd.android.cursor.item/vnd.atok.fixedform-sentence";
			break;
		default:
			LogHelper.logWarningTagged(this, "getType / Unknown URI : " + uri);
			type = null;
			break;
		}
		return type;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (initialValues == null) {
			// An empty map replaces null so that the insert helpers can add their default columns
			// to it.
			initialValues = new ContentValues();
		}
		
		Uri ret;
		// Only collection URIs insert: categories adds a category, and categories/#/sentences adds
		// a sentence to that category.
		switch (uriMatcher.match(uri)) {
		case CATEGORIES:
			ret = insertCategory(initialValues);
			break;
		case CATEGORY_SENTENCES:
			ret = insertSentence(uri, initialValues);
			break;
		default:
			LogHelper.logWarningTagged(this, "insert / Unknown URI : " + uri);
			ret = null;
			break;
		}
		
		return ret;
	}
	
	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens or creates the database only on the first getReadableDatabase or
		// getWritableDatabase call, so nothing is opened here.
		dbHelper = new FixedFormOpenHelper(getContext());
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String primaryTable;
		Uri[] observableUris;
		// Item and child branches append a restriction taken from path segment 1, and the builder
		// ANDs it with any where the caller passes.
		switch (uriMatcher.match(uri)) {
		case CATEGORIES:
			primaryTable = "fixed_form_category";
			qb.setTables(primaryTable);
			qb.setProjectionMap(projectionMap);
			// observableUris only decides whether the cursor watches the authority root or the
			// request URI; category queries watch their own URI.
			observableUris = null;
			break;
		case CATEGORY_ID:
			primaryTable = "fixed_form_category";
			qb.setTables(primaryTable);
			qb.setProjectionMap(projectionMap);
			qb.appendWhere(equalsClause("_id", uri.getPathSegments().get(1)));
			observableUris = null;
			break;
		case CATEGORY_SENTENCES:
			primaryTable = "fixed_form_sentence";
			qb.setTables(primaryTable);
			qb.setProjectionMap(projectionMap);
			qb.appendWhere(equalsClause("category", uri.getPathSegments().get(1)));
			observableUris = new Uri[] { categoriesUri, sentencesUri };
			break;
		case SENTENCE_ID:
			primaryTable = "fixed_form_sentence";
			qb.setTables(primaryTable);
			qb.setProjectionMap(projectionMap);
			qb.appendWhere(equalsClause("_id", uri.getPathSegments().get(1)));
			observableUris = new Uri[] { sentencesUri };
			break;
		default:
			LogHelper.logWarningTagged(this, "query / Unknown URI : " + uri);
			return null;
		}
		
		String orderBy;
		// A null or empty sortOrder falls back to sort_index, with _id breaking ties such as
		// several categories at Integer.MAX_VALUE.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "sort_index, _id";
		} else {
			orderBy = sortOrder;
		}
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = qb.query(db, projection, where, selectionArgs, null, null, orderBy);
		
		ContentResolver contentResolver = getContext().getContentResolver();
		// A cursor keeps only one notification URI, so when further URIs must be observed the
		// authority root is used. It covers the query URI and every observable URI below it.
		Uri notificationUri = uri;
		if (observableUris != null) {
			notificationUri = Uri.parse("content://" + authority);
		}
		cursor.setNotificationUri(contentResolver, notificationUri);
		
		return cursor;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		int count;
		List<String> segments;
		switch (uriMatcher.match(uri)) {
		case CATEGORIES:
			// Only the collection form passes the caller's where unchanged, so a null where
			// updates every category.
			count = db.update("fixed_form_category", values, where, selectionArgs);
			break;
		case CATEGORY_ID:
			// An item update ignores where and selectionArgs.
			count = db.update("fixed_form_category", values, equalsClause("_id", uri.getPathSegments().get(1)), null);
			break;
		case CATEGORY_SENTENCES:
			segments = uri.getPathSegments();
			
			String categoryClause = equalsClause("category", segments.get(1));
			
			// The caller's where is wrapped in parentheses before joining, so "a=1 OR b=2" becomes
			// category=3 AND (a=1 OR b=2), and the OR cannot reach rows outside category 3.
			if (!TextUtils.isEmpty(where)) {
				where = categoryClause + " AND (" + where + ")";
			} else {
				where = categoryClause;
			}
			
			count = db.update("fixed_form_sentence", values, where, selectionArgs);
			break;
		case SENTENCE_ID:
			segments = uri.getPathSegments();
			
			String idClause = equalsClause("_id", segments.get(1));
			
			// Same wrapping as above, with the sentence id as the fixed condition.
			if (!TextUtils.isEmpty(where)) {
				where = idClause + " AND (" + where + ")";
			} else {
				where = idClause;
			}
			
			count = db.update("fixed_form_sentence", values, where, selectionArgs);
			break;
		case INITIALIZE:
			// Empties both tables, then calls FixedFormSchema.rebuild on the same database; the
			// count reports only the rows deleted.
			count = db.delete("fixed_form_sentence", null, null);
			count += db.delete("fixed_form_category", null, null);
			FixedFormSchema.rebuild(getContext(), db);
			break;
		case IMPORT:
			// Hands the database to FixedFormSchema.createDefault and reports 0 whatever rows it
			// adds.
			FixedFormSchema.createDefault(getContext(), db);
			count = 0;
			break;
		default:
			LogHelper.logWarningTagged(this, "delete / Unknown URI : " + uri);
			count = 0;
			break;
		}
		
		// Notifies for every branch, including unmatched URIs.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
