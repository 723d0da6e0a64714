/*
 * Shows a message dialog with one OK button, whose title, message and cancelable flag are kept in
 * the fragment's arguments so they are there again when the fragment is recreated. newInstance
 * fills those arguments, onCreateDialog reads them back to build the dialog, and onDismiss tells
 * the hosting activity when that activity implements DialogCallback.
 */
package dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import dialogs.AlertDialogBuilder;

/**
 * A dialog with a title, a message and an OK button. When it closes, an activity that
 * implements DialogCallback is told so.
 */
public class MessageDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CANCELABLE = "cancelable";

    public interface DialogCallback {
        void onCloseRequested();
    }

    public static MessageDialogFragment newInstance(String title, String message, boolean cancelable) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The flag is applied again each time the dialog is built; a missing flag reads as false,
        // so back and an outside touch then do not close it.
        setCancelable(args.getBoolean(ARG_CANCELABLE));
        return AlertDialogBuilder.newBuilder(requireActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every way of closing reaches this line: OK, back or an outside touch. instanceof is
        // false for a null activity, so a detached fragment notifies nobody.
        if (getActivity() instanceof DialogCallback) {
            ((DialogCallback) getActivity()).onCloseRequested();
        }
    }
}
