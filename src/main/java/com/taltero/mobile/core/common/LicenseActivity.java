/*
 * Shows the license text loaded from a raw resource and records the user's answer. Agreeing stores
 * true, resumes analytics, returns RESULT_OK and, if the input method service instance exists,
 * calls its onLicenseAgreed. Declining switches to another enabled input method and stores false,
 * but only when at least one input method is enabled and the service instance exists. The screen
 * closes on either answer, and each resume clears the pending action notification.
 */
package com.taltero.mobile.core.common;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import analytics2.Analytics;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.NotificationHelper;
import com.welralin.atokmobile2.pv.service.R;

import java.util.List;

/**
 * Displays License Agreement.
 */
public class LicenseActivity extends ThemedActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final TextView text = (TextView) findViewById(R.id.LicenceAgreement);
        final CharSequence licenseText = StringUtils.loadRawText(getApplicationContext(), R.raw.atok_lic);
        text.setText(licenseText);
        // Removing ellipsizing and making the text selectable lets the full license be read and
        // copied rather than cut off.
        text.setEllipsize(null);
        text.setTextIsSelectable(true);
        final Button agree = (Button) findViewById(R.id.Agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // setAgreed commits synchronously, so the stored status is already true when
                // onLicenseAgreed runs below.
                LicenseAgreementStore.setAgreed(LicenseActivity.this, true);
                Analytics.getInstance().resumeIfStopped(LicenseActivity.this);
                setResult(RESULT_OK);
                finish();
                // getInstance may return null, in which case only the stored flag and the activity
                // result change.
                final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
                if (service != null) {
                    service.onLicenseAgreed();
                }
            }
        });
        final Button notAgree = (Button) findViewById(R.id.NotAgree);
        notAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                final List<InputMethodInfo> enabledInputMethodList = imm.getEnabledInputMethodList();
                final int size = enabledInputMethodList.size();
                // When the list is empty or no service instance exists, the stored status is left
                // unchanged and the screen simply closes.
                if (size > 0) {
                    final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
                    if (service != null) {
                        // Prefers the first entry with a nonzero default resource ID, and
                        // otherwise takes the first entry from another package.
                        SystemUtils.switchToOtherInputMethod(enabledInputMethodList, service);
                        LicenseAgreementStore.setAgreed(LicenseActivity.this, false);
                    }
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the notification is cleared whenever this screen comes to the
        // front.
        NotificationHelper.cancelNeedActionNotification(this);
    }
}
