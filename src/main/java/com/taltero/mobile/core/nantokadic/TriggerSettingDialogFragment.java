/*
 * Dialog that edits one trigger text and reports the user's choice to its host activity through
 * TriggerSettingCallback. newInstance stores the initial text in the arguments, and onCreateDialog
 * builds an alert around an edit field. Once the dialog is shown, the OK and Cancel buttons get
 * listeners that call back into the activity. OK does not close the dialog, so the host decides
 * whether the input is accepted. Every dismissal also reports onDialogDismissed.
 */
package com.taltero.mobile.core.nantokadic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

public class TriggerSettingDialogFragment extends DialogFragment {

    /**
     * Keeping the text in the arguments lets it survive recreation of the fragment.
     */
    static TriggerSettingDialogFragment newInstance(String trigger) {
        final TriggerSettingDialogFragment dialog = new TriggerSettingDialogFragment();
        final Bundle args = new Bundle();
        args.putString("VALUE", trigger);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(getActivity());

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dlg_edit_text, null, false);

        String trigger = getArguments().getString("VALUE");
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        // Passes a private option string to the input method that serves this field.
        editText.setPrivateImeOptions("ATOK_WordRegister_TextRead");
        editText.setText(trigger);

        builder.setTitle(R.string.nantokadic_title_trigger);
        // This null listener is replaced in onShow by one that does not dismiss, so an invalid
        // entry keeps the dialog open.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(view);
        builder.setCancelable(false);

        final Dialog dialog = builder.create();
        // getButton returns the buttons only once the dialog is shown, which is why the click
        // handlers are attached here and not on the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                if (!(dialog instanceof AlertDialog)) {
                    return;
                }
                AlertDialog alertDialog = (AlertDialog) dialog;

                View positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The instanceof test is also false when the fragment is detached and
                            // getActivity() returns null, so nothing is called then.
                            if (getActivity() instanceof TriggerSettingCallback) {
                                ((TriggerSettingCallback) getActivity()).onConfirmed(editText.getText().toString());
                            }
                        }
                    });
                }

                View negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negativeButton != null) {
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing also leads to onDismiss, so the host receives
                            // onDialogDismissed as well as onCancelClicked.
                            dialog.dismiss();
                            if (getActivity() instanceof TriggerSettingCallback) {
                                ((TriggerSettingCallback) getActivity()).onCancelClicked();
                            }
                        }
                    });
                }
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every way the dialog goes away, so the host activity is told each time.
        super.onDismiss(dialog);

        // ダイアログの閉鎖のイベントを送る
        if (getActivity() instanceof TriggerSettingCallback) {
            ((TriggerSettingCallback) getActivity()).onDialogDismissed();
        }
    }

    /**
     * Implemented by the host activity; the fragment checks for it on each call rather than
     * holding a reference.
     */
    interface TriggerSettingCallback {

        void onDialogDismissed();
        void onConfirmed(final String trigger);
        void onCancelClicked();

    }

}
