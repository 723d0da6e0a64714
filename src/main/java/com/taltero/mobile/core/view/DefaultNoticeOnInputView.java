/*
 * Shows a notice panel in place of the keyboard, with a message, a guide button and a link for
 * switching keyboards. The constructor inflates the layout, wires both click handlers and then
 * calls prepareStarter. prepareStarter stores the launcher and reads its required-reason code to
 * choose the message, the button label and whether the link is visible. For some codes it also
 * reports an invalid-license event to analytics. Calling prepareStarter again with a different
 * launcher refreshes the panel, while an equal launcher is ignored.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import analytics2.Analytics;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.NotificationHelper.ActivityLauncher;
import com.welralin.atokmobile2.pv.service.R;

/**
 * ATOKが利用できない場合の案内表示を行うView。
 * EULA表示が必要な場合にも利用される。
 */
public class DefaultNoticeOnInputView extends NoticeOnInputView {

    private BaseAtokInputMethodService inputMethodService;

    TextView noticeText;

    Button guideButton;

    TextView changeSipLink;

    public DefaultNoticeOnInputView(BaseAtokInputMethodService input, ActivityLauncher launcher) {
        super(input);

        this.inputMethodService = input;

        // Inflating with this view as the root attaches the layout's children here, so the
        // findViewById lookups below must come after it.
        LayoutInflater.from(input).inflate(R.layout.notice_on_inputview, this);

        noticeText = (TextView) findViewById(R.id.notice_text);

        guideButton = (Button) findViewById(R.id.guide_button);
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The starter is read at click time, so a later prepareStarter call changes what
                // this button opens.
                ActivityLauncher.launchIfNotNull(getActivityStarter());

                // 起動後にIMEを閉じる
                getInputMethodService(DefaultNoticeOnInputView.this).requestHideSelf(0);
            }
        });

        changeSipLink = (TextView) findViewById(R.id.change_sip_link);
        changeSipLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager comes from the service's own context, and the null check skips the
                // picker when no manager is returned.
                InputMethodManager imm = (InputMethodManager) getInputMethodService(DefaultNoticeOnInputView.this).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showInputMethodPicker();
                }
            }
        });

        prepareStarter(launcher);
    }

    /**
     * Lets the anonymous listeners reach the service field through the outer instance.
     */
    static BaseAtokInputMethodService getInputMethodService(DefaultNoticeOnInputView view) {
        return view.inputMethodService;
    }

    @Override
    public void prepareStarter(ActivityLauncher newActivityStarter) {
        // Returning early for an equal launcher avoids resetting the texts and logging the same
        // analytics event a second time.
        if (getActivityStarter() != null && getActivityStarter().equals(newActivityStarter)) {
            return;
        }

        setActivityStarter(newActivityStarter);

        int messageId;
        int buttonId;
        boolean isShowSip = true;

        // For example, reason 1 gives the EULA message with a show-EULA button and hides the link.
        // Reason 5 gives the activation message with a tutorial button and keeps the link visible.
        // Any unlisted code falls to the detail message, and the link stays visible because
        // isShowSip keeps its initial true.
        switch (getActivityStarter().getRequiredReason()) {
            case 1:
                messageId = R.string.message_need_to_agree_eula;
                buttonId = R.string.button_show_eula;
                isShowSip = false;
                break;
            case 2:
                messageId = R.string.message_cannot_use_atok_temporarily;
                buttonId = R.string.button_do_additional_settings;
                isShowSip = false;
                break;
            case 5:
                messageId = R.string.message_cannot_use_not_activation_completed;
                buttonId = R.string.button_start_tutorial;
                isShowSip = true;
                break;
            case 6:
                messageId = R.string.message_cannot_use_invalid_contract;
                buttonId = R.string.button_confirm_contract;
                isShowSip = true;
                break;
            case 7:
                messageId = R.string.message_guide_to_additional_settings;
                buttonId = R.string.button_do_additional_settings;
                isShowSip = true;
                break;
            default:
                messageId = R.string.message_cannot_use_guide_to_detail;
                buttonId = R.string.button_show_detail;
        }

        if (isShowSip) {
            changeSipLink.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the link's space in the layout, so the panel does not shift when the
            // reason changes.
            changeSipLink.setVisibility(INVISIBLE);
        }

        if (buttonId != 0) {
            guideButton.setText(buttonId);
        }

        if (messageId != 0) {
            noticeText.setText(messageId);

            // 以下の場合ログに出力しないこととする。
            switch (getActivityStarter().getRequiredReason()) {
                case 1:
                case 2:
                case 7:
                    // ログに出力しない
                    break;

                // Codes 5 and 6, and any unlisted code, log the resolved message string along with
                // the license manager instance.
                default:
                    // ログに出力する
                    LicenseManager lmg = LicenseManager.getInstance(inputMethodService);
                    Analytics.getInstance().logInvalidLicense(inputMethodService.getString(messageId), lmg);
                    break;
            }
        }
    }
}
