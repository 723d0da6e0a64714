/*
 * Turns a key event into the key code the input method acts on. With Alt held, only Q has its own
 * value. Otherwise Page Up becomes KEYCODE_SYM and Page Down becomes KEYCODE_SWITCH_CHARSET, other
 * keys pass through, and the result is logged in hex.
 */
package app.keybind;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogHelper;

public class AltSymbolKeyMapper extends BaseKanaKeyMapper {

    private int getAltSymbol(int keycode) {
        switch (keycode) {
            case KeyEvent.KEYCODE_Q:
                return 61;
            default:
                // no alt mapping
                return -268435456;
        }
    }

    @Override
    public int translateKeyCode(KeyEvent event) {
        int keycode = event.getKeyCode();
        if (event.isAltPressed()) {
            int alt = getAltSymbol(keycode);
            if (alt != -268435456) {
                return alt;
            }
        }
        // Also runs when Alt is held on a key with no alt mapping, so Alt+Page Up still yields
        // KEYCODE_SYM.
        switch (keycode) {
            case KeyEvent.KEYCODE_PAGE_UP:
                keycode = KeyEvent.KEYCODE_SYM;
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                keycode = KeyEvent.KEYCODE_SWITCH_CHARSET;
                break;
        }
        LogHelper.logDebugMessage("keycode: " + Integer.toHexString(keycode));
        return keycode;
    }
}
