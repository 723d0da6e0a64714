/*
 * Static helpers that decide how the emoji window is offered, based on SystemUtils flags, the
 * stored "kbd_show_emoji_preferentially" preference and service.canUseEmoji(). When the emoji
 * picker flag is set, emoji comes first and unicode mode is off. When the legacy popup is
 * disabled, the preference and emoji capability decide. Otherwise both queries return false. The
 * keyboard colour and the change-window label are derived from these two answers.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

public abstract class KeyboardWindowHelper {
    public static boolean isEmojiSwitchAvailable(BaseAtokInputMethodService service) {
        // Either flag makes the switch available regardless of whether the service can use emoji.
        if (SystemUtils.isEmojiPickerEnabled()) {
            return true;
        }

        if (SystemUtils.isLegacyPopupDisabled()) {
            return true;
        }

        return service.canUseEmoji();
    }

    public static int getKeyboardColor(BaseAtokInputMethodService service) {
        // Returns the first colour when emoji comes first and the second otherwise.
        return isEmojiFirst(service) ? -268385024 /*0xF000C500*/ : -268405504 /*0xF0007500*/;
    }

    public static String getChangeWindowLabel(BaseAtokInputMethodService service) {
        // Chooses the unicode label in unicode mode and the pictograph label otherwise.
        return isUnicodeMode(service) ? service.getString(R.string.keyboard_change_window_unicode) : service.getString(R.string.keyboard_change_window_pictgraph);
    }

    /**
     * Returns true when the debug-logging-disabled flag is set, before the picker flag or the
     * preference are checked. An unset preference also counts as true.
     */
    private static boolean isEmojiPreferred(Context context) {
        if (SystemUtils.isDebugLoggingDisabled()) {
            return true;
        }

        if (SystemUtils.isEmojiPickerEnabled()) {
            return false;
        }

        boolean preferEmoji = true;
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("kbd_show_emoji_preferentially", preferEmoji);
    }

    static void setEmojiPreferred(Context context, boolean isEmojiPrefered) {
        // commit() writes synchronously; its boolean result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putBoolean("kbd_show_emoji_preferentially", isEmojiPrefered).commit();
    }

    public static boolean isUnicodeMode(BaseAtokInputMethodService service) {
        if (SystemUtils.isEmojiPickerEnabled()) {
            return false;
        }

        if (SystemUtils.isLegacyPopupDisabled()) {
            // This is the negation of the isEmojiFirst test, so the two are opposite whenever the
            // legacy popup is disabled.
            return !isEmojiPreferred(service.getApplicationContext()) || !service.canUseEmoji();
        }

        return false;
    }

    public static boolean isEmojiFirst(BaseAtokInputMethodService service) {
        if (SystemUtils.isEmojiPickerEnabled()) {
            return true;
        }

        if (SystemUtils.isLegacyPopupDisabled()) {
            return isEmojiPreferred(service.getApplicationContext()) && service.canUseEmoji();
        }

        return false;
    }
}
