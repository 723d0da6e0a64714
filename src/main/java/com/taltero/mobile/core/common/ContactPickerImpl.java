/*
 * Reads a picked contact from the URI returned in a pick result and flattens its details into one
 * list of strings. queryContacts walks the rows at that URI and, for each row, appends the display
 * name, then every postal address, every phone number (only when the row says it has one) and
 * every email. It finds those by querying the matching data table for the row's contact ID.
 * createPickIntent builds the request whose result supplies that URI. Entries carry no field
 * markers, so their kind is known only from their position in the list.
 */
package com.taltero.mobile.core.common;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides contact queries.
 */
public class ContactPickerImpl implements ContactPicker {

    /**
     * Queries contacts.
     *
     * @param activity the activity that may render the contacts.
     * @param data     the intent by the call back.
     * @return the list of the queried contacts.
     */
    @Override
    public List queryContacts(final Activity activity, final Intent data) {
        // Per contact row, entries are appended in the order name, addresses, phones, emails, and
        // each helper skips null values.
        final ArrayList contacts = new ArrayList<String>();
        Cursor cursor = null;
        try {
            // data.getData() is the contact URI from the pick result; with every other argument
            // null, all columns are returned, which must include _ID, DISPLAY_NAME and
            // HAS_PHONE_NUMBER for the reads below.
            cursor = SystemUtils.queryContent(activity, data.getData(), null, null, null, null);
            while (cursor.moveToNext()) {
                // This _ID is the single selection argument for each helper's CONTACT_ID = ?
                // query.
                final String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                addDisplayName(cursor, contacts);
                addPostalAddresses(activity, id, contacts);
                final String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // The column comes back as the string "1" when the contact has numbers; any other
                // value skips the phone query entirely.
                if (hasPhone.equalsIgnoreCase("1")) {
                    addPhoneNumbers(activity, id, contacts);
                }
                addEmails(activity, id, contacts);
            }
        } finally {
            // Closing in finally releases the cursor even when a helper throws part way through
            // the loop.
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * Creates the intent to pick.
     *
     * @return the intent to pick.
     */
    @Override
    public Intent createPickIntent() {
        // The intent targets the whole contacts table; the result's data URI then names one
        // contact row, which queryContacts reads.
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    /**
     * Appends the formatted address from StructuredPostal.DATA for each postal row of this contact
     * ID, so a contact with home and work addresses adds two entries.
     */
    protected void addPostalAddresses(final Activity activity, final String id, final List contacts) {
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[]{id},
                    null);
            while (cursor.moveToNext()) {
                final String address = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
                if (address != null) {
                    contacts.add(address);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same pattern for email rows: one entry per stored address, null values skipped.
     */
    protected void addEmails(final Activity activity, final String id, final List contacts) {
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
            while (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                final String email = cursor.getString(columnIndex);
                if (email != null) {
                    contacts.add(email);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads from the caller's current row without moving it; getColumnIndexOrThrow throws
     * IllegalArgumentException if the column is absent, whereas the getColumnIndex calls elsewhere
     * return -1.
     */
    protected void addDisplayName(Cursor cursor, List contacts) {
        int columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME);
        final String displayName = cursor.getString(columnIndex);
        if (displayName != null) {
            contacts.add(displayName);
        }
    }

    /**
     * Adds one entry per phone row of the contact; queryContacts calls it only when
     * HAS_PHONE_NUMBER is "1".
     */
    protected void addPhoneNumbers(final Activity activity, final String id, final List contacts) {
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
            while (cursor.moveToNext()) {
                final String phoneNumber = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                if (phoneNumber != null) {
                    contacts.add(phoneNumber);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
