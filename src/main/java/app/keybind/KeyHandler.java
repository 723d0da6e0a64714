package app.keybind;

import android.view.KeyEvent;

/**
 * Interface used for handling KeyEvent
 */
public interface KeyHandler {
    /**
     * The keycode is passed separately from the event, so it can carry a translated code. keyDown
     * tells a press from a release.
     */
    boolean handleKey(int keycode, KeyEvent event, boolean keyDown);
}
