/*
 * Models a QWERTY soft keyboard on top of EdgeAlignedKeyboard. The constructor assigns popup
 * types, one-handed or split flags, label case and a floating clear key. Shift state and symbol
 * mode live in static fields, so every instance and its nested FlickInputHandler read and write
 * the same values. The handler receives press, swipe and release events: a vertical drag past a
 * threshold sends a variant code, and dispatchKey sends each key through symbol mapping or shift
 * cycling before the base dispatch. updateKeys relabels keys in a fixed order, and clearPressed
 * ends temporary shift and symbol state once no key action is running.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * QWERTY keyboard definition class.
 *
 */
public final class QwertyKeyboard extends EdgeAlignedKeyboard {

    /**
     * Holds one of NORMAL_STATE, UPPERCASE_STATE or LOCKED_STATE_A. Because it is static, building
     * another keyboard does not reset it; only the QWERTY_ALPHABET constructor, the handler and
     * clearPressed change it.
     */
    private static int shiftState = 0;                 // shift
    /**
     * onPress saves the shift state here when a shift key goes down. updateShiftState restores it
     * when a toggle was deferred, and clearPressed checks it to decide whether a temporary shift
     * should end.
     */
    private static int previousShiftState = 0;         // previous shift state
    /**
     * Set by applyShiftSelection when a shift key is still held. The next updateShiftState then
     * restores the previous state instead of advancing the cycle, and always clears this flag.
     */
    private static boolean pendingShiftToggle = false; // defer shift state transition
    /**
     * True while dispatchKey does its raw key action and while onPress sends a shift code.
     * clearPressed leaves the shift state alone while this flag is set.
     */
    private static boolean keyPressInProgress = false;
    /**
     * Set when a shift press sends the shift code at once. The next updateShiftKeys pass draws the
     * shift key on the pressed edge as pressed and then clears this flag.
     */
    private static boolean lockPending = false;
    /**
     * True when the shift key that was pressed carries Keyboard.EDGE_LEFT. updateShiftKeys
     * compares it with each shift key's own left edge flag.
     */
    private static boolean edgeStateFlag = true;       // used for selecting shift key
    /**
     * Holds one of the SYMBOL_MODE_* values. The -50 key moves it through the cycle in
     * cycleShiftState, and clearPressed resets it to off.
     */
    private static int symbolMode = 0;                 // symbol mode
    /**
     * True from the press of the -50 key while symbol mode is off until the next release. While it
     * is set, keys with a symbol drag assignment show that symbol and dispatchKey sends it.
     */
    private static boolean symbolInput = false;        // symbol input mode

    /**
     * Created on the first createPopupMenu call and reused afterwards; isCustomMode returns false
     * while it is still null.
     */
    private FlickInputHandler flickHandler;
    /**
     * Looked up again in every clearPressed pass. updateUndoKey does nothing while this field is
     * null.
     */
    AtokKey undoKey;
    /**
     * Text and code of the -90 key, saved at construction. updateSpaceKeyLabels puts them back
     * after the joined spacebar has replaced the key's text and code. They stay null and 0 when
     * the layout has no -90 key.
     */
    private String spaceText;
    private int spaceCode;

     /**
     * Shift key states
     *
     * States cycle from 0->1->2->0...
     *   0: Shift off
     *   1: Shift on
     *   2: Shift lock
     */
    static final int NORMAL_STATE = 0;
    static final int UPPERCASE_STATE = 1;
    /**
     * Only this state turns on the shift key's "on" indicator in updateShiftKeys. UPPERCASE_STATE
     * shows the same label without the indicator.
     */
    static final int LOCKED_STATE_A = 2;

    /**
     * ON lasts for a single key: dispatchKey sends one mapped code and then returns to OFF. LOCK
     * stays until the symbol key cycles again, and in LOCK mapKeyCode also keeps delete, enter and
     * space working.
     */
    private static final int SYMBOL_MODE_OFF = 0;    /// Symbol mode off
    private static final int SYMBOL_MODE_ON = 1;     /// Symbol mode on (Once)
    private static final int SYMBOL_MODE_LOCK = 2;   /// Symbol mode on (Lock)

    /**
     * Sentinel returned by mapKeyCode for keys with no symbol. As an int it is negative, so it
     * cannot equal any character it returns.
     */
    private static final int NO_KEYBOARD_MAPPING = 0xF0000000;

    /** Keycode for the undo key */
    private static final int QWERTY_UNDO_CODE = -19;

    /** Keycode for delete clear (when floating) */
    static final int KEYCODE_DELETE_CLEAR = -13;

    /**
     * After the base keyboard builds its keys, the constructor saves the -90 key's values, sets
     * the layout flags and popup types, adjusts labels and the floating delete key, and finally
     * enables multi-touch on the shift keys.
     */
    @SuppressWarnings("unchecked")
	public QwertyKeyboard(Context context, KeyboardType layoutType, AtokKeyboardView keyboardView,
                          KeyboardSettings inputSettings, int modePopup) {
        super(context, layoutType, keyboardView, inputSettings);

        // split space key
        AtokKey key = getKeyByCode(-90);
        if (key != null) {
            // Stores a new String made from the key's text, so later changes to key.text in
            // updateSpaceKeyLabels leave the saved value unchanged.
            spaceText = new String(key.text.toString());

            spaceCode = key.getCode();
        }

        // Only the QWERTY_ALPHABET layout resets shift and symbol state. Other layouts, such as
        // the shifted ones, keep the shared static values across the layout switch.
        if (layoutType == KeyboardType.QWERTY_ALPHABET) {
            shiftState = NORMAL_STATE;
            previousShiftState = NORMAL_STATE;
            pendingShiftToggle = false;
            symbolMode = SYMBOL_MODE_OFF;
        }

        // update layout type
        final int xml = layoutType.getLayoutResId();
        // Separated layouts turn on one-handed mode and turn off split. The layouts in the second
        // list do the reverse, and any layout in neither list keeps the base class values.
        if (xml == R.xml.kbd_qwerty_full_alphabet_shift_flick_separated ||
            xml == R.xml.kbd_qwerty_full_alphabet_flick_separated ||
            xml == R.xml.kbd_qwerty_full_alphabet_shift_separated ||
            xml == R.xml.kbd_qwerty_full_alphabet_separated ||
            xml == R.xml.kbd_qwerty_full_kana_shift_flick_separated ||
            xml == R.xml.kbd_qwerty_full_kana_shift_separated ||
            xml == R.xml.kbd_qwerty_full_kana_flick_separated ||
               xml == R.xml.kbd_qwerty_full_kana_separated) {
            oneHandedEnabled = true;
            splitEnabled = false;
        } else if (xml == R.xml.kbd_qwerty_alphabet ||
                   xml == R.xml.kbd_qwerty_alphabet_flick ||
                   xml == R.xml.kbd_qwerty_alphabet_shift ||
                   xml == R.xml.kbd_qwerty_alphabet_shift_flick ||
                   xml == R.xml.kbd_qwerty_full_alphabet ||
                   xml == R.xml.kbd_qwerty_full_alphabet_flick ||
                   xml == R.xml.kbd_qwerty_full_alphabet_shift ||
                   xml == R.xml.kbd_qwerty_full_alphabet_shift_flick ||
                   xml == R.xml.kbd_qwerty_kana ||
                   xml == R.xml.kbd_qwerty_kana_shift ||
                   xml == R.xml.kbd_qwerty_kana_flick ||
                   xml == R.xml.kbd_qwerty_full_kana ||
                   xml == R.xml.kbd_qwerty_full_kana_shift) {
            oneHandedEnabled = false;
            splitEnabled = true;
        }

        // update labels
        final BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
        // Uppercase labels need both a running service instance and the isQwertyUpper2 setting.
        boolean qwerty_upper = ((ime != null) && ime.getInputSettings().isQwertyUpper2());

        // update popup characters (popup types 2 to 5)
        List<Keyboard.Key> listKeys = this.getKeys();
        if (listKeys != null) {
        	for (int i=0, listsize = listKeys.size(); i < listsize; i++) {
        		key = (AtokKey) listKeys.get(i);
                // Kana input on an inputType 2 keyboard uses its own table. There, modePopup 1
                // gives type 4 with kana flick and 2 without it; any other modePopup gives 5 or 3.
                // All other keyboards use the number-row settings, for example modePopup 1 with
                // isQwertyShowNumber set gives type 2.
                if (inputSettings.isKanaInput() && layoutType.inputType == 2) {
                    if (modePopup == 1) {
                        if (inputSettings.isKanaFlick()) {
                            key.popupType = 4;
                        } else {
                            key.popupType = 2;
                        }
                    } else  {
                        if (inputSettings.isKanaFlick()) {
                            key.popupType = 5;
                        } else {
                            key.popupType = 3;
                        }
                    }
                } else {
                    if (modePopup == 1) {
                        if (inputSettings.isQwertyShowNumber()) {
                            key.popupType = 2;
                        } else  {
                            key.popupType = 4;
                        }
                    } else {
                        if (inputSettings.isFullQwertyShowNumber()) {
                            key.popupType = 3;
                        } else {
                            key.popupType = 5;
                        }
                    }
                }

                // Half-width Japanese punctuation as sub labels outside alphabet mode
                if ((key.popupType == 4 || key.popupType == 5) &&
                    (mode.inputType != 1)) {
                    if (key.subLabel3 != null) {
                        final int code = key.getCode();
                        if (code == 'X') {
                            key.subLabel3 = "\uFF63";
                        } else if (code == 'Z') {
                            key.subLabel3 = "\uFF62";
                        } else if (code == 'b') {
                            key.subLabel3 = "\uFF64";
                        } else if (code == 'm') {
                            key.subLabel3 = "\uFF65";
                        } else if (code == 'n') {
                            key.subLabel3 = "\uFF61";
                        }
                    }
                }
                if(key.label!=null && qwerty_upper){
                    key.setLabel(key.label.toString().toUpperCase());
                }

                // The -100 key stays in the layout but can be neither used nor pressed.
                if (key.getCode() == -100) {
                    key.enabled = false;
                    key.pressable = false;
                }

                enableKeyIfPrintable(key);
        	}
        }

        // In a floating keyboard with character delete turned on, the delete key shows a clear
        // label and no preview icon. The last setLabel call, "CLR", is the label that ends up
        // shown.
        if (ime != null && ime.isFloatingKeyboard() && inputSettings.isCharDelete()) {

        	final AtokKey deleteKey = getKeyByCode(Keyboard.KEYCODE_DELETE);
            if (deleteKey != null) {

        		final Resources res = ime.getResources();

        		// Disable icon and enable 'CLR' label in floating mode (if char delete mode)

        		deleteKey.iconPreview = null;
        		deleteKey.setLabel(res.getString(R.string.key_ic_clear));

        		deleteKey.text = res.getString(R.string.key_prev_clr);

        		deleteKey.setLabel("CLR");
        		// Once the code changes, dispatch sees KEYCODE_DELETE_CLEAR, and later
        		// getKeyByCode(Keyboard.KEYCODE_DELETE) calls no longer find this key.
        		deleteKey.codes[0] = KEYCODE_DELETE_CLEAR;
        	}
        }

        // The method's name aside, it only sets allowsMultiTouch on the keys whose code is
        // KEYCODE_SHIFT.
        markAllKeysEnabled();
    }

