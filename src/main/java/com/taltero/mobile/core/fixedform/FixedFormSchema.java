/*
 * Builds and fills the two SQLite tables behind fixed-form text: categories, and sentences that
 * point to a category. createAndImport makes the tables and loads the bundled raw resource.
 * upgrade, for an older existing version, drops both tables and reloads that resource, so rows
 * added since are lost. createDefault leaves only one empty category. Import parses a line-based
 * text format inside one transaction.
 */
package com.taltero.mobile.core.fixedform;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public abstract class FixedFormSchema {
    static void createDefault(Context context, SQLiteDatabase db) {
        // A read-only database is returned as is, with nothing dropped or inserted.
        if(db.isReadOnly()) {
            return;
        }
        // Sentences are dropped before categories because their category column references
        // fixed_form_category.
        db.execSQL("DROP TABLE IF EXISTS fixed_form_sentence");
        db.execSQL("DROP TABLE IF EXISTS fixed_form_category");
        createTables(db);

        ContentValues values = new ContentValues();
        values.put("title", "未分類");
        values.put("sort_index", 0);
        // The fallback category is given id 1 explicitly rather than taking whatever rowid insert
        // would assign.
        values.put("_id", 1);
        db.insert("fixed_form_category", null, values);
    }

    private static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE fixed_form_category (_id INTEGER PRIMARY KEY,title TEXT,sort_index INTEGER);");
        db.execSQL("CREATE TABLE fixed_form_sentence (_id INTEGER PRIMARY KEY,category INTEGER REFERENCES fixed_form_category,title TEXT,content TEXT,sort_index INTEGER);");
    }
    
    static void rebuild(Context context, SQLiteDatabase db)
    {
		if(db.isReadOnly()) {
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS fixed_form_sentence");
		db.execSQL("DROP TABLE IF EXISTS fixed_form_category");
		createTables(db);
		importRawResource(context, db);
    }
    
    static void importRawResource(Context context, SQLiteDatabase db) {
    	InputStream is = null;
    	try {
    		is = context.getResources().openRawResource(R.raw.ffs);
    		importStream(context, db, is);
    	} finally {
    		if(is != null) {
    			try {
    				is.close();
    			} catch(IOException ex) {
    				//nop
    			}
    		}
    	}
    }
    
    // "!!<title>" starts a category; "?<title>#<n>" is a sentence followed by n content lines
    static void importStream(Context context, SQLiteDatabase db, InputStream is)
    {
        try {
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(is, "UTF-8"));
            String line;
            // Category sort_index counts up from 0 in file order, and sentence sort_index restarts
            // at 0 under each new category.
            int crtCategoryIndex = 0;
            int crtSentenceIndex = 0;
            // Sentences that appear before the first "!!" line are stored with category 0.
            long crtCategoryId = 0;
            db.beginTransaction();
            
            StringBuilder buf = new StringBuilder();
            while((line = reader.readLine()) != null) {
            	if(line.startsWith("!!")) {
            		ContentValues values = new ContentValues();
            	    values.put("title", line.substring(2));
            	    values.put("sort_index", crtCategoryIndex);
            	    // insert returns the new rowid, or -1 if the insert fails, and every later
            	    // sentence stores that value as its category.
            	    crtCategoryId = db.insert("fixed_form_category", null, values);
            	    crtCategoryIndex++;
            	    crtSentenceIndex = 0;
            	} else if(line.startsWith("?")) {
            		String header = line.substring(1);
            		// lastIndexOf lets a title contain '#': for "?Hello#World#2" the title is
            		// "Hello#World" and two content lines follow. A header with no '#' gives p =
            		// -1, so the whole header is parsed as the count.
            		int p = header.lastIndexOf('#');
            		int lineCount = Integer.parseInt(header.substring(p + 1));
            		ContentValues values = new ContentValues();
            		values.put("title", header.substring(0, p));
            		values.put("category", crtCategoryId);
            		buf.delete(0, buf.length());
            		for(int i = 0; i < lineCount; i++) {
            			// Content lines are consumed here, so a content line starting with "!!" or
            			// "?" is never treated as a header; end of input stops the loop with fewer
            			// lines.
            			String contentLine = reader.readLine();
            			if(contentLine == null) {
            				break;
            			}
            			buf.append(contentLine);
            			buf.append('\n');
            		}
            		// Removes the last '\n' so lines are joined rather than terminated: lines "a"
            		// and "b" are stored as "a\nb", and zero lines give "".
            		if(buf.length() > 0) {
            			buf.delete(buf.length() - 1, buf.length());
            		}
            		values.put("content", buf.toString());
            		values.put("sort_index", crtSentenceIndex);
            		db.insert("fixed_form_sentence", null, values);
            		crtSentenceIndex++;
            	}
            }
            // Reached only when the loop finishes without an exception; otherwise endTransaction
            // below rolls back every insert of this import.
            db.setTransactionSuccessful();
        } catch (IOException e) {
        	LogHelper.logWarningWithCause("DataUpdater#load", e
                    .getLocalizedMessage(), e);
        } finally {
        	if(is != null) {
        		try {
        			is.close();
        		} catch(IOException ex) {
        			//nop
        		}
        	}
        	db.endTransaction();
        }
    }

    public static void createAndImport(Context context, SQLiteDatabase db) {
        createTables(db);
        importRawResource(context, db);
    }

    public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion 0 means there was no earlier database, and equal or lower versions are
        // ignored, so only a real upgrade rebuilds.
        if(oldVersion > 0 && oldVersion < newVersion) {
            rebuild(context, db);
        }
    }
}
