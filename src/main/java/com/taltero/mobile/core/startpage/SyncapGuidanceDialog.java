/*
 * Shows a non-cancelable guidance dialog in the Theme_WhiteDialog style, with its two buttons
 * placed in a custom layout. A click on either button dismisses the dialog and then forwards the
 * choice to a host activity that implements GuidanceListener.
 */
package com.taltero.mobile.core.startpage;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;

public class SyncapGuidanceDialog extends DialogFragment {

    /**
     * Host-side callbacks for the two buttons; a host without this interface still gets the
     * dismissal but no callback.
     */
    interface GuidanceListener {
        void onPositive();
        void onNegative();
    }

    /**
     * Creates the fragment with an empty arguments Bundle; no argument is read back.
     */
    static SyncapGuidanceDialog newInstance() {
        SyncapGuidanceDialog dialog = new SyncapGuidanceDialog();
        Bundle bundle = new Bundle();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Cancel is disabled so back presses and outside taps cannot close the dialog without a
        // button choice.
        setCancelable(false);

        // Unlike the counter guidance dialog, this builder is given an explicit theme.
        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(getActivity(),
                R.style.Theme_WhiteDialog);
        View view = getActivity().getLayoutInflater().inflate(R.layout.syncap_guidance, null, false);
        Button positiveButton = view.findViewById(R.id.dlgButtonPos);
        Button negativeButton = view.findViewById(R.id.dlgButtonNeg);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
                // The callback is skipped unless the host implements GuidanceListener. The click
                // then only runs dismiss().
                if (getActivity() instanceof GuidanceListener) {
                    ((GuidanceListener) getActivity()).onPositive();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Mirrors the positive button: dismiss, then onNegative only for a listening host.
                dismiss();
                if (getActivity() instanceof GuidanceListener) {
                    ((GuidanceListener) getActivity()).onNegative();
                }
            }
        });

        builder.setView(view);
        builder.setTitle(R.string.dialog_title_syncap_guidance);
        return builder.create();
    }

}
