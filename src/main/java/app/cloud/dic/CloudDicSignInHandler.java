/*
 * Sign-in handler that, after the base class's dictionary fetch or sign-in, switches cloud mode on
 * through the same AtokCloudDicService given to the base class, and switches it off on reload.
 */
package app.cloud.dic;

import com.taltero.mobile.core.cloud.AbstractCloudServiceSignInActivity;
import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.taltero.mobile.core.clouddic.CloudDicRequest;

/**
 * クラウドディックサインインハンドラ
 */
public class CloudDicSignInHandler extends CloudDicRequest {

    private AtokCloudDicService service2;

    public CloudDicSignInHandler(AbstractCloudServiceSignInActivity abstractCloudServiceSignInActivity, AtokCloudDicService atokCloudDicService) {
        super(abstractCloudServiceSignInActivity, atokCloudDicService);
        this.service2 = atokCloudDicService;
    }

    @Override
    public void fetchDictionary() {
        super.fetchDictionary();
        // Enabled only when the fetch left at least one genre; an empty list leaves the current
        // setting untouched.
        if (!this.service2.getGenres().isEmpty()) {
            this.service2.setCloudEnabled(true, false);
        }
    }

    @Override
    protected void onSignInComplete() {
        this.service2.setCloudEnabled(true, true);
    }

    public void reloadDictionary() {
        this.service2.setCloudEnabled(false, false);
    }
}
