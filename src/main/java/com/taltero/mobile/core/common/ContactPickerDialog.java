/*
 * Shows a confirmation dialog before contact picking and reports the user's choice to the hosting
 * activity, but only when that activity implements ContactPickerCallback. On agree, the dialog
 * reads its checkbox; if the box is ticked, it stores false under the show-confirmation
 * preference. Because that preference defaults to true when unset, isConfirmRequired returns false
 * from then on. Pressing disagree and cancelling the dialog both lead to onDecline, and agreeing
 * leads to onAgree; an activity without the callback is not notified.
 */
package com.taltero.mobile.core.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;
import app.prefs.PrefReader;
import app.prefs.PrefWriter;

public class ContactPickerDialog
        extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = requireActivity();
        final AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(activity);
        builder.setTitle(R.string.contackpicker_title);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.contact_picker_confirm, null);
        builder.setView(view);
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checkbox is looked up when the button is clicked, so its state reflects the
                // user's final choice at that moment.
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                handleAgree(ContactPickerDialog.this, checkbox.isChecked());
            }
        });
        builder.setNegativeButton(R.string.notagree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleDisagree(ContactPickerDialog.this);
            }
        });
        return builder.create();
    }
    interface ContactPickerCallback {
        void onDecline();

        void onAgree();
    }

    /**
     * Returns true until the user agrees with the checkbox ticked, because an unset preference
     * reads as true.
     */
    static boolean isConfirmRequired(Context context) {
        PrefReader reader = new PrefReader(context);
        boolean showDialog = reader.getBoolean(R.string.pref_contact_picker_confirm_show,
                true);
        return showDialog;
    }

    private void notifyCancel() {
        FragmentActivity activity = requireActivity();
        if (activity instanceof ContactPickerCallback) {
            ContactPickerCallback callback = (ContactPickerCallback) activity;
            callback.onDecline();
        }
    }

    /**
     * The preference is committed before onAgree runs, so a callback that calls isConfirmRequired
     * already sees false.
     */
    private void applyAgreement(boolean checked) {
        if (checked) {
            LogHelper.logDebugMessage("isChecked");
            PrefWriter writer = new PrefWriter(requireContext());
            writer.putBoolean(R.string.pref_contact_picker_confirm_show, false);
            writer.commit();
        }
        FragmentActivity activity = requireActivity();
        if (activity instanceof ContactPickerCallback) {
            ContactPickerCallback callback = (ContactPickerCallback) activity;
            callback.onAgree();
        }
    }

    /**
     * Back presses or touches outside the dialog arrive here and are handled exactly like the
     * disagree button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        notifyCancel();
    }

    static void handleAgree(ContactPickerDialog dialog, boolean checked) {
        dialog.applyAgreement(checked);
    }

    static void handleDisagree(ContactPickerDialog dialog) {
        dialog.notifyCancel();
    }
}
