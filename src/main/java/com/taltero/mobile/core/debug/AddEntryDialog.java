/*
 * Dialog that collects a type, a key and a value for a new default shared preference, then writes
 * it and returns a matching entry when asked. Choosing a type in the type spinner calls
 * onItemSelected, which shows either the text field (with a numeric or text input type) or the
 * true/false spinner. buildEntry later reads whichever control is visible. The owner calls reset,
 * and optionally setKey, before each show, and calls buildEntry from the positive button.
 */
package com.taltero.mobile.core.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.welralin.atokmobile2.pv.service.R;

final class AddEntryDialog extends AlertDialog implements AdapterView.OnItemSelectedListener {

    /**
     * Positions in this array are the type codes used by buildEntry and onItemSelected: 0 int, 1
     * long, 2 float, 3 boolean, 4 string. Reordering it changes which parser runs for a choice.
     */
    final private static String[] typeNames = {
        "INTEGER",
        "LONG",
        "FLOAT",
        "BOOLEAN",
        "STRING",
    };

    /**
     * When buildEntry reads the boolean spinner, position 0 means true and position 1 means false.
     */
    final private static String[] boolNames = {
        "TRUE",
        "FLASE",
    };

    final private Spinner typeSpinner;
    final private EditText keyInput;
    final private EditText valueInput;
    final private Spinner boolSpinner;

    protected AddEntryDialog(Context context) {
        super(context);

        setTitle(R.string.add_new);
        View v = LayoutInflater.from(context).inflate(R.layout.dlg_debug_add, null);
        setView(v);

        typeSpinner = (Spinner) v.findViewById(R.id.spinner1);

        keyInput = (EditText) v.findViewById(R.id.key);

        valueInput = (EditText) v.findViewById(R.id.value);

        boolSpinner = (Spinner) v.findViewById(R.id.spinner2);

        ArrayAdapter<String> adp = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, android.R.id.text1, typeNames);
        adp.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        typeSpinner.setAdapter(adp);
        // With this listener, changing the type switches which value control is shown and what
        // keyboard the text field asks for.
        typeSpinner.setOnItemSelectedListener(this);

        adp = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, android.R.id.text1, boolNames);
        adp.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        boolSpinner.setAdapter(adp);

    }

    /**
     * 入力欄をクリアする
     */
    void reset() {
        // Position 0 selects INTEGER, so a reset dialog always starts on the integer type with
        // empty fields and the first boolean choice.
        typeSpinner.setSelection(0);
        keyInput.setText("");
        valueInput.setText("");
        boolSpinner.setSelection(0);
    }

    /**
     * エントリを構築する
     *
     * @return 構築されたエントリ。ただし既に追加されている場合やユーザー入力が正しくない場合は null
     */
    PreferenceEntry buildEntry() {
        Context context = getContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String key = keyInput.getText().toString();
        // Rejects an empty key and any key already stored, so a new entry never overwrites an
        // existing preference. A null result tells the caller that nothing was written.
        if (key.length() <= 0 || pref.contains(key)) {
            return null;
        }

        String stringValue = valueInput.getText().toString();
        // The empty check applies only while the text field is shown. For booleans the field is
        // gone, so any leftover text is ignored.
        if (valueInput.getVisibility() == View.VISIBLE && stringValue.length() <= 0) {
            return null;
        }

        // Puts go through this editor and are committed only after parsing succeeds, so a failed
        // parse returns null with nothing written.
        SharedPreferences.Editor editor = pref.edit();
        int type = typeSpinner.getSelectedItemPosition();
        PreferenceEntry entry = null;
        switch (type) {
        case 0: {
            int intValue;
            try {
                // For example, "-12" gives -12, while "1.5" or a number outside the int range
                // throws and returns null.
                intValue = Integer.parseInt(stringValue);
            } catch (NumberFormatException e) {
                return null;
            }
            editor.putInt(key, intValue);
            entry = new PreferenceEntry(key, intValue);
            break;
        }
        case 1: {
            long longValue;
            try {
                longValue = Long.parseLong(stringValue);
            } catch (NumberFormatException e) {
                return null;
            }
            editor.putLong(key, longValue);
            entry = new PreferenceEntry(key, longValue);
            break;
        }
        case 2: {
            float floatValue;
            try {
                floatValue = Float.parseFloat(stringValue);
            } catch (NumberFormatException e) {
                return null;
            }
            editor.putFloat(key, floatValue);
            entry = new PreferenceEntry(key, floatValue);
            break;
        }
        case 3: {
            // Position 0 ("TRUE") maps to true and any other position maps to false.
            boolean boolValue = (boolSpinner.getSelectedItemPosition() == 0);
            editor.putBoolean(key, boolValue);
            entry = new PreferenceEntry(key, boolValue);
            break;
        }
        case 4:
            editor.putString(key, stringValue);
            entry = new PreferenceEntry(key, stringValue);
            break;
        // Catches any other position, such as the invalid position reported when nothing is
        // selected.
        default:
            return null;
        }
        // commit writes synchronously. Its result is not checked, and the entry is returned either
        // way.
        editor.commit();
        return entry;
    }

    /**
     * キー入力欄を設定する
     */
    void setKey(String key) {
        keyInput.setText(key);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions match typeNames. Ints and longs get signed numeric input, floats also allow a
        // decimal point, booleans swap the field for the true/false spinner, and strings get plain
        // text.
        switch(position) {
        case 0:
        case 1:
            valueInput.setVisibility(View.VISIBLE);
            valueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            boolSpinner.setVisibility(View.GONE);
            return;

        case 2:
            valueInput.setVisibility(View.VISIBLE);
            valueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            boolSpinner.setVisibility(View.GONE);
            return;


        case 3:
            valueInput.setVisibility(View.GONE);
            boolSpinner.setVisibility(View.VISIBLE);
            return;

        case 4:
            valueInput.setVisibility(View.VISIBLE);
            valueInput.setInputType(InputType.TYPE_CLASS_TEXT);
            boolSpinner.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * Nothing changes here, so the controls set by the last selection stay visible.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
