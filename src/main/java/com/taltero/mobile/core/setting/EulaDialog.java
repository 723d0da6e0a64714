/*
 * Shows the license text from a raw resource in a scrollable, selectable text view inside an alert
 * dialog. Tapping the preference calls showLicenseDialog with the context saved at construction.
 * The static method can also be called directly with any context.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.Preference;

import com.taltero.mobile.core.common.StringUtils;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

/**
 * ＥＵＬＡのダイアログ
 */
public final class EulaDialog extends Preference
{
    private final Context context;

    /**
     * コンストラクタ。
     */
    public EulaDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Wraps one TextView, themed with the alert dialog style, in a ScrollView so long text
     * scrolls. Padding is 5 dp converted to pixels with rounding: at density 2.0 it is (int)(10.0
     * + 0.5) = 10 px on each side.
     */
    private static View buildLicenseView(Context context)
    {
        ScrollView scrollView = new ScrollView(context);
        TextView licenseBody = new TextView(new ContextThemeWrapper(context,R.style.Theme_AlertDialog));

        float scale = context.getResources().getDisplayMetrics().density;
        int padding = (int) (5.0f * scale + 0.5f);
        licenseBody.setPadding(padding, padding, padding, padding);
        licenseBody.setText(StringUtils.loadRawText(context.getApplicationContext(), R.raw.atok_lic));
        licenseBody.setTextIsSelectable(true);
        scrollView.addView(licenseBody);
        return scrollView;
    }

    /**
     * ＥＵＬＡライセンス表示ダイアログを表示する。
     *
     * @param context コンテキスト。
     */
    public static void showLicenseDialog(Context context)
    {
        // The close button has a null listener, so pressing it only dismisses the dialog.
        AlertDialogBuilder.newBuilder(context)
                .setTitle(R.string.dialog_title_eula)
                .setView(buildLicenseView(context))
                .setPositiveButton(R.string.close, null)
                .show();
    }

    @Override
    protected void onClick()
    {
        showLicenseDialog(context);
    }
}
