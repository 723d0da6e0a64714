/*
 * Base for dialog-style activities that send the user to the system's app details screen. A
 * subclass supplies a layout holding the dlgButtonPos and dlgButtonNeg buttons, plus an
 * onDialogConfirmed hook. Either button runs the hook and then finishes, and only the positive
 * button opens the settings screen in between.
 */
package com.taltero.mobile.core.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.welralin.atokmobile2.pv.service.R;

/**
 * 再設定アプリ情報画面呼び出しダイアログアクティビティ基底クラス
 * アプリ情報画面の呼び出しを行うActivityはこのクラスを継承すること。
 */
public abstract class AbsCallAppInfoActivity extends EdgeToEdgeActivity {

    /**
     * アプリ情報画面を呼び出す。
     */
    protected void openAppDetailsSettings() {
        String packageName = getApplicationInfo().packageName;
        // The "package:" URI built from this app's own package name selects which app's details
        // page the settings screen shows.
        Intent intent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the settings action, the only effect is this warning, and the
            // caller still finishes the dialog.
            LogHelper.logWarningMessage("InstalledAppDetails not found.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(getLayoutResId());
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The layout from getLayoutResId must contain both button ids, or findViewById returns
        // null and setting the listener throws.
        Button posBtn = (Button) findViewById(R.id.dlgButtonPos);
        Button negBtn = (Button) findViewById(R.id.dlgButtonNeg);
        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hook runs before the settings screen is opened and before finish.
                AbsCallAppInfoActivity.this.onDialogConfirmed();

                AbsCallAppInfoActivity.this.openAppDetailsSettings();

                finish();
            }
        });
        negBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AbsCallAppInfoActivity.this.onDialogConfirmed();
                finish();
            }
        });
    }

    /**
     * Called when either button of the displayed dialog is pressed
     */
    abstract protected void onDialogConfirmed();

    /**
     * Retrieve resource identifier of a root-view of this activity.
     */
    abstract protected int getLayoutResId();

}
