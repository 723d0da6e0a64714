/*
 * One class serves two reset preferences, told apart by the title resource set in XML. When the
 * user confirms the reset-settings entry, carrier settings are applied, and on success the cloud
 * settings are reset too; a toast reports the result and an attached control panel relaunches the
 * main screen. When the user confirms the reset-learning entry, a dictionary config is loaded from
 * a raw resource, the engine is opened, learning data for both languages is cleared, and the
 * engine is closed before input history is cleared. Any other title does nothing on confirm.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.DialogPreference;

import config.dictionary.DictionaryConfig;
import config.dictionary.DictionaryConfigLoader;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.cloud.CloudSettings;
import com.taltero.mobile.core.common.HistoryManager;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.welralin.atokmobile2.pv.service.R;

import java.io.IOException;
import java.io.InputStream;

public final class ClearSettingDialog extends DialogPreference {
	/**
	 * Read from the android:title attribute. If it is absent or not a resource reference, it falls
	 * back to the reset-settings title, and that branch runs.
	 */
	private final int titleResId;
	private BaseAtokControlPanel controlPanel = null;

	public ClearSettingDialog(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		titleResId = attrs.getAttributeResourceValue(
			"http://schemas.android.com/apk/res/android", 
			"title",
			R.string.setting_reset_settings);
	}

	public ClearSettingDialog(final Context context, final AttributeSet attrs, final int defaultResId) {
		super(context, attrs, defaultResId);
		titleResId = attrs.getAttributeResourceValue(
			"http://schemas.android.com/apk/res/android", 
			"title", 
			R.string.setting_reset_settings);
	}
	
	public void onDialogClosed(final boolean positiveResult) {
		// Cancelling or a negative button does nothing.
		if (positiveResult) {
			final Context context = getContext();
			final Context applicationContext = context.getApplicationContext();
			if (titleResId == R.string.setting_reset_settings) {
				final int res;
				if (KeyboardSettings.applyCarrierSettings(context)) {
					// Cloud settings are reset only when carrier settings were applied.
					CloudSettings.reset();
					res = R.string.message_done_reset_settings;
				} else {
					res = R.string.message_failed_reset_settings;
				}
				Toast.makeText(applicationContext, res, Toast.LENGTH_LONG).show();
				// The control panel is optional and set through setControlPanel. Without it, the
				// current screen stays open after the toast.
				if (null != controlPanel) {
					controlPanel.finishAndLaunchMain();
				}
			} else if (titleResId == R.string.setting_reset_learn) {
				/*
				学習データをリセットする。
				*/
				try {
					final InputStream is = context.getResources().openRawResource(R.raw.atokengine);
					final DictionaryConfig config;
					try {
						config = DictionaryConfigLoader.load(is);
					} finally {
						// The stream is closed in finally even when load throws; the IOException
						// then reaches the outer catch.
						is.close();
					}
					final AtokEngine instance = AtokEngine.getInstance();
					final AtokEngine.CharsetType charsetType = AtokEngine.getCharsetType();
					// A positive return from open counts as success; zero or negative shows the
					// failure toast and returns.
					if(instance.open(context, config, charsetType) > 0){
						try {
							AtokEngine.Language curLanguage = instance.getLanguage();
							if (curLanguage == null) {
								curLanguage = AtokEngine.Language.JAPANESE;
							}
							// Picks the other language: English gives Japanese, and anything else
							// gives English. With Japanese current, learning data is cleared under
							// English and then under Japanese, which leaves Japanese selected
							// again.
							final AtokEngine.Language nextLanguage = AtokEngine.Language.ENGLISH == curLanguage ?
								AtokEngine.Language.JAPANESE :
								AtokEngine.Language.ENGLISH;
							instance.setLanguage(nextLanguage);
							instance.clearLearningData();
							instance.setLanguage(curLanguage);
							instance.clearLearningData();
						} finally {
							// The engine is closed even if a language switch or clear throws.
							instance.close();
						}
					} else {
						Toast.makeText(applicationContext, R.string.message_failed_reset_learn, Toast.LENGTH_LONG).show();
						return;
					}
					// History is cleared and success is shown only when open returned a
					// positive value.
					HistoryManager.clearHistory(applicationContext);
					Toast.makeText(applicationContext, R.string.message_done_reset_learn, Toast.LENGTH_LONG).show();
				} catch (final IOException io_e) {
					// An IOException from reading the configuration also shows this message.
					Toast.makeText(applicationContext, R.string.message_failed_reset_learn, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	public void setControlPanel(final BaseAtokControlPanel controlPanel) {
		this.controlPanel = controlPanel;
	}
}
