package torvilix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welralin.atokmobile2.pv.service.R;

/**
 * TorviLix settings kept in the default shared preferences: the enable switch, the cloud user,
 * and the automatic receive schedule (daily, or an interval in seconds, counted from the last
 * check).
 */
public final class TorviLixPreferences {
    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Writes are buffered and take effect on commit(). Every mutator returns this for chaining.
     */
    public final class Editor {
        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor setEnabled() {
            this.editor.putBoolean(context.getString(R.string.pref_torvilix_enable), true);
            return this;
        }

        /**
         * With reset, the user and the receive state are removed in the same batch that turns
         * TorviLix off.
         */
        public Editor setDisabled(boolean reset) {
            if (reset) {
                this.editor.remove("torvilix_js_user");
                this.editor.remove("torvilix_last_check_time");
                this.editor.remove("torvilix_checked");
            }
            this.editor.putBoolean(context.getString(R.string.pref_torvilix_enable), false);
            return this;
        }

        public Editor setAutoReceive(boolean value) {
            this.editor.putBoolean("torvilix_auto_receive", value);
            return this;
        }

        public Editor setLastCheckTime(long value) {
            this.editor.putLong("torvilix_last_check_time", value);
            return this;
        }

        public Editor setChecked(boolean value) {
            this.editor.putBoolean("torvilix_checked", value);
            return this;
        }

        public boolean commit() {
            return this.editor.commit();
        }
    }

    private TorviLixPreferences(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static TorviLixPreferences getInstance(Context context) {
        return new TorviLixPreferences(context.getApplicationContext());
    }

    public Editor edit() {
        return new Editor(this.preferences.edit());
    }

    public boolean isEnabled() {
        return this.preferences.getBoolean(this.context.getString(R.string.pref_torvilix_enable), false);
    }

    /** On until a token error turns it off. */
    public boolean isAutoReceive() {
        return this.preferences.getBoolean("torvilix_auto_receive", true);
    }

    public boolean isDaily() {
        return this.preferences.getBoolean("torvilix_daily", true);
    }

    /** Seconds between automatic receives when not daily. */
    public long getInterval() {
        return this.preferences.getLong("torvilix_interval", 86400L);
    }

    public long getLastCheckTime() {
        return this.preferences.getLong("torvilix_last_check_time", 0);
    }

    public String getUser() {
        return this.preferences.getString("torvilix_js_user", "");
    }

    public String getUserId() {
        return getUser();
    }
}
