package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;

import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

public class JBCursorPreference extends CheckBoxPreference implements
		DialogInterface.OnClickListener {
	private final Context context;

	public JBCursorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public JBCursorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	private void showNotUpdateComposingDialog() {
		final AlertDialog d = AlertDialogBuilder.newBuilder(context)
				.setTitle(R.string.setting_not_update_composing)
				.setMessage(R.string.dialog_message_not_update_composing)
				.setPositiveButton(R.string.ok, this)
				.setNegativeButton(R.string.cancel, null)
				.create();
		d.show();
	}

	/**
	 * When isChecked() is true the superclass handles the click; otherwise a confirmation dialog comes
	 * first.
	 */
	@Override
	protected void onClick() {
		if (isChecked()) {
			super.onClick();
		} else {
			showNotUpdateComposingDialog();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only OK passes true to setChecked. Cancel has no listener, so it does not reach this method.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			setChecked(true);
		}
	}
}
