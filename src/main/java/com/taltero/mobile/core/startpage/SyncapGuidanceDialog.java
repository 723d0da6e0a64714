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

/**
 * Same flow as CounterGuidanceDialog, but built with the white dialog theme and its own layout and
 * title.
 */
public class SyncapGuidanceDialog extends DialogFragment {

    interface GuidanceListener {
        void onPositive();
        void onNegative();
    }

    static SyncapGuidanceDialog newInstance() {
        SyncapGuidanceDialog dialog = new SyncapGuidanceDialog();
        // Empty arguments, because the dialog takes no options.
        Bundle bundle = new Bundle();
        dialog.t1(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        p().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        I1(false);

        AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(p(),
                R.style.Theme_WhiteDialog);
        View view = p().getLayoutInflater().inflate(R.layout.syncap_guidance, null, false);
        Button positiveButton = view.findViewById(R.id.dlgButtonPos);
        Button negativeButton = view.findViewById(R.id.dlgButtonNeg);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                E1();
                // The callback is skipped unless the host implements GuidanceListener. The click
                // then only runs E1().
                if (p() instanceof GuidanceListener) {
                    ((GuidanceListener) p()).onPositive();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                E1();
                // Same rule as the positive button: no callback unless the host implements
                // GuidanceListener.
                if (p() instanceof GuidanceListener) {
                    ((GuidanceListener) p()).onNegative();
                }
            }
        });

        builder.setView(view);
        builder.setTitle(R.string.dialog_title_syncap_guidance);
        return builder.create();
    }

}
