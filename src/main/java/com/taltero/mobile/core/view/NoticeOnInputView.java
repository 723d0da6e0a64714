/*
 * An abstract linear layout shown on the input view for notices, which keeps a flag telling
 * whether it is currently attached to a window and holds an activity launcher given through
 * setActivityStarter. Subclasses implement prepareStarter to receive a launcher.
 */
package com.taltero.mobile.core.view;

import android.widget.LinearLayout;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.NotificationHelper;

public abstract class NoticeOnInputView extends LinearLayout {

	private boolean attached;
	private NotificationHelper.ActivityLauncher activityStarter;

	public NoticeOnInputView(BaseAtokInputMethodService inputService) {
		super(inputService);
	}

	public boolean isAttached() {
		return attached;
	}

	public abstract void prepareStarter(NotificationHelper.ActivityLauncher starter);

	public NotificationHelper.ActivityLauncher getActivityStarter() {
		return activityStarter;
	}

	@Override
	protected void onAttachedToWindow() {
		LogHelper.logInfoTagged(this,"onAttachedToWindow");
		// Set before the superclass call and cleared the same way on detach, so isAttached already
		// reflects the new window state while the rest of the callback runs.
		attached = true;
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		LogHelper.logInfoTagged(this,"onDetachedFromWindow");
		attached = false;
		super.onDetachedFromWindow();
	}

	/**
	 * @param activityStarter
	 *          the activityStarter to set
	 */
	public void setActivityStarter(NotificationHelper.ActivityLauncher activityStarter) {
		this.activityStarter = activityStarter;
	}

}
