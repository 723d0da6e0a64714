/*
 * Shows a list dialog of preset key-binding bundles and, when a row is tapped, writes one preset's
 * entry to each of five list settings at once. onCreateDialog fills a two-line adapter with a
 * title and summary per preset, and the base class's onPrepareDialogBuilder hook hands that
 * adapter to the dialog. A tap goes through onChoiceClicked to applyChoice, which takes entry
 * values from the ListPreferences found through the target fragment, saves them and updates each
 * preference. The index arrays are read in parallel by position, so their lengths must stay in
 * step with one another.
 */
package app.settings.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.ListPreferenceDialogFragmentCompat;

import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KeyBindDialogFragment extends ListPreferenceDialogFragmentCompat {
    /**
     * Resource ids of the keys written by applyChoice; position i is paired with choice[i] of the
     * chosen preset.
     */
    private static final int[] prefKeys = new int[]{
            R.string.pref_hw_down_key_before_conv,
            R.string.pref_hw_down_key_converting,
            R.string.pref_custom_key_cand_next_grp,
            R.string.pref_custom_key_cand_prev_grp,
            R.string.pref_custom_key_show_popup
    };
    /**
     * Labels used only in the summary text; position i is paired with settingArrayIds[i] and
     * choice[i] in buildSummary.
     */
    private static final int[] settingTitleIds = new int[]{
            R.string.setting_hw_down_key_before_conv,
            R.string.setting_hw_down_key_converting,
            R.string.setting_custom_key_cand_prev_grp,
            R.string.setting_custom_key_cand_next_grp,
            R.string.setting_custom_key_show_popup
    };
    /**
     * Display-entry arrays for the summary; choice[i] indexes the array at position i, so each
     * array needs more entries than the largest preset index there, e.g. at least three at
     * positions 2 and 3.
     */
    private static final int[] settingArrayIds = new int[]{
            R.array.setting_hw_down_key_before_conv,
            R.array.setting_hw_down_key_converting,
            R.array.setting_custom_key_cand_prev_grp,
            R.array.setting_custom_key_cand_next_grp,
            R.array.setting_custom_key_show_popup
    };

    private final static int[] defaultChoices = new int[]{0, 0, 0, 0, 0};
    /**
     * Picks entry 1 at positions 0, 1 and 4 and entry 2 at positions 2 and 3.
     */
    private final static int[] alternateChoices = new int[]{1, 1, 2, 2, 1};
    /**
     * Row order of the dialog: row n applies choiceSets[n], and its title is entry n of
     * setting_customize_key_bind_batch.
     */
    private final static int[][] choiceSets = new int[][]{defaultChoices, alternateChoices};

    /**
     * Created in onCreateDialog and read in onPrepareDialogBuilder, which the base class calls
     * during that same onCreateDialog.
     */
    private KeyBindAdapter adapter;

    /**
     * The base class finds its preference under the "key" argument; the caller must also set a
     * target fragment implementing DialogPreference.TargetFragment, since applyChoice looks
     * preferences up through it.
     */
    public static KeyBindDialogFragment newInstance(String key) {
        KeyBindDialogFragment fragment = new KeyBindDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
        String[] keys = new String[]{"title", "summary"};
        int[] textViews = new int[]{android.R.id.text1, android.R.id.text2};
        // Rows are added through addItem before the dialog exists, so no change notification is
        // sent.
        adapter = new KeyBindAdapter(
                requireActivity(),
                data,
                android.R.layout.simple_list_item_2,
                keys,
                textViews);

        Resources res = requireContext().getResources();
        String[] choiceStrings = res.getStringArray(R.array.setting_customize_key_bind_batch);
        // One row per preset, so choiceStrings must hold at least as many entries as choiceSets.
        for(int i = 0; i < choiceSets.length; i++) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("title",choiceStrings[i]);
            item.put("summary", buildSummary(res, choiceSets[i]));
            adapter.addItem(item);
        }

        // Must come after the adapter is filled, because the base class calls
        // onPrepareDialogBuilder from here.
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Left empty so the base class saves nothing on close; all writes happen in applyChoice when a
     * row is tapped.
     */
    public void onDialogClosed(boolean positiveResult) {
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Replaces the base class's list with the preset rows; a tap applies the preset by its row
        // index, then dismisses the dialog.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onChoiceClicked(KeyBindDialogFragment.this, which);
                dialog.dismiss();
            }
        });
    }

    static void onChoiceClicked(KeyBindDialogFragment dialog, int which) {
        dialog.applyChoice(which);
    }

    private static class KeyBindAdapter extends SimpleAdapter {
        private final ArrayList items;

        public KeyBindAdapter(Context context, ArrayList data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.items = data;
        }

        /**
         * Appends to the same list given to SimpleAdapter, so the new row is counted and drawn by
         * it.
         */
        boolean addItem(HashMap item) {
            return items.add(item);
        }
    }

    /**
     * Builds one "title : entry" line per setting, each ending in a newline; for alternateChoices,
     * position 2 shows the title at settingTitleIds[2] with entry 2 of settingArrayIds[2].
     */
    private String buildSummary(Resources res, int[] choice) {
        StringBuilder summaryBuilder = new StringBuilder();
        for (int i = 0; i < prefKeys.length; i++) {
            summaryBuilder.append(res.getString(settingTitleIds[i]));
            summaryBuilder.append(" : ");
            summaryBuilder.append(res.getStringArray(settingArrayIds[i])[choice[i]]);
            summaryBuilder.append("\n");
        }
        return summaryBuilder.toString();
    }

    private void applyChoice(int which) {
        int[] choice = choiceSets[which];
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireContext().getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        Resources res = requireContext().getResources();
        // Each key must resolve through this target to a ListPreference; a missing target or
        // preference makes the lookup or the cast throw.
        DialogPreference.TargetFragment callback = (DialogPreference.TargetFragment) getTargetFragment();

        // Example for which = 1: the first two keys get entry value 1, the next two entry value 2
        // and the last entry value 1.
        for (int i = 0; i < prefKeys.length; i++) {
            String key = res.getString(prefKeys[i]);
            ListPreference pref = (ListPreference) callback.findPreference(key);
            int index = choice[i];
            // The stored strings are entry values, not display entries; the same value is then set
            // on the preference so the open settings screen shows it.
            editor.putString(key, pref.getEntryValues()[index].toString());
            pref.setValue(pref.getEntryValues()[index].toString());
        }

        // commit writes synchronously, once all five values are queued in one editor.
        editor.commit();
    }

}
