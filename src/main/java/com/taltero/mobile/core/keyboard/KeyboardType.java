package com.taltero.mobile.core.keyboard;

import android.content.res.Configuration;

import app.keybind.DeviceKeyboards;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

/**
 * A keyboard the input view can show: its group (1 QWERTY, 2 handwriting, 3 10-key, 5 special),
 * its character mode (1 alphabet, 2 kana, 4 number; special keyboards use 5 to 12, the sub code of
 * the 0xF000x500 mode keys) and its shift state (1 normal, 2 shifted). Ordinals are stored in
 * preferences. The fields under several names are the same three values, as callers read them.
 */
public enum KeyboardType {
    EMPTY(0, 0, 1),
    UNKNOWN(0, 0, 1),
    QWERTY_ALPHABET(1, 1, 1),
    QWERTY_ALPHABET_SHIFT(1, 1, 2),
    QWERTY_HIRAGANA(1, 2, 1),
    QWERTY_HIRAGANA_SHIFT(1, 2, 2),
    TEGAKI_ALPABET(2, 1, 1),
    TEGAKI_HIRAGANA(2, 2, 1),
    TENKEY_ALPABET(3, 1, 1),
    TENKEY_ALPABET_SHIFT(3, 1, 2),
    TENKEY_HIRAGANA(3, 2, 1),
    TENKEY_NUMBER(3, 4, 1),
    SYMBOL_GENERAL(5, 5, 1),
    SYMBOL_EMOTICON(5, 6, 1),
    D(5, 7, 1),
    CODE_LIST(5, 8, 1),
    SENTENCE_INPUT(5, 9, 1),
    SYMBOL_EXTRA(5, 10, 1),
    SYMBOL_OTHER(5, 11, 1),
    K(5, 12, 1),
    SYMBOL_PICTOGRAM(5, 13, 1),
    SYMBOL_PICTOGRAPH(5, 14, 1),
    SPECIAL_INPUT(5, 15, 1),
    EMOJI(5, 16, 1),
    SYMBOL_EMOJI(5, 17, 1),
    UNICODE(5, 18, 1),
    SYMBOL_UNICODE(5, 19, 1),
    PICTOGRAPH(5, 20, 1);

    /** The group. */
    public final int mode, group, modeId, type, layoutType, layoutStyle, layout, category, kind;
    /** The character mode. */
    public final int subState, inputMode, charType, inputType, charMode, subId, id, inputStyle, layoutKind, layoutA;
    /** The shift state. */
    public final int layoutB;

    KeyboardType(int group, int charMode, int shift) {
        this.mode = this.group = this.modeId = this.type = this.layoutType = this.layoutStyle = this.layout
                = this.category = this.kind = group;
        this.subState = this.inputMode = this.charType = this.inputType = this.charMode = this.subId = this.id
                = this.inputStyle = this.layoutKind = this.layoutA = charMode;
        this.layoutB = shift;
    }

    private static KeyboardType find(int group, int charMode, int shift) {
        for (KeyboardType t : values()) {
            if (t != UNKNOWN && t.group == group && t.charMode == charMode && t.layoutB == shift) {
                return t;
            }
        }
        return null;
    }

    /** The same group and shift in another character mode; this one if the group has no such mode. */
    public KeyboardType withInputMode(int charMode) {
        KeyboardType t = find(this.group, charMode, this.layoutB);
        if (t == null) {
            t = find(this.group, charMode, 1);
        }
        return t == null ? this : t;
    }

    public KeyboardType withShiftState(int shift) {
        KeyboardType t = find(this.group, this.charMode, shift);
        return t == null ? this : t;
    }

    /** The same character mode in another group, else the group's first keyboard. */
    public KeyboardType withGroup(int group) {
        KeyboardType t = find(group, this.charMode, 1);
        if (t != null) {
            return t;
        }
        for (KeyboardType k : values()) {
            if (k.group == group) {
                return k;
            }
        }
        return this;
    }

    /** The keyboard XML for this type; 10-key layouts follow the 10-key input style setting. */
    public int getLayoutResId() {
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        KeyboardSettings settings = service == null ? null : service.getInputSettings();
        int style = settings == null ? 0 : settings.getTenkeyInput();
        // The tablet QWERTY option of the current orientation gives the full layouts, separated while toggled so.
        boolean full = settings != null && (service.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? settings.isQwertyTabletLand() : settings.isQwertyTabletPort());
        boolean separated = full && service.isSeparated();
        switch (this) {
            case QWERTY_ALPHABET: return separated ? R.xml.kbd_qwerty_full_alphabet_separated
                    : full ? R.xml.kbd_qwerty_full_alphabet : R.xml.kbd_qwerty_alphabet;
            case QWERTY_ALPHABET_SHIFT: return separated ? R.xml.kbd_qwerty_full_alphabet_shift_separated
                    : full ? R.xml.kbd_qwerty_full_alphabet_shift : R.xml.kbd_qwerty_alphabet_shift;
            case QWERTY_HIRAGANA: return separated ? R.xml.kbd_qwerty_full_kana_separated
                    : full ? R.xml.kbd_qwerty_full_kana : R.xml.kbd_qwerty_kana;
            case QWERTY_HIRAGANA_SHIFT: return separated ? R.xml.kbd_qwerty_full_kana_shift_separated
                    : full ? R.xml.kbd_qwerty_full_kana_shift : R.xml.kbd_qwerty_kana_shift;
            case TENKEY_ALPABET:
            case TENKEY_ALPABET_SHIFT:
                return style == 1 ? R.xml.kbd_10key_alphabet_satellite : style == 2 ? R.xml.kbd_10key_alphabet_flick
                        : style == 3 ? R.xml.kbd_10key_alphabet_bell : R.xml.kbd_10key_alphabet;
            case TENKEY_HIRAGANA:
                return style == 1 ? R.xml.kbd_10key_hiragana_satellite : style == 2 ? R.xml.kbd_10key_hiragana_flick
                        : style == 3 ? R.xml.kbd_10key_hiragana_bell : R.xml.kbd_10key_hiragana;
            case TENKEY_NUMBER: return R.xml.kbd_10key_number;
            case TEGAKI_ALPABET:
            case TEGAKI_HIRAGANA: return R.xml.kbd_tegaki;
            case CODE_LIST: return R.xml.kbd_code_list;
            case SENTENCE_INPUT: return R.xml.kbd_template;
            case EMPTY:
                // The keyboard left while a hardware keyboard is in use: one line, or none.
                return DeviceKeyboards.getKeyboardLayoutRes();
            case UNKNOWN:
                return R.xml.kbd_size_zero;
            default: return this.group == 5 ? R.xml.kbd_symbol : R.xml.kbd_one_line;
        }
    }

    public int getLayoutResourceId() { return getLayoutResId(); }

    public int getKeyboardId() { return getLayoutResId(); }

    public int getDefaultHeight() { return getLayoutResId(); }

    public int getLayoutId() { return getLayoutResId(); }
}
