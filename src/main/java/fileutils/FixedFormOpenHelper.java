/*
 * Opens "fixed_form.db" at schema version 1 and leaves creating, filling and upgrading its tables
 * to FixedFormSchema, passing along the stored Context.
 */
package fileutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taltero.mobile.core.fixedform.FixedFormSchema;

/**
 * Opens the fixed-form database; its tables are made and filled by FixedFormSchema.
 */
public class FixedFormOpenHelper extends SQLiteOpenHelper {

    /**
     * The Context is kept because onCreate and onUpgrade run later, on the first
     * getReadableDatabase or getWritableDatabase call, and not in the constructor.
     */
    private final Context context;

    public FixedFormOpenHelper(Context context) {
        super(context, "fixed_form.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        FixedFormSchema.createAndImport(context, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        FixedFormSchema.upgrade(context, db, oldVersion, newVersion);
    }
}
