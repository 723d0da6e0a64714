/*
 * Stores dictionary entries from the cloud service in one SQLite table, contents, keyed by id. A
 * single shared instance, created by getInstance, owns a DatabaseHelper that builds the table and
 * rebuilds it when the stored schema moves from version 1 to 2. Reads go through getEntryList or
 * getEntryMap, which open the database, load every row ordered by priority and close it again.
 * Writes start with beginEdit, which opens a transaction and returns a DatabaseEditor; the caller
 * changes rows, calls commit to mark the transaction successful, then close to end it. The read
 * methods, beginEdit and each editor step all lock this instance, so they never interleave.
 */
package quatetix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import cloud.garrobex.DictionaryEntry;

import com.taltero.mobile.core.common.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public final class CloudDicDatabase {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CloudDicDatabase instance;
    private SQLiteOpenHelper helper;

    /**
     * Holds one open writable database with a running transaction; the handle is nulled by close,
     * after which every other step fails in checkOpen.
     */
    public class DatabaseEditor {
        private SQLiteDatabase database;

        private DatabaseEditor(SQLiteDatabase database) {
            this.database = database;
        }

        /**
         * Guards each editor step except close, turning use after close into an
         * IllegalStateException instead of a call on a released handle.
         */
        private void checkOpen() {
            if (this.database == null) {
                throw new IllegalStateException("Editor has already closed.");
            }
        }

        public DatabaseEditor clear() {
            DatabaseEditor databaseEditor;
            synchronized (CloudDicDatabase.this) {
                checkOpen();
                // A null where clause removes every row, but only inside the transaction, so the
                // rows come back unless commit runs before close.
                this.database.delete("contents", null, null);
                databaseEditor = this;
            }
            return databaseEditor;
        }

        /**
         * endTransaction keeps the changes only if commit was called earlier; otherwise everything
         * since beginEdit is rolled back. The handle is then closed and nulled so later steps fail
         * in checkOpen.
         */
        public void close() {
            synchronized (CloudDicDatabase.this) {
                this.database.endTransaction();
                this.database.close();
                this.database = null;
            }
        }

        public boolean deleteById(String id) {
            boolean deleted;
            synchronized (CloudDicDatabase.this) {
                checkOpen();
                // delete returns the number of removed rows; with id as primary key that is 0 or
                // 1, so false means no entry had this id.
                if (this.database.delete("contents", "id= ?", new String[]{id}) != 0) {
                    deleted = true;
                } else {
                    deleted = false;
                }
            }
            return deleted;
        }

        /**
         * REPLACE removes any row with the same id before inserting, so this one call serves both
         * for new entries and for overwriting; it returns false only when replace reports -1.
         */
        public boolean replaceEntry(DictionaryEntry entry) {
            boolean replaced = true;
            synchronized (CloudDicDatabase.this) {
                checkOpen();
                ContentValues replaceValues = new ContentValues(10);
                replaceValues.put("id", entry.getId());
                replaceValues.put("code", Integer.valueOf(entry.getResultCode()));
                replaceValues.put("title", entry.getTitle());
                replaceValues.put("description", entry.getDescription());
                replaceValues.put("copyright", entry.getCopyright());
                replaceValues.put("url", entry.getUrl());
                replaceValues.put("priority", Integer.valueOf(entry.getPriority()));
                replaceValues.put("count", Integer.valueOf(entry.getCount()));
                // The boolean is stored as 1 or 0, which readEntry turns back into a boolean with
                // getInt(8) != 0.
                replaceValues.put("learn", Boolean.valueOf(entry.isLearnable()));
                // The entry's position is kept in the force column and handed back as the last
                // constructor argument by readEntry.
                replaceValues.put("force", Integer.valueOf(entry.getPosition()));
                if (this.database.replace("contents", null, replaceValues) == -1) {
                    replaced = false;
                }
            }
            return replaced;
        }

        public boolean updatePriority(String id, int priority) {
            boolean result;
            synchronized (CloudDicDatabase.this) {
                checkOpen();
                boolean updated = true;
                ContentValues values = new ContentValues(1);
                values.put("priority", Integer.valueOf(priority));
                // update returns the number of matched rows; 0 means no entry has this id, and no
                // row is inserted in that case.
                if (this.database.update("contents", values, "id= ?", new String[]{id}) == 0) {
                    updated = false;
                }
                result = updated;
            }
            return result;
        }

        public void commit() {
            synchronized (CloudDicDatabase.this) {
                checkOpen();
                // Only marks the transaction; the data is kept when close ends it.
                this.database.setTransactionSuccessful();
            }
        }
    }

    static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // SQLiteOpenHelper compares version 2 with the version stored in clouddic.db to decide
            // between onCreate, onUpgrade or neither.
            super(context, "clouddic.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.beginTransaction();
            try {
                database.execSQL("CREATE TABLE contents (id TEXT PRIMARY KEY, code INTEGER,title TEXT, description TEXT, copyright TEXT, url TEXT, priority INTEGER, count INTEGER, learn INTEGER DEFAULT 1, force INTEGER)");
                database.setTransactionSuccessful();
            } catch (SQLiteException cause) {
                LogHelper.logWarningWithCause("CloudDic", "DB creation was failed.", cause);
            } finally {
                database.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Only the step from 1 to 2 is handled; dropping the table discards every stored
            // entry, so the table starts empty. Any other version pair leaves the schema
            // untouched.
            if (oldVersion == 1 && newVersion == 2) {
                database.beginTransaction();
                try {
                    database.execSQL("DROP TABLE contents");
                    database.execSQL("CREATE TABLE contents (id TEXT PRIMARY KEY, code INTEGER,title TEXT, description TEXT, copyright TEXT, url TEXT, priority INTEGER, count INTEGER, learn INTEGER DEFAULT 1, force INTEGER)");
                    database.setTransactionSuccessful();
                } catch (SQLiteException cause) {
                    LogHelper.logWarningWithCause("CloudDic", "DB creation was failed.", cause);
                } finally {
                    database.endTransaction();
                }
            }
        }
    }

    private CloudDicDatabase(Context context) {
        this.helper = new DatabaseHelper(context.getApplicationContext());
    }

    public static synchronized CloudDicDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so the long-lived instance does not keep a
            // shorter-lived Context alive.
            instance = new CloudDicDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null instead of throwing; both read methods treat null as an unreadable database.
     */
    private SQLiteDatabase openReadable() {
        try {
            return this.helper.getReadableDatabase();
        } catch (SQLiteException cause) {
            LogHelper.logErrorTagged("CloudDic", "Can't read db by editing.");
            return null;
        }
    }

    private DictionaryEntry readEntry(Cursor cursor) {
        return new DictionaryEntry(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8) != 0, cursor.getInt(9));
    }

    /**
     * Returns null when the writable database cannot be opened or the transaction cannot start,
     * closing a handle that was already obtained. Callers must check for null and end every editor
     * they get with close.
     */
    public synchronized DatabaseEditor beginEdit() {
        SQLiteDatabase database = null;
        try {
            database = this.helper.getWritableDatabase();
            database.beginTransaction();
            return new DatabaseEditor(database);
        } catch (SQLiteException cause) {
            LogHelper.logWarningTagged("CloudDic", "Can't create Editor on editing by other Editor.");
            if (database != null) {
                database.close();
            }
            return null;
        }
    }

    /**
     * Returns null when the database cannot be read. Entries are keyed by id; the HashMap does not
     * keep the query's priority order.
     */
    public synchronized HashMap getEntryMap() {
        SQLiteDatabase database = openReadable();
        if (database == null) {
            return null;
        }
        HashMap<String, DictionaryEntry> contents = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM contents ORDER BY priority", null);
            while (cursor.moveToNext()) {
                DictionaryEntry entry = readEntry(cursor);
                contents.put(entry.getId(), entry);
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
            throw th;
        }
        cursor.close();
        database.close();
        return contents;
    }

    /**
     * Entries come back in ascending priority; an empty table gives an empty list, an unreadable
     * database gives null.
     */
    public synchronized ArrayList getEntryList() {
        SQLiteDatabase database = openReadable();
        if (database == null) {
            LogHelper.logWarningTagged("CloudDic", "database missing");
            return null;
        }
        ArrayList<DictionaryEntry> contents = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM contents ORDER BY priority", null);
            while (cursor.moveToNext()) {
                contents.add(readEntry(cursor));
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
            throw th;
        }
        cursor.close();
        database.close();
        return contents;
    }
}
