/*
 * Checks that the synced-word list screen shows the dictionary's entries. The test clears the
 * engine's static state, inserts one word into the shared dictionary and sets the stored word
 * count to 1. It then opens the screen and expects one list row with the word's reading and page
 * info beginning "1/1".
 */
package com.taltero.mobile.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.SharedDictionary;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile2.pv.service.R;

import com.taltero.mobile.core.AtokEngineTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncWordListActivityTest {

    @Test
    public void showsTheSyncedWords() throws Exception {
        // Static engine state from an earlier test would point the dictionary at that test's files
        // folder.
        AtokEngineTest.forgetEngineState();
        SharedDictionary dictionary = AtokEngine.getDictionary(BaseAtok.getInstance());
        // insertEntry reports failure with a negative value, so the word must be stored before the
        // screen opens.
        assertTrue(dictionary.insertEntry(new Word("きょうと", "京都", 1)) >= 0);
        // The stored count is set to match the single inserted entry; one word fits one page,
        // hence the "1/1" expected below.
        SyncPreferences.setWordCount(1);

        SyncWordListActivity activity = Robolectric.setupActivity(SyncWordListActivity.class);
        ListView list = activity.findViewById(R.id.List);
        assertEquals(1, list.getAdapter().getCount());
        // The row item is the reading, not the converted form.
        assertEquals("きょうと", list.getAdapter().getItem(0));
        assertTrue(((TextView) activity.findViewById(R.id.PageInfo)).getText().toString().startsWith("1/1"));
    }
}
