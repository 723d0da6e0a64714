package com.taltero.mobile.core.view;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.NotificationHelper.ActivityLauncher;

/**
 * A factory for {@link NoticeOnInputView}. 
 */
public abstract class NoticeOnInputViewFactory {
    /**
     * Creates a new view.
     * @param ime the IME
     * @param starter activity starter
     * @return created view
     */
    public static NoticeOnInputView create(BaseAtokInputMethodService ime,
            ActivityLauncher starter) {
        // Reason 8 gets the MiviTia view, and every other reason gets the default view.
        if (starter.getRequiredReason() == 8)
            return new MiviTiaNoticeOnInputView(ime, starter);
        return new DefaultNoticeOnInputView(ime, starter);
    }
    
    /**
     * Creates a view by reusing existing view if possible.
     * @param ime the IME
     * @param view the view to be reused
     * @param starter activity starter
     * @return updated view
     */
    public static NoticeOnInputView update(BaseAtokInputMethodService ime,
            NoticeOnInputView view, ActivityLauncher starter) {
        // The view is reused only when the old and new reasons are both 8 or both not 8. Otherwise
        // a new view is built and the old one is not updated.
        int viewReason = view.getActivityStarter().getRequiredReason();
        int reason = starter.getRequiredReason();
        if (viewReason == 8) {
            if (reason != 8)
                return new DefaultNoticeOnInputView(ime, starter);
        } else {
            if (reason == 8)
                return new MiviTiaNoticeOnInputView(ime, starter);
        }
        // reusable
        view.prepareStarter(starter);
        return view;
    }
}
