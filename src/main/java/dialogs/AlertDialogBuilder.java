package dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Hands out the androidx AlertDialog builders that the app's dialogs are built with.
 */
public class AlertDialogBuilder {

    public static AlertDialog.Builder newBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder newBuilder(Context context, int themeResId) {
        return new AlertDialog.Builder(context, themeResId);
    }
}
