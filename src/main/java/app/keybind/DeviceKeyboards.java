/*
 * Picks device-specific keyboard behaviour from Build.MODEL, compared case-insensitively against
 * fixed model lists. selectHandler routes to the nested factory, which returns a key mapper per
 * listed model or, for unlisted phones, one chosen from the Configuration and the service's
 * hardware-keyboard setting. hasHardKeyboard and its subset isLimitedHardKeyboard drive
 * isSoftKeyboardNeeded and seed the hardware-key link preference. initHardKeyPref must run before
 * isHardKeyLinked can return anything but its false default.
 */
package app.keybind;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

public abstract class DeviceKeyboards {
	/**
	 * Tablet mode ignores the Configuration, and the tablet factory returns null for any model it
	 * does not list, so callers must handle a missing mapper.
	 */
	static BaseKanaKeyMapper selectHandler(Configuration configuration,
			boolean bIsTab) {
		if (bIsTab)
			return KeyboardFactory.createTabletHandler();
		else
			return KeyboardFactory.createHandler(configuration);
	}

    /**
     * One model gets a fixed layout; every other model reads the one-line flag from the running
     * service's settings, so getInstance must already hold a service when this is called.
     */
    public static int getKeyboardLayoutRes() {
    	final String model = Build.MODEL;
		if (model.equalsIgnoreCase("INFOBAR C01")) {
			return R.xml.kbd_size_zero_c01;
		} else {
	    	final BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
	    	final KeyboardSettings inputSettings = ime.getInputSettings();
	    	final boolean isShow1lSip = inputSettings.isShow1lSip();
			return (isShow1lSip) ? R.xml.kbd_one_line : R.xml.kbd_size_zero;
		}
	}

    /**
     * Check the device has hard keyboard
     * @return true if it has hard keyboard.
     */
    public static boolean hasHardKeyboard () {
    	final String model = Build.MODEL;
        return ((model.equalsIgnoreCase("IS01")) ||
        		(model.equalsIgnoreCase("SH-10B")) ||
				(model.equalsIgnoreCase("SBM005SH")) ||
				(model.equalsIgnoreCase("L-04C")) ||
				(model.equalsIgnoreCase("SBM007SH")) ||
				(model.equalsIgnoreCase("SBM007SHK")) ||
				(model.equalsIgnoreCase("SBM007SHJ")) ||
				(model.equalsIgnoreCase("S42HW")) ||
				(model.equalsIgnoreCase("IS11T")) ||
				(model.equalsIgnoreCase("IS11SH")) ||
				(model.equalsIgnoreCase("IS14SH")) ||
				(model.equalsIgnoreCase("IS15SH")) ||
				(model.equalsIgnoreCase("INFOBAR C01")) ||
				(model.equalsIgnoreCase("MK16i")) ||
				(model.equalsIgnoreCase("MK16a")) ||
				(model.equalsIgnoreCase("SK17i")) ||
				(model.equalsIgnoreCase("SK17a")));
    }

	/**
	 * Every model here also appears in hasHardKeyboard; the four models found only there take the
	 * 12-key branch of isSoftKeyboardNeeded instead of the hidden-keyboard check.
	 */
	public static boolean isLimitedHardKeyboard() {
		final String model = Build.MODEL;
		return ((model.equalsIgnoreCase("SBM005SH")) ||
				(model.equalsIgnoreCase("L-04C")) ||
				(model.equalsIgnoreCase("SBM007SH")) ||
				(model.equalsIgnoreCase("SBM007SHK")) ||
				(model.equalsIgnoreCase("SBM007SHJ")) ||
				(model.equalsIgnoreCase("IS11T")) ||
				(model.equalsIgnoreCase("IS11SH")) ||
				(model.equalsIgnoreCase("IS14SH")) ||
				(model.equalsIgnoreCase("IS15SH")) ||
				(model.equalsIgnoreCase("MK16i")) ||
				(model.equalsIgnoreCase("MK16a")) ||
				(model.equalsIgnoreCase("SK17i")) ||
				(model.equalsIgnoreCase("SK17a")));
	}

	public static void initHardKeyPref(Context context) {
		Resources resources = context.getResources();
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String key = resources.getString(R.string.pref_sip_link_hw_key_con);
		// Writes the default only when the key is absent, so a value the user already chose
		// survives; commit writes synchronously before returning.
		if (!sharedPrefs.contains(key)) {
			boolean isLinkHardKey = hasHardKeyboard();
			sharedPrefs.edit().putBoolean(key, isLinkHardKey).commit();
		}
	}

