/*
 * Shows a notice panel inside the input view with two buttons. One runs the stored activity
 * launcher and hides the input method; the other opens the system input method picker, or asks the
 * service to show the keyboard when the launcher's required reason is 8. prepareStarter clears the
 * merge-guidance flag on every call and replaces the launcher only when a different one is passed.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.taltero.mobile.core.mivitia.GenreManager;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.NotificationHelper;
import com.welralin.atokmobile2.pv.service.R;

public class MiviTiaNoticeOnInputView extends NoticeOnInputView {

    private BaseAtokInputMethodService service;
    TextView noticeText;
    Button guideButton;
    Button changeInputViewButton;

    public MiviTiaNoticeOnInputView(
            BaseAtokInputMethodService service,
            NotificationHelper.ActivityLauncher activityStarter
    ) {
        super(service);
        this.service = service;
        setActivityStarter(activityStarter);
        View my = LayoutInflater.from(service).inflate(R.layout.mivitia_notice_on_inputview, this);
        noticeText = (TextView)my.findViewById(R.id.notice_text);
        guideButton = (Button)my.findViewById(R.id.guide_button);
        guideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationHelper.ActivityLauncher.launchIfNotNull(getActivityStarter());
                // The input method is hidden after the launch call whether or not a launcher was
                // set.
                MiviTiaNoticeOnInputView.this.service.requestHideSelf(0);
            }
        });

        changeInputViewButton = (Button)my.findViewById(R.id.change_input_view);
        changeInputViewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if( getActivityStarter().getRequiredReason()!= 8 ){
                    InputMethodManager im = ((InputMethodManager)MiviTiaNoticeOnInputView.this.service
                            .getSystemService(Context.INPUT_METHOD_SERVICE ));
                    // getSystemService can return null, in which case the tap does nothing.
                    if( im!=null ) {
                        im.showInputMethodPicker();
                    }
                }
                else{
                    MiviTiaNoticeOnInputView.this.service.showKeyboard();
                }
            }
        });
        // The constructor already stored this launcher, so this call only clears the
        // merge-guidance flag.
        prepareStarter(activityStarter);
    }

    @Override
    public void prepareStarter(NotificationHelper.ActivityLauncher activityStarter) {
        NotificationHelper.ActivityLauncher activityLauncher = activityStarter;
        GenreManager.setNeedMergeGuidance(service, false);
        // equals, not identity, decides whether the stored launcher is replaced.
        if(getActivityStarter()!=null && getActivityStarter().equals(activityLauncher)){
            return;
        }
        setActivityStarter(activityLauncher);
    }
}
