/*
 * Covers the user dictionary screens: an export then import round trip, refusal of a file with no
 * header, and deleting one word from a list of more than 5000. A custom ParcelFileDescriptor
 * shadow gives read-only callers a newly opened descriptor. Before and after each test, the
 * engine's static paths and the shown-screens counter are reset so tests do not leak state into
 * each other. run drives Exporter or Importer through the target_uri extra, and words reads the
 * committed store back as strings.
 */
package com.taltero.mobile.core.dictionary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.Word;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The Config line installs ReopenedDescriptors for every ParcelFileDescriptor used by the tests in
 * this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UserDictionaryFileTest.ReopenedDescriptors.class)
public class UserDictionaryFileTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Android's FileInputStream(FileDescriptor) leaves the descriptor open when it is closed, the
     * JVM's closes it: each read-only descriptor asked for here is one freshly opened on the file.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class ReopenedDescriptors extends ShadowParcelFileDescriptor {
        @Implementation
        protected FileDescriptor getFileDescriptor() {
            FileDescriptor own = super.getFileDescriptor();
            // Masking with MODE_READ_WRITE keeps only the access bits. Any other mode, such as
            // write-only or read-write, gets the shadow's own descriptor. origMode and origFile
            // are read from Robolectric's shadow by reflection.
            if (((int) ReflectionHelpers.getField(this, "origMode") & ParcelFileDescriptor.MODE_READ_WRITE) != ParcelFileDescriptor.MODE_READ_ONLY) {
                return own;
            }
            try {
                return new RandomAccessFile((File) ReflectionHelpers.getField(this, "origFile"), "r").getFD();
            } catch (IOException e) {
                // The IOException is wrapped because the overridden method declares no checked
                // exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Screens left running keep the engine open and count as shown, and the engine keeps this test's paths: undo all for the tests that follow. */
    @After
    public void closeEngine() throws Exception {
        // The counter is set by reflection, back to zero.
        ReflectionHelpers.setStaticField(BaseAtok.class, "dictionaryScreensShown", 0);
        // Calling the @Before step again also clears the paths set during this test.
        forgetPathsOfEarlierTests();
    }

    /** The engine keeps its dictionary paths in statics: forget those of an earlier test's folder. */
    @Before
    public void forgetPathsOfEarlierTests() throws Exception {
        com.taltero.mobile.core.AtokEngineTest.forgetEngineState();
    }

    /**
     * Opens and closes its own store on each call, so it sees only what was committed. Each word
     * becomes reading/text/part of speech, and the list keeps the store's order.
     */
    private List<String> words() {
        UserDictionaryStore store = UserDictionaryStore.open(context);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < store.getCount(); i++) {
            Word w = store.getWord(i);
            out.add(w.getReading() + "/" + w.getText() + "/" + w.getPartOfSpeech());
        }
        store.close();
        return out;
    }

    /** Runs Exporter or Importer on the file until its task reports the end. */
    private UserDictionaryActivityBase run(Class<? extends UserDictionaryActivityBase> screen, File file) throws Exception {
        Intent intent = new Intent(context, screen).putExtra("target_uri", Uri.fromFile(file).toString());
        ActivityController<? extends UserDictionaryActivityBase> c = Robolectric.buildActivity(screen, intent).setup();
        TextView button = c.get().findViewById(R.id.dlgButton);
        // Done once the button reads the Close string. The loop gives up after 100 rounds of idle
        // plus 50 ms, about five seconds, and returns the screen either way.
        for (int i = 0; i < 100 && !context.getString(R.string.close).equals(button.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return c.get();
    }

    @Test
    public void exportThenImportIntoAnEmptyDictionaryGivesTheSameWords() throws Exception {
        UserDictionaryStore store = UserDictionaryStore.open(context);
        store.lookupWord(new Word("あい", "愛", 1));
        store.lookupWord(new Word("そら", "空", 2));
        store.commit();
        store.close();
        List<String> before = words();
        // Both looked-up words are in the store after commit.
        assertEquals(2, before.size());
        File file = new File(context.getCacheDir(), "words.txt");

        run(Exporter.class, file);
        DictionaryUtility utility = Robolectric.buildActivity(DictionaryUtility.class).setup().get();
        // deleteAllWords empties the store through the list screen, and the empty adapter confirms
        // this before the import.
        utility.deleteAllWords();
        assertEquals(0, ((ListView) utility.findViewById(R.id.wordListView)).getAdapter().getCount());
        run(Importer.class, file);

        // Equal lists, order included, mean the import brought back every word with its reading,
        // text and part of speech.
        assertEquals(before, words());
    }

    @Test
    public void fileWithoutHeaderIsRefused() throws Exception {
        File file = new File(context.getCacheDir(), "plain.txt");
        // A UTF-8 byte order mark and one tab-separated CRLF entry, with no header line before it.
        Files.write(file.toPath(), "\uFEFFあい\t愛\t名詞\r\n".getBytes(StandardCharsets.UTF_8));
        UserDictionaryActivityBase importer = run(Importer.class, file);
        assertEquals(context.getString(R.string.err_user_dic_bad_format),
                ((TextView) importer.findViewById(R.id.ErrorReport)).getText().toString());
        // The refused file must leave the store empty.
        assertEquals(0, words().size());
    }

    @Test
    public void deletingOnPageTwoDownToOnePageStillListsTheWords() throws Exception {
        UserDictionaryStore store = UserDictionaryStore.open(context);
        // The string holds 44 kana, so each i is written in base 44 as three kana, giving distinct
        // readings. For example, i = 5000 gives 5000/1936 = 2 (う), 113 % 44 = 25 (は) and 5000 % 44
        // = 28 (へ), so うはへ.
        String kana = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわ";
        for (int i = 0; i <= 5000; i++) {
            store.lookupWord(new Word("" + kana.charAt(i / 1936) + kana.charAt(i / 44 % 44) + kana.charAt(i % 44), "語", 1));
        }
        store.commit();
        store.close();
        // 5001 words are stored, for i from 0 to 5000.
        assertEquals(5001, words().size());

        DictionaryUtility utility = Robolectric.buildActivity(DictionaryUtility.class).setup().get();
        shadowOf(utility).clickMenuItem(8);
        utility.deleteSelectedWord();

        // Deleting one word from 5001 must leave 5000 listed, not an empty page.
        assertEquals(5000, ((ListView) utility.findViewById(R.id.wordListView)).getAdapter().getCount());
    }
}
