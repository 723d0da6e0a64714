/*
 * Wraps common operations on the fixed-form sentence content provider as static helpers. They
 * delete sentences by id, export every category with its sentences as text, and reorder or move
 * sentences by rewriting their sort_index and category columns. Each method gets the
 * ContentResolver from the passed Context or Activity and queries category or sentence URIs from
 * BaseSentenceProvider. Each write is a per-row update through an item URI built by appending the
 * row id. nextSortIndex supplies the starting sort value that moveToCategory and the importer
 * build on.
 */
package com.taltero.mobile.core.fixedform;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.taltero.mobile.core.common.SystemUtils;

/**
 * 定型文のコンテンツプロバイダに対して、よく使われる処理などをまとめたクラスです。
 *
 */
public abstract class FixedFormDb {

    /**
     * Issues one delete per id on deleteUri, with the id appended as a path segment. An empty
     * array deletes nothing, and no delete result is checked.
     */
    static void deleteByIds(Context context, Uri deleteUri, long[] nativeSlots) {
        ContentResolver resolver = context.getContentResolver();
        
        for (long id : nativeSlots) {
            Uri u = Uri.withAppendedPath(deleteUri, Long.toString(id));
            resolver.delete(u, null, null);
        }
    }

    /**
     * Builds a text in which each category is a "!!title" line. For each of its sentences that
     * line is followed by a "?title#N" header and the N content lines, which is the format
     * FixedFormImporter.parseStream reads back. Returns an empty string if any query yields null,
     * dropping any text already built.
     */
    public static String exportText(Context context){
        ContentResolver resolver = context.getContentResolver();
        
        Uri uri = BaseSentenceProvider.categoriesUri;
        StringBuilder ret = new StringBuilder();
        
        Cursor cursorCategory = resolver.query(uri, FixedFormContract.CATEGORY_PROJECTION, null, null, null);
        if (cursorCategory == null) return "";

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop below
        // does not run and the result stays empty.
        cursorCategory.moveToFirst();
        
        int titleIndex = cursorCategory.getColumnIndex("title");
        
        while (!cursorCategory.isAfterLast()) {
            String name = cursorCategory.getString(titleIndex);
            
            ret.append("!!" + name + '\n');

            // categoryIdに対応する定型リスト
            Long categoryId = cursorCategory.getLong(cursorCategory.getColumnIndex("_id"));
            Uri sentenceUri = BaseSentenceProvider.sentencesUriForCategory(categoryId);

            Cursor cursorSentence = resolver.query(sentenceUri, FixedFormContract.SENTENCE_PROJECTION, null, null, null);
            if (cursorSentence == null) { cursorCategory.close(); return ""; }

            cursorSentence.moveToFirst();
            
            int sentenceTitleIndex = cursorSentence.getColumnIndex("title");
            int sentenceIndex = cursorSentence.getColumnIndex("content");
            
            while (!cursorSentence.isAfterLast()) {
                String name2 = cursorSentence.getString(sentenceTitleIndex);
                String content = cursorSentence.getString(sentenceIndex);

                // 行数 (trailing empty lines count too, so the importer reads them back)
                String[] split = content.split("\n", -1);
                // For content "a\nb\n", the limit -1 keeps the trailing empty piece, giving 3. The
                // importer then reads three lines and strips the final newline, restoring
                // "a\nb\n".
                int countStringLine = split.length;

                ret.append("?" + name2 + "#" + countStringLine + '\n');
                ret.append(content + '\n');
                
                cursorSentence.moveToNext();
            }

            cursorSentence.close();
            cursorCategory.moveToNext();
        }
        cursorCategory.close();
        
        return ret.toString();
    }

    // カテゴリーIDに属する定型文の次のSortIndexを取得
    public static int nextSortIndex(Context context, long categoryId) {
        // Returns the larger of the row count and the highest sort_index in the category, so the
        // result is never below the count. With no rows, or a null cursor, it is 0. Example: three
        // rows with indexes 1, 2, 9 give 9, while three rows with 0, 1, 2 give 3.
        Uri uri = BaseSentenceProvider.sentencesUriForCategory(categoryId);
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[] {"sort_index"};
        Cursor c = resolver.query(uri, projection, null, null, null);
        if (c == null) return 0;
        int count = c.getCount();

        int maxSortIndex = count;
        int index = c.getColumnIndex("sort_index");
        c.moveToFirst();
        for (int i = 0; i < count; i++) {
            if (maxSortIndex < c.getInt(index)) {
                maxSortIndex = c.getInt(index);
            }
            c.moveToNext();
        }
        c.close();
        return maxSortIndex;
    }
    
