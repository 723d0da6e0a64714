/*
 * Shows a stored key-top color value in the summary. A Skin over the app's skin directory, with
 * 0xff808080 as its default, is loaded under the name "transparent" at construction. updateSummary
 * shows its getRed() value, reloading first when asked.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.taltero.mobile.core.theme.SkinStorage;
import com.taltero.mobile.core.theme.Skin;

import java.io.File;

public final class KeyTopColorDialog extends DialogPreference
{
	private Skin colorStore;
	
	public KeyTopColorDialog(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		File skinDir = SkinStorage.getSkinDir(context);
		colorStore = new Skin(skinDir,0xff808080);
		colorStore.load("transparent");
		refreshSummary();
	}
	/**
	 * Returns the field itself, so callers share the instance this preference reads.
	 */
	public Skin getColorStore(){
		return colorStore;
	}
	/**
	 * サマリを最新の状態にする。
	 */
	public void refreshSummary()
	{
		updateSummary(false);
	}
	/**
	 * refreshSummary passes false and shows the value already loaded. Passing true reloads from
	 * storage first, so values saved elsewhere appear.
	 */
	public void updateSummary(boolean willApply)
	{
		if(willApply){
			colorStore.load("transparent");
		}
		int colorNum = colorStore.getRed();
		setSummary(Integer.toString(colorNum));
	}

	@Override
	public void onDependencyChanged(Preference preference, boolean shouldDisable) {
		// Passes false only when isEnabled() and shouldDisable are both true; every other combination
		// passes true.
		super.onDependencyChanged(preference, !preference.isEnabled() || !shouldDisable);
	}

}