    /**
     * Returns at once when no shift key exists, and skips null entries in the list.
     */
    private void markAllKeysEnabled() {
    	ArrayList<AtokKey> keys = this.getKeysByCode(Keyboard.KEYCODE_SHIFT);
        if (keys == null) {
        	return;
        }
        for(AtokKey key : keys) {
        	if (key != null) {
        		key.allowsMultiTouch = true;
        	}
        }
	}

    /**
     * Codes 33 to 126, printable ASCII without space, always get multi-touch. Codes 0x3000 to
     * 0x30FB get it only when kana input is on.
     */
    private void enableKeyIfPrintable(AtokKey key) {
    	final int keyCode = key.getCode();
        if (keyCode >= 33 && keyCode <= 126) {
            key.allowsMultiTouch = true;
		} else if (BaseAtokInputMethodService.getInstance().getInputSettings().isKanaInput()
    			&& keyCode >= 0x3000 && keyCode <= 0x30FB) {
    		key.allowsMultiTouch = true;

		}
    }

    /**
     * On a portrait keyboard that does not use the tablet layout, the '-' key shows "." in
     * inputType 1 and "-" otherwise. dispatchKey sends '.' in the same case, so the label matches
     * what is typed. Other orientations and layouts are left unchanged.
     */
    private static void updateHyphenKey(AtokBaseKeyboard keyboard) {
    	final AtokKey key = keyboard.getKeyByCode('-');
        if (key == null) {
        	return;
        }

        BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
        final Resources res = ime.getResources();
        Configuration config = res.getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT
                && !ime.getInputSettings().isQwertyTabletPort()) {
            if (keyboard.mode.inputType == 1) {
                key.setLabel(".");
            } else {
                key.setLabel("-");
            }
        }
	}

    /**
     * Portrait without the tablet layout keeps the labels from the XML. In every other case,
     * inputType 1 shows ASCII punctuation and other input types show half-width forms; nothing
     * changes unless both the comma and the period keys exist.
     */
    private static void updatePunctuationKeys(AtokBaseKeyboard keyboard) {
        BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
        final Resources res = ime.getResources();
        Configuration config = res.getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT
                && !ime.getInputSettings().isQwertyTabletPort()) {
            return;
        } else {
            final AtokKey comma = keyboard.getKeyByCode(',');
            final AtokKey period = keyboard.getKeyByCode('.');
            final AtokKey slash = keyboard.getKeyByCode('/');
            final AtokKey left_bracket = keyboard.getKeyByCode('[');
            final AtokKey right_bracket = keyboard.getKeyByCode(']');
            if (comma != null && period != null) {
                if (keyboard.mode.inputType == 1) {
                    comma.setLabel(",");
                    period.setLabel(".");
                    if (slash != null) {
                        slash.setLabel("/");
                    }
                    if (left_bracket != null) {
                        left_bracket.setLabel("[");
                    }
                    if (right_bracket != null) {
                        right_bracket.setLabel("]");
                    }
                } else {
                    comma.setLabel("\uFF64");
                    period.setLabel("\uFF61");
                    if (slash != null) {
                        slash.setLabel("\uFF65");
                    }
                    if (left_bracket != null) {
                        left_bracket.setLabel("\uFF62");
                    }
                    if (right_bracket != null) {
                        right_bracket.setLabel("\uFF63");
                    }
                }
            }
        }
	}

    /// @brief Get selected symbol for Symbol drag input
    /// @param s    keyboard
    /// @return Symbol code or 0 (when un-defined)
    private static int getSymbolForKey(AtokBaseKeyboard s, int code) {
        // A null keyboard counts as alphabet input. The landscape drag table is used whenever the
        // tablet layout is active for the current orientation, which includes a portrait tablet
        // layout; otherwise the portrait table is used.
        final boolean intl = (s == null || s.mode.inputType == 1);
        final BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
    	final Configuration config = ime.getResources().getConfiguration();
    	final boolean separate = (config.orientation == Configuration.ORIENTATION_LANDSCAPE
    			&& ime.getInputSettings().isQwertyTabletLand()) ||
    			(config.orientation == Configuration.ORIENTATION_PORTRAIT
    	        && ime.getInputSettings().isQwertyTabletPort());
    	final int  pos =
    			separate ? ime.getInputSettings().getSymdragLandValue(code) :
    	                   ime.getInputSettings().getSymdragPortValue(code);

        // A table value of -1 means no drag symbol is assigned to this key, so the caller gets 0.
        if (pos == -1) {
            return 0;   // undefined
        }

        final String sym = "!\"#$%&\'()*+,-./:;<=>?@[\\]^_`{|}~"; // selectable symbols
        char ch = sym.charAt(pos);
        if (!intl) {
        	switch (ch) {
        	case ',': return '\uff64';  // 、
        	case '[': return '\uff62';  // 「
        	case ']': return '\uff63';  // 」
        	case '.': return '\uff61';  // 。
        	case '/': return '\uff65';  // ・
        	}
        }
        return ch;
    }

    /// @brief  If the key has any keyboard mapping defined.
    /// @param s    keyboard
    /// @return If the key has any keyboard mapping defined.
    private static boolean isMappedKey(AtokBaseKeyboard s, int code) {
    	// Depends on the current symbol mode, because delete, enter and space count as mapped only
    	// in SYMBOL_MODE_LOCK.
    	return mapKeyCode(s, code) != NO_KEYBOARD_MAPPING;
    }

    /// @brief  Whether the number/symbol row is shown for the current orientation.
    static boolean isFlickInputEnabled() {
    	// Returns the number-row setting for the current orientation, not a flick setting.
    	// Portrait reads isQwertyShowNumber and every other orientation reads
    	// isFullQwertyShowNumber; the handler's isFlickEnabled uses the negation.
    	BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
        int orientation = ime.getResources().getConfiguration().orientation;
        KeyboardSettings settings = ime.getInputSettings();
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
        	return settings.isQwertyShowNumber();
        }
        return settings.isFullQwertyShowNumber();
    }

    /**
     * Package-level route into the private mapKeyCode, used by the handler's dispatchKey.
     */
    static int lookupMappedCode(AtokBaseKeyboard keyboard, int code) {
    	return mapKeyCode(keyboard, code);
    }

    /// @brief Map keyboard code to the symbol used while symbol mode is on
    /// @param keyboard  Keyboard
    /// @param code Key code on the keyboard
    /// @return NO_KEYBOARD_MAPPING or the corresponding symbol
    ///         (29 stands for the yen sign).
    private static int mapKeyCode(AtokBaseKeyboard keyboard, int code) {
        // A null keyboard counts as alphabet input, so the bracket and punctuation cases return
        // their ASCII forms. dispatchKey passes its own keyboard.
        final boolean intl_keyboard = (keyboard == null || keyboard.mode.inputType == 1);

        // Each case groups the upper and lower case letter, an optional digit and further code
        // points that all give the same symbol. For example, '1' gives '!', and both 'd' and 'D'
        // give '*'.
        switch (code) {
            case Keyboard.KEYCODE_DELETE:
            case '\n':
            case ' ':
                // kept only while symbol mode is locked
                return symbolMode != SYMBOL_MODE_LOCK ? NO_KEYBOARD_MAPPING : code;

            case '!': case '1': case 12396:
                return '!';
            case '"': case '2': case 12405:
                return '"';
            case '#': case '3': case 12353: case 12354:
                return '#';
            case '$': case '4': case 12357: case 12358:
                return '$';
            case '%': case '5': case 12359: case 12360:
                return '%';
            case '&': case '6': case 12361: case 12362:
                return '&';
            case '\'': case '7': case 12419: case 12420:
                return '\'';
            case '(': case '8': case 12421: case 12422:
                return '(';
            case ')': case '9': case 12423: case 12424:
                return ')';
            case '0': case '=': case 12431: case 12434:
                // The '0' key maps to '=', not to a parenthesis.
                return '=';
            // '-' maps to '@', while the 'P' key is the one that produces '-'.
            case '-': case '@': case 12443:
                return '@';
            case 'D': case 'd': case 12398:
                return '*';
            case 'S': case 's': case 12414:
                return '+';
            case 'C': case 'c': case 12415:
                return '?';
            case 'X': case 'x': case 12371:
                return '>';
            case 'Z': case 'z': case 12402: case 12432:
                return '<';
            case 'Y': case 'y': case 12395:
                return '|';
            case 'T': case 't': case 12394:
                return '~';
            case 'U': case 'u': case 12425:
                return '`';
            case 'V': case 'v': case 12418:
                return '_';
            case 'F': case 'f': case 12379:
                return '{';
            case 'G': case 'g': case 12426:
                return '}';
            case 'H': case 'h': case 12428:
                return ';';
            case 'I': case 'i': case 12408: case 12433:
                return '^';
            case 'J': case 'j': case 12369: case 12534:
                return ':';
            case 'O': case 'o': case 12429:
                return '\\';
            case 'P': case 'p': case 12411:
                return '-';
            case 'K': case 'k': case 12300: case 12444:
                // On an alphabet keyboard 'k' gives '['; on any other keyboard it gives 0xFF62.
                // The following four cases split the same way.
                return (intl_keyboard ? '[' : 0xFF62/*'｢'*/);
            case 'L': case 'l': case 12301: case 12416:
                return (intl_keyboard ? ']' : 0xFF63/*'｣'*/);
            case 'M': case 'm': case 12417: case 12539:
                return (intl_keyboard ? '/' : 0xFF65/*'･'*/);
            case 'N': case 'n': case 12290: case 12427:
                return (intl_keyboard ? '.' : 0xFF61/*'｡'*/);
            case 'B': case 'b': case 12289: case 12397:
                return (intl_keyboard ? ',' : 0xFF64/*'､'*/);
            case 'A': case 'a': case 12540:
                return 29; // yen sign
            default:
                return NO_KEYBOARD_MAPPING; // no mapping
        }
    }

    /**
     * These static accessors read and write the fields shared by every instance. The setters do
     * not check values and do not refresh labels, so callers follow them with updateShiftKeyLabels
     * or refreshKeyLabels themselves.
     */
    static boolean getSymbolInput() {
		return symbolInput;
	}

	static boolean getPendingShiftToggle() {
		return pendingShiftToggle;
	}

	static int getPreviousShiftState() {
		return previousShiftState;
	}

	static int getShiftState() {
		return shiftState;
	}

	static int getSymbolMode() {
		return symbolMode;
	}

	static void setSymbolInput(boolean flag) {
		symbolInput = flag;
	}

	static void setPendingShiftToggle(boolean flag) {
		pendingShiftToggle = flag;
	}

	static void setPreviousShiftState(int state) {
		previousShiftState = state;
	}

	static void setKeyPressInProgress(boolean flag) {
		keyPressInProgress = flag;
	}

	static void setLockPending(boolean flag) {
		lockPending = flag;
	}

    static void setEdgeStateFlag(boolean flag) {
        edgeStateFlag = flag;
    }

	static void setShiftState(int state) {
		shiftState = state;
	}

	static void setSymbolMode(int mode) {
		symbolMode = mode;
	}

	static int lookupSymbol(AtokBaseKeyboard s, int code) {
        return getSymbolForKey(s, code);
    }

	static void updateShiftKeyLabels(ArrayList keys) {
		updateShiftKeys(keys);
	}

	static void refreshKeyLabels(AtokBaseKeyboard keyboard) {
		updateKeyLabels(keyboard);
	}

	/**
	 * In portrait, action ids 0 to 2 return portrait preference strings. Any other id falls
	 * through to the landscape switch, which returns 0 for ids outside 0 to 2. getPrefKey turns 0
	 * into null.
	 */
	static final int getSeparationIndicatorResId(int orientation, int actionId) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (actionId == 0) {
                return R.string.pref_qwerty_kbd_separation_indicator_port;
            } else if (actionId == 1) {
                return R.string.pref_qwerty_kbd_left_margin;
            } else if (actionId == 2) {
                return R.string.pref_qwerty_kbd_right_margin;
            }
        }

        int id = 0;
		switch (actionId) {
		case 0:
			id = R.string.pref_qwerty_kbd_separation_indicator_land;
			break;
		case 1:
			id = R.string.pref_qwerty_kbd_left_margin_land;
			break;
		case 2:
			id = R.string.pref_qwerty_kbd_right_margin_land;
			break;
		default:
			break;
		}

		return id;
	}

    @Override
    public boolean hasExtraKeys() {
        // symbolMode is static even though it is read through this, so the answer is the same for
        // every QWERTY keyboard.
        return (this.symbolMode == SYMBOL_MODE_ON || this.symbolMode == SYMBOL_MODE_LOCK);
    }

    /**
     * The touch handler for QWERTY keyboards. flickKey and pressStartY are recorded in onPress,
     * move the candidate preview in onSwipe, and are used in onRelease to choose the code sent; a
     * null flickKey means no flick is in progress.
     */
    private final static class FlickInputHandler
    extends KeyboardTouchHandler {

		private int pressStartY;
		private AtokKey flickKey = null;
    	/**
    	 * Read from resources once per handler. Field initializers run after the super constructor
    	 * returns, so the inherited service field is already in place by then.
    	 */
    	private final int flickThreshold = service.getResources()
    			               .getDimensionPixelSize(R.dimen.flick_qwerty_length);

		public FlickInputHandler(BaseAtokInputMethodService service, AtokBaseKeyboard keyboard) {
    		super(service, keyboard);
    	}

    	static boolean isFlickUsableOf(FlickInputHandler handler) {
    		return handler.isFlickUsable();
    	}

    	/**
    	 * Only inputType 2 keyboards convert ',', '.' and '-'. Every other code, and every code on
    	 * other keyboards, is returned unchanged.
    	 */
    	private int toJapaneseCode(int keyCode) {
            // Japanese punctuation in kana mode
            if (this.keyboardView.mode.inputType == 2) {
		        switch (keyCode) {
		        case ',':
		            keyCode = 0x3001; // 、
		            break;

		        case '.':
		            keyCode = 0x3002; // 。
		            break;

		        case '-':
		            keyCode = 0x30FC; // ー
		            break;
		        }
            }
    		return keyCode;
    	}

        /**
         * Despite its name, this method cycles symbol mode OFF to ON to LOCK and back to OFF, then
         * relabels the keys for the new mode.
         */
        private void cycleShiftState() {
            if (getSymbolMode() == SYMBOL_MODE_OFF) {
                setSymbolMode(SYMBOL_MODE_ON);
            } else if (getSymbolMode() == SYMBOL_MODE_ON) {
                setSymbolMode(SYMBOL_MODE_LOCK);
            } else {
                setSymbolMode(SYMBOL_MODE_OFF);
            }

            refreshKeyLabels(keyboardView);
            this.keyboardView.keyboardView.invalidate();
        }

        /// @brief Cycle the shift state
        /// @param key Pressed shift key
        private void updateShiftState(AtokKey key) {
            // When a toggle was deferred, the previous state is restored, and the base dispatch
            // runs only if the current state was NORMAL or LOCKED. Otherwise the cycle is NORMAL
            // to UPPERCASE to LOCKED to NORMAL. The base dispatch runs only when isShiftMode
            // disagrees with the new state: entering UPPERCASE or LOCKED from an unshifted layout,
            // or returning to NORMAL from a shifted one.
            if (getPendingShiftToggle()) {
                final boolean handled = (getShiftState() == NORMAL_STATE
	                    || getShiftState() == LOCKED_STATE_A);
	            setShiftState(getPreviousShiftState());
                if (handled) {
                    super.dispatchKey(key);
                }
            }
            // set keyboard mode depending on shift state
            else if (getShiftState() == NORMAL_STATE) {
    			setShiftState(UPPERCASE_STATE);
    			if (!isShiftMode()) {
    				super.dispatchKey(key);
    			}
    		} else if (getShiftState() == UPPERCASE_STATE) {
    			setShiftState(LOCKED_STATE_A);
    			if (!isShiftMode()) {
    				super.dispatchKey(key);
    			}
    		} else {
                setShiftState(NORMAL_STATE);
                if (this.isShiftMode()) {
    				super.dispatchKey(key);
    			}
    		}
            setPendingShiftToggle(false);
            updateShiftKeyLabels(getShiftLockKeys());
            this.keyboardView.keyboardView.invalidate();
    	}

    	/**
    	 * Only the two *_SHIFT layouts count as shifted, whatever the shift state is.
    	 */
    	private boolean isShiftMode() {
    		return (keyboardView.mode == KeyboardType.QWERTY_ALPHABET_SHIFT
    		        || keyboardView.mode == KeyboardType.QWERTY_HIRAGANA_SHIFT);
    	}


        /// @brief Check if the keyboard is in flick input mode
        /// @retval true Flick input is enabled
        /// @retval false Flick input is disabled
    	private boolean isFlickEnabled() {
    		// With kana input on an inputType 2 keyboard, the kana flick setting decides. In every
    		// other case flick is on only when the number row is hidden; for example, portrait
    		// with isQwertyShowNumber set means no flick.
    		if (this.keyboardView.mode.inputType == 2) {
    			final KeyboardSettings setting = service.getInputSettings();
    			if(setting.isKanaInput()){
    				return setting.isKanaFlick();
    			}else {
    				return !isFlickInputEnabled();
    			}
            }
    		return !isFlickInputEnabled();
    	}

    	/**
    	 * Check if flick input is usable
    	 *
    	 * @retval true  Flick key input is usable
    	 * @retval false Flick key input is unusable
    	 */
    	private boolean isFlickUsable() {
    		// && binds tighter than ||, so this is true when symbol input is active, when symbol
    		// mode is not off, or when flick is enabled, some key or panel is active and the view
    		// defers its preview.
    		return getSymbolInput() || getSymbolMode() != SYMBOL_MODE_OFF
    		       || isFlickEnabled() &&
    		       (flickKey != null || this.stateMachine.hasPanel()
	                                 || this.currentKey != null)
    			   && this.keyboardView.keyboardView.isDeferPreview();
    	}

    	/**
    	 * Toggle case (alphabet)
    	 *
    	 * @param code  Key code with Upper/Lower case
    	 */
    	private int toggleCase(int code) {
    		// Uses flickKey's code, not the argument, so flickKey must be non-null. Letters switch
    		// case by 32, for example 'q' (113) becomes 'Q' (81); other codes go through
    		// toJapaneseCode.
    		int flickCodeFlick = flickKey.getCode();
            if (flickCodeFlick >= 'a' &&
                flickCodeFlick <= 'z') {
                flickCodeFlick -= 32;    // Lowercase -> uppercase
            } else if (flickCodeFlick >= 'A' &&
                       flickCodeFlick <= 'Z') {
                flickCodeFlick += 32;    // Uppercase -> lowercase
            } else {
                flickCodeFlick = toJapaneseCode(flickCodeFlick);    // Japanese
            }
    		return flickCodeFlick;
    	}

    	// Small/large kana and paired symbols swapped by an upward flick
    	private int getKanaVariant(int code) {
            // Listed codes in adjacent pairs swap by plus or minus 1, for example 12353 and 12354.
            // Other listed pairs swap both ways. Any code not listed comes back unchanged, which
            // callers read as "no variant".
            switch (code) {
            case 12353: case 12355: case 12357: case 12359: case 12361:
            case 12387:
            case 12419: case 12421: case 12423:
                return code + 1;
            case 12354: case 12356: case 12358: case 12360: case 12362:
            case 12388:
            case 12420: case 12422: case 12424:
                return code - 1;
            case 12289: return 12397;
            case 12397: return 12289;
            case 12290: return 12427;
            case 12427: return 12290;
            case 12300: return 12444;
            case 12444: return 12300;
            case 12301: return 12416;
            case 12416: return 12301;
            case 12369: return 12534;
            case 12534: return 12369;
            case 12363: return 12533;
            case 12533: return 12363;
            case 12399: return 12430;
            case 12430: return 12399;
            case 12402: return 12432;
            case 12432: return 12402;
            case 12408: return 12433;
            case 12433: return 12408;
            case 12417: return 12539;
            case 12539: return 12417;
            case 12431: return 12434;
            case 12434: return 12431;
            default:
                return code;
            }
    	}

        /// @brief Show flick preview
        /// @param displayType candidate index to highlight, negative to hide
    	private void showFlickPreview(int displayType, boolean force) {
    		// A null flickKey or a negative index hides the preview and stops deferring it. Index
    		// 0 means up, 1 means neutral when the key has a sub label, and 2 means down, or
    		// neutral for a key without one.
    		if (flickKey == null || displayType < 0) {
    			this.keyboardView.keyboardView.setDeferPreview(false);
    			return;
    		}
    	    final KeyboardSettings inputSettings = this.service.getInputSettings();
            final boolean isKanaFlick = (inputSettings.isKanaInput() && inputSettings.isKanaFlick() &&
                                         this.keyboardView.mode.inputType == 2);
    	    final String[] candidates;
    		// Only a forced call builds a candidate list; swipe updates pass null and change only
    		// the highlighted index. Kana flick gives [variant, base], [base, sub label] or all
    		// three; QWERTY always gives [toggled case, base, sub label].
    		if (force) {
                final String baseValue =
                		new String(new int[] {toJapaneseCode(flickKey.getCode())}, 0, 1);
    	    	if (isKanaFlick) {
    	    		final int variant = getKanaVariant(flickKey.getCode());
    	    		if (flickKey.subLabel3 == null) {
    	    			candidates = new String[] {
    				    	new String(new int[] {variant}, 0, 1),
    				    	baseValue };
    	    		} else {
    	    			if (variant == flickKey.getCode()) {
    	    				// no variant for this key
    	    				candidates = new String[]{
    						    	baseValue,
    						    	flickKey.subLabel3 };
    	    			} else
    		    		candidates = new String[] {
    					    	new String(new int[] {variant}, 0, 1),
    					    	baseValue,
    					    	flickKey.subLabel3 };
                    }
    	    	} else {
    	    		final String[] candidatesQwerty =  new String[] {
    				    	new String(new int[] {toggleCase(flickKey.getCode())}, 0, 1),
    				    	baseValue,
    				    	flickKey.subLabel3 };
    	    		candidates = candidatesQwerty;
    	    	}
    		}
    		else {
    			candidates = null;
    		}
            // The two kana lists with two entries have no slot for one direction, so the index is
            // shifted down by one and clamped at 0. For example, with [variant, base], neutral 2
            // becomes base at 1, up 0 stays at variant, and down 2 becomes base.
            if (isKanaFlick && flickKey.subLabel3 == null) {
                this.keyboardView.keyboardView.notifyPreviewHidden(flickKey.x+flickKey.width/2, flickKey.y, candidates,
                                 Math.max(displayType-1, 0));

            } else if (isKanaFlick && getKanaVariant(flickKey.getCode()) == flickKey.getCode()) {
                this.keyboardView.keyboardView.notifyPreviewHidden(flickKey.x+flickKey.width/2, flickKey.y, candidates,
                                 Math.max(displayType-1, 0));

            } else {
                this.keyboardView.keyboardView.notifyPreviewShown(flickKey.x+flickKey.width/2, flickKey.y, candidates,
                                 displayType);
	        }
    		// isFlickUsable requires the view's deferred preview, so this flag keeps flick
    		// handling active until the preview is hidden again.
    		this.keyboardView.keyboardView.setDeferPreview(true);
    	}

        /// @brief Handle shift key selection
        private void applyShiftSelection(ArrayList shiftKeys) {
            // If any shift key is still held, the change is deferred through pendingShiftToggle.
            // Otherwise a one-shot UPPERCASE drops to NORMAL, and the first shift key is
            // dispatched only when the layout's shift flag disagrees with the state. A null or
            // empty list does nothing.
            if (shiftKeys != null && shiftKeys.size() > 0) {
                for (Iterator it = shiftKeys.iterator(); it.hasNext();) {
                    AtokKey key = (AtokKey)it.next();
                    if (key.pressed) {
                        // a shift key is still held: defer the state change
                        setPendingShiftToggle(true);
                        return;
                    }
                }

                if (getShiftState() == NORMAL_STATE) {
                    if (isShiftMode()) {
                        super.dispatchKey((AtokKey)shiftKeys.get(0));
                    }
                } else if (getShiftState() == UPPERCASE_STATE) {
                    setShiftState(NORMAL_STATE);
                    if (isShiftMode()) {
                        super.dispatchKey((AtokKey)shiftKeys.get(0));
                    }
                } else if (getShiftState() == LOCKED_STATE_A && !isShiftMode()) {
    				super.dispatchKey((AtokKey)shiftKeys.get(0));
                }
                updateShiftKeyLabels(shiftKeys);
                this.keyboardView.keyboardView.invalidate();
            }
        }

    	@Override
        public void onPress(AtokKey key, int x, int y,
                TouchEventInfo.HitTestResult hit) {

            // When a panel is open, the base handler processes the press alone, with no flick or
            // shift logic.
            if (this.stateMachine.hasPanel()) {
				super.onPress(key, x, y, hit);
                return;
            }

    		if (key != null) {
    			// Pressing the symbol key while symbol mode is off shows the drag symbols until
    			// the next release clears symbolInput.
    			if (key.getCode() == -50 && getSymbolMode() == SYMBOL_MODE_OFF) {
                    setSymbolInput(true);
                    refreshKeyLabels(keyboardView);
                    this.keyboardView.keyboardView.invalidate();
    			}
                else if (isFlickEnabled() && (key.subLabel3 != null ||
                       getKanaVariant(key.getCode()) != key.getCode())) {
                    // Support for flick candidates
                    if (hit != null && hit.size() > 1) {
                        flickKey = null;
                    } else {
                        // Normal
                        flickKey = key;
                        pressStartY = y;
                    }
    				// Set the candidate preview and show the first candidate
                    if (key.subLabel3 == null) {
                        showFlickPreview(2, true);
                    } else {
                        showFlickPreview(1, true);
                    }
    			}

                // Shift is sent at once on press only when going from NORMAL on an unshifted
                // layout or from LOCKED on a shifted one. keyPressInProgress brackets the send so
                // that clearPressed keeps the shift state during it.
                if (key.getCode() == Keyboard.KEYCODE_SHIFT && key.enabled) {
                    setPreviousShiftState(getShiftState());
                    if ((getShiftState() == NORMAL_STATE && !this.isShiftMode())
                        || (getShiftState() == LOCKED_STATE_A && this.isShiftMode())) {
                        setLockPending(true);
                        setEdgeStateFlag((key.edgeFlags & Keyboard.EDGE_LEFT) != 0);

                        setKeyPressInProgress(true);
                        this.sendKeyCode(Keyboard.KEYCODE_SHIFT);
                        setKeyPressInProgress(false);
                    }
                }
            }

            // Support for multi-line return key
            if (key != null && key.getCode() == '\n') {
    			final List keyReturns =
    	                this.keyboardView.getKeysByCode(key.getCode());
                if (keyReturns != null) {
                    for (Iterator it = keyReturns.iterator(); it.hasNext(); ) {
                        AtokKey keyReturn = (AtokKey) it.next();
                        keyReturn.pressed = true;
                        this.keyboardView.invalidateKey(keyReturn);
                    }
                }
            }

            super.onPress(key, x, y, hit);
    	}

        @Override
        public void onRelease(AtokKey key, int x, int y) {
            // Clear symbol input flag
            if (QwertyKeyboard.getSymbolInput()) {
                // Symbol input ends on any release, and the labels go back to normal.
                setSymbolInput(false);
                refreshKeyLabels(this.keyboardView);
                this.keyboardView.keyboardView.invalidate();
            }


            // The preview is hidden first, so every release ends with it gone, whatever happens
            // next.
            showFlickPreview(-1, false);

            // Flick input
            if (isFlickEnabled() && flickKey != null) {
                // Only vertical distance counts. With a threshold of 40 and a press at y=300, a
                // release at 250 (50 up) sends the variant or the other case, and a release at 330
                // (30) sends the released key's code.
                if (Math.abs(y - pressStartY) > flickThreshold) {

                    final KeyboardSettings inputSettings = this.service.getInputSettings();
                    final boolean isKanaFlick = (inputSettings.isKanaInput() && inputSettings.isKanaFlick() &&
                                                 this.keyboardView.mode.inputType == 2);

                    if (y < pressStartY) { // Upwards (small/uppercase/variant)
                        super.sendKeyCode(isKanaFlick ?
                                          getKanaVariant(flickKey.getCode()) :
                                          toggleCase(flickKey.getCode()));
                    } else { // downwards
                        // A kana flick key with no flickCode sends its own code on a downward
                        // flick.
                        if(isKanaFlick && flickKey.flickCode == 0) {
                            super.sendKeyCode(flickKey.getCode());
                        } else {
                            super.sendKeyCode(flickKey.flickCode);
                        }
                    }
                } else {
                    // A short move sends the key under the finger at release, which need not be
                    // flickKey.
                    if (key != null) {
                        super.sendKeyCode(key.getCode());
                    }
                }

                // This branch does not call super.onRelease, so it clears the pressed flag itself.
                // One-shot shift is resolved only when the released key is enabled.
                this.keyboardView.invalidateKey(flickKey);
                flickKey = null;

                if (key != null) {
                    if (key.pressed) {
                        key.pressed = false;
                        this.keyboardView.invalidateKey(key);
                    }
                    if (key.enabled) {
                        applyShiftSelection(getShiftLockKeys());
                    }
                }
                this.keyboardView.keyboardView.invalidate();

            } else {

                // Releasing outside any key or on space resolves one-shot shift before the base
                // release runs.
                if(key == null || key.getCode() == ' ') {
                    applyShiftSelection(getShiftLockKeys());
                }

                super.onRelease(key, x, y);

                if (key != null && key.getCode() == '\n') {
                    final List keyReturns =
                            this.keyboardView.getKeysByCode('\n');
                    if (keyReturns != null) {
                        for (Iterator it = keyReturns.iterator(); it.hasNext(); ) {
                            AtokKey keyReturn = (AtokKey) it.next();
                            keyReturn.pressed = false;
                            this.keyboardView.invalidateKey(keyReturn);
                        }
                    }
                }
            }
        }

    	/**
    	 * Returns every key on this keyboard whose code is KEYCODE_SHIFT; it may return null.
    	 */
    	ArrayList<AtokKey> getShiftLockKeys() {
    		return this.keyboardView.getKeysByCode(Keyboard.KEYCODE_SHIFT);
    	}

        /// @brief Select default shift key
        void selectDefaultShiftKey() {
            // Requires at least one shift key, because get(0) throws on an empty list. The state
            // is set to NORMAL before the dispatch, and the labels are refreshed afterwards.
            setShiftState(NORMAL_STATE);
            final List<AtokKey> keyShifts = getShiftLockKeys();
            super.dispatchKey(keyShifts.get(0));
            updateShiftKeyLabels(getShiftLockKeys());
            this.keyboardView.keyboardView.invalidate();
        }

        @Override
        public void reset() {
            // Forgets any flick in progress and stops deferring the preview before the base reset.
            flickKey = null;
            this.keyboardView.keyboardView.setDeferPreview(false);
    		super.reset();
    	}

    	@Override
    	protected void dispatchKey(AtokKey key) {
    		// internal state changes, like shift key or symbol key
            final int code = key.getCode();

    		// Checks run in this order: the -100 key resolves shift, the -50 key cycles symbol
    		// mode, then symbol ON, symbol LOCK, and symbol input. Last, a flick in progress or
    		// the -90 key is handled. Only the -100 and -50 keys, the symbol modes, assigned drag
    		// symbols, flicks in progress and the -90 key return early; everything else reaches
    		// the raw key action.
    		if (code == -100) {
        		final ArrayList<AtokKey> l = getShiftLockKeys();
        		if (l != null) {
        			applyShiftSelection(l);
        		}
    			return;
    		} else if (code == -50 /* Symbol key */) {
    			cycleShiftState();
    			return;
    		} else if (getSymbolMode() == SYMBOL_MODE_ON) {

                // With symbol ON, pressing 'd' sends '*' and turns the mode off. An unmapped key
                // sends nothing but still turns the mode off.
                final int codeMapped = lookupMappedCode(keyboardView, code);
    			setSymbolMode(SYMBOL_MODE_OFF);
    			if (codeMapped != NO_KEYBOARD_MAPPING) {
                    sendKeyCode(codeMapped);
    			}

                refreshKeyLabels(this.keyboardView);
                this.keyboardView.keyboardView.invalidate();
    			return;

    		} else if (getSymbolMode() == SYMBOL_MODE_LOCK) {
                // With symbol LOCK, space, enter and delete map to themselves, so they keep
                // working while symbols stay on.
                final int codeMapped = lookupMappedCode(keyboardView, code);
                if (codeMapped != NO_KEYBOARD_MAPPING) {
                    sendKeyCode(codeMapped);
                }

                this.keyboardView.keyboardView.invalidate();
    			return;
    		}
    		else if (getSymbolInput()) {
                // A result of 0 means no drag symbol is assigned, and the key falls through to its
                // raw action.
                final int symbol = lookupSymbol(keyboardView, code);
    			if (symbol != 0) {
                    super.sendKeyCode(symbol);
                    return;
                }
    		} else {
    			// A flick in progress is sent by onRelease, so nothing is dispatched here.
    			if (isFlickEnabled() && flickKey != null) {
            		// handled on release
            		return;
    			}
    			if (key.getCode() == -90) {
    				setShiftState(NORMAL_STATE);
    				super.dispatchKey(key);
    				return;
    			}
    		}

            // Do raw key action
            setKeyPressInProgress(true);

            if (code == Keyboard.KEYCODE_SHIFT) {
                // Do shift key action
                updateShiftState(key);
            } else {
                // Saved before dispatch; it decides whether one-shot shift resolution runs
                // afterwards.
                final boolean wasEnabled = key.enabled;
                final BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
                final Configuration config = ime.getResources().getConfiguration();
                // Matches updateHyphenKey: on a portrait alphabet keyboard without the tablet
                // layout, the '-' key types '.'.
                if (key.getCode() == '-' &&
                          config.orientation == Configuration.ORIENTATION_PORTRAIT &&
                          !ime.getInputSettings().isQwertyTabletPort() &&
                          this.keyboardView.mode.inputType == 1) {
                    super.sendKeyCode('.');
                } else if (key.getCode() == -97 &&
                    getShiftState() != QwertyKeyboard.NORMAL_STATE) {
                    // reset the shift state after this key
                    super.dispatchKey(key);
                    selectDefaultShiftKey();
                } else {
			        super.dispatchKey(key);
		        }
                if (wasEnabled) {
                    applyShiftSelection(getShiftLockKeys());
                }
            }

            setKeyPressInProgress(false);
        }

        @Override
        public void onSwipe(int x, int y) {

            // The key's horizontal bounds are widened by 20 percent of its width on each side. For
            // example, x=100 and width=50 accept x from 90 to 160.
            if (isFlickEnabled() && flickKey != null) {
                final int candidateLeft = flickKey.x;
                final int candidateRight = flickKey.x + flickKey.width;
                final int padding = (int)(flickKey.width * 0.2f);

                if (x >= (candidateLeft - padding) &&
                    x <= (candidateRight + padding)) {

                    if (Math.abs(y - pressStartY) > flickThreshold) {
                        // Both branches choose the same index: past the threshold, up gives 0 and
                        // down gives 2, whether or not the key has a sub label.
                        if (flickKey.subLabel3 == null) {
                            showFlickPreview((y < pressStartY) ? 0 : 2, false);
                        } else {
                            showFlickPreview((y < pressStartY) ? 0 : 2, false);
                        }
                    } else {
                        if (flickKey.subLabel3 == null) {
                            showFlickPreview(2, false);
                        } else {
                            showFlickPreview(1, false);
                        }
                    }
                } else {
                    // Leaving the widened bounds cancels the flick and hides its preview. Any key
                    // preview waiting in the view is then treated as an ordinary key move.
                    flickKey = null;
                    showFlickPreview(-1, false);
                    final AtokKeyboardView view = this.keyboardView.keyboardView;
                    final AtokKey pendingKey = view.pendingPreview;
                    if (pendingKey != null) {
                        view.setKeyPreview(pendingKey);
    					super.onKeyMoved(pendingKey, null);
                    }
                }
            }

    		// The base swipe handling always runs, whether or not a flick is in progress.
    		super.onSwipe(x, y);
    	}
    }


    /// @brief Update key labels for the current symbol mode
    /// @param s  Keyboard
    private static void updateKeyLabels(AtokBaseKeyboard s) {

        // Skip keyboard mapping when flick input is used
        if (s.mode.inputType == 2) {
        	// On an inputType 2 keyboard with kana input and kana flick on, labels are left alone.
        	// Other keyboards return when the number row is hidden; an inputType 2 keyboard
        	// without kana input always continues.
        	final KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getInputSettings();
	        if (settings.isKanaInput()) {
	        	if (settings.isKanaFlick()) {
	        		return;
                }
	        }
        } else if (isFlickInputEnabled() == false) {
        	return;
        }

        // Nothing is relabeled on a layout without the -50 key. The key's "on" indicator is set
        // only in SYMBOL_MODE_LOCK.
        final Keyboard.Key keyShift = s.getKeyByCode(-50);
        // switch state
        if (keyShift == null) {
        	return;
        }
        if (getSymbolMode()!= SYMBOL_MODE_OFF && getSymbolMode()!= SYMBOL_MODE_ON) {
            keyShift.on = true;
        } else {
            keyShift.on = false;
        }

        // update all keys
        final List<Keyboard.Key> symbolKeys = s.getKeys();
        if (symbolKeys == null) {
        	return;
        }

        // Labels change but codes[0] does not, so dispatchKey still maps from each key's original
        // code. In LOCK, the delete, enter, space, -16, -17 and -18 keys keep their labels;
        // elsewhere a mapped key shows its symbol and an unmapped key is disabled.
        if (getSymbolMode() != SYMBOL_MODE_OFF) {
            for (int i = 0, keySize = symbolKeys.size(); i < keySize; i++) {
                Keyboard.Key key = symbolKeys.get(i);
                final AtokKey aKey = (AtokKey)key;
                int old_code = key.codes[0];
                if (old_code == -50) {
                    aKey.enabled = true;
                    continue;
                }
                int codeDef = mapKeyCode(s, old_code);
                if (getSymbolMode() == SYMBOL_MODE_LOCK
                    && ((old_code == Keyboard.KEYCODE_DELETE) || (old_code == -17)
                        || (old_code == -18)
                        || (old_code == -16)
                        || (old_code == ' ')
                        || (old_code == '\n'))) {
                    // then don't change the labels
                    aKey.enabled = true;
                } else {
                    if (codeDef != QwertyKeyboard.NO_KEYBOARD_MAPPING) {
                        aKey.enabled = true;
                        aKey.setLabel(codeDef==29 ? "\uFFE5": new String(new int[] {codeDef}, 0, 1));
                    } else {
                        aKey.enabled = false;
                    }
                }

                // Keys with a symbol drag assignment use the normal style
                int symbol = getSymbolForKey(s, old_code);
                // A key with a drag symbol assignment gets the normal style in symbol mode as
                // well.
                if (symbol != 0) {
                    aKey.style = KeyCategory.NORMAL;
                }
            }
        } else {
            // With symbol mode off, mapped keys show their own character again, in upper case if
            // that setting is on. Every key except -100 and undo is enabled.
            boolean qwerty_upper = BaseAtokInputMethodService.getInstance().getInputSettings().isQwertyUpper2();

            for(Keyboard.Key key:symbolKeys){

                AtokKey aKey = (AtokKey)key;

                int old_code = key.codes[0];
                // symbolMode is OFF in this branch, so delete, enter and space never count as
                // mapped here, and their labels are not replaced with a character.
                if (isMappedKey(s, old_code)) {
                    // restore the key's own character
					String label = new String(new int[] {old_code}, 0, 1);
                    //upper指定がある場合、文字をuppercaseにする
                    if(qwerty_upper){
                          label = label.toUpperCase();
                    }

                    aKey.setLabel(label);
              }
              // Show the symbol drag symbol while symbol input is active
              int tips = getSymbolForKey(s, old_code);
              // A key with a drag symbol shows that symbol in the symbol style only while the
              // symbol key is held; otherwise it uses the normal style.
              if (tips != 0) {
                 boolean isFlaggedForInitialLaunch = symbolInput;
                  if (isFlaggedForInitialLaunch) {
                      aKey.setLabel(new String(new int[] {tips}, 0, 1));
                      aKey.style = KeyCategory.SYMBOL;
                  } else {
                      aKey.style = KeyCategory.NORMAL;
                  }
              }
              int keyCode = aKey.getCode();
              if (keyCode != -100
                  && keyCode != QWERTY_UNDO_CODE) {
                aKey.enabled = true;
              }
            }

            // Runs after the loop, because the loop has just reset the mapped '-' key's label to
            // "-".
            updateHyphenKey(s);
        }
    }

    /**
     * The undo key is updated before the base update. updateKeyLabels runs after the hyphen and
     * punctuation steps; ',', '.', '/', '[' and ']' are not mapped, so their labels survive it.
     */
    @Override
    void updateKeys(Resources res, KeyboardInputState savedState) {
        updateUndoKey(res,savedState);
    	super.updateKeys(res, savedState);
		updateShiftKeys(this.getKeysByCode(Keyboard.KEYCODE_SHIFT));
        updateHyphenKey(this);
        updatePunctuationKeys(this);
        updateKeyLabels(this);
        updateSpaceKeyLabels(res, savedState);
    }

    /**
     * Acts only on a keyboard with at least two space keys and a -90 key. The keys are shown
     * separate only before input starts and when the tablet separate setting is on. Otherwise all
     * three keys join the "spacebar" group, and the -90 key takes the first space key's text and
     * code so that it types a space.
     */
    void updateSpaceKeyLabels(Resources res, KeyboardInputState savedState) {
        final ArrayList<AtokKey> keySpaces = this.getKeysByCode(' ');
        if (keySpaces != null && keySpaces.size() >= 2) {
            final AtokKey key = getKeyByCode(-90);
            if (key == null) {
            	return;
            }

            final boolean separate = savedState.mode == AtokEngine.ConversionState.BEFORE_INPUT &&
                BaseAtokInputMethodService.getInstance().getInputSettings().isQwertyTabletShowSeparate();
            String splitLabel = (separate) ? null : "spacebar";
            AtokKey startKey = keySpaces.get(0);
            startKey.setGroupName((splitLabel));
            AtokKey endKey = keySpaces.get(keySpaces.size() - 1);
            endKey.setGroupName((splitLabel));
            this.invalidateKey(startKey);
            this.invalidateKey(endKey);

            if (splitLabel != null) {
                key.text = keySpaces.get(0).text;
                key.setLabel(null);
                key.codes[0] = keySpaces.get(0).getCode();
            } else {
                // Splitting restores the saved text and code. The -90 key is enabled only while
                // symbol mode is off.
                key.text = spaceText;
                if (this.isSplitMode()) {
                    key.setLabel(res.getString(R.string.key_ic_separatable_sip));
                } else {
                    key.setLabel(res.getString(R.string.key_ic_separated_sip));
                }
                key.codes[0] = spaceCode;
                key.enabled = (symbolMode == SYMBOL_MODE_OFF);
            }

            key.setGroupName(splitLabel);

            this.invalidateKey(key);
        }
    }

    @Override
    protected void updateSpaceKey(Resources res, KeyboardInputState savedState) {
        // With predictive input the base class updates the space keys. Otherwise every space key
        // loses its icons, shows the custom label or none, and uses the space text from resources.
        if(savedState.predictive) {
            super.updateSpaceKey(res,savedState);
            return;
        }

        final ArrayList<AtokKey> keySpaces = this.getKeysByCode(' ');
        if (keySpaces == null) {
            return;
        }
        for(AtokKey keySpace: keySpaces){
            keySpace.iconPreview = null;
            keySpace.icon = null;
            String cLabel = savedState.customSpaceLabel?res.getString(R.string.key_ic_space_custom):null;
            keySpace.setLabel(cLabel);
            keySpace.text = res.getString(R.string.key_label_space);
            this.invalidateKey(keySpace);
        }
    }

    @Override
    protected final void updateUndoKey(Resources res, KeyboardInputState inputState) {
        // Before input, the undo key keeps the undo code and label. During input, with at least
        // two space keys, it joins the spacebar group and types a space using the first space
        // key's text; with fewer, only the base update runs.
        if(undoKey == null) {
            return;
        }

        if(inputState.mode == AtokEngine.ConversionState.BEFORE_INPUT){
            undoKey.setGroupName(null);
            undoKey.codes[0] = QWERTY_UNDO_CODE;
            undoKey.setLabel(res.getString(R.string.key_ic_undo));
            undoKey.text = null;
            super.updateUndoKey(res, inputState);
        }
        else {
            final ArrayList<AtokKey> keySpaces = this.getKeysByCode(' ');
            if(keySpaces == null || keySpaces.size() < 2) {
                super.updateUndoKey(res, inputState);
                return;
            }
            undoKey.setGroupName("spacebar");
            undoKey.codes[0] = ' ';
            undoKey.setLabel(null);
            Keyboard.Key key = this.getKeyByCode(' ');
            if(key != null) {
                undoKey.text = key.text;
            }
        }

    }

    /**
     * NORMAL shows the shift-off label, and both other states show shift-on; only LOCKED turns on
     * the indicator. While lockPending is set, keys whose left edge flag equals edgeStateFlag are
     * drawn pressed. For example, pressing the left shift marks only left-edge shift keys. The
     * flag is cleared after one pass.
     */
    private static void updateShiftKeys(ArrayList<AtokKey> l) {
    	if (l == null) {
    		return;
    	}
        final Resources resources = BaseAtokInputMethodService.getInstance().getResources();

    	for (Iterator it = l.iterator(); it.hasNext(); ) {
    		AtokKey key = (AtokKey)it.next();
    		if (key == null) {
    			continue;
    		}

    		String cLabel = null;

            if (shiftState == NORMAL_STATE) {
                cLabel = resources.getString(R.string.key_ic_shift_off);
                key.setLabel(cLabel);
                key.on = false;
            } else if (shiftState == UPPERCASE_STATE) {
                cLabel = resources.getString(R.string.key_ic_shift_on);
                key.setLabel(cLabel);
                key.on = false;
            } else {
                cLabel = resources.getString(R.string.key_ic_shift_on);
                key.setLabel(cLabel);
                key.on = true;
            }

    		// Keep the shift key on the pressed edge shown as pressed
    		if (lockPending) {
    			final boolean keyPressed = edgeStateFlag;
    			final boolean keyEdged = (key.edgeFlags & Keyboard.EDGE_LEFT) != 0;
    			final boolean edgePress = (keyPressed == keyEdged);
    			if (edgePress) {
                    key.pressed = true;
                }
    		}
    	}
		if (lockPending) {
            lockPending = false;
        }
	}

    @Override
    protected String getPrefKey(Resources res, int landscape, int actionId) {
        // An id of 0 means the combination has no preference, so null is returned.
        final int resId = QwertyKeyboard.getSeparationIndicatorResId(landscape, actionId);
        return (resId != 0) ? res.getString(resId) : null;
    }

    @Override
    protected boolean canShrinkKey(AtokKey key, int s) {
    	final int keyCodeKey = key.getCode();
        // Listed keys may not shrink below half the space key width, scaled in landscape by
        // height/width. For example, at 1920x1080 the factor is 0.5625, so with a space width of
        // 400 the limit is 112.5. Without the -90 key there is no limit.
        if (keyCodeKey == -30 || keyCodeKey == -31
            || keyCodeKey == 'q' || keyCodeKey == 'Q' || keyCodeKey == 12396) {

            /// Limit minimum width relative to the space key
            final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            final Keyboard.Key spaceKey = this.getKeyByCode(-90);
            final DisplayMetrics metrics = service.getResources().getDisplayMetrics();
            // The factor is 1.0 when the screen is not wider than tall. For example, at 1080x1920
            // with a space width of 400, the limit is 200.
            float physicSize = (metrics.widthPixels > metrics.heightPixels) ?
                (float)metrics.heightPixels / metrics.widthPixels : 1.0f;
            // Only shrinking, a negative s, is limited; growing is always allowed.
            if (s < 0 && spaceKey != null && key.width + s < physicSize * spaceKey.width / 2.0f) {
                return false;
            }
        }
        return true;
    }

	@Override
    KeyboardTouchHandler createPopupMenu(BaseAtokInputMethodService service) {
    	// Created lazily and then reused, so flickKey and pressStartY persist across calls.
    	if (this.flickHandler == null) {
    		this.flickHandler = new FlickInputHandler(service, this);
    	}
    	return this.flickHandler;
    }

	@Override
    protected AtokKey getKeyAt(int x, int y) {

    	// If exactly one pressed, non-special key contains the point once widened, that key is
    	// returned, so a press sticks to its key. Keys with a margin widen by 50 percent of their
    	// width on that side, others by 20 percent; width 100 with a left margin spans from x-50
    	// to x+120. No match or two matches fall back to the base lookup.
    	int i = 0;
    	AtokKey primaryKey = null, secondaryKey = null;
    	int start = 0;
    	int end = keyList.size();

        // Find the single pressed key whose widened area contains the point
    	for (i = start; i < end; i++) {
    		AtokKey key = (AtokKey)keyList.get(i);

            if (key.pressed && key.style != KeyCategory.SPECIAL) {
                final int w = key.width;
                final int x0 = key.x;
                final int inflateXLeft = key.leftMargin ? (int)(w*0.50f) : (int)(w*0.20f);
                final int inflateXRight = key.rightMargin ? (int)(w*0.50f) : (int)(w*0.20f);
                // The bounds are changed only for the isInside test and restored before the next
                // key is checked.
                key.x = x0 - inflateXLeft;
                key.width += (inflateXLeft + inflateXRight);
                final boolean isInside = key.isInside(x, y);
                key.x = x0;
                key.width = w;

                if (isInside) {
                    if (secondaryKey != null) {
                        // more than one candidate: use the default lookup
                        secondaryKey = null;
                        break;
                    } else {
                        secondaryKey = key;
                    }
                }
            }
        }

        if (secondaryKey != null) {
    		return secondaryKey;
    	} else {
    		primaryKey = super.getKeyAt(x, y);
    	}

    	return primaryKey;
    }

	@Override
	protected boolean isCustomMode() {
		// Returns false when there is no handler, when flick or symbol input is usable, or when a
		// panel is open. Otherwise the result is the opposite of the view's preview suppression.
		if (this.flickHandler == null) {
    		return false;
    	}
		if (FlickInputHandler.isFlickUsableOf(this.flickHandler) ||
		    this.flickHandler.stateMachine.hasPanel()) {
			return false;
		}
		return !this.keyboardView.isPreviewSuppressed();
	}

    /**
     * Does nothing when symbol mode is already off; otherwise it relabels the keys and redraws.
     */
    void cancelSymbolMode() {
        if (getSymbolMode() != SYMBOL_MODE_OFF) {
            setSymbolMode(SYMBOL_MODE_OFF);
            updateKeyLabels(this);
            this.keyboardView.invalidate();
        }
    }

    @Override
    public void clearPressed() {
        super.clearPressed();

		// Nothing here runs while a key action is in progress. On unshifted alphabet or hiragana
		// layouts, a lock reached from UPPERCASE or LOCKED drops to NORMAL, and an UPPERCASE
		// reached from NORMAL also drops to NORMAL.
		if (!keyPressInProgress) {
			// Clear temporary shift state at end
            if (this.mode == KeyboardType.QWERTY_ALPHABET ||
                 this.mode == KeyboardType.QWERTY_HIRAGANA) {
                if (shiftState == LOCKED_STATE_A &&
                    (previousShiftState == UPPERCASE_STATE || previousShiftState == LOCKED_STATE_A)) {
    			    shiftState = NORMAL_STATE;
    			    lockPending = false;
    			    symbolMode = SYMBOL_MODE_OFF;
                    symbolInput = false;
                    undoKey = this.getKeyByCode(QWERTY_UNDO_CODE);
    			    return;
                }
                if (shiftState == UPPERCASE_STATE && previousShiftState == NORMAL_STATE) {
                    shiftState = NORMAL_STATE;
                    lockPending = false;
                }
            }
        }
        // Symbol mode and symbol input end at every clearPressed call that passes the checks
        // above, including LOCK. The undo key is looked up again each time.
        symbolMode = SYMBOL_MODE_OFF;
        symbolInput = false;
        undoKey = this.getKeyByCode(QWERTY_UNDO_CODE);
    }
}
