/*
 * Keeps the TorviLix dictionary states in one SQLite table, "dics", keyed by id, behind a single
 * instance built from the application context. A writer calls beginTransaction, then any of
 * delete, save or clear, then commit, and must call close in every case. A reader calls load,
 * which rebuilds the rows as DicStateItems in state 2, ordered by priority. beginTransaction and
 * load hold the instance lock, and close takes the same lock to close the database, so opening and
 * closing never overlap.
 */
package sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.taltero.mobile.core.common.LogHelper;

import java.util.ArrayList;

/**
 * Process-wide store of the TorviLix dictionary states, written through one transaction at a time.
 */
public final class DicStorage {
    /**
     * Created by the first getInstance call and never reset, so every caller shares one helper.
     */
    private static DicStorage instance;
    private final SQLiteOpenHelper helper;

    /**
     * One write transaction. Changes persist only if commit() runs before close().
     */
    public final class Transaction {
        /**
         * Closed by close(), so a Transaction is single use.
         */
        private final SQLiteDatabase database;

        private Transaction(SQLiteDatabase database) {
            this.database = database;
        }

        /**
         * An id that is not stored matches no row and changes nothing.
         */
        public void delete(String id) {
            database.delete("dics", "id = ?", new String[]{id});
        }

        /**
         * replace inserts the row, or overwrites the row with the same primary-key id, so saving
         * one id twice leaves the last values. The item's state is not stored, which is why load
         * gives every row state 2.
         */
        public void save(DicStateItem item) {
            final ContentValues values = new ContentValues(7);
            values.put("id", item.getContentId());
            values.put("name", item.getName());
            values.put("url", item.getUrl());
            values.put("label", item.getLabel());
            values.put("enabled", item.isEnabled() ? 1 : 0);
            values.put("priority", item.getPriority());
            values.put("revision", item.getRevision());
            database.replace("dics", null, values);
        }

        /**
         * Returns this so a full rewrite can chain clear() into its saves.
         */
        public Transaction clear() {
            database.delete("dics", null, null);
            return this;
        }

        /**
         * Only marks success; nothing is written until close() ends the transaction, and without
         * this call close() rolls every change back.
         */
        public void commit() {
            database.setTransactionSuccessful();
        }

        public void close() {
            database.endTransaction();
            // Shares the lock of beginTransaction and load, so the database is not closed while
            // another caller is opening it.
            synchronized (DicStorage.this) {
                database.close();
            }
        }
    }

    private DicStorage(Context context) {
        this.helper = new SQLiteOpenHelper(context, "torvilix.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE dics (id TEXT PRIMARY KEY, name TEXT, url TEXT, label TEXT,"
                        + " enabled INTEGER, priority INTEGER, revision INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DicStorage getInstance(Context context) {
        // The application context is kept so the instance does not hold on to an activity.
        if (instance == null) {
            instance = new DicStorage(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null when the database cannot be opened.
     */
    public synchronized Transaction beginTransaction() {
        try {
            // The first open creates the table through onCreate.
            final SQLiteDatabase database = helper.getWritableDatabase();
            database.beginTransaction();
            return new Transaction(database);
        } catch (SQLiteException e) {
            LogHelper.logWarningTagged("TorviLix", "Can't open the dictionary states.");
            // Callers must check for null before using the transaction.
            return null;
        }
    }

    /**
     * The stored dictionaries in list order, each in state 2; null when the database cannot be
     * read.
     */
    public synchronized ArrayList load() {
        final SQLiteDatabase database;
        try {
            database = helper.getReadableDatabase();
        } catch (SQLiteException e) {
            // SyncFetcher and SyncReceiver both turn this null into status 6.
            return null;
        }
        final ArrayList items = new ArrayList();
        try (Cursor c = database.rawQuery(
                "SELECT id, name, url, label, enabled, priority, revision FROM dics ORDER BY priority", null)) {
            while (c.moveToNext()) {
                // The column indices follow the SELECT list: 0 id, 1 name, 2 url, 3 label, 4
                // enabled, 5 priority, 6 revision. Any nonzero enabled value reads as checked.
                final DicRecord record = new DicRecord(c.getInt(4) != 0, c.getString(0), c.getString(1),
                        c.getString(2), c.getString(3), c.getInt(5));
                items.add(new DicStateItem(record, 2, c.getInt(6)));
            }
        } finally {
            // Runs even if reading a row throws, so the database is not left open.
            database.close();
        }
        return items;
    }
}
