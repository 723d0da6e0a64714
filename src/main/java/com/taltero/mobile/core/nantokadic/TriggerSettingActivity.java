/*
 * Hosts the trigger-editing dialog for one prefix slot, named by the "KEY" extra, with its current
 * text in the "VALUE" extra. onCreate loads the other four slots' values and then shows
 * TriggerSettingDialogFragment, whose callbacks drive the rest. On OK the text is converted to
 * full width and checked against character, length and overlap rules. If it passes, it is stored
 * under the slot's key and the activity finishes with RESULT_OK. A failure shows an error alert,
 * logs it to Analytics and leaves the input dialog open, while cancel or dismissal finishes the
 * activity.
 */
package com.taltero.mobile.core.nantokadic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.StringUtils;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;
import analytics2.Analytics;

/**
 * なんとカナプレフィックスの設定用 Activity
 */
public class TriggerSettingActivity extends EdgeToEdgeActivity implements TriggerSettingDialogFragment.TriggerSettingCallback {

    /**
     * Key of the slot being edited, taken from the "KEY" extra.
     */
    private String prefKey;
    /**
     * Values of the other four slots, used by the duplicate and overlap checks; entries may be
     * null or empty.
     */
    private String[] prefixes;

    // type は 0 が適正、それ以外はエラーコード
    private static final class TriggerCheck {

        private final int type;
        /**
         * Set only for types 7 and 8; it names the stored prefix that the input overlaps.
         */
        private final String matchedPrefix;

        TriggerCheck(int type) {
            this.type = type;
            this.matchedPrefix = null;
        }

        TriggerCheck(int type, String matchedPrefix) {
            this.type = type;
            this.matchedPrefix = matchedPrefix;
        }

        static int getType(TriggerCheck c) { return c.type; }

        static String getMatchedPrefix(TriggerCheck c) { return c.matchedPrefix; }

    }

