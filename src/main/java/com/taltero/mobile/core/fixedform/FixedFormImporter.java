/*
 * Imports fixed-form sentences from a UTF-8 text stream into the content provider, recording
 * counts and error messages for the caller. importStream drives the steps in a fixed order.
 * parseStream fills the in-memory category map, and an optional overwrite then wipes stored data.
 * trimToLimits drops entries that already exist or exceed the category and sentence caps. New
 * categories are bulk-inserted before sentences so that the sentences can be matched to category
 * ids. The categoryTitles list and categories map are shared between these steps, and no field is
 * reset between calls.
 */
package com.taltero.mobile.core.fixedform;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welralin.atokmobile2.pv.service.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.ListIterator;

public class FixedFormImporter {
    /**
     * Category names still to be created, in parse order; names already stored are removed from
     * this list in trimToLimits.
     */
    private ArrayList<String> categoryTitles = new ArrayList<String>();
    /**
     * Parsed categories keyed by name; their insertion order decides which categories are dropped
     * when a limit is exceeded.
     */
    private LinkedHashMap<String, FixedFormCategory> categories = new LinkedHashMap<String, FixedFormCategory>();
    /**
     * Localized messages, each followed by the offending line or by the first dropped name.
     */
    private ArrayList<String> errors = new ArrayList<String>();
    /**
     * Counts title and content pairs skipped because an equal pair already exists, either earlier
     * in the stream or in the provider.
     */
    private int duplicateCount = 0;
    private int insertedCategoryCount = 0;
    private int insertedSentenceCount = 0;
    
    /**
     * Reconciles the parsed data with stored data. It removes stored names from categoryTitles and
     * drops parsed sentences equal to stored ones in the same-named category. It then enforces at
     * most 100 categories and 1000 sentences, counting both stored and parsed entries. If the
     * category query yields null it returns at once, and if a sentence query does it stops
     * partway, so neither limit is applied.
     */
    private void trimToLimits(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursorCategory = resolver.query(BaseSentenceProvider.categoriesUri, FixedFormContract.CATEGORY_PROJECTION, null, null, null);
        if (cursorCategory == null) return;
        
        boolean trimSlipSentence = false;
        int totalSentenceCount = 0;
        
        cursorCategory.moveToFirst();
        int categoryCount = cursorCategory.getCount();
        int titleIndex = cursorCategory.getColumnIndex("title");
        while (!cursorCategory.isAfterLast()) {
            String categoryMName = cursorCategory.getString(titleIndex);
            if (categoryTitles.contains(categoryMName)) {
                // 既存のカテゴリーと同じ名前の場合、新規登録の対象から外す
                categoryTitles.remove(categoryMName);
            }

            Uri thisSentenceUri = BaseSentenceProvider.sentencesUriForCategory(cursorCategory.getLong(cursorCategory.getColumnIndex("_id")));
            Cursor cursorSentence = resolver.query(thisSentenceUri, FixedFormContract.SENTENCE_PROJECTION, null, null, null);
            if (cursorSentence == null) {
                cursorCategory.close();
                return;
            }
            
            cursorSentence.moveToFirst();
            
            // Every stored sentence counts toward the 1000 limit, whether or not its category is
            // in the import.
            totalSentenceCount += cursorSentence.getCount();
            
            FixedFormCategory oneDefinedCategory = categories.get(categoryMName);
            if (oneDefinedCategory != null) {
                int sentenceTitleIndex = cursorSentence.getColumnIndex("title");
                int sentenceIndex = cursorSentence.getColumnIndex("content");

                while (!cursorSentence.isAfterLast()) {
                    String name = cursorSentence.getString(sentenceTitleIndex);
                    String oneDefinedContent = cursorSentence.getString(sentenceIndex);
                    
                    // Removing on a match shifts later entries down, and the loop keeps going, so
                    // each stored pair removes at most one parsed copy.
                    int indexOf = oneDefinedCategory.indexOf(name, oneDefinedContent);
                    if (indexOf != -1) {
                        // 既存の定型とname、contentが一致しているので、重複
                        duplicateCount++;
                        oneDefinedCategory.remove(indexOf);
                    }
                    cursorSentence.moveToNext();
                }
            }
            cursorSentence.close();

            cursorCategory.moveToNext();
        }
        cursorCategory.close();
        
        // Stored count plus parsed count minus 100, where parsed categories that share a stored
        // name count in both. Example: 95 stored and 8 parsed give 3, so index is 5. The keys at
        // positions 5, 6 and 7 are dropped, and the error names the one at 5.
        int overKeyCount = categoryCount + categories.size() - 100;
        if (overKeyCount > 0) {
            int definedCategoryCount = categories.size();
            int index = definedCategoryCount - overKeyCount;
            String[] newDefinedCategoryList = categories.keySet().toArray(new String[definedCategoryCount]);
            
            String errorMsg = context.getString(R.string.err_category_max) + context.getString(R.string.err_category_max_desc) + "\n" + newDefinedCategoryList[index];
            errors.add(errorMsg);
            
            while (index < definedCategoryCount) {
                String categoryName = newDefinedCategoryList[index];
                // mapからも削除する
                categories.remove(categoryName);
                if (categoryTitles.contains(categoryName)) {
                    categoryTitles.remove(categoryName);
                }
                index++;
            }
        }
        
        // Snapshot of the keys, so categories can be removed from the map while walking them.
        String[] remainingDefinedCategoryList = categories.keySet().toArray(new String[categories.size()]);
        for (int i = 0; i < remainingDefinedCategoryList.length; i++) {
            if (trimSlipSentence) {
                // 上限を超えた後のカテゴリーの定型は取り込まない
                categories.remove(remainingDefinedCategoryList[i]);
                continue;
            }
            
            FixedFormCategory category = categories.get(remainingDefinedCategoryList[i]);
            // The running total adds each category's sentences in map order, after all stored
            // ones.
            totalSentenceCount += category.size2();
            
            int overflow = totalSentenceCount - 1000;
            if (overflow > 0) {
                // Example: 990 stored plus a category of 15 gives 1005 and an overflow of 5. That
                // leaves 10 sentences, and the error names the title at index 10, the first one
                // dropped. Once a category overflows, every later category is removed whole.
                int leftSentence = category.size2() - overflow;
                if (leftSentence < 0) {
                    leftSentence = 0;
                }
                
                String errorMsg = context.getString(R.string.err_sentence_max) + context.getString(R.string.err_sentence_max_desc) + "\n" + FixedFormCategory.getTitles(category).get(leftSentence);
                errors.add(errorMsg);
                category.truncate(leftSentence);
                
                trimSlipSentence = true;
            }
        }
    }

