/*
 * Maps a keyboard that has YEN and RO keys. translateKeyCode resolves keys reported as unknown
 * through their scan code and reports grave as the zenkaku/hankaku code. mapChar then produces
 * kana or Roman symbols from the key code it is given. Unshifted kana keys try this class's extra
 * keys, then the base table, then the event's character. Shifted keys try their own cases, then
 * the base shifted table, then the unshifted path. In Roman mode, two fixed tables place
 * punctuation, and unlisted keys use the event's character.
 */
package app.keybind;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public class ScanCodeKanaKeyMapper extends BaseKanaKeyMapper {

    /**
     * Used only when the key code is KEYCODE_UNKNOWN. The trailing comments name the platform code
     * each scan code becomes, and an unlisted scan code gives 0, the value of KEYCODE_UNKNOWN.
     */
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

    @Override
    protected int getKanaForKey(int keycode, KeyEvent event) {
        // The raw hex cases equal the key codes named in their comments, including YEN and RO from
        // the scan-code table, so keys resolved in translateKeyCode get kana here. For example, an
        // unknown key with scan code 0x7c becomes 0xd8 and then ー. A key absent from both tables
        // returns getUnicodeChar, which is 0 for a non-character key.
        switch (keycode) {
            case 0xd8:  // KEYCODE_YEN
                return 0x30fc;  // ー
            case 0xd9:  // KEYCODE_RO
                return 0x308d;  // ろ
            case 0x48:  // KEYCODE_RIGHT_BRACKET
                return 0x309c;  // ゜
            case 0x49:  // KEYCODE_BACKSLASH
                return 0x3080;  // む
            case 0x46:  // KEYCODE_EQUALS
                return 0x3078;  // へ
            default: {
                int ret = super.getKanaForKey(keycode, event);
                if (ret >= 0) {
                    return ret;
                }
                return event.getUnicodeChar();
            }
        }
    }

    @Override
    protected int getShiftedKana(int keycode, KeyEvent event) {
        // Falls back twice: this class's cases, then the base shifted table, then the unshifted
        // getKanaForKey. A shifted key with no shifted kana therefore still gives its unshifted
        // kana or character. For example, Shift+0 gives を from the base table, and Shift+1 falls
        // through to ぬ.
        switch (keycode) {
            case 0x46:  // KEYCODE_EQUALS
                return 0x3091;  // ゑ
            case 0x4b:  // KEYCODE_APOSTROPHE
                return 0x30f6;  // ヶ
            case 0xd8:  // KEYCODE_YEN
                return 0xff5e;  // ～
            case 0x48:  // KEYCODE_RIGHT_BRACKET
                return 0x300c;  // 「
            case 0x49:  // KEYCODE_BACKSLASH
                return 0x300d;  // 」
            default: {
                int ret = super.getShiftedKana(keycode, event);
                if (ret >= 0) {
                    return ret;
                }
                return getKanaForKey(keycode, event);
            }
        }
    }

    /**
     * Grave is always reported as 0xd3 (ZENKAKU_HANKAKU). Only KEYCODE_UNKNOWN is resolved through
     * the scan code, and every other key passes through unchanged.
     */
    @Override
    public int translateKeyCode(KeyEvent event) {
        int keycode = event.getKeyCode();
        switch (keycode) {
            case KeyEvent.KEYCODE_GRAVE:
                return 0xd3;  // KEYCODE_ZENKAKU_HANKAKU
            case KeyEvent.KEYCODE_UNKNOWN:
                int scancode = event.getScanCode();
                keycode = getScanCodeKana(scancode);
                LogHelper.logDebugMessage("keycode: " + Integer.toHexString(keycode));
                return keycode;
            default:
                return keycode;
        }
    }

    @Override
    public int mapChar(boolean canEnableKanaMode, int keycode, KeyEvent event) {
        // Kana output needs both the caller's permission and the kana-input setting, read from the
        // running service on every call; otherwise the Roman tables apply.
        if (canEnableKanaMode
                && BaseAtokInputMethodService.getInstance().getInputSettings().isKanaInput()) {
            if (event.isShiftPressed()) {
                return getShiftedKana(keycode, event);
            }
            return getKanaForKey(keycode, event);
        }

        // Roman
        if (event.isShiftPressed()) {
            return getShiftedSymbol(keycode, event);
        }
        return getUnshiftedSymbol(keycode, event);
    }

    /**
     * Roman unshifted punctuation: for example, EQUALS gives '^', LEFT_BRACKET gives '@' and YEN
     * gives the yen sign, whatever the device key map says. Keys not listed, such as letters and
     * digits, use the event's own character.
     */
    protected int getUnshiftedSymbol(int keycode, KeyEvent event) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MINUS:
                return '-';
            case KeyEvent.KEYCODE_EQUALS:
                return '^';
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                return '@';
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return '[';
            case KeyEvent.KEYCODE_BACKSLASH:
                return ']';
            case KeyEvent.KEYCODE_SEMICOLON:
                return ';';
            case KeyEvent.KEYCODE_APOSTROPHE:
                return ':';
            case KeyEvent.KEYCODE_SLASH:
                return '/';
            case KeyEvent.KEYCODE_COMMA:
                return ',';
            case KeyEvent.KEYCODE_PERIOD:
                return '.';
            case 0xd8:  // KEYCODE_YEN
                return '\u00a5';
            case 0xd9:  // KEYCODE_RO
                return '\\';
            default:
                return event.getUnicodeChar();
        }
    }

    /**
     * Shifted counterpart. Digits 1 to 9 give the symbols of that row, for example Shift+2 gives
     * '"' and Shift+7 an apostrophe. Shift+0 has its own case, so it returns -1 rather than the
     * event's character.
     */
    protected int getShiftedSymbol(int keycode, KeyEvent event) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MINUS:
                return '=';
            case KeyEvent.KEYCODE_EQUALS:
                return '~';
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                return '`';
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return '{';
            case KeyEvent.KEYCODE_BACKSLASH:
                return '}';
            case KeyEvent.KEYCODE_SEMICOLON:
                return '+';
            case KeyEvent.KEYCODE_APOSTROPHE:
                return '*';
            case KeyEvent.KEYCODE_SLASH:
                return '?';
            case KeyEvent.KEYCODE_COMMA:
                return '<';
            case KeyEvent.KEYCODE_PERIOD:
                return '>';
            case KeyEvent.KEYCODE_0:
                // no character
                return -1;
            case KeyEvent.KEYCODE_1:
                return '!';
            case KeyEvent.KEYCODE_2:
                return '"';
            case KeyEvent.KEYCODE_3:
                return '#';
            case KeyEvent.KEYCODE_4:
                return '$';
            case KeyEvent.KEYCODE_5:
                return '%';
            case KeyEvent.KEYCODE_6:
                return '&';
            case KeyEvent.KEYCODE_7:
                return '\'';
            case KeyEvent.KEYCODE_8:
                return '(';
            case KeyEvent.KEYCODE_9:
                return ')';
            case 0xd8:  // KEYCODE_YEN
                return '|';
            case 0xd9:  // KEYCODE_RO
                return '_';
            default:
                return event.getUnicodeChar();
        }
    }
}