	public static boolean isHardKeyLinked(Context context) {
		Resources resources = context.getResources();
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Defaults to false when initHardKeyPref has never stored the key.
		return sharedPrefs.getBoolean(
				resources.getString(R.string.pref_sip_link_hw_key_con), false);
	}

	public static boolean isSoftKeyboardNeeded(KeyboardSettings settings,
			Configuration config) {
		boolean bRet = true;
		// Without an installed dictionary no soft keyboard is shown, whatever the hardware.
		if (!settings.isDictionaryInstalled())
			return false;

		if(isLimitedHardKeyboard()) {
			// Limited-keyboard models skip the soft keyboard unless the configuration reports the
			// hard keyboard as not hidden; when it is not hidden they fall through to the final
			// NOKEYS check.
			if(config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO)
				return false;
		}

		// Only the four full-keyboard models reach this branch; with a 12-key keyboard they show
		// the soft keyboard in portrait and hide it in landscape, and any other keyboard type
		// falls through.
		if(hasHardKeyboard() && !isLimitedHardKeyboard()) {
			if(config.keyboard == Configuration.KEYBOARD_12KEY) {
				//Landscape 時は非表示
				bRet = (config.orientation != Configuration.ORIENTATION_LANDSCAPE);
				return bRet;
			}
		}

		// Everything else shows it unless the device reports no keys; e.g. an unlisted phone with
		// KEYBOARD_QWERTY returns true, one with KEYBOARD_NOKEYS returns false.
		bRet = (config.keyboard != Configuration.KEYBOARD_NOKEYS);

		return bRet;
	}

	private static abstract class KeyboardFactory {
		public static BaseKanaKeyMapper createHandler(Configuration config) {
			final String model = Build.MODEL;
			// Models are matched in order and the first hit wins; three models that
			// hasHardKeyboard counts are not listed here, so they take the fallback below.
			if (model.equalsIgnoreCase("IS01")
					|| model.equalsIgnoreCase("SH-10B")) {
				return new AltSymbolKeyMapper();
			} else if (model.equalsIgnoreCase("SBM005SH")) {
				return new HardKeyMapper();
			} else if (model.equalsIgnoreCase("L-04C")) {
				return new AltScanKeyMapper();
			} else if (model.equalsIgnoreCase("SBM007SH")
					|| model.equalsIgnoreCase("SBM007SHK")
					|| model.equalsIgnoreCase("SBM007SHJ")) {
				return new KanaToggleKeyMapper();
			}else if (model.equalsIgnoreCase("IS11SH") || model.equalsIgnoreCase("IS14SH")) {
				return new DefaultKanaKeyMapper();
			} else if (model.equalsIgnoreCase("S42HW")) {
				return new SpecialKanaKeyMapper();
			} else if (model.equalsIgnoreCase("MK16i")
					|| model.equalsIgnoreCase("MK16a")
					|| model.equalsIgnoreCase("SK17i")
					|| model.equalsIgnoreCase("SK17a")) {
				return new CaretKeyMapper();
			} else {
				// A 12-key configuration wins over the setting; otherwise the scan-code mapper is
				// used only when a service instance exists and its hardware-keyboard option is on.
				if (isHardKeyboardConfig(config)) {
					return new HiraganaKeyMapper();
				} else {
					BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
					if (ime != null && ime.getInputSettings().isHwKbdEnabled()) {
						return new ScanCodeKanaKeyMapper();
					}
					return new ExtendedKanaKeyMapper();
				}
			}
		}

		public static BaseKanaKeyMapper createTabletHandler() {
			final String model = Build.MODEL;

			if(model.equalsIgnoreCase("Slider SL101")) {
				return new AsusKeyMapper();
			} else if (model.equalsIgnoreCase("Transformer TF101") || model.equalsIgnoreCase("TF101")) {
				return new AsusDecKeyMapper();
			} else if (model.equalsIgnoreCase("TF201")) {
				return new AsusDecKeyMapper();
			} else if (model.equalsIgnoreCase("ASUS Pad TF300T")) {
				return new AsusDecKeyMapper();
			} else if (model.equalsIgnoreCase("ASUS Pad TF700T")) {
				return new AsusDecKeyMapper();
			} else if (model.equalsIgnoreCase("K00C")) {
				return new AsusDecKeyMapper();
			}

			return null;
		}

		private static boolean isHardKeyboardConfig(Configuration config) {
			return config.keyboard == Configuration.KEYBOARD_12KEY;
		}
	}
}
