/*
 * Adds a license gate to the base class's mode resolution for each editor the input method
 * attaches to. resolveModeFlags starts from the base result and lazily gets a LicenseManager. It
 * triggers a license check and a genre update check, then either keeps input enabled or replaces
 * the flags with disabled ones or, on API 29 and later, with flags that launch a guide or start
 * page activity.
 */
package com.welralin.atokmobile2.pv.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.mivitia.GenreManager;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.ModeFlags;
import com.taltero.mobile.core.service.NotificationHelper;
import com.taltero.mobile.core.startpage.EnableGuideActivity;
import com.taltero.mobile.core.startpage.StartPageActivity;
import analytics2.Analytics;

public final class AtokInputMethodService extends BaseAtokInputMethodService {
	/**
	 * Filled on first use by getLmaManager and may stay null if getInstance returns null; a null
	 * manager makes resolveModeFlags skip the license gate.
	 */
	private LicenseManager lmaManager;

	private boolean isSelfTarget(final EditorInfo attr) {
		return getApplicationInfo().packageName
			.equalsIgnoreCase(attr.packageName);
	}

	private boolean shouldSkipLicenseCheck(final LicenseManager manager, final EditorInfo attr) {
		return manager == null
			|| isSelfTarget(attr)
			|| manager.isLicensed();
	}

	private LicenseManager getLmaManager() {
		if (lmaManager == null) {
			lmaManager = LicenseManager.getInstance(getApplicationContext());
		}
		return lmaManager;
	}

	@Override
	protected ModeFlags resolveModeFlags(final SharedPreferences sp, final EditorInfo attr) {
		ModeFlags modeFlags = super.resolveModeFlags(sp, attr);
		// A mode the base class already disabled is returned unchanged, so no license or genre
		// check runs for it.
		if (!modeFlags.enabled) {
			return modeFlags;
		}

		final LicenseManager manager = getLmaManager();
		// Input is skipped past the gate for this app's own editors, a missing manager, or an
		// already licensed one. isLicensed is read here, before checkLicense runs below.
		boolean isSkipCheckLicense = shouldSkipLicenseCheck(manager, attr);
		if (!isSelfTarget(attr)) {
			if (manager != null) {
				manager.checkLicense();
			}
		}

		final GenreManager genreManager = GenreManager.getInstance(this);
		if (genreManager != null) {
			genreManager.checkForUpdate();
		}

		modeFlags = ModeFlags.DISABLED;
		// Reaching this branch needs isSkipCheckLicense to be false, which implies manager is
		// non-null, so the calls on manager below do not see null.
		if (!isSkipCheckLicense && SystemUtils.isHighContrastAllowed()) {
			final boolean isPremiumEnrolled = manager.isPremium();
			if (!isPremiumEnrolled) {
				manager.showWarning(R.string.lma_error_license_title,
					R.string.lma_error_license_content);
			} else {
				manager.showNotice(R.string.lma_error_license_title,
					R.string.lma_error_license_content);
			}
			if (SystemUtils.isAtLeastApi29()) {
				Intent intent = new Intent(getApplicationContext(),
					isPremiumEnrolled ? EnableGuideActivity.class : StartPageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The extra value and the chosen activity both depend on isPremiumEnrolled; only
				// the non-premium case adds the notification id.
				intent.putExtra("extra_reason_required_activity", isPremiumEnrolled ? 6 : 5);
				if (!isPremiumEnrolled) {
					intent.putExtra("notificationIdKey", 11);
				}
				intent.putExtra("route", "sip");

				modeFlags = ModeFlags.of(
					new NotificationHelper.ActivityLauncher(this, intent)
				);

			} else {
				Analytics.getInstance().logInvalidLicense(
					getString(R.string.lma_error_license_title),
					manager
				);
			}
		}
		// When skipped, input is enabled; otherwise the result is DISABLED or the
		// activity-launching flags built above.
		return isSkipCheckLicense ? ModeFlags.ENABLED : modeFlags;
	}
}
