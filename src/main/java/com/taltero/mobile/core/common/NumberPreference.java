/*
 * Edit-text preference that accepts integers within bounds read from the plain XML attributes max,
 * min and default. The constructor configures a one-line, right-aligned numeric field and appends
 * the range to the dialog title. When the field loses focus, onFocusChange clamps the entry into
 * range or replaces unparseable text with the default.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

/**
 * This class provides numeric EditText widget in PreferenceScreen.
 */
public final class NumberPreference extends EditTextPreference implements View.OnFocusChangeListener {

    private final int maxValue;
    private final int minValue;
    private final int defaultValue;

    public NumberPreference(final Context context, final AttributeSet attributes) {
        super(context, attributes);
        // Attributes are read with a null namespace, so they appear unprefixed in XML; when
        // absent, max is Integer.MAX_VALUE, min is 0 and default equals min.
        maxValue = attributes.getAttributeIntValue(null, "max", Integer.MAX_VALUE);
        minValue = attributes.getAttributeIntValue(null, "min", 0);
        defaultValue = attributes.getAttributeIntValue(null, "default", minValue);
        final EditText editText = super.getEditText();
        editText.setGravity(Gravity.RIGHT);
        editText.setLines(1);
        // The signed flag is added only when min is negative, so a minus sign can be typed only if
        // negative values are allowed.
        editText.setInputType((minValue < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0) | InputType.TYPE_CLASS_NUMBER);
        editText.setOnFocusChangeListener(this);
        // For example, title "Size" with min 1 and max 10 becomes "Size", an ideographic space,
        // then "( 1 - 10 )".
        super.setDialogTitle(super.getDialogTitle() + "\u3000( " + this.minValue + " - " + this.maxValue + " )");
    }

    /**
     * Sanitizes the input string when this view loses focus.
     */
    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        if (hasFocus == false && view == super.getEditText()) {
            final String text = super.getEditText().getText().toString();
            // With min 1 and max 10, "25" becomes "10", "0" becomes "1", "7" is unchanged, and
            // empty text, "abc" or a number beyond int range falls to the default; the default
            // itself is not clamped.
            int result = defaultValue;
            try {
                int inputResult = Integer.parseInt(text);
                result = Math.min(maxValue, Math.max(minValue, inputResult));
                if (result != inputResult) {
                    super.getEditText().setText(Integer.toString(result));
                }
            } catch (NumberFormatException e) {
                super.getEditText().setText(Integer.toString(result));
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray preferences, int index) {
        // Returned as a string because EditTextPreference stores its value as text.
        return Integer.toString(defaultValue);
    }
}
