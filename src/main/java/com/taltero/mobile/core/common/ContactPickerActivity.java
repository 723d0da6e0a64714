/*
 * Lets the user choose contact entries and returns the ones they tick, joined by newlines, as the
 * "replace_key" extra with RESULT_OK. onCreate may first ask for READ_CONTACTS (request code 1).
 * launchPicker then starts the picker's pick intent (request code 0) after a short delay.
 * onActivityResult turns the chosen data into strings with picker.queryContacts and shows them as
 * a multi-choice dialog. The labels and checked arrays run in parallel: showPickerDialog fills
 * them, the dialog updates them, and getSelectedText reads them, so they exist only after a
 * successful pick. Every dialog path ends by finishing the activity.
 */
package com.taltero.mobile.core.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ContactPickerActivity extends ThemedActivity {

    /**
     * Created in launchPicker and used again in onActivityResult to read the chosen contacts.
     */
    private ContactPicker picker;
    private String[] labels;
    private boolean[] checked;
    private boolean resultReceived = false;
    private final Handler handler = new Handler();

    /**
     * Example: labels [A, B, C] with checked [true, false, true] build "A\nC\n", and the trailing
     * newline is trimmed to "A\nC"; with nothing ticked the result is "".
     */
    private String getSelectedText() {
        StringBuilder sb = new StringBuilder();
        for(int i = 0, len = labels.length; i < len; i++) {
            if(checked[i]) {
                sb.append(labels[i]);
                sb.append("\n");
            }
        }
        String ret = sb.toString();
        if(ret.endsWith("\n")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    /**
     * No setResult is called, so the caller gets Android's default RESULT_CANCELED.
     */
    private void closeWithoutResult() {
        finish();
    }

    private void confirm() {
        final Intent data = new Intent();
        data.putExtra("replace_key", getSelectedText());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Opens this app's system details screen, where a permission refused for good can be granted
     * by hand.
     */
    private void openSettings() {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * A new picker is made on each call; the daemon timer waits 500 ms, then posts the launch to
     * the handler so startActivityForResult runs on the activity's thread.
     */
    private void launchPicker() {
        picker = new ContactPickerImpl();
        final Timer timer = new Timer(true);
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = picker.createPickIntent();
                            startActivityForResult(intent, 0);
                        } catch(ActivityNotFoundException e) {
                            // No app handles the pick intent, so an error dialog is shown; it
                            // finishes the activity when OK is pressed or it is dismissed.
                            showMessageDialog(R.string.contackpicker_err_not_found);
                        }
                    }
                });
            }
        };
        timer.schedule(task, 500L);
    }

    /**
     * When Android says a rationale should be shown, a non-cancelable explanation comes first and
     * OK triggers the request; otherwise the request is made right away.
     */
    private void checkPermission() {
        String perm = android.Manifest.permission.READ_CONTACTS;
        final boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
        if(shouldExplain) {
            AlertDialogBuilder.newBuilder(this)
                .setTitle(R.string.application_name)
                .setMessage(R.string.contackpicker_permission_confirm)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(ContactPickerActivity.this);
                    }
                })
                .setCancelable(false)
                .show();
        } else {
            requestPermission(this);
        }
    }

    private void requestPermission(Activity activity) {
        String[] perms = {android.Manifest.permission.READ_CONTACTS};
        // Must match the case 1 in onRequestPermissionsResult.
        int requestCode = 1;
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    /**
     * Copies the contact strings into fresh arrays with nothing ticked, replacing any from an
     * earlier pick; an empty list gives empty arrays and an empty result on OK.
     */
    private void showPickerDialog(List<String> items) {
        final int size = items.size();
        labels = new String[size];
        checked = new boolean[size];
        for(int i = 0; i < size; i++) {
            labels[i] = items.get(i);
            checked[i] = false;
        }
        AlertDialogBuilder.newBuilder(ContactPickerActivity.this)
            .setTitle(R.string.contackpicker_title)
            .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Keeps checked in step with the dialog, so getSelectedText sees the user's
                    // current choice.
                    checked[which] = isChecked;
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirm();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeWithoutResult();
                }
            })
            .show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ContactPickerActivity.this.finish();
                }
            });
    }

    private void showMessageDialog(int resid) {
        AlertDialogBuilder.newBuilder(ContactPickerActivity.this)
            .setTitle(resid)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ContactPickerActivity.this.finish();
                }
            })
            .show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ContactPickerActivity.this.finish();
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the pick request (code 0) is handled; on anything but RESULT_OK the activity
        // finishes without a result.
        if(requestCode == 0) {
            if(resultCode == RESULT_OK) {
                resultReceived = true;
                List<String> items = picker.queryContacts(this, data);
                showPickerDialog(items);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_picker);

        // The permission flow runs only when SystemUtils.hasDefaultImeSupport() is true; otherwise
        // the picker opens straight away.
        if(SystemUtils.hasDefaultImeSupport()) {
            if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager
                .PERMISSION_GRANTED) {
                checkPermission();
            } else {
                launchPicker();
            }
        } else {
            launchPicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            // The grant counts only when exactly one result came back and it is granted; the
            // picker then starts after the user confirms the notice.
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AlertDialogBuilder.newBuilder(this)
                    .setTitle(R.string.application_name)
                    .setMessage(R.string.contackpicker_permission_allow)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchPicker();
                        }
                    })
                    .setCancelable(false)
                    .show();
            } else {
                // On refusal, a true rationale flag means the user may still be asked again later,
                // so a notice is shown and the activity closes when it is dismissed.
                String perm = android.Manifest.permission.READ_CONTACTS;
                boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
                if(shouldExplain) {
                    AlertDialogBuilder.newBuilder(this)
                        .setTitle(R.string.application_name)
                        .setMessage(R.string.contackpicker_permission_disallow)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .show();
                } else {
                    // Permission denied with an option "don't ask again."
                    // The app's settings screen can be opened from the dialog.
                    AlertDialogBuilder.newBuilder(this)
                        .setTitle(R.string.application_name)
                        .setMessage(R.string.contackpicker_permission_neverask)
                        .setPositiveButton(R.string.contackpicker_permission_change, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openSettings();
                            }
                        })
                        .setNegativeButton(R.string.close, null)
                        .setCancelable(false)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .show();
                }
            }
            break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

}
