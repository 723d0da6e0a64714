/*
 * Settings screen for the cloud dictionary. onCreate binds to the dictionary service and builds
 * the preference list. Once the connection arrives, a sign-in handler is created around the
 * service and genre loading starts, with the result coming back through the handler's callback.
 * The enable switch, the two fetch preferences and the disable dialog all start or stop work
 * through that handler and service, and refreshState redraws the switch, the word count summary
 * and which preferences are enabled. service and controller stay null until the connection is
 * made, so each entry point checks them first.
 */
package com.taltero.mobile.core.clouddic;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import analytics2.Analytics;
import app.cloud.dic.CloudDicSignInHandler;
import quatetix.CloudDicPreferences;
import cloud.garrobex.DictionaryEntry;
import com.taltero.mobile.core.cloud.AbstractCloudServiceSignInActivity;
import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;

import java.util.List;

/**
 * クラウド辞書の設定画面。
 */
public final class CloudDicSettingsActivity extends AbstractCloudServiceSignInActivity
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * コントローラ
     */
    private CloudDicSignInHandler controller;

    /**
     * クラウド辞書サービス
     */
    private AtokCloudDicService service;

    /**
     * 辞書受信状態表示用プリファレンス
     */
    private Preference statePreference;

    /**
     * 辞書サイズ表示用プリファレンス
     */
    private Preference keywordPreference;

    /**
     * 更新後の有効な辞書語数
     */
    private int wordCount;

    /**
     * 更新後の辞書語数
     */
    private int maxWordCount;

    /**
     * ユーザが辞書処理を有効/無効にするスイッチ
     */
    private SwitchCompat enableSwitch;

    /**
     * 辞書サービスへの接続を管理するオブジェクト
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's local binder, so the service object is used directly.
            service = ((AtokCloudDicService.LocalBinder) binder).getService();
            // 進捗表示中だったら再開
            if (service.isReceivingContent()) {
                showProgress();
            }
            controller = new CloudDicSignInHandler(CloudDicSettingsActivity.this, service);
            // ジャンル情報を非同期で取得し、進捗表示を行う
            controller.pendingRequest = service.loadGenresAsync(controller.resultCallback);
            if (controller.pendingRequest != null) {
                showProgress();
            } else {
                showErrorDialog(getString(R.string.clouddic_message_error_genre_busy));
                dismissProgress();
                Analytics.getInstance().logError(Analytics.EventType.ERROR_RECEIVE_CLOUD_DIC, getString(R
                        .string.clouddic_message_error_genre_busy), null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };


    /**
     * ユーザがプリファレンスをクリックした
     */
    private Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning false before the service connects leaves the click unhandled.
            if (service == null) {
                return false;
            }
            // The result decides the path: false skips any request and shows the invalid license
            // error.
            boolean authenticated = service.receiveNow(false);
            if (authenticated) {
                String key = preference.getKey();
                // 履歴を消去して辞書受信
                if (key.equals(getString(R.string.pref_clouddic_genre_clear))) {
                    controller.pendingRequest = service.receiveContentAsync(controller.resultCallback);
                } else if (key.equals(getString(R.string.pref_clouddic_manual))) {
                    controller.pendingRequest = service.receiveAllAsync(controller.resultCallback);
                }
                if (controller.pendingRequest != null) {
                    // update要求中の表記を付与
                    ((CloudDicRequest) controller).updatePending = true;
                    showProgress();
                } else {
                    showErrorDialog(getString(R.string.clouddic_message_error_genre_busy));
                    Analytics.getInstance().logError(Analytics.EventType.ERROR_RECEIVE_CLOUD_DIC,getString(R
                            .string.clouddic_message_error_genre_busy),null);
                }
            } else {
                showErrorDialog(getString(R.string.clouddic_message_error_invalid_license));
                Analytics.getInstance().logError(Analytics.EventType.ERROR_RECEIVE_CLOUD_DIC,getString(R
                        .string.clouddic_message_error_invalid_license),null);
            }
            return true;
        }
    };

    @Override
    protected int getTitleResId() {
        return R.string.clouddic_title;
    }

    @Override
    protected Dialog createConfirmDialog() {
        return AlertDialogBuilder.newBuilder(this).setTitle(R.string.clouddic_title)
                .setMessage(R.string.clouddic_message_disable)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // service may be null if the connection is not made yet or was lost. The
                        // counts are zeroed and the screen refreshed either way.
                        if (service != null) {
                            service.disable(true);
                        }
                        wordCount = 0;
                        maxWordCount = 0;
                        refreshState();
                    }
                }).setNegativeButton(R.string.cancel, null).create();
    }

    @Override
    public void refreshState() {
        CloudDicPreferences prefs = CloudDicPreferences.create(this);
        if (enableSwitch != null) {
            enableSwitch.setChecked(prefs.isEnabled());
        }
        // Shows the stored counts; for example, wordCount 120 and maxWordCount 150 give "120語 (最大
        // 150語)".
        keywordPreference.setSummary(wordCount + "語 (最大 " + maxWordCount + "語)");
        // The dependent preferences are usable only when the license check passes and the
        // dictionary is enabled in preferences.
        boolean enabled = CloudLicenseChecker.getInstance(this).isLicensed() && prefs.isEnabled();
        findPreference(getString(R.string.pref_clouddic_state)).setEnabled(enabled);
        findPreference(getString(R.string.pref_clouddic_auto_search_enable)).setEnabled(enabled);
        findPreference(getString(R.string.pref_clouddic_auto_search_threshold)).setEnabled(enabled);
        findPreference(getString(R.string.pref_clouddic_keyword)).setEnabled(enabled);
        findPreference(getString(R.string.pref_clouddic_manual)).setEnabled(enabled);
        findPreference(getString(R.string.pref_clouddic_genre_clear)).setEnabled(enabled);
    }


    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        // Switch changes made before the service connects are ignored.
        if (controller == null) {
            return;
        }
        if (isChecked) {
            // Turning the switch on starts a fetch through the handler, and turning it off
            // reloads. refreshState then sets the switch from the stored preferences.
            controller.fetchDictionary();
        } else {
            controller.reloadDictionary();
        }
        refreshState();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_service_settings);
        setToolbar((Toolbar) findViewById(R.id.tool_bar));
        enableSwitch = (SwitchCompat) findViewById(R.id.enableSwitch);
        if (enableSwitch != null) {
            CloudDicPreferences prefs = CloudDicPreferences.create(this);
            enableSwitch.setChecked(prefs.isEnabled());
            enableSwitch.setOnCheckedChangeListener(this);
            enableSwitch.setVisibility(View.VISIBLE);
        }

        Intent i = new Intent(this, AtokCloudDicService.class);
        // Binding is asynchronous, so service and controller are set later in onServiceConnected.
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);

        // 設定画面の描画
        addPreferencesFromResource(R.xml.clouddic_pref);
        Resources resources = getResources();
        findPreference(resources.getString(R.string.pref_clouddic_manual)).setOnPreferenceClickListener(clickListener);
        findPreference(resources.getString(R.string.pref_clouddic_genre_clear)).setOnPreferenceClickListener(clickListener);
        statePreference = findPreference(resources.getString(R.string.pref_clouddic_state));
        keywordPreference = findPreference(resources.getString(R.string.pref_clouddic_keyword));
        // The counts start at zero until a received batch fills them through countWords.
        wordCount = 0;
        maxWordCount = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate.
        unbindService(serviceConnection);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Has the service load its settings as the screen leaves the foreground. This is skipped
        // when the service is not connected.
        if (service != null) {
            service.loadSettings();
        }
    }


    /**
     * 辞書サイズを覚えておく。
     *
     * @param genreJson ジャンル情報
     */
    void countWords(List<DictionaryEntry> genreJson) {
        // A null list keeps the previous counts. maxWordCount sums every entry, while wordCount
        // sums only entries with result code 0; for example, counts 100 with code 0 and 50 with
        // code 3 give 100 and 150. The values appear on the next refreshState.
        if (genreJson != null) {
            wordCount = 0;
            maxWordCount = 0;
            for (DictionaryEntry genre : genreJson) {
                maxWordCount += genre.getCount();
                if (genre.getResultCode() == 0) {
                    wordCount += genre.getCount();
                }
            }
        }
    }
}
