/*
 * One preference key, with its value and a type fixed at creation. The setters parse or take the
 * new value, update the in-memory copy and commit it to the default shared preferences, so the
 * list and storage stay in step.
 */
package com.taltero.mobile.core.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * １つの Preference の要素
 */
final class PreferenceEntry {
    /** Preference のキー */
    final String key;

    /**１つの Preference のタイプ */
    final ValueType type;

    /** プリファレンスの値 */
    Object value;

    /**
     * コンストラクタ
     */
    public PreferenceEntry(String $key, Object $value) {
        key = $key;
        // The type comes from the value's runtime class; for example, Integer 5 gives INTEGER. The
        // value must be non-null, because fromValue calls getClass on it.
        type = ValueType.fromValue($value);
        value = $value;
    }

    /**
     * テキストから新しい値に更新する
     * @return 更新されたら true、失敗したら false
     */
    boolean setFromText(Context context, String text) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Each case parses with its type's parser. A parse failure returns false before the value
        // or storage changes.
        switch (type) {
        case INTEGER: {
            int newValue;
            try {
                newValue = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return false;
            }
            value = newValue;
            editor.putInt(key, newValue);
            break;
        }

        case LONG: {
            long newValue;
            try {
                newValue = Long.parseLong(text);
            } catch (NumberFormatException e) {
                return false;
            }
            value = newValue;
            editor.putLong(key, newValue);
            break;
        }

        case FLOAT:
            float newValue;
            try {
                newValue = Float.parseFloat(text);
            } catch (NumberFormatException e) {
                return false;
            }
            value = newValue;
            editor.putFloat(key, newValue);
            break;

        case BOOLEAN: {
            // Only "true" or "false" are accepted, in any letter case. For example, "TRUE" is
            // accepted but "1" returns false.
            if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                return false;
            }
            boolean val = Boolean.parseBoolean(text);
            return setBoolean(context, val);
        }

        case STRING:
            value = text;
            editor.putString(key, text);
            break;

        default:
            // OBJECT entries cannot be set from text and always return false.
            return false;
        }
        // commit's result is not checked, so true means the value was parsed and put.
        editor.commit();
        return true;
    }

    /**
     * 真偽値を設定する
     */
    boolean setBoolean(Context context, boolean newValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // The in-memory value is updated before the commit, and the method returns true in every
        // case.
        value = newValue;
        editor.putBoolean(key, newValue);
        editor.commit();
        return true;
    }
}
