/*
 * Adapts the scan-code kana mapper to a layout where @, [, ] and \ carry different kana than the
 * parent tables. Listed keys return their kana here, and unlisted keys fall through to the parent
 * lookup. In Roman mode both symbol hooks return the event's own Unicode character, so the
 * parent's fixed punctuation tables are not used.
 */
package app.keybind;

import android.view.KeyEvent;

public class AsusKeyMapper extends ScanCodeKanaKeyMapper {

    @Override
    protected int getKanaForKey(int keycode, KeyEvent event) {
        // AT gets ゛ here, which neither parent table assigns, and LEFT_BRACKET moves from ゛ to ゜.
        switch (keycode) {
            case KeyEvent.KEYCODE_AT:
                return 0x309b;  // ゛
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                return 0x309c;  // ゜
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return 0x3080;  // む
            case KeyEvent.KEYCODE_BACKSLASH:
                return 0x308d;  // ろ
            default:
                return super.getKanaForKey(keycode, event);
        }
    }

    @Override
    protected int getShiftedKana(int keycode, KeyEvent event) {
        switch (keycode) {
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                return 0x300c;  // 「
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return 0x300d;  // 」
            case KeyEvent.KEYCODE_BACKSLASH:
                return 0x308d;  // ろ
            default:
                return super.getShiftedKana(keycode, event);
        }
    }

    @Override
    public String getLayoutName() {
        return "asusec";
    }

    /**
     * Skips the parent's fixed symbol table, so Roman output follows the device key map.
     * getUnicodeChar gives 0 for a key with no character.
     */
    @Override
    protected int getUnshiftedSymbol(int keycode, KeyEvent event) {
        return event.getUnicodeChar();
    }

    @Override
    protected int getShiftedSymbol(int keycode, KeyEvent event) {
        return event.getUnicodeChar();
    }
    
}
