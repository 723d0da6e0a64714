/*
 * Preference entry that opens the download dictionary settings screen, optionally after a
 * confirmation dialog. On each click it reads a boolean preference, which defaults to true, to
 * decide whether to show the dialog. Confirming with the dialog's checkbox ticked stores false, so
 * later clicks go straight to the settings screen.
 */
package com.taltero.mobile.core.dldic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

public final class DownloadDictionaryPreference extends Preference {

    /**
     * Holds the inflated dialog layout so the OK handler can read its checkbox; it is set only
     * when the dialog is shown, which is the only path that reaches saveConfirmSkip.
     */
    private View dialogView;

    public DownloadDictionaryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (readShowConfirm()) {
                        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(getContext());
                        builder.setTitle(R.string.dldic_settings_label);
                        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dldic_confirm, null);
                        builder.setView(dialogView);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveConfirmSkip();
                                startSettingsActivity();
                            }
                        });
                        // Cancel only closes the dialog and leaves the preference unchanged, so
                        // the dialog appears again on the next click.
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    } else {
                        startSettingsActivity();
                    }
                    // Returning false leaves the click unconsumed by this listener.
                    return false;
                }
            });
    }

    private void saveConfirmSkip() {
        CheckBox checkBox = (CheckBox)dialogView.findViewById(R.id.checkbox);
        if (checkBox.isChecked()) {
            Context context = getContext();
            String key = context.getResources().getString(R.string.pref_dic_download_show_confirm);
            // commit writes synchronously, so the very next click already reads false and skips
            // the dialog.
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putBoolean(key, false).commit();
        }
    }

    private boolean readShowConfirm() {
        Context context = getContext();
        String key = context.getResources().getString(R.string.pref_dic_download_show_confirm);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A missing key counts as true, so the dialog is shown until the user opts out.
        boolean showDialog = prefs.getBoolean(key, true);
        return showDialog;
    }

    private void startSettingsActivity() {
        Context context = getContext();
        Intent intent = new Intent(context, DownloadDictionarySettings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