    /**
     * Exchanges the sort_index of sentenceId with that of its neighbour in the cursor's row order
     * for the category: direction true takes the next row, false the previous. Returns false on a
     * null or empty cursor, on an id not in the category, or when the sentence is already at the
     * edge in that direction.
     */
    public static boolean swapSortIndex(Activity activity, long categoryId, long sentenceId, boolean direction) {
        Uri uri = BaseSentenceProvider.sentencesUri;
        
        Uri catigoryUri = BaseSentenceProvider.sentencesUriForCategory(categoryId);
        String[] projection = {"_id", "sort_index"};
        
        Cursor c = SystemUtils.queryContent(activity, catigoryUri, projection, null, null, null);
        if (c == null) return false;
        
        ContentValues values = new ContentValues();
        int indexId = c.getColumnIndex("_id");
        int indexSortIndex = c.getColumnIndex("sort_index");
        
        if (!c.moveToFirst()) {
            c.close();
            return false;
        }
        int count = c.getCount();
        
        for (int i = 0; i < count; i++) {
            long itemId = c.getLong(indexId);
            
            // 上下移動しようとしているアイテム
            if (sentenceId == itemId) {
                // 移動元
                int sortIndex0 = c.getInt(indexSortIndex);
                
                boolean moveToDest = direction ? c.moveToNext() : c.moveToPrevious();
                if (!moveToDest) {
                    // 隣にカーソルを動かせない
                    break;
                }
                
                // 入れ替え
                ContentResolver r = activity.getContentResolver();
                
                // The cursor now sits on the neighbour, so these reads take the neighbour's
                // values, while sortIndex0 holds the moving sentence's own value.
                int sortIndex = c.getInt(indexSortIndex);
                long id = c.getLong(indexId);
                
                // 移動先
                Uri idUri = Uri.withAppendedPath(uri, Long.toString(sentenceId));
                // One ContentValues is reused, and the second put replaces sort_index, so the
                // neighbour receives the original value. Example: a target at 3 and a next row at
                // 4 end as target 4 and neighbour 3.
                values.put("sort_index", sortIndex);
                r.update(idUri, values, null, null);
                
                // 移動元
                idUri = Uri.withAppendedPath(uri, Long.toString(id));
                values.put("sort_index", sortIndex0);
                r.update(idUri, values, null, null);
                
                c.close();
                return true;
            }
            
            c.moveToNext();
        }
        
        c.close();
        return false;
    }

    /**
     * dialogOkPosition indexes the category list with the current category excluded, in the order
     * the query returns. If no row is at that position nothing changes and currentCategoryId is
     * returned. Otherwise every checked sentence is moved to the chosen category, and that
     * category's id is returned.
     */
    static long moveToCategory(Activity activity, long currentCategoryId, int dialogOkPosition, long[] checkedItemIds) {
        ContentResolver resolver = activity.getContentResolver();
        Uri sentenceUri = BaseSentenceProvider.sentencesUri;
        
        ContentValues values = new ContentValues();
        
        Uri categoryUri = BaseSentenceProvider.categoriesUri;
        Cursor cursorCategory = SystemUtils.queryContent(activity, categoryUri, FixedFormContract.CATEGORY_PROJECTION, "_id <> " + currentCategoryId, null, null);
        boolean moveToPosition = cursorCategory.moveToPosition(dialogOkPosition);
        if (!moveToPosition) {
            cursorCategory.close();
            return currentCategoryId;
        }
        
        long selectedCategoryId = cursorCategory.getLong(cursorCategory.getColumnIndex("_id"));
        cursorCategory.close();

        int sort_index = FixedFormDb.nextSortIndex(activity, selectedCategoryId);

        for (long id : checkedItemIds) {
            Uri itemUri = Uri.withAppendedPath(sentenceUri, Long.toString(id));
            values.put("category", Long.valueOf(selectedCategoryId));
            // Pre-increment places moved sentences after the value nextSortIndex gives. If it
            // returns 5, three sentences get 6, 7 and 8 in array order.
            values.put("sort_index", ++sort_index);
            resolver.update(itemUri, values, null, null);
        }
        return selectedCategoryId;
    }

    public static boolean moveUp(Activity activity, long categoryId, long sentenceId) {
        // Passing false makes the sentence trade places with the previous row.
        return swapSortIndex(activity, categoryId, sentenceId, false);
    }

    public static boolean moveDown(Activity activity, long categoryId, long sentenceId) {
        // Passing true makes the sentence trade places with the next row.
        return swapSortIndex(activity, categoryId, sentenceId, true);
    }

}
