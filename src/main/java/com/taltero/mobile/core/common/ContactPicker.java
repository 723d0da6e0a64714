package com.taltero.mobile.core.common;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * Picks contacts.
 */
public interface ContactPicker {

    /**
     * Queries contacts.
     *
     * @param activity the activity that may render the contacts.
     * @param data     the intent by the call back.
     * @return the list of the queried contacts.
     */
    List queryContacts(Activity activity, Intent data);

    /**
     * Creates the intent to pick.
     *
     * @return the intent to pick.
     */
    Intent createPickIntent();
}
