/*
 * Runs first-launch setup when the application is created and no UUID is stored yet, then starts
 * analytics on every launch. The result of FeatureAccess.isBasicAllowed is passed to
 * AppSetup.setup as the update flag, and finish is called after setup.
 */
package com.welralin.atokmobile2.pv;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.FeatureAccess;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import analytics2.Analytics;
import app.passport.PassportUtils;
import setup.AppSetup;

public final class Atok extends BaseAtok {

	@Override
	protected void onApplicationCreated() {
		final Context context = BaseAtok.getInstance();
		final boolean existsUUID = AppSetup.hasUuid(context);
		LogHelper.logDebugTagged("onApplicationCreated", "existsUUID: " + existsUUID);
		if (!existsUUID) {
			final boolean isUpdate = FeatureAccess.isBasicAllowed(context);
			LogHelper.logDebugTagged("onApplicationCreated", "isUpdate: " + isUpdate);
			AppSetup.setup(context, isUpdate);
			AppSetup.finish(context);
			// Sync is marked initialized only on this first-run path, so later launches that
			// already have a UUID leave that flag as it is.
			if (SyncPreferences.isSyncEnabled()) {
				PassportUtils.setSyncInitialized(context, true);
			}
		}
		Analytics.getInstance().init(this);
	}
}
