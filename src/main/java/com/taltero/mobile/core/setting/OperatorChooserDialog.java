/*
 * Lets the user choose an operator from a list and keeps the summary showing that operator's
 * label. When nothing is stored, the sentinel "-1" is replaced by a value chosen from the carrier
 * DeviceHelper detects. A differing choice opens a confirmation dialog. OK updates the summary and
 * calls DeviceHelper.initEngine with the old and new keys, while Cancel or dismissal puts the old
 * value back.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.DeviceHelper;
import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

import java.io.IOException;

public final class OperatorChooserDialog extends ListPreference implements DialogInterface.OnClickListener
{

    /**
     * コンストラクタ。
     */
    public OperatorChooserDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadOperatorSetting();
    }

    private void loadOperatorSetting()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());
        Resources res = super.getContext().getResources();
        // "-1" marks a missing setting, and only that case triggers carrier detection. An
        // unrecognized carrier maps to "0".
        String value = "-1";
        value = sp.getString(res.getString(R.string.pref_operator), value);
        // This carrier-to-value mapping is repeated in onAttached(); keep both in step.
        if (value.equals("-1")) {
            KeyboardSettings.Carrier c = DeviceHelper.detectCarrier();
            switch (c)
            {
            case DCM:
                value = "1";
                break;
            case KDDI:
                value = "2";
                break;
            case SBM:
                value = "3";
                break;
            case UNICODE:
                value = "4";
                break;
            default:
                value = "0";
                break;
            }
        }
        // The stored or mapped value must be a decimal integer string, because it is parsed here.
        int key = Integer.parseInt(value);
        showOperatorName(key);
    }

    /**
     * Lets the anonymous OK listener update the summary through the outer instance.
     */
    static void applyOperator(OperatorChooserDialog provider, int key)
    {
        provider.showOperatorName(key);
    }

    /**
     * Keys 1 to length-1 select index key-1, and any other key, including 0, selects the last
     * entry. With five entries, key 2 shows entries[1], while key 0 or 7 shows entries[4].
     */
    private void showOperatorName(int key)
    {
        Context context = super.getContext();
        Resources res = context.getResources();
        String[] operators = res.getStringArray(R.array.setting_operator);
        if (key <= 0 || key >= operators.length)
            key = operators.length - 1;
        else
            --key;
        setSummary(operators[key]);
    }

	@Override
	public void onAttached() {
		super.onAttached();
        Resources res = super.getContext().getResources();
		String value;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(super.getContext());
		value = "-1";
		value = pref.getString(res.getString(R.string.pref_operator), value);
		// Same mapping as loadOperatorSetting. Only this path passes the detected value to setValue, and
		// only when nothing was stored.
		if (value.equals("-1")) {
			KeyboardSettings.Carrier c = DeviceHelper.detectCarrier();
			switch (c)
			{
			case DCM:
				value = "1";
				break;
			case KDDI:
				value = "2";
				break;
			case SBM:
				value = "3";
				break;
			case UNICODE:
				value = "4";
				break;
			default:
				value = "0";
				break;
			}
			// This stores a numeric string, which callChangeListener later parses as the old key.
			setValue(value);
		}
	}

	/**
	 * 値が変更された時
	 */
	@Override
	public boolean callChangeListener(Object newValue)
	{
		LogHelper.logInfoTagged(this, "onClick");
		String oldValue = getValue();
		if(!newValue.equals(oldValue))
		{
			// Both keys are parsed before the dialog opens and are captured by the button
			// listeners.
			final int oldKey = Integer.parseInt(oldValue);
			final int newKey = Integer.parseInt((String) newValue);
			androidx.appcompat.app.AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(getContext());
            builder.setTitle(R.string.change_operator);
            builder.setMessage(R.string.dialog_message_change_operator);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Context context = getContext();
                    applyOperator(OperatorChooserDialog.this, newKey);
                    Toast.makeText(context, R.string.message_done_changer_operator, 1000).show();

                    try
                    {
                        // An IOException is only logged. The summary and toast already show the
                        // new operator by then.
                        DeviceHelper.initEngine(context, oldKey, newKey);
                    }
                    catch (IOException e)
                    {
                        LogHelper.logWarningWithCause(this, "callChangeListener", e);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The Cancel button and dismissing the dialog both hand the old value to setValue.
                    setValue(oldValue);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    setValue(oldValue);
                }
            });
            // show() returns at once, so this method returns the superclass result without waiting
            // for the user's answer. If the change is accepted, the new value is stored before OK
            // or Cancel runs, and Cancel depends on setValue(oldValue) to undo it.
            builder.show();
		}
		return super.callChangeListener(newValue);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
