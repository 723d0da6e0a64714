/*
 * Shows a non-cancelable guidance dialog whose two buttons live in a custom layout rather than
 * being builder buttons. Each button dismisses the dialog and then reports the choice to the host
 * activity through GuidanceListener, so the host decides what positive and negative mean.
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

public class CounterGuidanceDialog extends DialogFragment {

    /**
     * Callbacks a host activity implements to receive the button choice; the instanceof check is
     * made at click time, not when the dialog is created.
     */
    interface GuidanceListener {
        void onPositive();
        void onNegative();
    }

    /**
     * Sets an empty arguments Bundle; nothing is read from it in this class.
     */
    static CounterGuidanceDialog newInstance() {
        CounterGuidanceDialog dialog = new CounterGuidanceDialog();
        Bundle bundle = new Bundle();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // With cancel disabled, the back key and taps outside do not close the dialog, so the two
        // layout buttons are the way out.
        setCancelable(false);

        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.counter_guidance, null, false);
        Button positiveButton = view.findViewById(R.id.dlgButtonPos);
        Button negativeButton = view.findViewById(R.id.dlgButtonNeg);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
                // A host that does not implement GuidanceListener gets no callback. The click then
                // only runs dismiss().
                if (getActivity() instanceof GuidanceListener) {
                    ((GuidanceListener) getActivity()).onPositive();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same order as the positive button: dismiss first, then the onNegative callback
                // if the host implements the listener.
                dismiss();
                if (getActivity() instanceof GuidanceListener) {
                    ((GuidanceListener) getActivity()).onNegative();
                }
            }
        });

        builder.setView(view);
        builder.setTitle(R.string.dialog_title_counter_guidance);
        return builder.create();
    }

}
