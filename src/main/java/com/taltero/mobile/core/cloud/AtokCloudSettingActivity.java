/*
 * Settings screen with a cloud on/off checkbox and four feature entries whose enabled state
 * mirrors CloudLicenseChecker flags. onCreate adds the preferences, binds three local services
 * and, if the cloud flag is off while a stored user remains, clears every flag. The base onResume
 * calls refreshState, which copies the flags onto the preferences. The checkbox never changes on a
 * click: turning it on opens the sign-in screen, and turning it off opens confirm dialog 1, whose
 * OK button writes the flags through applyAllFeatures and then calls the bound services.
 */
package com.taltero.mobile.core.cloud;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.feed.FeedSettingsActivity;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.torvilix.AtokTorviLixService;
import com.welralin.atokmobile2.pv.service.R;

import quatetix.CloudDicPreferences;

import app.express.FeedPrefs;

import torvilix.TorviLixPreferences;

/**
 * ATOKクラウドサービスの設定画面
 */
public final class AtokCloudSettingActivity extends AbstractCloudServiceSignInActivity {
	/**
	 * Feature entries whose enabled state refreshState sets from the matching license flag.
	 */
	private PreferenceScreen torviLixPref;
	private PreferenceScreen cloudDicPref;
	private PreferenceScreen feedPref;
	private PreferenceScreen nantokaDicPref;

	/**
	 * Mirrors the cloud flag; its listener always returns false, so only refreshState changes the
	 * check.
	 */
	private CheckBoxPreference cloudEnablePref;
	/**
	 * Set by the service connections once a service binds and reset to null on disconnect;
	 * applyAllFeatures and dialog 2 read them.
	 */
	private KeywordExpressService atokKeywordSvc;
	private AtokTorviLixService atokTorviLixSvc;
	private AtokCloudDicService atokCloudDicSvc;

