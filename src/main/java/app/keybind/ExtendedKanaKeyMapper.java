/*
 * Maps hardware keys to kana for two kana input styles, chosen at runtime from the service's
 * keyboard settings. It falls back to the event's own character in Roman mode or when kana cannot
 * be enabled. mapChar picks the path: the type-one style uses getKanaMode and getShiftedKanaMode,
 * and the other style uses getKanaLookup and getShiftedKanaOrSymbol. Both shifted paths try their
 * own cases first, then the base shifted table, then their unshifted partner. translateKeyCode
 * separately resolves keys the platform reports as unknown by their scan code.
 */
package app.keybind;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public class ExtendedKanaKeyMapper extends BaseKanaKeyMapper {

    /**
     * Unshifted table for the style that is not type one. EQUALS, RIGHT_BRACKET and BACKSLASH get
     * kana the base table lacks, and every other key goes through the overridden getKanaForKey.
     */
    private int getKanaLookup(int keycode, KeyEvent event) {
        switch (keycode) {
            case KeyEvent.KEYCODE_EQUALS:
                return 0x309c;  // ゜
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return 0x3080;  // む
            case KeyEvent.KEYCODE_BACKSLASH:
                return 0x3078;  // へ
            default:
                return getKanaForKey(keycode, event);
        }
    }

    /**
     * Wraps the base table so a key without kana yields its character instead of -1. For example,
     * KEYCODE_Q gives 0x305f, while a key with no base kana returns getUnicodeChar, which is 0 for
     * a non-character key.
     */
    @Override
    protected int getKanaForKey(int keycode, KeyEvent event) {
        int ret = super.getKanaForKey(keycode, event);
        if (ret >= 0)
            return ret;
        return event.getUnicodeChar();
    }

    @Override
    public int mapChar(boolean canEnableKanaMode, int keycode, KeyEvent event) {
        if (!canEnableKanaMode) {
            return event.getUnicodeChar();
        }

        KeyboardSettings inputSettings = BaseAtokInputMethodService.getInstance().getInputSettings();

        // When type one is set but kana input is off, neither branch returns, and control falls
        // through to the Roman path below.
        if (inputSettings.isKanaTypeOne()) {
            if (inputSettings.isKanaInput()) {
                if (event.isShiftPressed()) {
                    return getShiftedKanaMode(keycode, event);
                }
                return getKanaMode(keycode, event);
            }
        } else if (inputSettings.isKanaInput()) {
            if (event.isShiftPressed()) {
                return getShiftedKanaOrSymbol(keycode, event);
            }
            return getKanaLookup(keycode, event);
        }

        // Roman
        return event.getUnicodeChar();
    }

    /**
     * Only KEYCODE_UNKNOWN is rewritten, using the scan code. For example, scan code 0x29 becomes
     * 0x00d3, and a scan code not in the table returns 0, the value of KEYCODE_UNKNOWN.
     */
    @Override
    public int translateKeyCode(KeyEvent event) {
        int keycode = event.getKeyCode();
        switch (keycode) {
            case KeyEvent.KEYCODE_UNKNOWN:
                int scancode = event.getScanCode();
                keycode = getScanCodeKana(scancode);
                LogHelper.logDebugMessage("keycode: " + Integer.toHexString(keycode));
                return keycode;
            default:
                return keycode;
        }
    }

    /**
     * Shared tail of both shifted paths. It calls the base shifted table directly, and a -1 result
     * drops to the unshifted table of the style chosen by isKanaMode. For example, Shift+Q has no
     * shifted kana, so it yields た.
     */
    private int getKanaWithFallback(int keycode, KeyEvent event, boolean isKanaMode) {
        int ret = super.getShiftedKana(keycode, event);
        if (ret >= 0) {
            return ret;
        }
        return isKanaMode ? getKanaMode(keycode, event) : getKanaLookup(keycode, event);
    }

    /**
     * Type-one unshifted table. GRAVE, EQUALS, RIGHT_BRACKET and BACKSLASH give different results
     * here than in getKanaLookup, so the two styles disagree on these keys.
     */
    private int getKanaMode(int keycode, KeyEvent event) {
        switch (keycode) {
            case KeyEvent.KEYCODE_GRAVE:
                return 0x308d;  // ろ
            case KeyEvent.KEYCODE_EQUALS:
                return 0x3078;  // へ
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return 0x309c;  // ゜
            case KeyEvent.KEYCODE_BACKSLASH:
                return 0x3080;  // む
            default:
                return getKanaForKey(keycode, event);
        }
    }

    /**
     * Shifted keys in kana mode; other keys fall back to the shifted, then the unshifted mapping
     */
    private int getShiftedKanaMode(int keycode, KeyEvent event) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MINUS:
                return 0x30fc;  // ー
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                return 0x300c;  // 「
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return 0x300d;  // 」
            default:
                return getKanaWithFallback(keycode, event, true);
        }
    }

    /**
     * Shifted table for the style that is not type one. MINUS gives ほ here, while the type-one
     * style gives the long vowel mark for the same key.
     */
    private int getShiftedKanaOrSymbol(int keycode, KeyEvent event) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MINUS:
                return 0x307b;  // ほ
            case KeyEvent.KEYCODE_EQUALS:
                return 0x300c;  // 「
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                return 0x300d;  // 」
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return 0x30fc;  // ー
            case KeyEvent.KEYCODE_BACKSLASH:
                return 0x3091;  // ゑ
            case KeyEvent.KEYCODE_APOSTROPHE:
                return 0x308d;  // ろ
            default:
                return getKanaWithFallback(keycode, event, false);
        }
    }

    private int getScanCodeKana(int scancode) {
        switch (scancode) {
            case 0x1d:
                return 0x0071;  // KEYCODE_CTRL_LEFT
            case 0x29:
                return 0x00d3;  // KEYCODE_ZENKAKU_HANKAKU
            case 0x3b:
                return 0x0083;  // KEYCODE_F1
            case 0x3c:
                return 0x0084;  // KEYCODE_F2
            case 0x40:
                return 0x0088;  // KEYCODE_F6
            case 0x41:
                return 0x0089;  // KEYCODE_F7
            case 0x42:
                return 0x008a;  // KEYCODE_F8
            case 0x43:
                return 0x008b;  // KEYCODE_F9
            case 0x44:
                return 0x008c;  // KEYCODE_F10
            case 0x57:
                return 0x008d;  // KEYCODE_F11
            case 0x58:
                return 0x008e;  // KEYCODE_F12
            case 0x59:
                return 0x00d9;  // KEYCODE_RO
            case 0x5c:
                return 0x00d6;  // KEYCODE_HENKAN
            case 0x5d:
                return 0x00d7;  // KEYCODE_KATAKANA_HIRAGANA
            case 0x5e:
                return 0x00d5;  // KEYCODE_MUHENKAN
            case 0x6d:
                return 0x005d;  // KEYCODE_PAGE_DOWN
            case 0x6e:
                return 0x007c;  // KEYCODE_INSERT
            case 0x6f:
                return 0x0070;  // KEYCODE_FORWARD_DEL
            case 0x68:
                return 0x005c;  // KEYCODE_PAGE_UP
            case 0x7c:
                return 0x00d8;  // KEYCODE_YEN
        }
        return 0;
    }
}
