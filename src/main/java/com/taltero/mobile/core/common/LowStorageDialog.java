/*
 * Checks the free space on the storage that holds the app's files directory against a fixed
 * requirement. When space is short, it posts a non-cancelable dialog that tells the user how much
 * space is needed. The dialog's only button closes the current activity and opens the system's
 * internal storage settings. The required amount travels to the dialog through fragment arguments.
 */
package com.taltero.mobile.core.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

import java.io.File;

/**
 * ストレージが足りない場合に表示するダイアログ
 */
public class LowStorageDialog extends DialogFragment {
    /**
     * 必要なストレージ容量(MB)を取得する
     *
     * @return 必要なストレージの空き容量(MB)
     */
    private static long getRequiredSpaceMb(Context context) {
        // The requirement is a fixed 70 MB.
        return 70L;
    }

    /**
     * ストレージの空き容量が足りない場合にダイアログを表示する。<br>
     * ダイアログはUIスレッドで表示する
     * @param activity アクティビティ
     * @param handler ハンドラ
     * @return true = ダイアログを表示した
     */
    static boolean showIfLowSpace(final FragmentActivity activity, final Handler handler) {
        File folder = activity.getFilesDir();
        final StatFs statFs = new StatFs(folder.getPath());
        final long requiredMb = getRequiredSpaceMb(activity);
        // The 70L keeps the product in long arithmetic: 70 * 1024 * 1024 = 73,400,320 bytes.
        if (statFs.getAvailableBytes() < requiredMb * 1024 * 1024) {
            // The dialog is shown from the handler's thread. The method returns true at once,
            // before the dialog appears.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LowStorageDialog lowStorageDialog = new LowStorageDialog();
                    Bundle bundle = new Bundle();
                    // Passing the size through arguments lets onCreateDialog read it again when
                    // the fragment is recreated.
                    bundle.putLong("requiredSpaceInMB", requiredMb);
                    lowStorageDialog.setArguments(bundle);
                    lowStorageDialog.show(activity.getSupportFragmentManager(), null);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both the fragment and the dialog are non-cancelable, so back and outside taps do nothing
        // and only the button closes it.
        setCancelable(false);
        final long requiredSpaceMb = requireArguments().getLong("requiredSpaceInMB");
        return AlertDialogBuilder.newBuilder(requireContext())
                .setTitle(R.string.dialog_title)
                .setMessage(String.format(getString(R.string.dialog_no_space_left), requiredSpaceMb))
                .setPositiveButton(R.string.dialog_no_space_left_open_storage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Closes the calling activity, then starts storage settings with NEW_TASK
                        // | CLEAR_TOP.
                        requireActivity().finish();
                        Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setCancelable(false)
                .create();
    }
}