    /**
     * Builds one row per name left in categoryTitles, so only categories absent from the provider
     * are created.
     */
    private ContentValues[] buildCategoryValues(Context context) {
        ContentValues[] contentValues = new ContentValues[categoryTitles.size()];
        int i = 0;
        for (String title : categoryTitles) {
            ContentValues values = new ContentValues();
            values.put("title", title);
            contentValues[i++] = values;
        }
        return contentValues;
    }

    /**
     * Queries categories again after their insertion, so each parsed category, new or existing, is
     * matched by title to its row id. Returns null if that query does.
     */
    private ContentValues[] buildSentenceValues(Context context) {
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        ContentResolver resolver = context.getContentResolver();
        
        Cursor cursorCategory = resolver.query(BaseSentenceProvider.categoriesUri, FixedFormContract.CATEGORY_PROJECTION, null, null, null);
        if (cursorCategory == null) return null;
        
        cursorCategory.moveToFirst();
        
        int titleIndex = cursorCategory.getColumnIndex("title");
        
        while (!cursorCategory.isAfterLast()) {
            String name = cursorCategory.getString(titleIndex);

            // 登録先のカテゴリーID
            Long categoryId = cursorCategory.getLong(cursorCategory.getColumnIndex("_id"));

            FixedFormCategory fixedFormCategory = categories.get(name);
            if (fixedFormCategory != null) {
                // 定型リストのサイズ
                int sentenceCount = FixedFormCategory.getTitles(fixedFormCategory).size();

                // nextSortIndex
                int sort_index = FixedFormDb.nextSortIndex(context, categoryId);

                for (int i = 0; i < sentenceCount; i++) {
                    ContentValues value = new ContentValues();
                    value.put("title", (String) FixedFormCategory.getTitles(fixedFormCategory).get(i));
                    value.put("content", (String) FixedFormCategory.getContents(fixedFormCategory).get(i));
                    value.put("category", categoryId);
                    value.put("sort_index", sort_index++);
                    values.add(value);
                }
            }

            cursorCategory.moveToNext();
        }
        
        cursorCategory.close();
        return values.toArray(new ContentValues[values.size()]);
    }

