/*
 * Builds the release-note dialog: a custom view showing the app's version name and the text of a
 * raw resource, with an OK button, and hands that view to subclass hooks. newInstance always
 * creates the concrete ReleaseNoteDialog and stores whether it was opened from the input method in
 * the arguments. onCreateDialog reads that flag back before the OK listener can use it. Subclasses
 * fill their part of the view through onSetupView, called before the note text is set, and
 * setupContent, called after the OK button is registered. Dismissal is reported to the host
 * activity only when it implements DismissCallback.
 */
package com.taltero.mobile.core.startpage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;

abstract class AbstractReleaseNoteDialog extends DialogFragment {

        /**
         * Implemented by a host activity that wants to hear when the dialog goes away; onDismiss
         * checks for it at dismissal time, so hosts that do not implement it are skipped.
         */
        interface DismissCallback {
                void onReleaseNoteDismissed();
        }

        /**
         * Copied from the arguments in onCreateDialog and read when OK is clicked; it decides
         * whether the running input method service is told the note was closed.
         */
        private boolean openedFromIm;

        /**
         * Optional hook, empty by default; it runs after the version is shown and before the note
         * text is loaded.
         */
        protected void onSetupView(View inflated) {
                // do nothing
        }
        private void showVersion(View inflated) {
                TextView versionTextView = (TextView) inflated
                                .findViewById(R.id.version);
                // Stays empty if the package lookup fails, so the formatted label is still set,
                // just with an empty version.
                String myVersion = "";
                try {
                        PackageManager pm = getActivity().getPackageManager();
                        PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(),
                                        PackageManager.GET_META_DATA);
                        myVersion = pi.versionName;
                } catch (PackageManager.NameNotFoundException ex) {
                        // nothing to do
                }
                versionTextView.setText(getString(R.string.releasenote_version, myVersion));
        }

        /**
         * Required hook for subclass widgets in the same inflated view; it runs after the OK
         * button is registered and before the view is attached to the builder.
         */
        abstract protected void setupContent(View inflated);

        static ReleaseNoteDialog newInstance() {
                return newInstance(false);
        }

        /**
         * The flag travels in the arguments Bundle, which the fragment keeps when it is
         * re-created, and onCreateDialog defaults it to false if absent.
         */
        static ReleaseNoteDialog newInstance(boolean fromIm) {
                ReleaseNoteDialog dialog = new ReleaseNoteDialog();
                Bundle bundle = new Bundle();
                bundle.putBoolean("opened_from_im", fromIm);
                dialog.setArguments(bundle);
                return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Keeps the soft keyboard hidden in the host window while the dialog is shown.
                getActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(getActivity());
                View inflated = getActivity().getLayoutInflater()
                                .inflate(R.layout.releasenote, null, false);
                openedFromIm = getArguments().getBoolean("opened_from_im", false);

                showVersion(inflated);

                onSetupView(inflated);

                TextView textView = (TextView) inflated.findViewById(R.id.Releasenote);
                // Clearing ellipsize lets the loaded note text show in full instead of being
                // truncated.
                textView.setEllipsize(null);

                String releasenoteSrc = StringUtils.loadRawText(getActivity()
                                .getApplicationContext(), R.raw.release_note);
                textView.setText(releasenoteSrc);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                                // Dismissing first also triggers onDismiss, so a DismissCallback
                                // host is notified on OK as well; the service is called only when
                                // the dialog came from the input method and a service instance
                                // exists.
                                dialog.dismiss();
                                if (openedFromIm) {
                                        BaseAtokInputMethodService service = BaseAtokInputMethodService
                                                        .getInstance();
                                        if (service != null) {
                                                service.onReleaseNoteClosed();
                                        }
                                }
                        }
                });

                setupContent(inflated);

                builder.setView(inflated);
                builder.setTitle(R.string.releasenote_title);
                return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                if (getActivity() instanceof DismissCallback) {
                        DismissCallback activity = (DismissCallback) getActivity();
                        activity.onReleaseNoteDismissed();
                }
        }

}
