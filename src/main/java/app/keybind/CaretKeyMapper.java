/*
 * Turns the pict-symbols key into the code of the question mark character and leaves every other
 * key to the default identity translation.
 */
package app.keybind;

import android.view.KeyEvent;

/**
 * Key mapping that translates the pict-symbols key.
 */
final class CaretKeyMapper extends BaseKanaKeyMapper {

    @Override
    public int translateKeyCode(KeyEvent event) {
        switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_PICTSYMBOLS: return ((int)'?');
            default: return super.translateKeyCode(event);
        }
    }

}
