/*
 * Reads and writes the cloud dictionary settings in the app's default SharedPreferences. Getters
 * read directly and fall back to fixed defaults when a key is unset; all writes go through a
 * PreferencesEditor from edit, whose setters chain and take effect only when apply runs. Some keys
 * are literal strings, others are read from string resources through the context. The stored user
 * and session are hex text of AES/CBC ciphertext, turned back into text by decrypt, which yields
 * an empty string whenever that fails.
 */
package quatetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import analytics2.CloudDicPrefs;

import com.welralin.atokmobile2.pv.service.R;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CloudDicPreferences {
    /**
     * crypt uses this same IV and the key below for every value, so every stored user and session
     * depends on both staying unchanged; AES requires a 16-byte IV and a key of 16, 24 or 32
     * bytes.
     */
    private static final byte[] IV = "YOUR_IV_16_BYTES".getBytes();
    private static final byte[] KEY = "YOUR_AES_KEY_32_BYTES_PLACEHOLDR".getBytes();
    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Wraps one SharedPreferences.Editor; each method except apply returns this for chaining, and
     * nothing is stored until apply.
     */
    public final class PreferencesEditor {
        private final SharedPreferences.Editor editor;

        private PreferencesEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public void apply() {
            // SharedPreferences apply updates the in-memory values at once and writes them to disk
            // in the background.
            this.editor.apply();
        }

        /**
         * Removes the encrypted user and session, after which getUser and getSession both return
         * an empty string.
         */
        public PreferencesEditor clearUser() {
            this.editor.remove("clouddic_js_user");
            this.editor.remove("clouddic_js_session");
            return this;
        }

        /**
         * Removing the notify time and image update time makes their getters return 0 again. The
         * three values written here are the same defaults isAutoSearchEnabled, getState and
         * getAutoSearchThreshold use for an unset key. Interval and retry keys are left as they
         * are.
         */
        public PreferencesEditor reset() {
            this.editor.remove("clouddic_last_update_completed");
            this.editor.remove("clouddic_last_image_update_completed");
            this.editor.remove("clouddic_last_update_update_completed");
            this.editor.remove("clouddic_last_control_update_completed");
            this.editor.remove("clouddic_last_update_info_notify_time");
            this.editor.remove("clouddic_image_last_update_time");
            this.editor.putBoolean(CloudDicPreferences.this.context.getString(R.string.pref_clouddic_auto_search_enable), false);
            this.editor.putString(CloudDicPreferences.this.context.getString(R.string.pref_clouddic_state), "13");
            this.editor.putString(CloudDicPreferences.this.context.getString(R.string.pref_clouddic_auto_search_threshold), "4");
            return this;
        }

        /**
         * With resetToDefault the same editor also receives clearUser and reset, so one apply
         * stores all of it; the enable flag is written false either way.
         */
        public PreferencesEditor disable(boolean resetToDefault) {
            if (resetToDefault) {
                clearUser();
                reset();
            }
            this.editor.putBoolean(CloudDicPreferences.this.context.getString(R.string.pref_clouddic_enable), false);
            return this;
        }

        public PreferencesEditor enable() {
            this.editor.putBoolean(CloudDicPreferences.this.context.getString(R.string.pref_clouddic_enable), true);
            // isAutoSearchEnabled reads the stored preferences, not this editor, so it passes the
            // value saved before this editor is applied; the call also runs at once, while the
            // enable flag written above is still pending.
            CloudDicPrefs.enableCloudService(CloudDicPreferences.this.context, CloudDicPreferences.this.isAutoSearchEnabled());
            return this;
        }

        public PreferencesEditor setNoticed() {
            this.editor.putBoolean(CloudDicPreferences.this.context.getString(R.string.pref_clouddic_noticed), true);
            return this;
        }

        public PreferencesEditor setAutoInterval(long value) {
            this.editor.putLong("clouddic_auto_interval", value);
            return this;
        }

        public PreferencesEditor setControlAutoInterval(long value) {
            this.editor.putLong("clouddic_control_auto_interval", value);
            return this;
        }

        public PreferencesEditor setControlRetryRequested(boolean value) {
            this.editor.putBoolean("clouddic_control_retry_requested", value);
            return this;
        }

        public PreferencesEditor setImageAutoInterval(long value) {
            this.editor.putLong("clouddic_image_auto_interval", value);
            return this;
        }

        public PreferencesEditor setImageLastUpdateTime(int value) {
            this.editor.putInt("clouddic_image_last_update_time", value);
            return this;
        }

        public PreferencesEditor setImageRetryRequested(boolean value) {
            this.editor.putBoolean("clouddic_image_retry_requested", value);
            return this;
        }

        public PreferencesEditor setLastControlUpdateCompleted(long value) {
            this.editor.putLong("clouddic_last_control_update_completed", value);
            return this;
        }

        public PreferencesEditor setLastImageUpdateCompleted(long value) {
            this.editor.putLong("clouddic_last_image_update_completed", value);
            return this;
        }

        public PreferencesEditor setLastUpdateCompleted(long value) {
            this.editor.putLong("clouddic_last_update_completed", value);
            return this;
        }

        public PreferencesEditor setLastUpdateInfoNotifyTime(long value) {
            this.editor.putLong("clouddic_last_update_info_notify_time", value);
            return this;
        }

        public PreferencesEditor setLastUpdateUpdateCompleted(long value) {
            this.editor.putLong("clouddic_last_update_update_completed", value);
            return this;
        }

        public PreferencesEditor setRetryRequested(boolean value) {
            this.editor.putBoolean("clouddic_retry_requested", value);
            return this;
        }

        public PreferencesEditor setUpdateAutoInterval(long value) {
            this.editor.putLong("clouddic_update_auto_interval", value);
            return this;
        }

        public PreferencesEditor setUpdateRetryRequested(boolean value) {
            this.editor.putBoolean("clouddic_update_retry_requested", value);
            return this;
        }
    }

    private CloudDicPreferences(SharedPreferences preferences, Context context) {
        this.preferences = preferences;
        this.context = context;
    }

    /**
     * Mode 1 and 2 are Cipher.ENCRYPT_MODE and DECRYPT_MODE. A new Cipher is built on each call;
     * with PKCS5 padding the ciphertext length is a multiple of 16 bytes, and decrypting data
     * whose padding does not check out throws BadPaddingException.
     */
    private static byte[] crypt(byte[] plain, boolean encrypt) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        int mode;
        if (encrypt) {
            mode = 1;
        } else {
            mode = 2;
        }
        SecretKeySpec keySpec = new SecretKeySpec(KEY, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
        javax.crypto.Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, keySpec, ivParameterSpec);
        return cipher.doFinal(plain);
    }

    /**
     * Null or empty input gives an empty string without touching the cipher. Bad hex, a wrong
     * length or a padding failure are caught and give an empty string too, so callers cannot tell
     * a missing value from an unreadable one. Bytes become text with the platform default charset.
     */
    private static String decrypt(String cipherText) {
        if (cipherText == null || cipherText.length() <= 0) {
            return "";
        }
        try {
            byte[] bytes = crypt(hexToBytes(cipherText), false);
            return new String(bytes);
        } catch (Exception e) {
            return "";
        }
    }

    public static CloudDicPreferences create(Context context) {
        return new CloudDicPreferences(PreferenceManager.getDefaultSharedPreferences(context), context);
    }

    /**
     * Converts two hex digits per byte: "0aff" gives 10 and -1, since 255 wraps when cast to a
     * byte. A trailing odd digit is ignored, and a non-hex pair throws NumberFormatException,
     * which decrypt catches.
     */
    private static byte[] hexToBytes(String value) {
        int len = value.length() / 2;
        byte[] result = new byte[len];
        for (int index = 0; index < len; index++) {
            int start = index * 2;
            result[index] = Integer.valueOf(value.substring(start, start + 2), 16).byteValue();
        }
        return result;
    }

    public PreferencesEditor edit() {
        return new PreferencesEditor(this.preferences.edit());
    }

    public String getState() {
        // The default here is the same value reset writes.
        return this.preferences.getString(this.context.getString(R.string.pref_clouddic_state), "13");
    }

    public long getAutoInterval() {
        // This and the other interval and time getters return 0 when the key was never written or
        // was removed by reset.
        return this.preferences.getLong("clouddic_auto_interval", 0);
    }

    public int getAutoSearchThreshold() {
        // The threshold is stored as a string; parseInt throws NumberFormatException if it holds
        // anything other than an integer.
        return Integer.parseInt(this.preferences.getString(this.context.getString(R.string.pref_clouddic_auto_search_threshold), "4"));
    }

    public long getControlAutoInterval() {
        return this.preferences.getLong("clouddic_control_auto_interval", 0);
    }

    public long getImageAutoInterval() {
        return this.preferences.getLong("clouddic_image_auto_interval", 0);
    }

    public int getImageLastUpdateTime() {
        return this.preferences.getInt("clouddic_image_last_update_time", 0);
    }

    public long getLastUpdateInfoNotifyTime() {
        return this.preferences.getLong("clouddic_last_update_info_notify_time", 0);
    }

    public String getSession() {
        // An absent session reaches decrypt as an empty string and comes back empty; getUser
        // behaves the same way.
        return decrypt(this.preferences.getString("clouddic_js_session", ""));
    }

    public long getUpdateAutoInterval() {
        return this.preferences.getLong("clouddic_update_auto_interval", 0);
    }

    public String getUser() {
        return decrypt(this.preferences.getString("clouddic_js_user", ""));
    }

    public boolean isAutoSearchEnabled() {
        return this.preferences.getBoolean(this.context.getString(R.string.pref_clouddic_auto_search_enable), false);
    }

    public boolean isControlRetryRequested() {
        return this.preferences.getBoolean("clouddic_control_retry_requested", false);
    }

    public boolean isEnabled() {
        return this.preferences.getBoolean(this.context.getString(R.string.pref_clouddic_enable), false);
    }

    public boolean isImageRetryRequested() {
        return this.preferences.getBoolean("clouddic_image_retry_requested", false);
    }

    public boolean isNoticed() {
        return this.preferences.getBoolean(this.context.getString(R.string.pref_clouddic_noticed), false);
    }

    public boolean isRetryRequested() {
        return this.preferences.getBoolean("clouddic_retry_requested", false);
    }

    public boolean isUpdateRetryRequested() {
        return this.preferences.getBoolean("clouddic_update_retry_requested", false);
    }
}
