/*
 * Shows a list setting whose summary is the label of the stored choice. The constructor reads the
 * android:title resource id from the layout attributes. configureFromResource uses that id to pick
 * the entry array, preference key, fallback summary, default value and index mode. loadSavedValue
 * then reads the stored string from the default shared preferences, and selectValue turns it into
 * an index into entries. callChangeListener runs selectValue again when the user picks a different
 * value.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.welralin.atokmobile2.pv.service.R;

public final class CommonSettingDialog extends ListPreference implements DialogInterface.OnClickListener
{
    /**
     * Array resource whose strings become entries. It stays 0 when the title id matches no case in
     * configureFromResource.
     */
    int entriesResId;
    int titleResId;
    private String prefKey;        //データに保存する時のキー(通常titleResIdと同じ)
    int summaryResId;
    /**
     * Used by loadSavedValue when the key is absent. It must parse as an int, because selectValue
     * calls Integer.parseInt on it.
     */
    String defaultValue;
    private String[] entries;      //表示用の設定値
    /**
     * This flag is checked before reversed, so a setting with both flags set would follow only the
     * one-based rule.
     */
    boolean oneBased = false; //基数(0始まりか、1始まりか)
    boolean reversed = false; //エントリを反転する
    /**
     * Text of summaryResId, shown when the stored value maps to an index outside entries.
     */
    private String defaultEntry;

    /**
     * Maps the title string id to this setting's resources and default. Every title this class is
     * used with needs a case here, because the constructor next looks up strings by the ids set
     * here. The two tenkey layout settings share one array but have different keys. The landscape
     * default comes from a string resource, which is why res is passed in.
     */
    private void configureFromResource(Resources res,int id)
    {
    	switch(id)
    	{
    		case R.string.setting_expression_mode:
    			entriesResId = R.array.setting_expression_mode;
    			titleResId = R.string.pref_expression_mode;
    			summaryResId = R.string.summary_expression_mode;
    			defaultValue = "0";
    			break;
    		case R.string.setting_kbd_menu_type:
    			entriesResId = R.array.setting_kbd_menu_type;
    			titleResId = R.string.pref_kbd_menu_type;
    			summaryResId = R.string.summary_kbd_menu_type;
    			defaultValue = "0";
    			break;
    		case R.string.setting_kuto_mode:
    			entriesResId = R.array.setting_kuto_mode;
    			titleResId = R.string.pref_kuto_mode;
    			summaryResId = R.string.summary_kuto_mode;
    			defaultValue = "1";
    			break;
    		case R.string.setting_kbd_char_delete:
    			entriesResId = R.array.setting_kbd_char_delete;
    			titleResId = R.string.pref_kbd_char_delete;
    			summaryResId = R.string.summary_kbd_char_delete;
    			defaultValue = "0";
    			break;
    		case R.string.setting_kbd_tenkey_layout_port:
    			entriesResId = R.array.setting_kbd_tenkey_layout;
    			titleResId = R.string.pref_kbd_tenkey_layout_port;
    			summaryResId = R.string.summary_kbd_tenkey_layout;
    			defaultValue = "0";
    			break;
    		case R.string.setting_kbd_tenkey_layout_land:
    			entriesResId = R.array.setting_kbd_tenkey_layout;
    			titleResId = R.string.pref_kbd_tenkey_layout_land;
    			summaryResId = R.string.summary_kbd_tenkey_layout;
    			defaultValue = res.getString(R.string.value_kbd_tenkey_layout_land);
    			break;
    		case R.string.setting_cand_scroll_direction:
    			entriesResId = R.array.setting_candidate_scroll_direction;
    			titleResId = R.string.pref_candidate_scroll_direction;
    			summaryResId = R.string.summary_cand_scroll_direction;
    			defaultValue = "0";
    			break;
    		case R.string.setting_cand_font_size:
    			entriesResId = R.array.setting_size123;
    			titleResId = R.string.pref_candidates_font_size;
    			summaryResId = R.string.summary_cand_font_size;
    			defaultValue = "2";
    			// Stored values count down from the array length. With three entries, stored "2"
    			// selects index 1, "3" selects index 0, and "0" falls outside and shows
    			// defaultEntry.
    			reversed = true;
    			break;
    		case R.string.setting_cand_lines_port:
    			entriesResId = R.array.setting_candidate_lines_port;
    			titleResId = R.string.pref_candidates_port;
    			summaryResId = R.string.summary_cand_lines;
    			defaultValue = "2";
    			// Stored values count from 1, so the default "2" selects entries[1], the second
    			// label.
    			oneBased = true;
    			break;
    		case R.string.setting_cand_lines_land:
    			entriesResId = R.array.setting_candidate_lines_land;
    			titleResId = R.string.pref_candidates_land;
    			summaryResId = R.string.summary_cand_lines;
    			defaultValue = "1";
    			oneBased = true;
    			break;
    		case R.string.setting_hw_kbd_type:
    			entriesResId = R.array.setting_hw_kbd_type;
    			titleResId = R.string.pref_hw_kbd_type;
    			summaryResId = R.string.summary_hw_kbd_type;
    			defaultValue = "0";
    			break;
    		case R.string.setting_hw_kbd_kana_type:
    			entriesResId = R.array.setting_hw_kbd_kana_type;
    			titleResId = R.string.pref_hw_kbd_kana_type;
    			summaryResId = R.string.summary_hw_kbd_kana_type;
    			defaultValue = "0";
    			break;
    		case R.string.setting_kbd_available_tenkey:
    			entriesResId = R.array.setting_kbd_available_tenkey;
    			titleResId = R.string.pref_kbd_available_tenkey;
    			summaryResId = R.string.summary_kbd_available_tenkey;
    			defaultValue = "0";
    			break;
    		// The first custom slot has its own array, while slots 2 to 4 share one. All four
    		// reuse the menu-type summary text as their fallback.
    		case R.string.setting_custom_1l_sip_1:
    			entriesResId = R.array.setting_custom_1l_sip_1;
    			titleResId = R.string.pref_custom_1l_sip_1;
    			summaryResId = R.string.summary_kbd_menu_type;
    			defaultValue = "-78";
    			break;
    		case R.string.setting_custom_1l_sip_2:
    			entriesResId = R.array.setting_custom_1l_sip;
    			titleResId = R.string.pref_custom_1l_sip_2;
    			summaryResId = R.string.summary_kbd_menu_type;
    			defaultValue = "-69";
    			break;
    		case R.string.setting_custom_1l_sip_3:
    			entriesResId = R.array.setting_custom_1l_sip;
    			titleResId = R.string.pref_custom_1l_sip_3;
    			summaryResId = R.string.summary_kbd_menu_type;
    			defaultValue = "-35";
    			break;
    		case R.string.setting_custom_1l_sip_4:
    			entriesResId = R.array.setting_custom_1l_sip;
    			titleResId = R.string.pref_custom_1l_sip_4;
    			summaryResId = R.string.summary_kbd_menu_type;
    			defaultValue = "-97";
    			break;
    		case R.string.setting_prediction_delay:
    			entriesResId = R.array.setting_prediction_delay;
    			titleResId = R.string.pref_prediction_delay;
    			summaryResId = R.string.summary_prediction_delay;
    			defaultValue = "0";
    			break;
    		case R.string.setting_popup_justfication:
    			entriesResId = R.array.setting_popup_justfication;
    			titleResId = R.string.pref_kbd_popup_justification;
    			summaryResId = R.string.summary_popup_justfication;
    			defaultValue = "1";
    			break;
    		case R.string.setting_priority_mode:
    			entriesResId = R.array.setting_priority_mode;
    			titleResId = R.string.pref_priority_mode;
    			summaryResId = R.string.summary_priority_mode;
    			defaultValue = "0";
    			break;
    		case R.string.setting_kbd_symbol_default_tab:
    			entriesResId = R.array.setting_kbd_symbol_default_tab;
    			titleResId = R.string.pref_kbd_symbol_default_tab;
    			summaryResId = R.string.summary_kbd_symbol_default_tab;
    			defaultValue = "0";
    			break;
    	}
    }


    public CommonSettingDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The title must be a resource reference: a literal title yields 0 and matches no case.
        // The lookups below must follow configureFromResource, because they read the ids it sets.
        int rid = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", 0);
        configureFromResource(context.getResources(), rid);

        Resources res = super.getContext().getResources();
        prefKey = res.getString(titleResId);
        entries = res.getStringArray(entriesResId);
        defaultEntry = res.getString(summaryResId);

        // Fills the summary at construction, before the preference is shown.
        loadSavedValue();
    }

    /**
     * 保存された選択値を復帰させる。
     */
    private void loadSavedValue()
    {
        // Falls back to defaultValue when nothing is stored under prefKey.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());
        String text = sp.getString(prefKey, defaultValue);
        selectValue(text);
    }
    /**
     * 設定値に対応した選択肢を表示する。
     */
    private void selectValue(String text)
    {
        // Turns the stored text into an index. One-based settings subtract 1, reversed ones take
        // entries.length minus the value, and all others use the value as is. Any index outside
        // entries shows defaultEntry instead.
        int key = Integer.parseInt(text);
        if(oneBased) key--;
        else if(reversed)
        {
        	key = entries.length - key;
        }
        if(key < 0 || key >= entries.length)
        {
            setSummary(defaultEntry);
        }
        else setSummary(entries[key]);
    }
	@Override
	public void onAttached() {
		super.onAttached();
	}
	/**
	 * 値が変更された時
	 */


	@Override
	public boolean callChangeListener(Object newValue) {
		// The summary changes only when the value differs from the current one. It changes before
		// the superclass runs the change listener, so it shows the new choice whatever the
		// listener returns.
		String oldValue = getValue();
		if(!newValue.equals(oldValue))
		{
			selectValue((String) newValue);
		}
		return super.callChangeListener(newValue);
	}
	@Override
	
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
