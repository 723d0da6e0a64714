/*
 * Adds no behaviour of its own: it only hands the context and XML attributes to DialogPreference.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * ATOK Setting(hand input)
 */
public final class TegakiFixTimeDialog extends DialogPreference {
	//Constructor
	public TegakiFixTimeDialog(Context context, AttributeSet attribute) {
		super(context, attribute);
	}
}
