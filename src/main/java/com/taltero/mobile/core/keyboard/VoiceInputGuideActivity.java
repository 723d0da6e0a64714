/*
 * Shows one dialog chosen by the "dialog_type" extra: 2 is a voice typing guide, 1 is a launch
 * error message, and any other value finishes the activity at once. Every button or cancel of
 * either dialog finishes the activity. Confirming the guide also records in preferences that it
 * was accepted, and asks the running input method service to start voice input. shouldShowGuidance
 * reads that same flag, and onResume centers the window on the real screen after layout.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

public class VoiceInputGuideActivity extends AppCompatActivity 
{
    private androidx.appcompat.app.AlertDialog createVoiceDialog() {
        return AlertDialogBuilder.newBuilder(this)
                .setTitle(R.string.voice_typing)
                .setMessage(getString(R.string.voice_typing_launch_message))
                .setPositiveButton(R.string.ok, this::onGuideConfirmed)
                .setNegativeButton(R.string.cancel, this::onGuideCancelled)
                .setOnCancelListener(this::onGuideDismissed)
                .create();
    }

    private void onGuideConfirmed(DialogInterface dialog, int which)
    {
        // Stores the flag that makes shouldShowGuidance return false from now on; apply writes it
        // in the background.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.prefname_eternal), MODE_PRIVATE);
        prefs.edit().putBoolean(getString(R.string.pref_voice_typing_show_guidance), true).apply();
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        // When no service instance exists, only the flag is saved.
        if (service != null) {
            service.launchVoiceInput();
        }
        finish();
    }

    private void onGuideCancelled(DialogInterface dialog, int which)
    {
        finish();
    }

    private void onGuideDismissed(DialogInterface dialog)
    {
        finish();
    }

    private androidx.appcompat.app.AlertDialog createErrorDialog()
    {
        return AlertDialogBuilder.newBuilder(this)
                .setTitle(R.string.voice_typing)
                .setMessage(getString(R.string.voice_typing_launch_error_message))
                .setPositiveButton(R.string.close, this::onErrorClosed)
                .setOnCancelListener(this::onErrorDismissed)
                .create();
    }

    private void onErrorClosed(DialogInterface dialog, int which)
    {
        finish();
    }

    private void onErrorDismissed(DialogInterface dialog)
    {
        finish();
    }

    private void positionWindow(View decor, int screenWidth, int screenHeight)
    {
        int decorWidth = decor.getWidth();
        int decorHeight = decor.getHeight();

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.START | Gravity.TOP;
        // START|TOP gravity makes x and y offsets from the top-left corner, so these values center
        // the window. For example, a 1080x2340 screen and an 800x600 decor give x 140 and y 870.
        params.x = (screenWidth - decorWidth) / 2;
        params.y = (screenHeight - decorHeight) / 2;
        getWindow().setAttributes(params);
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public static boolean shouldShowGuidance(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefname_eternal), MODE_PRIVATE);
        // Defaults to false, so guidance is shown until the guide has been confirmed once.
        return !prefs.getBoolean(context.getString(R.string.pref_voice_typing_show_guidance), false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTitle("");
        // The theme is set before super.onCreate so the activity's views use it.
        setTheme(ThemeStyle.ofStandard(this).selectTheme(4));
        Intent intent = getIntent();
        if (intent != null)
        {
            final int dialogType = intent.getIntExtra("dialog_type", 0);
            switch (dialogType)
            {
                case 2:
                    createVoiceDialog().show();
                    break;
                case 1:
                    createErrorDialog().show();
                    break;
                default:
                    finish();
                    break;
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Point screenSize = new Point();
        // getRealSize includes the areas taken by system bars, so centering uses the full display.
        getWindowManager().getDefaultDisplay().getRealSize(screenSize);
        final int width = screenSize.x;
        final int height = screenSize.y;
        View decor = getWindow().getDecorView();
        // Posting waits until the decor view has been laid out, so its width and height are known.
        decor.post(() -> positionWindow(decor, width, height));
    }
}
