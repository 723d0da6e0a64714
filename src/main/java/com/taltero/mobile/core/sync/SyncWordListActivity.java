/*
 * Lists the user dictionary's words in pages of PAGE_SIZE, each row showing a reading, a text and
 * a part-of-speech label. loadWords copies one page from the dictionary into three parallel lists,
 * updateListAdapter binds them to the list view, and updateCounters shows the total and the page
 * position; reloadPage runs these in that order. The page count comes from the word count stored
 * in SyncPreferences, while the rows come from the dictionary itself. The dictionary reference is
 * dropped in onPause and fetched again in onResume, which also reloads the current page.
 */
package com.taltero.mobile.core.sync;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.SharedDictionary;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.List;

public final class SyncWordListActivity extends ThemedListActivity {

    private final static int PAGE_SIZE = 1000;
    private final static int PREV_ID = Menu.FIRST;
    private final static int NEXT_ID = Menu.FIRST + 1;

    private int pageIndex;
    private int pageCount;

    private SharedDictionary engine;
    private TextView countView;
    private ArrayAdapter adapter;
    private ListView listView;
    private TextView pageInfoView;

    /**
     * Parallel lists: the same index in each describes one word of the current page.
     */
    private List readings;
    private List texts;
    private List partOfSpeechIds;

    private String[] partOfSpeechLabels;

    /**
     * Static accessors that the anonymous adapter uses to read the current lists.
     */
    static List getPartOfSpeechIds(SyncWordListActivity context) {
        return context.partOfSpeechIds;
    }

    static String[] getPartOfSpeechLabels(SyncWordListActivity context) {
        return context.partOfSpeechLabels;
    }

    static List getTexts(SyncWordListActivity context) {
        return context.texts;
    }

    private boolean nextPage() {
        boolean clicked = false;
        // pageCount is the value set by the last updateCounters call.
        if (pageIndex + 1 < pageCount) {
            clicked = true;
            pageIndex++;
            reloadPage();
        }
        return clicked;
    }

    private boolean previousPage() {
        boolean clicked = false;
        if (pageIndex > 0) {
            clicked = true;
            pageIndex--;
            reloadPage();
        }
        return clicked;
    }

    private void updateListAdapter() {
        // ArrayAdapter itself binds readings to R.id.Reading. getView fills the other two columns
        // from the parallel lists at the same position.
        adapter = new ArrayAdapter(this, R.layout.word_item, R.id.Reading, readings) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView text = (TextView) row.findViewById(R.id.Text);
                text.setText((CharSequence) getTexts(SyncWordListActivity.this).get(position));

                TextView pos = (TextView) row.findViewById(R.id.PartOfSpeech);
                // Part-of-speech ids are treated as 1-based into the label array, so id 3 selects
                // partOfSpeechLabels[2].
                pos.setText(getPartOfSpeechLabels(SyncWordListActivity.this)[((Integer) getPartOfSpeechIds(SyncWordListActivity.this).get(position)).intValue() - 1]);

                return row;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Called from both onCreateOptionsMenu and onPrepareOptionsMenu, so the enabled state matches
     * the current page each time the menu is shown.
     */
    private void updatePageMenuItems(Menu menu) {
        MenuItem prevItem = menu.findItem(PREV_ID);
        MenuItem nextItem = menu.findItem(NEXT_ID);

        prevItem.setEnabled(pageIndex > 0);
        nextItem.setEnabled(pageIndex + 1 < pageCount);
    }

    private void loadWords() {
        readings = new ArrayList();
        texts = new ArrayList();
        partOfSpeechIds = new ArrayList();
        if (engine != null) {
            // Example: pageIndex 2 reads indices 2000 through 2999. Loading stops early at the
            // first null word, which is how the last, shorter page ends.
            int endPos = (pageIndex + 1) * PAGE_SIZE;
            for (int i = pageIndex * PAGE_SIZE; i < endPos; i++) {
                Word word = engine.getWord(i);
                if (word == null) {
                    break;
                }
                readings.add(word.getReading());
                texts.add(word.getText());
                partOfSpeechIds.add(word.getPartOfSpeech());
            }
        }
    }

    void reloadPage() {
        loadWords();
        updateListAdapter();
        updateCounters();
    }

    void updateCounters() {
        Resources res = getResources();
        int wordCount = SyncPreferences.getWordCount();
        // Groups thousands with a minimum width of three, so 12345 shows as 12,345.
        String label = String.format("%1$,3d %2$s", wordCount, res.getString(R.string.user_dic_word_count_post));
        countView.setText(label);

        // Rounds up: 2500 words give 2 pages here, then 2000 < 2500 adds one, for 3.
        this.pageCount = wordCount / PAGE_SIZE;
        if (pageCount * PAGE_SIZE < wordCount) {
            pageCount++;
        }
        // pageIndex is zero-based, so the first page is shown as 1.
        label = String.valueOf(this.pageIndex + 1) + "/" + String.valueOf(this.pageCount) + " " + res.getString(R.string.page);
        pageInfoView.setText(label);

        countView.invalidate();
        pageInfoView.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_words_list);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        this.engine = AtokEngine.getDictionary(getApplicationContext());
        this.partOfSpeechLabels = getResources().getStringArray(R.array.part_of_speech);

        this.countView = (TextView) findViewById(R.id.UserWordsCount);

        this.listView = (ListView) findViewById(R.id.List);
        listView.setFastScrollEnabled(true);

        this.pageInfoView = (TextView) findViewById(R.id.PageInfo);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();

        Resources res = getResources();
        menu.add(Menu.NONE, PREV_ID, 1, res.getString(R.string.prev_page));
        menu.add(Menu.NONE, NEXT_ID, 2, res.getString(R.string.next_page));

        updatePageMenuItems(menu);

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // No paging happens while the dictionary reference is absent, between onPause and
        // onResume.
        if (engine == null) {
            return false;
        }

        int id = item.getItemId();
        switch (id) {
            case PREV_ID:
                return previousPage();

            case NEXT_ID:
                return nextPage();

            default:
                return false;
        }
    }

    protected void onPause() {
        if (engine != null) {
            engine = null;
        }
        super.onPause();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        updatePageMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onResume() {
        super.onResume();
        // After onPause the engine is null, so it is fetched again here. reloadPage then rereads
        // the current page and recomputes pageCount.
        if (engine == null) {
            engine = AtokEngine.getDictionary(getApplicationContext());
        }
        reloadPage();
    }
}