    private boolean isRegisteredPrefix(final String prefix) {
        for (String v : prefixes) {
            // Empty and null slots are skipped, so an unset slot never counts as a duplicate.
            if (!TextUtils.isEmpty(v) && v.equals(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The checks run in a fixed order and the first failure wins. Empty input passes, so saving it
     * clears the slot. The exact-duplicate check (5) runs before the overlap checks because an
     * equal string also satisfies startsWith: with "XY" stored, input "XY" gives 5, not 7. The
     * length limit comes last, so an input that both overlaps and is too long reports the overlap.
     */
    private TriggerCheck validateTrigger(String yomi) {
        if (yomi.length() == 0) {
            return new TriggerCheck(0);
        }

        if (yomi.matches(".*[\u201d\uff08\uff09\uff0c\uff0e\uff3b\uffe5\uff3d\uff5b\uff5c\uff5d\u3002\u300c\u300d\u3001\u3000].*")) {
            return new TriggerCheck(1);
        }

        if (yomi.matches("[\u30fc\u309b\u309c].*")) {
            return new TriggerCheck(2);
        }

        // Matches only when the whole input is one character, since each alternative is a single
        // character and matches() needs the full string; this is the too-short case.
        if (yomi.matches("[\u3042-\u3093]|[\u30a2-\u30f3]|\\w")) {
            return new TriggerCheck(4);
        }

        if (isRegisteredPrefix(yomi)) {
            return new TriggerCheck(5);
        }

        String foundPrefix;
        // Type 7 means a stored prefix begins with the input: with "XYZ" stored, input "XY"
        // returns 7 with "XYZ".
        if ((foundPrefix = findPrefixedBy(yomi)) != null) {
            return new TriggerCheck(7, foundPrefix);
        }

        // Type 8 means the input begins with a stored prefix: with "XY" stored, input "XYZ"
        // returns 8 with "XY".
        if ((foundPrefix = findPrefixOf(yomi)) != null) {
            return new TriggerCheck(8, foundPrefix);
        }

        // Fails when StringUtils.countVoicedKana gives more than 16 for the input.
        if (StringUtils.countVoicedKana(yomi) > 16) {
            return new TriggerCheck(6);
        }

        return new TriggerCheck(0);
    }

    private String findPrefixOf(String prefix) {
        for (String v : prefixes) {
            // The empty check matters here: every string starts with "", so an unset slot would
            // otherwise match any input. Returns the first match in slot order.
            if (!TextUtils.isEmpty(v) && prefix.startsWith(v)) {
                return v;
            }
        }
        return null;
    }

    private String findPrefixedBy(String prefix) {
        for (String v : prefixes) {
            // Skips empty slots in the same way and returns the first stored prefix that starts
            // with the input.
            if (!TextUtils.isEmpty(v) && v.startsWith(prefix)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Maps a check code to a message, shows it in an alert and logs the same text to Analytics.
     * Codes 7 and 8 build the message from the overlapping prefix passed in args under "KEY",
     * using an empty string if it is absent. Codes without a case, including 0, return without
     * showing anything.
     */
    private void showErrorDialog(int errorCode, Bundle args) {

        String existPrefix = "";
        int msg;
        switch (errorCode) {
            case 1:
                msg = R.string.nantokadic_trigger_error_invalid_yomi;
                break;
            case 2:
                msg = R.string.nantokadic_trigger_error_invalid_first;
                break;
            case 3:
                msg = R.string.nantokadic_trigger_error_no_yomi;
                break;
            case 4:
                msg = R.string.nantokadic_trigger_error_too_short_yomi;
                break;
            case 5:
                msg = R.string.nantokadic_trigger_error_already_registered;
                break;
            case 6:
                msg = R.string.nantokadic_trigger_error_too_long_yomi;
                break;
            case 7: {
                if (args != null) {
                    String key = args.getString("KEY");
                    if (!TextUtils.isEmpty(key)) {
                        existPrefix = key;
                    }
                }
                // 既存のプレフィックスがこのトリガーを包含している場合にメッセージダイアログを表示する
                String message = getString(R.string.nantokadic_trigger_error_prefix_of_other, existPrefix);
                AlertDialogBuilder.newBuilder(this)
                        .setTitle(R.string.nantokadic_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                Analytics.getInstance().logError(Analytics.EventType.ERROR_NANTOKA_TRIGGER, message, null);
                return;
            }
            case 8: {
                if (args != null) {
                    String key = args.getString("KEY");
                    if (!TextUtils.isEmpty(key)) {
                        existPrefix = key;
                    }
                }
                // このトリガーが既存のプレフィックスのいずれかを包含している場合にメッセージダイアログを表示する
                String message = getString(R.string.nantokadic_trigger_error_other_is_prefix, existPrefix);
                AlertDialogBuilder.newBuilder(this)
                        .setTitle(R.string.nantokadic_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                Analytics.getInstance().logError(Analytics.EventType.ERROR_NANTOKA_TRIGGER, message, null);
                return;
            }
            default:
                return;
        }

        AlertDialogBuilder.newBuilder(this)
                .setTitle(R.string.nantokadic_title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .show();
        // Logs the resolved message text rather than the resource id.
        Analytics.getInstance().logError(Analytics.EventType.ERROR_NANTOKA_TRIGGER, getString(msg), null);
    }

    private void showError(final int errorCode) {
        showErrorDialog(errorCode, null);
    }

    @Override
    public void onDialogDismissed() {
        // ダイアログの完了（キャンセルまたは確認）のイベントを受けて画面を閉じる
        finish();
    }

    @Override
    public void onConfirmed(final String trigger) {
        // ダイアログの OK メソッドが呼び出されたイベントを受けてプレフィクスのチェックを行う
        final String yomi = StringUtils.toFullWidth(trigger);
        final TriggerCheck result = validateTrigger(yomi);
        if (TriggerCheck.getType(result) == 0) {
            // プレフィクスが適正な場合には値を保存し、画面を閉じる
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(prefKey, yomi);
            // commit() writes synchronously, so the value is stored before the caller receives
            // RESULT_OK.
            editor.commit();
            setResult(RESULT_OK, new Intent());
            finish();
        } else if (TriggerCheck.getType(result) == 8 ||
                TriggerCheck.getType(result) == 7) {
            // プレフィックスが包含関係にあるプレフィックスが存在する場合、メッセージダイアログを表示する
            Bundle args = new Bundle();
            // Passes the overlapping prefix on so the message can name it.
            args.putString("KEY", TriggerCheck.getMatchedPrefix(result));
            // No failure path dismisses the input dialog, so the user can correct the text after
            // closing the error alert.
            showErrorDialog(TriggerCheck.getType(result), args);
        } else {
            // プレフィックスが不適正な場合には警告を表示する
            showError(TriggerCheck.getType(result));
        }
    }

    @Override
    public void onCancelClicked() {
        // ダイアログのキャンセルが呼び出されたイベントを受けて画面を閉じる
        setResult(RESULT_CANCELED);
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Without an intent there is no slot to edit, so the activity closes at once.
        if (intent == null) {
            finish();
            return;
        }

        // Must equal one of the five prefix keys: the loop skips exactly that slot, which is what
        // fills the four-entry array completely.
        prefKey = intent.getStringExtra("KEY");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int[] pres = NantokaDicPreferences.prefixResIds;
        // One entry fewer than the full list, since the slot being edited is not compared with
        // itself.
        prefixes = new String[pres.length - 1];
        for (int i=0, j=0; i<pres.length; ++i) {
            String key = getString(pres[i]);

            if (prefKey.equals(key))  continue;

            String defVal;
            int resId = NantokaDicPreferences.defaultResIds[i];
            // Defaults follow the same rule as NantokaDicPreferences.loadPrefixes: a 0 id means no
            // default, so an unset slot reads as null.
            if (resId != 0) {
                defVal = getString(resId);
            } else {
                defVal = null;
            }
            prefixes[j] = prefs.getString(key, defVal);
            j += 1;
        }

        setTitle("");
        ThemeStyle theme = ThemeStyle.ofStandard(this);
        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(theme.selectTheme(4));

        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the existing dialog, so a new
        // one is shown only when none is found by tag.
        if (getSupportFragmentManager().findFragmentByTag("TriggerSettingDialogFragment") == null) {
            TriggerSettingDialogFragment dialog = TriggerSettingDialogFragment.newInstance(intent.getStringExtra("VALUE"));
            dialog.show(getSupportFragmentManager(), "TriggerSettingDialogFragment");
        }
    }

}
