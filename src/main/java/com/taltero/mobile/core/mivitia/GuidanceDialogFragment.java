/*
 * Shows a dialog with a title, a message and two buttons, and finishes the host activity when the
 * dialog goes away. Each button first dismisses the dialog and then reports the choice to the host
 * activity if that activity implements GuidanceListener. A host that does not implement it is
 * still finished.
 */
package com.taltero.mobile.core.mivitia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

public class GuidanceDialogFragment extends DialogFragment {
    private void onPositiveClick(DialogInterface dialogInterface, int which) {
        dismiss();
        // The instanceof check is false for a null activity, so no call is made once the fragment
        // is detached.
        if (getActivity() instanceof GuidanceListener) {
            ((GuidanceListener) getActivity()).onPositive();
        }
    }

    private void onNegativeClick(DialogInterface dialogInterface, int which) {
        dismiss();
        if (getActivity() instanceof GuidanceListener) {
            ((GuidanceListener) getActivity()).onNegative();
        }
    }

    /**
     * Builds through the no-argument constructor, which the framework also uses when it recreates
     * the fragment; the argument bundle is empty.
     */
    static GuidanceDialogFragment newInstance() {
        GuidanceDialogFragment instance = new GuidanceDialogFragment();
        instance.setArguments(new Bundle());
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(getActivity(), R.style.Theme_WhiteDialog);
        builder.setPositiveButton(R.string.mivitia_guidance_dialog_positive, (dialogInterface, i) -> onPositiveClick(dialogInterface, i));
        builder.setNegativeButton(R.string.mivitia_guidance_dialog_negative, (dialogInterface, i) -> onNegativeClick(dialogInterface, i));
        builder.setTitle(R.string.mivitia_title);
        builder.setMessage(R.string.mivitia_guidance_dialog_message);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Every dismissal, including a button press, ends here, so the host is finished however
        // the dialog closes; the null check skips this when the fragment is detached.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    interface GuidanceListener {
        void onNegative();

        void onPositive();
    }
}