	private Preference.OnPreferenceChangeListener atokCloudOnChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			LogHelper.logDebugTagged(this, "onPreferenceChange");
			boolean isOn = ((Boolean) newValue).booleanValue();
			// Turning the box on starts AtokCloudSignInActivity with CLEAR_TOP, which closes any
			// activities above an existing instance of it in the task.
			if (isOn) {
				Intent intent = new Intent(AtokCloudSettingActivity.this, AtokCloudSignInActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				// 確認ダイアログを表示
				AtokCloudSettingActivity.this.showDialog(1);
			}
			// 常に変わらない
			return false;
		}
	};

	/**
	 * 全機能の有効化と、有効化をユーザーに知らせるダイアログの確認後の処理
	 */
	/*package*/final static void enableAllFeatures(AtokCloudSettingActivity self) {
		// Static entry point that the confirm dialog's OK button uses to run applyAllFeatures on
		// the given activity.
		self.applyAllFeatures();
	}

	private ServiceConnection atokKeywordSvcConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			AtokCloudSettingActivity.this.atokKeywordSvc = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AtokCloudSettingActivity.this.atokKeywordSvc = ((KeywordExpressService.LocalBinder) service).getService();

			// If the checkbox is off when the service binds and the feed flag is still on, the
			// service gets disable(false); the other two connections run the same check with their
			// own flag.
			if (!cloudEnablePref.isChecked()) {
				CloudLicenseChecker checker = CloudLicenseChecker.getInstance(AtokCloudSettingActivity.this);
				if (checker.isFeedEnabled()) {
					atokKeywordSvc.disable(false);
				}
			}
		}
	};
	private ServiceConnection atokTorviLixSvcConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			AtokCloudSettingActivity.this.atokTorviLixSvc = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AtokCloudSettingActivity.this.atokTorviLixSvc = ((AtokTorviLixService.LocalBinder) service).getService();

			if (!cloudEnablePref.isChecked()) {
				CloudLicenseChecker checker = CloudLicenseChecker.getInstance(AtokCloudSettingActivity.this);
				if (checker.isTorviLixEnabled()) {
					atokTorviLixSvc.disable(false);
				}
			}
		}
	};

	private ServiceConnection atokCloudDicSvcConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			AtokCloudSettingActivity.this.atokCloudDicSvc = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AtokCloudSettingActivity.this.atokCloudDicSvc = ((AtokCloudDicService.LocalBinder) service).getService();

			if (!cloudEnablePref.isChecked()) {
				CloudLicenseChecker checker = CloudLicenseChecker.getInstance(AtokCloudSettingActivity.this);
				if (checker.isCloudDicEnabled()) {
					atokCloudDicSvc.disable(false);
				}
			}
		}
	};

	/**
	 * クラウドサービスのすべて機能を有効化するメソッド
	 */
	private void applyAllFeatures() {
		// すべて有効にする
		CloudLicenseChecker.Editor checker =
			CloudLicenseChecker.getInstance(this).edit();
		// Flags are written through one editor and committed together: feed, TorviLix, CloudDic
		// and Nantoka are enabled, and the cloud flag is disabled.
		checker.enableFeed();
		checker.enableTorviLix();
		checker.enableCloudDic();
		checker.disableCloud();
		checker.enableNantoka();
		checker.commit();

		// 起動済みのサービスに対する干渉
		atokKeywordSvc.disable(true);
		atokTorviLixSvc.disable(true);
		atokCloudDicSvc.disable(true);
		atokCloudDicSvc.setNantokEnabled(false, false);
	}

	/**
	 * Redraws the preference list: an adapter that is a BaseAdapter is told its data changed,
	 * otherwise onContentChanged is called. Any exception is logged as a warning and not rethrown.
	 */
	private void refreshListView() {
		try {
			ListView lv = getListView();
			if (lv != null && lv.getAdapter() instanceof BaseAdapter) {
				((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
			} else {
				onContentChanged();
			}
		} catch (Exception e) {
			com.taltero.mobile.core.common.LogHelper.logWarningMessage(e
				.getMessage());
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.atok_cloud_service;
	}

	@Override
	protected Dialog createConfirmDialog() {
		final Dialog c =
			dialogs.AlertDialogBuilder
				.newBuilder(this)
				.setTitle(R.string.cloud_activate_title)
				.setMessage(R.string.cloud_message_disable)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface,
						int paramInt) {
							// Flags are written before refreshState runs, so the checkbox and the
							// entries show the new values.
							enableAllFeatures(AtokCloudSettingActivity.this);
							AtokCloudSettingActivity.this.refreshState();
						}
				})
				.setNegativeButton(R.string.cancel, null).create();
		return c;
	}

	@Override
	public void refreshState() {
		CloudLicenseChecker checker = CloudLicenseChecker.getInstance(this);

		// setChecked does not go through the change listener, so this cannot reopen the sign-in
		// screen or the dialog.
		cloudEnablePref.setChecked(checker.isCloudEnabled());

		feedPref.setEnabled(checker.isFeedEnabled());
		torviLixPref.setEnabled(checker.isTorviLixEnabled());
		cloudDicPref.setEnabled(checker.isCloudDicEnabled());
		nantokaDicPref.setEnabled(checker.isNantokaEnabled());

		refreshListView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain a Toolbar with id tool_bar; setToolbar makes it the action bar
		// before the preferences are added.
		setContentView(R.layout.activity_cloud_service_settings);
		setToolbar((Toolbar)findViewById(R.id.tool_bar));
		addPreferencesFromResource(R.xml.cloud_pref);
		// Each bind uses the application context with BIND_AUTO_CREATE, so the service is created
		// if it is not running. The service fields are filled later, when onServiceConnected is
		// called.
		bindService(new Intent(getApplicationContext(), KeywordExpressService.class), atokKeywordSvcConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(getApplicationContext(), AtokTorviLixService.class), atokTorviLixSvcConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(getApplicationContext(), AtokCloudDicService.class), atokCloudDicSvcConnection, Context.BIND_AUTO_CREATE);

		Resources resources = getResources();

		// AtokCloudのトグルボタンプリファレンス
		cloudEnablePref = (CheckBoxPreference)findPreference(resources
			.getString(R.string.pref_cloud_enable));
		cloudEnablePref
			.setOnPreferenceChangeListener(atokCloudOnChangeListener);

		feedPref = (PreferenceScreen)findPreference(resources
			.getString(R.string.pref_feed_enable));

		torviLixPref = (PreferenceScreen)findPreference(resources
			.getString(R.string.pref_torvilix_enable));

		cloudDicPref = (PreferenceScreen)findPreference(resources
			.getString(R.string.pref_clouddic_enable));

		nantokaDicPref = (PreferenceScreen)findPreference(resources
			.getString(R.string.pref_nantokadic_enable));

		CloudLicenseChecker checker = CloudLicenseChecker.getInstance(this);

		// If the cloud flag is off but the feed, TorviLix or CloudDic store still holds a user
		// name, all five flags are cleared in one commit.
		if (!checker.isCloudEnabled()) {
			if (!TextUtils.isEmpty(FeedPrefs.getInstance(this).getJsUser())
				|| !TextUtils.isEmpty(TorviLixPreferences.getInstance(this)
					.getUser())
				|| !TextUtils.isEmpty(CloudDicPreferences.create(this).getUser())) {
				// ユーザー情報が残っている場合は各機能の設定を更新する
				checker.edit().disableCloud().disableFeed().disableTorviLix()
					.disableCloudDic().disableNantoka().commit();
			}
		} else {
			if (!checker.isNantokaEnabled()) {
				checker.edit().disableNantoka().commit();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog 2 is built with the keyword service field, which is null until that service
		// binds; other ids go to the base class, where 1 is the confirm dialog.
		case 2: {
			return FeedSettingsActivity.createKeywordServiceDialog(this, atokKeywordSvc);
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The three unbinds match the three binds in onCreate; super.onDestroy has already
		// dismissed any progress or error dialog.
		unbindService(atokKeywordSvcConnection);
		unbindService(atokTorviLixSvcConnection);
		unbindService(atokCloudDicSvcConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after the base onResume, which has already called refreshState.
		BaseAtokInputMethodService.updateSettingsState(this, false);
	}
}
