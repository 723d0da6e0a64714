/*
 * Shows the installed download dictionaries as a list and lets the user add one to the set of
 * dictionaries in use. Each onResume rebuilds parallel lists of labels and names from the
 * installed dictionary services, sorted by name. It also prunes the stored selection to names that
 * are still installed, then binds the labels to the ListView. A tap or long-press stores the row
 * position in selectedIndex, which the add action, the context-menu header and the details action
 * then use as an index into both lists.
 */
package com.taltero.mobile.core.dldic;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedPreferenceActivityAppCompat;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class DownloadDictionaryList extends ThemedPreferenceActivityAppCompat {

    /**
     * labels, dictNames and the adapter are parallel: position i in each refers to the same
     * dictionary after the sort in loadDictionaryList.
     */
    private List labels;
    private List dictNames;
    private List selectedNames;
    /**
     * Row position of the last tap or long-press; it keeps its previous value, 0 at first, until a
     * row is touched.
     */
    private int selectedIndex;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case Menu.FIRST: {
                // The long-click listener set selectedIndex before the menu was built, so this is
                // the name of the pressed row.
                String name = (String) dictNames.get(selectedIndex);
                Intent i = new Intent(getApplicationContext(), DownloadDictionaryDetails.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("name_key", name);
                startActivity(i);
                break;
            }
            default: break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dldic_list);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The long-click listener has already run, because it returns false and lets the context
        // menu open, so the header shows the pressed row's label.
        menu.setHeaderTitle((CharSequence) labels.get(selectedIndex));
        menu.add(0, Menu.FIRST, 1, getString(R.string.dldic_settings_menu_details));
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDictionaryList();
    }

    private void loadDictionaryList() {
        this.dictNames = new ArrayList();
        this.labels = new ArrayList();
        this.selectedNames = new ArrayList();
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);
        List infos = DicInfoLoader.listDictionaryServices(this);
        // Sorting by dictName, not by label, fixes the order that the adapter, labels and
        // dictNames share.
        Collections.sort(infos, new Comparator<DicServiceInfo>() {
            @Override
            public int compare(DicServiceInfo a, DicServiceInfo b) {
                return a.dictName.compareTo(b.dictName);
            }
        });

        for (DicServiceInfo info : (List<DicServiceInfo>) infos) {
            adapter.add(info.label);
            this.labels.add(info.label);
            this.dictNames.add(info.dictName);
        }

        // Keeps the stored order and drops names with no installed service; for example, stored
        // [a, x, b] with only a and b installed gives [a, b].
        for (String name : (List<String>) DownloadDictionaryService.loadSelectedDictionaries(this)) {
            for (DicServiceInfo info : (List<DicServiceInfo>) infos) {
                if (name.equals(info.dictName)) {
                    this.selectedNames.add(name);
                }
            }
        }

        // Selections whose dictionary is no longer installed are dropped here
        if (DownloadDictionaryService.saveSelectedDictionaries(this, this.selectedNames)) {
            // saveSelectedDictionaries returns true only when the pruned list differs from the
            // stored one. So the message and the release call happen only when something was
            // removed.
            Toast.makeText(this, this.getString(R.string.dldic_remove_message), Toast.LENGTH_SHORT).show();
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service != null) {
                service.releaseDownloadDictionary();
            }
        }

        // Selected count over installed count; for example, 2 chosen out of 5 installed appends "
        // (2/5)" to the label.
        this.setTitle(this.getString(R.string.dldic_list_label) + " (" + this.selectedNames.size() + "/" + this.labels.size() + ")");
        ListView listView = (ListView)this.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DownloadDictionaryList.this.selectedIndex = position;
                DownloadDictionaryList.this.addSelectedDictionary();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                DownloadDictionaryList.this.selectedIndex = position;
                // Leaving the long press unconsumed lets the context menu registered below open
                // with selectedIndex already set.
                return false;
            }
        });
        listView.setOnCreateContextMenuListener(this);
    }

    private void addSelectedDictionary() {
        if (this.selectedNames.contains(this.dictNames.get(this.selectedIndex))) {
            Toast.makeText(this, this.getString(R.string.dldic_already_exist_message), Toast.LENGTH_SHORT).show();
        } else if (this.selectedNames.size() >= DownloadDictionaryService.dictionaryNameIds.length) {
            Toast.makeText(this, this.getString(R.string.dldic_max_error_message), Toast.LENGTH_SHORT).show();
        } else {
            this.selectedNames.add(this.dictNames.get(this.selectedIndex));
            // A true result means the stored list changed, so the running input method, if any, is
            // told to release its download dictionary.
            if (DownloadDictionaryService.saveSelectedDictionaries(this, this.selectedNames)) {
                BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
                if (service != null) {
                    service.releaseDownloadDictionary();
                }
            }

            Intent intent = new Intent(this.getApplicationContext(), DownloadDictionarySettings.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
        }
    }
}
