/*
 * Defines the shared shape of the key mappers. translateKeyCode rewrites a hardware event into the
 * code the input method acts on, mapChar turns a key into a character, and getLayoutName and
 * getToggleKanaMap describe the layout and its toggle table. The defaults pass the event's key
 * code and Unicode character through, name no layout and give an empty toggle map, so a subclass
 * overrides only what differs. Two protected tables map key codes to hiragana code points,
 * unshifted and shifted, with -1 for no kana; subclasses call them as fallbacks after their own
 * cases.
 */
package app.keybind;

import android.content.Context;
import android.util.SparseArray;
import android.view.KeyEvent;

public abstract class BaseKanaKeyMapper {

    /**************************************************************************************************
     *
     * Keyboard mapping utilities
     *
     **************************************************************************************************/

    // Kana for an unshifted key; -1 when the key has no kana
    protected int getKanaForKey(int keycode, KeyEvent event) {
        // Each case returns one hiragana code point for a base-layer key; for example KEYCODE_Q
        // gives 0x305f (た). Keys with no case, such as EQUALS, BACKSLASH, RIGHT_BRACKET or GRAVE,
        // reach the default and return -1. The shown subclasses test for this with ret >= 0 before
        // using a fallback of their own.
        switch (keycode) {
            case KeyEvent.KEYCODE_0: {
                return 0x308f;  // わ
            }
            case KeyEvent.KEYCODE_1: {
                return 0x306c;  // ぬ
            }
            case KeyEvent.KEYCODE_2: {
                return 0x3075;  // ふ
            }
            case KeyEvent.KEYCODE_3: {
                return 0x3042;  // あ
            }
            case KeyEvent.KEYCODE_4: {
                return 0x3046;  // う
            }
            case KeyEvent.KEYCODE_5: {
                return 0x3048;  // え
            }
            case KeyEvent.KEYCODE_6: {
                return 0x304a;  // お
            }
            case KeyEvent.KEYCODE_7: {
                return 0x3084;  // や
            }
            case KeyEvent.KEYCODE_8: {
                return 0x3086;  // ゆ
            }
            case KeyEvent.KEYCODE_9: {
                return 0x3088;  // よ
            }
            case KeyEvent.KEYCODE_A: {
                return 0x3061;  // ち
            }
            case KeyEvent.KEYCODE_B: {
                return 0x3053;  // こ
            }
            case KeyEvent.KEYCODE_C: {
                return 0x305d;  // そ
            }
            case KeyEvent.KEYCODE_D: {
                return 0x3057;  // し
            }
            case KeyEvent.KEYCODE_E: {
                return 0x3044;  // い
            }
            case KeyEvent.KEYCODE_F: {
                return 0x306f;  // は
            }
            case KeyEvent.KEYCODE_G: {
                return 0x304d;  // き
            }
            case KeyEvent.KEYCODE_H: {
                return 0x304f;  // く
            }
            case KeyEvent.KEYCODE_I: {
                return 0x306b;  // に
            }
            case KeyEvent.KEYCODE_J: {
                return 0x307e;  // ま
            }
            case KeyEvent.KEYCODE_K: {
                return 0x306e;  // の
            }
            case KeyEvent.KEYCODE_L: {
                return 0x308a;  // り
            }
            case KeyEvent.KEYCODE_M: {
                return 0x3082;  // も
            }
            case KeyEvent.KEYCODE_N: {
                return 0x307f;  // み
            }
            case KeyEvent.KEYCODE_O: {
                return 0x3089;  // ら
            }
            case KeyEvent.KEYCODE_P: {
                return 0x305b;  // せ
            }
            case KeyEvent.KEYCODE_Q: {
                return 0x305f;  // た
            }
            case KeyEvent.KEYCODE_R: {
                return 0x3059;  // す
            }
            case KeyEvent.KEYCODE_S: {
                return 0x3068;  // と
            }
            case KeyEvent.KEYCODE_T: {
                return 0x304b;  // か
            }
            case KeyEvent.KEYCODE_U: {
                return 0x306a;  // な
            }
            case KeyEvent.KEYCODE_V: {
                return 0x3072;  // ひ
            }
            case KeyEvent.KEYCODE_W: {
                return 0x3066;  // て
            }
            case KeyEvent.KEYCODE_X: {
                return 0x3055;  // さ
            }
            case KeyEvent.KEYCODE_Y: {
                return 0x3093;  // ん
            }
            case KeyEvent.KEYCODE_Z: {
                return 0x3064;  // つ
            }
            case KeyEvent.KEYCODE_COMMA: {
                return 0x306d;  // ね
            }
            case KeyEvent.KEYCODE_PERIOD: {
                return 0x308b;  // る
            }
            case KeyEvent.KEYCODE_MINUS: {
                return 0x307b;  // ほ
            }
            // Left bracket gives the voiced mark ゛ here. A subclass that lists this key in its own
            // switch wins, because it checks its cases before calling super.
            case KeyEvent.KEYCODE_LEFT_BRACKET: {
                return 0x309b;  // ゛
            }
            case KeyEvent.KEYCODE_SEMICOLON: {
                return 0x308c;  // れ
            }
            case KeyEvent.KEYCODE_APOSTROPHE: {
                return 0x3051;  // け
            }
            case KeyEvent.KEYCODE_SLASH: {
                return 0x3081;  // め
            }

            default: {
                return -1;
            }
        }
    }

