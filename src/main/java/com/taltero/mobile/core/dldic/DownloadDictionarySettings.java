/*
 * Activity that shows the enabled download dictionaries in their saved order and lets the user
 * remove or reorder them, open a details screen, or go to the add screen or a store search.
 * reloadList() rebuilds two parallel lists, fileNames and labels, by matching the saved selection
 * against installed dictionary services, drops selections whose service is gone and saves the
 * result. A long press records selectedPosition, which the context menu and
 * onContextItemSelected() use to index both lists. Each change is saved, the input method service
 * is asked to release its download dictionary, and the list is reloaded.
 */
package com.taltero.mobile.core.dldic;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedPreferenceActivityAppCompat;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ダウンロード辞書編集アクティビティ.
 *
 */
public final class DownloadDictionarySettings
		extends ThemedPreferenceActivityAppCompat
		implements View.OnClickListener {

    /**
     * 辞書ファイル名の一覧.
     */
    private List fileNames;

    /**
     * 辞書ラベルの一覧.
     */
    private List labels;

    /**
     * 辞書追加ボタン.
     */
    private Button addButton;

    /**
     * 辞書検索ボタン.
     */
    private Button searchButton;

    /**
     * 選択位置.
     */
    private int selectedPosition;

    /**
     * メッセージ領域.
     */
    private TextView message;

    /**
     * リストのリロード.
     *
     */
    private void reloadList() {

        fileNames = new ArrayList();
        labels = new ArrayList();
        final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);

        // Installed services are matched by service class name. A saved name with no installed
        // match keeps an empty label and is left out below.
        final List ss = DicInfoLoader.listDictionaryServices(this);
        final List<String> enabledDics = DownloadDictionaryService.loadSelectedDictionaries(this);

		for (final String fileName : enabledDics) {
            String label = "";
            for (Iterator it = ss.iterator(); it.hasNext();) {
			    final DicServiceInfo s = (DicServiceInfo) it.next();
                if (fileName.equals(s.serviceName)) {
                    label = s.label;
                    break;
                }
            }

            // Only matched entries go into fileNames, so the save that follows prunes selections
            // whose service is no longer installed.
            if (!"".equals(label)) { // labelが空の辞書はありえないが
                adapter.add(label);
                labels.add(label);
                fileNames.add(fileName);
            }
        }

        if (labels.size() == 0) {
            message.setVisibility(View.VISIBLE);

        } else {
            message.setVisibility(View.GONE);
        }

		// When the save returns true, a toast reports the removal and the running input method
		// service, if any, releases its loaded download dictionary.
		if (DownloadDictionaryService.saveSelectedDictionaries(this, fileNames)) {
            final Toast t = Toast.makeText(
										   this, getString(R.string.dldic_remove_message), Toast.LENGTH_SHORT);
            t.show();

            final BaseAtokInputMethodService s = BaseAtokInputMethodService.getInstance();

			if (s != null) {
                s.releaseDownloadDictionary();
            }
        }

        // The title shows the enabled count over the length of dictionaryNameIds; for example, 2
        // and 5 give (2/5).
        setTitle(getString(R.string.dldic_settings_label) + " (" + labels.size()
				 + "/" + DownloadDictionaryService.dictionaryNameIds.length + ")");

        final ListView list = findViewById(android.R.id.list);
		list.setAdapter(adapter);
        // Returning false lets the long press go on to open the context menu registered below.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                /*
                 * {@inheritDoc}
                 */
				@Override
                public boolean onItemLongClick(final AdapterView parent, final View view, final int position,
											   final long id) {

                    // コンテキストメニューの作成時に選択位置が必要
                    selectedPosition = position;
                    return false;
                }
            });

        list.setOnCreateContextMenuListener(this);
    }

    /*
     * {@inheritDoc }
     */
	@Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dldic_settings);

        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));

        message = (TextView) findViewById(R.id.text);
		message.setText(getString(R.string.dldic_settings_message,
								  Integer.valueOf(
												  DownloadDictionaryService.dictionaryNameIds.length)));

		addButton = (Button) findViewById(R.id.add);
        searchButton = (Button) findViewById(R.id.search);

        addButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    /*
     * 復帰.
     */
	@Override
    protected void onResume() {

		super.onResume();

		// Keeps the copies under files/.dldic in step with the selection shown here.
		startService(new Intent(this, DownloadDictionaryService.class));
		reloadList();
    }

    /*
     * {@inheritDoc}
     */
	@Override
    public void onClick(final View v) {

        if (v == addButton) {
            // 追加ボタン押下.
            final Intent it =
                new Intent(getApplicationContext(),
						   DownloadDictionaryList.class);

            // The intent is started from the application context, which needs
            // FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP clears activities above an existing instance of
            // the screen.
            it.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(it);

        } else if (v == searchButton) {
            // 検索ボタン押下.
            final Intent it =
                new Intent(Intent.ACTION_VIEW, Uri.parse(
														 "market://search?q=com.welralin.atokmobile.dldic"));

            it.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);

            // When no store app can handle the intent, startActivity throws
            // ActivityNotFoundException, which is shown as a toast.
            try {
                startActivity(it);

            } catch (final ActivityNotFoundException e) {
                final Toast t = Toast.makeText(
											   this, getString(R.string.dldic_not_exist_market_message),
											   Toast.LENGTH_SHORT);

                t.show();
            }
        }
    }

    /*
     * {@inheritDoc }
     */
	@Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
									final ContextMenu.ContextMenuInfo menuInfo) {

        // selectedPosition was set by the long-press listener before this menu is built.
        menu.setHeaderTitle((CharSequence) labels.get(selectedPosition));

        // 選択肢を加える
        menu.add(0, 1, 1,
				 getString(R.string.dldic_settings_menu_delete));
        // Up is left out for the first row and Down for the last, so the moves below never index
        // past either end.
        if (selectedPosition != 0) {
            // 一番上以外なら　上へ　の選択肢を追加
            menu.add(0, 2, 2,
					 getString(R.string.dldic_settings_menu_up));
        }

        if (selectedPosition != labels.size() - 1) {
            // 一番下以外なら　下へ の選択肢を追加
            menu.add(0, 3, 3,
					 getString(R.string.dldic_settings_menu_down));
        }

        menu.add(0, 4, 4,
				 getString(R.string.dldic_settings_menu_details));
    }

    /*
     * {@inheritDoc }
     */
	@Override
    public boolean onContextItemSelected(final MenuItem item) {

        // 選択されたファイル名
        final String selected = (String) fileNames.get(selectedPosition);

        // selected is read before the list changes, so the moves and the details screen use the
        // original entry.
        switch (item.getItemId()) {
        case 1: // 削除
            fileNames.remove(selectedPosition);
            break;

        case 2: // 上へ.
            fileNames.remove(selectedPosition);
		    // Example: [a,b,c] at position 1 removes b, giving [a,c], then inserts it at 0, giving
		    // [b,a,c].
		    fileNames.add(selectedPosition - 1, selected);
            break;

        case 3: // 下へ.
            // Insert first, then remove: [a,b,c] at position 0 adds a at index 2, giving
            // [a,b,a,c], and removing index 0 leaves [b,a,c].
            fileNames.add(selectedPosition + 2, selected);
            fileNames.remove(selectedPosition);
            break;

        case 4: { // 詳細.
            final Intent i =
                new Intent(
                           getApplicationContext(),
                                       DownloadDictionaryDetails.class);

                            i.setFlags(
                                   Intent.FLAG_ACTIVITY_CLEAR_TOP
                                       | Intent.FLAG_ACTIVITY_NEW_TASK);

                            // The details screen receives the service class name under name_key.
                            i.putExtra("name_key", selected);

            startActivity(i);
        }
            // 一覧に戻る
            reloadList();
            // The details case returns here without saving, since the order has not changed.
            return true;

        default:
            reloadList();
            return true;
        }

        // Saves the new order; when the save returns true, the running service releases its
        // download dictionary.
        if (DownloadDictionaryService.saveSelectedDictionaries(this, fileNames)) {
            final BaseAtokInputMethodService s = BaseAtokInputMethodService.getInstance();

			if (s != null) {
                s.releaseDownloadDictionary();
            }
        }

        reloadList();
        return true;
    }

}