    /**
     * Reads the stream line by line. A "!!" line closes the current category through addCategory
     * and opens a new one. A "?title#N" line defines a sentence whose content is the next N lines.
     * Lines starting with "//" and empty lines are skipped, and every other line is recorded as an
     * error. Sentences before any "!!" line are never stored, because addCategory ignores a null
     * name.
     */
    private void parseStream(InputStream input, Context context) throws IOException {
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(input, "UTF-8"));
        StringBuilder contentBuilder = new StringBuilder();

        String categoryName = null;
        FixedFormCategory currentCategory = null;

        while (true) {
            String line = reader.readLine();
            if (line == null) break;

            if (line.startsWith("!!")) {
                // カテゴリー名
                // 既存カテゴリとnameが一致する場合、同じ名前の直前リストと統合
                addCategory(categoryName, currentCategory);
                
                categoryName = line.substring(2);
                // A bare "!!" line is given the fixed fallback name instead of an empty key.
                if (categoryName.length() <= 0) {
                    categoryName = "未分類";
                }
                currentCategory = new FixedFormCategory();

                continue;
            }
            
            if (line.startsWith("?")) {
                // 定型
                try {
                    String definition = line.substring(1);
                    // The last '#' splits the title from the count, so titles may themselves
                    // contain '#'. Without any '#' the index is -1, and the substring below
                    // throws, which is handled as a malformed header.
                    int titleLastHashIndex = definition.lastIndexOf('#');
                    
                    String title = definition.substring(0, titleLastHashIndex);
                    if (title.length() == 0) {
                        // 不正な定義だから無視する
                        String errorMsg = context.getString(R.string.err_title_length_min) + "\n" + line;
                        errors.add(errorMsg);
                        continue;
                    }
                    
                    if (title.length() > 30) {
                        // 30文字で区切り、タイトルとする
                        title = title.substring(0, 30);
                    }

                    // 行数
                    int contentLines = Integer.parseInt(definition.substring(titleLastHashIndex + 1));
                    
                    // Content lines are joined with '\n', and a count of 0 or less reads none. If
                    // the stream ends early the loop stops with fewer lines. Example: header
                    // "?greet#2" followed by "Hi" and "there" gives "Hi\nthere".
                    contentBuilder.delete(0, contentBuilder.length());
                    for (int i = 0; i < contentLines; i++) {
                        String contentLine = reader.readLine();
                        if (contentLine == null) break;
                        contentBuilder.append(contentLine);
                        contentBuilder.append('\n');
                    }
                    
                    // 最後の改行を削除
                    if (contentBuilder.length() > 0) {
                        contentBuilder.delete(contentBuilder.length() - 1, contentBuilder.length());
                    }
                    String content = contentBuilder.toString();
                    if (TextUtils.isEmpty(content.trim())) {
                        // 内容が空ならタイトルを内容とする
                        content = title;
                    }
                    
                    if (currentCategory == null) {
                        currentCategory = new FixedFormCategory();
                    }
                    
                    // Duplicates are checked only within the current block; blocks that share a
                    // name are merged later in addCategory.
                    int indexOf = currentCategory.indexOf(title, content);
                    if (indexOf != -1) {
                        // 既存の定型とnameとcontentが一致する場合、重複
                        duplicateCount++;
                        continue;
                    }
                    
                    currentCategory.add(title, content);
                } catch (NumberFormatException e) {
                    // 不正な定義だから無視する
                    String errorMsg = context.getString(R.string.err_ffs_number_incorrect) + "\n" + line;
                    errors.add(errorMsg);
                } catch (IndexOutOfBoundsException e) {
                    // 不正な定義だから無視する
                    String errorMsg = context.getString(R.string.err_ffs_incorrect) + "\n" + line;
                    errors.add(errorMsg);
                }
                continue;
            }

            // ファイルの1行にコメント文字ではじまる行（コメント行）がある場合これを無視する
            if (line.startsWith("//")) continue;

            if (TextUtils.isEmpty(line)) continue;

            // それ以外の行で、定型あるいは!!ではじまっていない行が存在する場合、それを無視する
            String errorMsg = context.getString(R.string.err_pass_sentence) + "\n" + line;
            errors.add(errorMsg);
        }
        