    /**
     * Ignores both the kana-mode flag and the key code and returns the event's Unicode character,
     * which is 0 for a key with no character. It never consults the kana tables, so a subclass
     * must override it to produce kana.
     */
    public int mapChar(boolean canEnableKanaMode, int keycode, KeyEvent event) {
        return event.getUnicodeChar();
    }

    /**
     * Identity translation: the event's key code comes back unchanged, with no scan-code handling.
     */
    public int translateKeyCode(KeyEvent event) {
        return event.getKeyCode();
    }

    /**
     * An empty name means no named layout; AsusKeyMapper and its subclass return their own.
     */
    public String getLayoutName() {
        return "";
    }

    /**
     * Returns a new empty map on each call. Nothing is cached, and a lookup finds no toggle
     * string.
     */
    public SparseArray getToggleKanaMap(Context context) {
        return new SparseArray<>();
    }

    // Kana for a shifted key; -1 when the key has no shifted kana
    protected int getShiftedKana(int keycode, KeyEvent event) {
        // Only keys whose shifted form differs get a case. For example, KEYCODE_3 gives 0x3041
        // (ぁ), the small form of its unshifted あ, while KEYCODE_1, KEYCODE_2 and most letters
        // return -1. The scan-code mapper then falls back to the unshifted kana, so Shift+1 still
        // yields ぬ there.
        switch (keycode) {
            case KeyEvent.KEYCODE_0: {
                return 0x3092;  // を
            }
            case KeyEvent.KEYCODE_3: {
                return 0x3041;  // ぁ
            }
            case KeyEvent.KEYCODE_4: {
                return 0x3045;  // ぅ
            }
            case KeyEvent.KEYCODE_5: {
                return 0x3047;  // ぇ
            }
            case KeyEvent.KEYCODE_6: {
                return 0x3049;  // ぉ
            }
            case KeyEvent.KEYCODE_7: {
                return 0x3083;  // ゃ
            }
            case KeyEvent.KEYCODE_8: {
                return 0x3085;  // ゅ
            }
            case KeyEvent.KEYCODE_9: {
                return 0x3087;  // ょ
            }
            case KeyEvent.KEYCODE_E: {
                return 0x3043;  // ぃ
            }
            case KeyEvent.KEYCODE_F: {
                return 0x308e;  // ゎ
            }
            case KeyEvent.KEYCODE_T: {
                return 0x30f5;  // ヵ
            }
            case KeyEvent.KEYCODE_V: {
                return 0x3090;  // ゐ
            }
            case KeyEvent.KEYCODE_Z: {
                return 0x3063;  // っ
            }
            case KeyEvent.KEYCODE_COMMA: {
                return 0x3001;  // 、
            }
            case KeyEvent.KEYCODE_PERIOD: {
                return 0x3002;  // 。
            }
            case KeyEvent.KEYCODE_SLASH: {
                return 0x30fb;  // ・
            }

            default: {
                return -1;
            }
        }
    }
}
