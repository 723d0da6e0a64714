/*
 * Translates hardware key events into the codes the kana mapper base expects, giving Alt+Z its own
 * code and passing other keys through with a debug log.
 */
package app.keybind;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogHelper;

public class HardKeyMapper extends BaseKanaKeyMapper {
	private int mapAltKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_Z:
			return -19;

		default:
			// Sentinel meaning no Alt mapping, so translateKeyCode falls back to the plain key
			// code.
			return -268435456;
		}
	}

	@Override
	public int translateKeyCode(KeyEvent origEvent) {
		int code = origEvent.getKeyCode();
		
		if (origEvent.isAltPressed()) {
			int newCode = mapAltKey(code);
			if (newCode != -268435456)
				return newCode;
		}
		
		switch (code) {
		case KeyEvent.KEYCODE_PICTSYMBOLS:
			code = KeyEvent.KEYCODE_PICTSYMBOLS;
			break;

		case KeyEvent.KEYCODE_SWITCH_CHARSET:
			code = KeyEvent.KEYCODE_SWITCH_CHARSET;
			break;
		}

		LogHelper.logDebugMessage("keycode: " + Integer.toHexString(code));

		return code;
	}
}
