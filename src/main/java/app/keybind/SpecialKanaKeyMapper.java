/*
 * Reassigns SOFT_LEFT to KEYCODE_SWITCH_CHARSET, and the explorer and envelope keys to -84 and
 * -83, the codes the parent uses. Other keys go to the Hiragana translation.
 */
package app.keybind;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogHelper;

public class SpecialKanaKeyMapper extends HiraganaKeyMapper {

    @Override
    public int translateKeyCode(KeyEvent event) {
        int keycode = event.getKeyCode();
        switch (keycode) {
            case KeyEvent.KEYCODE_SOFT_LEFT:
                keycode = KeyEvent.KEYCODE_SWITCH_CHARSET;
                break;
            case KeyEvent.KEYCODE_EXPLORER:
                keycode = -84;
                break;
            case KeyEvent.KEYCODE_ENVELOPE:
                keycode = -83;
                break;
            // Keys on this path are logged by the parent and again below.
            default:
                keycode = super.translateKeyCode(event);
        }
        LogHelper.logDebugMessage("keycode: " + Integer.toHexString(keycode));
        return keycode;
    }
}
