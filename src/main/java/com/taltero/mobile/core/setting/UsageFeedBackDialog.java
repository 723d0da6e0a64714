/*
 * A preference row that opens a dialog with two radio buttons for sending or not sending usage
 * feedback. createFeedbackView checks the button that matches the stored pref_usage_feedback flag,
 * which counts as true when unset, and keeps the group in feedbackRadioGroup. OK calls
 * saveFeedbackChoice, which reads that group, commits the flag and resumes or stops Analytics
 * tracking. Opening and dismissing the dialog each send an Analytics event.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import analytics2.Analytics;
import analytics2.EventHolder;
import dialogs.AlertDialogBuilder;

public class UsageFeedBackDialog extends Preference {

    /**
     * The constructor's context, used to show the dialog and to resume or stop tracking.
     */
    private final Context context;
    /**
     * Set by createFeedbackView and read by saveFeedbackChoice, so the view must be built first.
     * Each new view replaces it.
     */
    RadioGroup feedbackRadioGroup;

    public UsageFeedBackDialog(Context paramContext, AttributeSet attributeSet){
        super(paramContext, attributeSet);
        context = paramContext;
    }

    public View createFeedbackView(Context localContext){
        View view = View.inflate(localContext, com.welralin.atokmobile2.pv.service.R.layout.usage_feedback, null);
        TextView desc = (TextView) view.findViewById(com.welralin.atokmobile2.pv.service.R.id.usage_feedback_desc);
        // Lets links in the description be followed when tapped.
        desc.setMovementMethod(LinkMovementMethod.getInstance());
        feedbackRadioGroup = (RadioGroup) view.findViewById(com.welralin.atokmobile2.pv.service.R.id.radio_group);
        Resources res = super.getContext().getResources();
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(super.getContext());
        boolean usageCondition = preference.getBoolean(res.getString(com.welralin.atokmobile2.pv.service.R.string.pref_usage_feedback), true);
        if(usageCondition){
            feedbackRadioGroup.check(com.welralin.atokmobile2.pv.service.R.id.send_button);
        } else {
            feedbackRadioGroup.check(com.welralin.atokmobile2.pv.service.R.id.not_send_button);
        }
        return view;
    }

    public void saveFeedbackChoice(){
        // Any checked id other than send_button saves false and stops tracking.
        int checkId = feedbackRadioGroup.getCheckedRadioButtonId();
        Resources res = super.getContext().getResources();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(super.getContext()).edit();

        if(checkId == com.welralin.atokmobile2.pv.service.R.id.send_button){
            editor.putBoolean(res.getString(com.welralin.atokmobile2.pv.service.R.string.pref_usage_feedback), true);
            // commit writes synchronously, so the flag is stored before tracking changes.
            editor.commit();
            Analytics.getInstance().resumeTracking(context);
        }
        else{
            editor.putBoolean(res.getString(com.welralin.atokmobile2.pv.service.R.string.pref_usage_feedback), false);
            editor.commit();
            Analytics.getInstance().stopTracking(context);
        }

    }

    public void showFeedbackDialog(Context context){

        // Cancel only dismisses. The dismiss listener runs after either button, so the close event
        // is sent both ways, and the open event is sent right after show.
        AlertDialogBuilder.newBuilder(context)
                .setTitle(com.welralin.atokmobile2.pv.service.R.string.setting_usage_feedback)
                .setView(createFeedbackView(context))
                .setPositiveButton(com.welralin.atokmobile2.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveFeedbackChoice();
                    }
                })
                .setNegativeButton(com.welralin.atokmobile2.pv.service.R.string.cancel, null)
                .setOnDismissListener(dialogInterface -> logSettingClosed(dialogInterface))
                .show();
        Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.ANALYTICS_SETTING_OPEN));
    }

    private static void logSettingClosed(DialogInterface dialogInterface){
        Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.ANALYTICS_SETTING_CLOSE));
    }

    /**
     * Shows the usage feedback dialog.
     */
    @Override
    protected void onClick(){
        showFeedbackDialog(this.context);
    }


}
