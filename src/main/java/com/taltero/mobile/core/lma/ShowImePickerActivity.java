/*
 * Shows the system input method picker without a screen of its own. createIntent builds the launch
 * intent with an optional notification id, and onCreate cancels that notification, opens the
 * picker and finishes.
 */
package com.taltero.mobile.core.lma;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

public class ShowImePickerActivity extends Activity {

    public static Intent createIntent(Context context, int notificationId) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Intent intent = new Intent(context, ShowImePickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // An id of 0 is left out, and cancelNotification reads an absent extra as 0, so 0 means
        // there is no notification to cancel.
        if (notificationId != 0) {
            intent.putExtra("notificationIdKey", notificationId);
        }
        return intent;
    }

    private void cancelNotification() {
        if (getIntent().getExtras() != null) {
            int notificationId = getIntent().getExtras().getInt("notificationIdKey");
            if (notificationId != 0) {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(notificationId);
            }
        }
    }

    private void showImePicker() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, in which case no picker is shown but the activity
        // still finishes.
        if (inputMethodManager != null) {
            inputMethodManager.showInputMethodPicker();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cancelNotification();
        showImePicker();
        finish();
    }
}
