package com.taltero.mobile.core.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import app.prefs.PrefReader;
import com.taltero.mobile.core.common.SystemUtils;
import com.welralin.atokmobile2.pv.service.R;

/**
 * ThemeManager defines and manages the theme and theme settings.
 * It is a singleton.
 * 
 */
public final class ThemeManager {

	// Singleton instance.
	private static ThemeManager instance = null;

	// Themes
    private ThemeColors[] themes;
	
    // Currently applied (used) theme
    private ThemeColors currentTheme;
    
    // Used for transparent
    private ThemeColors transparentTheme;
    
	private ThemeManager() {}
	
	/**
	 * Created lazily on the first call. Creation is not locked.
	 */
	public static ThemeManager getInstance() {
		
		if(instance == null) {
			instance = new ThemeManager();
		}
		return instance;
	}
	
	/**
	 * Built once. Array order defines the stored theme ids: id n is index n-1. Reordering or
	 * inserting entries changes which theme a saved id selects.
	 */
	private ThemeColors[] getThemes() {
		if(themes == null) {
			themes = new ThemeColors[] {
					
					new ThemeColors2.GrayTheme(),
					new ThemeColors2.RedTheme(),
					new ThemeColors2.BlueTheme(),
					new ThemeColors2.GreenTheme(),
					new ThemeColors2.YellowTheme(),
					new ThemeColors2.PinkTheme(),
					
					new NeutralThemes.MonochromeTheme(),
					new NeutralThemes.CrimsonTheme(),
					new NeutralThemes.NavyTheme(),
					new NeutralThemes.ForestTheme(),
					new NeutralThemes.OliveTheme(),
					new NeutralThemes.RoseTheme(),
					
					new AccentThemes.RedTheme(),
					new AccentThemes.BlueTheme(),
					new AccentThemes.GreenTheme(),
					new AccentThemes.AmberTheme(),
					new AccentThemes.PinkTheme(),
					
					new CustomTheme(),
			};
		}
		return themes;
	}

	public void releaseTheme() {
		if(currentTheme != null) {
			currentTheme.releaseBitmap();
		}
	}
	
	/**
	 * Return the number of themes
	 */
	int getThemeCount() {
		return getThemes().length;
	}

	/**
	 * Ids 1..18 are the predefined themes (1 is GrayTheme, 18 is CustomTheme). 0 returns null to
	 * mean a skin. Any other value, e.g. 19 or -1, gets a new CustomBitmapTheme.
	 */
	ThemeColors getThemeById(int theme) {
		ThemeColors[] predefinedThemes = getThemes();
		if(0 < theme && theme <= predefinedThemes.length) {
			return predefinedThemes[theme-1];
		} else if(0 == theme) {
			return null; // default theme (skins)
		} else {
			return new CustomBitmapTheme();
		}
	}

	/**
	 * New array holding the same theme objects, so callers can reorder it without changing the id
	 * mapping.
	 */
	ThemeColors[] copyThemes() {
		ThemeColors[] predefinedThemes = getThemes();
		ThemeColors[] copy = new ThemeColors[predefinedThemes.length];
		System.arraycopy(predefinedThemes, 0, copy, 0, copy.length);
		return copy;
	}

	/**
	 * Returns the currently applied theme.
	 */
	public ThemeColors getCurrentTheme() {
		return currentTheme;
	}

	/**
	 * Releases the old bitmap before choosing the new theme. The stored id defaults to 1
	 * (GrayTheme).
	 */
	public ThemeColors selectTheme(Context ctx) {

		// Release current bitmap
		releaseTheme();
		
		// Check if the default transparent theme is used
		PrefReader preferences =  new PrefReader(ctx);
		int result = preferences.getIntSafe(R.string.pref_theme, 1);
		Resources resources = ctx.getResources(); 
		Configuration configuration = resources.getConfiguration();
		boolean floatingKbd = true;
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// The floating preference applies only when
			// SystemUtils.isLegacyImeSettingsUnavailable() is false. It is read separately for
			// each orientation.
			floatingKbd = preferences.getBoolean(R.string.pref_sip_floating_kbd_port, false) && !SystemUtils.isLegacyImeSettingsUnavailable() ? true : false;
		} else {
			floatingKbd = preferences.getBoolean(R.string.pref_sip_floating_kbd_land, false) && !SystemUtils.isLegacyImeSettingsUnavailable() ? true : false;
		}
		boolean transparentKbd = preferences.getBoolean(R.string.pref_sip_transparent_kbd, false);
		boolean transparentEntire = preferences.getBoolean(R.string.pref_sip_transparent_entire, true);
		// The transparent theme wins over the stored id only for a floating, transparent keyboard
		// that is not transparent as a whole.
		if (floatingKbd && transparentKbd && !transparentEntire) {
			// Created once and reused on later selections.
			if (transparentTheme == null) {
				transparentTheme = new TransparentTheme();
			}
			currentTheme =  transparentTheme;
		} else {
			currentTheme =  getThemeById(result);
		}

		// Only id 0 reaches here; the skin name comes from "custom_theme_name".
		if(currentTheme==null) { // default gives null theme
			// For custom skins, current theme is set to SkinTheme and the custom bitmap is set.
			String customSkinName = preferences.getStringByKey("custom_theme_name", "");
			// TODO This custom skin is recreated each time! (must cache!)
			currentTheme = new SkinTheme(customSkinName);			
		}

		currentTheme.applySettings(ctx);
		return currentTheme;
	}
		
	/**
	 * Save name of custom skin to the ATOK preferences.
	 */
	void saveCustomThemeName(String name, Context ctx) {
		
		// get application's shared preferences:
		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(ctx).edit(); 
		String stringKey = ctx.getResources().getString(R.string.pref_theme);

		// 0 means use custom theme
		preferences.putString(stringKey, "0");
		preferences.putString("custom_theme_name", name);

		preferences.commit();
	}

	/**
	 * Saves themeId as String to ATOK preferences.
	 */
	void saveThemeId(int themeId, Context ctx) {
		// get application's shared preferences:
		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		String stringKey = ctx.getResources().getString(R.string.pref_theme);
		// Stored as a string under the key that selectTheme reads with getIntSafe.
		preferences.putString(stringKey, Integer.toString(themeId));

		preferences.commit();
	}
}
