/*
 * Declares a dialog preference that adds nothing to its superclass and passes its layout
 * attributes straight through.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class OssLicenseListPreference extends DialogPreference
{

	public OssLicenseListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