        // Flushes the final category, which no later "!!" line closes.
        addCategory(categoryName, currentCategory);
    }

    /**
     * Stores a finished category. If the name was seen earlier, the earlier entries are appended
     * after the current ones, skipping equal pairs. The name is then removed and re-added, so it
     * moves to the end of both the map and categoryTitles.
     */
    private void addCategory(String categoryName, FixedFormCategory currentCategory) {
        if (categoryName == null) return;
        
        if (categories.containsKey(categoryName)) {
            duplicateCount += currentCategory.mergeFrom(categories.get(categoryName));

            // 同じ名前の直前カテゴリは削除
            categories.remove(categoryName);
            categoryTitles.remove(categoryName);
        }
        
        categories.put(categoryName, currentCategory);
        categoryTitles.add(categoryName);
    }
    
    public int getInsertedCategoryCount() {
        return insertedCategoryCount;
    }
    
    public int getErrorCount() {
        return errors.size();
    }
    
    public String getError(int index) {
        // index must be from 0 to getErrorCount() minus one.
        return errors.get(index);
    }

    public int getInsertedSentenceCount() {
        return insertedSentenceCount;
    }
    
    public int getDuplicateCount() {
        return duplicateCount;
    }

    /**
     * The overwrite update must run before trimToLimits, so the limits and duplicate checks see
     * the state after the wipe. Categories must be inserted before buildSentenceValues looks up
     * their ids. An IOException while reading propagates before anything is written to the
     * provider.
     */
    public void importStream(InputStream input, Context context, boolean overwrite) throws IOException {
        parseStream(input, context);

        ContentResolver resolver = context.getContentResolver();
        
        // 上書きの場合、すべての定型をDELETE
        if (overwrite) {
            Uri deleteUri = BaseSentenceProvider.importUri;
            resolver.update(deleteUri, null, null, null);
        }
        
        // 各種上限チェック
        trimToLimits(context);
        
        // カテゴリ登録
        ContentValues[] categoryValues = buildCategoryValues(context);
        insertedCategoryCount = resolver.bulkInsert(BaseSentenceProvider.categoriesUri, categoryValues);
        
        // 定型登録
        ContentValues[] sentenceValues = buildSentenceValues(context);
        // Sentence rows go to the sentences URI with id 0 appended, and each row carries its own
        // category column.
        Uri uri = ContentUris.withAppendedId(BaseSentenceProvider.sentencesUri, 0);
        insertedSentenceCount = resolver.bulkInsert(uri, sentenceValues);
    }
    
    /**
     * Holds one category's sentences as two parallel lists, in which the same index pairs a title
     * with its content.
     */
    class FixedFormCategory {
        private ArrayList<String> sentenceTitles = new ArrayList<String>();
        private ArrayList<String> sentenceContents = new ArrayList<String>();
        
        static ArrayList getContents(FixedFormCategory category) {
            return category.sentenceContents;
        }

        static ArrayList getTitles(FixedFormCategory category) {
            return category.sentenceTitles;
        }
        
        public void add(String title, String content) {
            sentenceTitles.add(title);
            sentenceContents.add(content);
        }
        
        /**
         * Appends the other category's pairs that are not already present and returns how many
         * were skipped as duplicates; this category's own entries stay first.
         */
        public int mergeFrom(FixedFormCategory category) {
            int duplicateCount = 0;
            for (int i = 0; i < category.size2(); i++) {
                String title = category.sentenceTitles.get(i);
                String content = category.sentenceContents.get(i);
                int indexOf = indexOf(title, content);
                if (indexOf != -1) {
                    // 既存の定型とnameとcontentが一致しているので、重複
                    duplicateCount++;
                    continue;
                }
                add(title, content);
            }
            return duplicateCount;
        }

        /**
         * @return 定型リストのサイズ
         */
        public int size2() {
            return sentenceTitles.size();
        }
        
        /**
         * @return タイトルと内容が一致する定型リストのインデックス。タイトルと内容の両方に一致するものがなければ-1
         */
        public int indexOf(String title, String content) {
            // Only the first entry with this title is compared, so a pair whose title appears
            // earlier with other content yields -1.
            int index = sentenceTitles.indexOf(title);
            if (index == -1) return -1;
            
            String sentence = sentenceContents.get(index);
            if (sentence.equals(content)) return index;
            
            return -1;
        }

        public void remove(int index) {
            sentenceTitles.remove(index);
            sentenceContents.remove(index);
        }
        
        public void truncate(int leftSentenceSize) {
            // Keeps the first leftSentenceSize entries of both lists and removes the rest; the
            // size must be between 0 and size2().
            ListIterator<String> listTitleIterator = sentenceTitles.listIterator(leftSentenceSize);
            ListIterator<String> listContentIterator = sentenceContents.listIterator(leftSentenceSize);
            while (listTitleIterator.hasNext()) {
                listTitleIterator.next();
                listTitleIterator.remove();
            }
            while (listContentIterator.hasNext()) {
                listContentIterator.next();
                listContentIterator.remove();
            }
        }
    }
}
