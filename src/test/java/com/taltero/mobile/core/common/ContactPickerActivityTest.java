/*
 * Replaces the device contacts provider with a fixed one and starts the contact picker. The test
 * waits for the picker's delayed pick request and answers it with the contact's URI. It then
 * checks two lines in the resulting dialog and reads the joined text from the activity's result.
 * The provider answers by URI path alone: contact queries get one row, and any other path gets one
 * DATA1 value.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The contact picker lists the picked contact's name, address, phone and mail and returns the
 * checked lines joined by newlines.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerActivityTest {

    /** The contacts provider of the device, holding one contact. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection, arguments and sort order are ignored. A path starting with
         * /contacts gets contact 7 with its name and a has-phone flag of "1"; a path containing
         * postals gets the address, one containing phones gets the number, and any other path gets
         * the mail address.
         */
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            String path = uri.getPath();
            if (path.startsWith("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[] {"7", "山田太郎", "1"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Data.DATA1});
            c.addRow(new Object[] {path.contains("postals") ? "東京都千代田区1-1"
                    : path.contains("phones") ? "03-1234-5678" : "taro@example.com"});
            return c;
        }
        /**
         * Writes do nothing and return null or 0; the picker is only expected to read.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void returnsTheCheckedLines() throws Exception {
        // Registering under ContactsContract.AUTHORITY sends the picker's contact queries to this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Granting the permission up front lets the picker read contacts without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<ContactPickerActivity> controller = Robolectric.buildActivity(ContactPickerActivity.class).setup();
        ContactPickerActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // The pick intent goes out half a second after start.
        Thread.sleep(700);
        // The 700 ms wait leaves 200 ms over the half-second delay before the queued tasks are
        // run.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertNotNull(pick);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The four rows are name, address, phone and mail; clicking positions 0 and 2 checks the
        // name and the phone.
        assertEquals(4, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The checked lines are joined with a newline in list order, so the result is the name
        // followed by the number.
        assertEquals("山田太郎\n03-1234-5678", shadow.getResultIntent().getStringExtra("replace_key"));
    }
}
