/*
 * Links a cloud sign-in activity to the cloud dictionary service for the prefix dictionary. enable
 * and disable switch it through setNantokEnabled. The genre callback takes the result of a load
 * that the activity started, and it clears loadTask when the result comes back.
 */
package handlers;

import android.os.Handler;

import com.taltero.mobile.core.cloud.AbstractCloudServiceSignInActivity;
import com.taltero.mobile.core.clouddic.AtokCloudDicService;

import java.util.concurrent.Future;

import app.cloud.dic.CloudErrors;
import quatetix.SyncBatch;

/**
 * Switches the prefix dictionary on the cloud dictionary service for its settings screen, and
 * takes the genre load the screen starts.
 */
public final class NantokaDicHandler {
    private final AbstractCloudServiceSignInActivity activity;
    private final AtokCloudDicService service;
    public Future loadTask;

    /**
     * getHandler gives the service the activity's Handler, and deliver casts the result to a
     * SyncBatch.
     */
    public final AtokCloudDicService.ReceiveCallback genre = new AtokCloudDicService.ReceiveCallback() {
        @Override
        public void deliver(Object result) {
            SyncBatch batch = (SyncBatch) result;
            // Progress is dismissed and loadTask is cleared before the destroyed or null check, so
            // the screen does not stay busy when the result is dropped.
            activity.dismissProgress();
            loadTask = null;
            if (activity.isActivityDestroyed() || batch == null) {
                return;
            }
            // A batch that needs no sync is reported as an error message chosen by its kind; the
            // state is refreshed in both cases.
            if (!batch.needsSync()) {
                activity.showErrorDialog(CloudErrors.errorMessage(service, batch.getKind()));
            }
            activity.refreshState();
        }

        @Override
        public Handler getHandler() {
            return activity.getHandler();
        }
    };

    public NantokaDicHandler(AbstractCloudServiceSignInActivity activity, AtokCloudDicService service) {
        this.activity = activity;
        this.service = service;
    }

    public void enable() {
        this.service.setNantokEnabled(true, true);
    }

    public void disable() {
        this.service.setNantokEnabled(false, false);
    }
}
