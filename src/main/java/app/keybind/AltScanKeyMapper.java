/*
 * Turns a key event into the key code the input method acts on. With Alt held, a small per-key
 * table may return its own value at once. Otherwise scan code 0x94 becomes KEYCODE_SWITCH_CHARSET,
 * every other key passes through, and the result is logged in hex.
 */
package app.keybind;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogHelper;

public class AltScanKeyMapper extends BaseKanaKeyMapper {

    private int getAltSymbol(int keycode) {
        switch (keycode) {
            case KeyEvent.KEYCODE_Q:
                return 61;
            case KeyEvent.KEYCODE_SPACE:
                return 0x108d;
            default:
                // no alt mapping
                return -268435456;
        }
    }

    @Override
    public int translateKeyCode(KeyEvent event) {
        int keycode = event.getKeyCode();
        int scancode = event.getScanCode();
        if (event.isAltPressed()) {
            int alt = getAltSymbol(keycode);
            // Only a real alt mapping returns early. Alt on any other key falls through to the
            // scan-code check, and the early return skips the debug log.
            if (alt != -268435456) {
                return alt;
            }
        }
        switch (scancode) {
            case 0x94:
                keycode = KeyEvent.KEYCODE_SWITCH_CHARSET;
                break;
        }
        LogHelper.logDebugMessage("keycode: " + Integer.toHexString(keycode));
        return keycode;
    }
}
