/*
 * Shows a reinstall prompt after a failure recorded in preferences. hasInstallFailure lets callers
 * check either of the two failure flags. onCreate changes the message when opening the engine
 * failed and relabels the positive button; the layout comes from getLayoutResId. onDialogConfirmed
 * moves input from this input method service to another enabled one and finishes; onDestroy calls
 * it too, so the switch also happens when the screen closes some other way.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.NotificationHelper;
import com.welralin.atokmobile2.pv.service.R;

import app.prefs.PrefReader;

import java.util.List;

public final class DemandReinstallActivity extends AbsCallAppInfoActivity {

    /**
     * True when either the dictionary extraction flag or the engine open flag is set; both default
     * to false when missing.
     */
    public static boolean hasInstallFailure(Context context) {
        PrefReader pref = new PrefReader(context);
        return pref.getBoolean(R.string.pref_dic_extract_failed, false) ||
               pref.getBoolean(R.string.pref_engine_open_failed, false);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.reinstall;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView msg = (TextView)findViewById(R.id.dialog_text);
        PrefReader prefReader = new PrefReader(this);
        boolean engineOpenFailed = prefReader.getBoolean(R.string.pref_engine_open_failed, false);
        // When only extraction failed, the layout's own text stays.
        if (engineOpenFailed) {
            msg.setText(R.string.dialog_reinstall_engine_failed);
        }
        Button positive = (Button)findViewById(R.id.dlgButtonPos);
        positive.setText(R.string.open);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onDialogConfirmed();
    }

    @Override
    protected void onDialogConfirmed() {
        InputMethodManager imm =
            (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> list = imm.getEnabledInputMethodList();
        // No switch is tried when no input methods are enabled, or when the service instance is
        // null.
        if (list.size() > 0) {
            BaseAtokInputMethodService imeService = BaseAtokInputMethodService.getInstance();
            if (imeService != null) {
                SystemUtils.switchToOtherInputMethod(list, imeService);
            }
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the need-action notification once this screen is in the foreground.
        NotificationHelper.cancelNeedActionNotification(this);
    }
}
