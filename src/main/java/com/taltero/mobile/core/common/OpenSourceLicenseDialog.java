/*
 * Shows a full-screen dialog listing open-source components, where tapping an entry opens a second
 * dialog with that component's license text. onCreate fills licenseViewIds before the framework
 * calls onCreateDialog. onCreateDialog inflates the list layout and attaches one shared click
 * listener to each mapped TextView it finds, and the listener looks up the tapped view's id and
 * loads the matching raw text. The most recent license dialog is kept in licenseDialog so
 * onDestroyView can dismiss it together with the fragment's views.
 */
package com.taltero.mobile.core.common;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

public class OpenSourceLicenseDialog extends androidx.fragment.app.DialogFragment {
    /**
     * Maps a view id in the list layout to the raw resource holding its license text. onCreateDialog attaches
     * listeners only to ids already in this map.
     */
    private SparseIntArray licenseViewIds = new SparseIntArray();
    /**
     * Holds only the last license dialog opened; a later tap overwrites the reference.
     */
    androidx.appcompat.app.AlertDialog licenseDialog = null;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SparseIntArray ids = OpenSourceLicenseDialog.this.licenseViewIds;
            int resId = ids.get(v.getId());
            // SparseIntArray.get returns 0 for an id with no entry, and 0 is never a valid
            // resource id, so taps on unmapped views do nothing.
            if (resId == 0) {
                return;
            }

            String license = StringUtils.loadRawText(requireContext(), resId);
            licenseDialog = AlertDialogBuilder.newBuilder(requireContext())
                    .setMessage(license)
                    .create();
            licenseDialog.show();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(requireActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflated with a null parent, so the root's layout parameters are not applied; the size
        // comes from the window layout set in onStart.
        View contentView = inflater.inflate(R.layout.open_source_license_list, null, false);
        Toolbar toolbar = contentView.findViewById(R.id.tool_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.open_source_license);
        }

        // Ids that the layout does not contain are skipped rather than failing, so the map may
        // list views this layout lacks.
        for (int i = 0; i < licenseViewIds.size(); ++i) {
            TextView textView = (TextView) contentView.findViewById(licenseViewIds.keyAt(i));
            if (textView != null) {
                textView.setOnClickListener(this.itemClickListener);
            }
        }

        return builder.setView(contentView)
                .create();
    }


    @Override
    public void onStart() {
        super.onStart();

        // 全画面表示とする
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                // colorBackground is resolved from the activity theme with references followed,
                // and value.data holds the resulting colour. It replaces the default dialog
                // background, so the full-screen window is filled with the theme colour.
                TypedValue value = new TypedValue();
                requireActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(value.data));
            }
        }
    }

    /**
     * Runs before onCreateDialog in the fragment lifecycle, so the map is complete when listeners
     * are attached. Each put overwrites any earlier value for the same key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.licenseViewIds.put(R.id.roboto, R.raw.license_roboto);
        this.licenseViewIds.put(R.id.marisa_trie, R.raw.license_marisa_trie);
        this.licenseViewIds.put(R.id.androidx, R.raw.license_androidx);
        this.licenseViewIds.put(R.id.flexbox_layout, R.raw.lisence_flexbox_layout);
        this.licenseViewIds.put(R.id.iconv, R.raw.license_iconv);
        this.licenseViewIds.put(R.id.okhttp, R.raw.license_roboto);
        this.licenseViewIds.put(R.id.cropper, R.raw.license_android_image_cropper);
        this.licenseViewIds.put(R.id.chainer, R.raw.license_chainer);
        this.licenseViewIds.put(R.id.eigen, R.raw.license_eigen);
    }

    @Override
    public void onDestroyView() {
        // The open license dialog is dismissed before the superclass tears down the view, and the
        // reference is cleared so the dialog is not held after the view is gone.
        if ((this.licenseDialog != null) && this.licenseDialog.isShowing()) {
            licenseDialog.dismiss();
            licenseDialog = null;
        }
        super.onDestroyView();
    }
}
