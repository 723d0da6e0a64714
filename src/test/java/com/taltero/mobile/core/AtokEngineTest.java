// Waits here until AtokEngine joins the build (AtokEngine -> SystemUtils -> BaseAtokInputMethodService and the
// typing classes); then it moves to src/test/java/com/taltero/mobile/core/.
package com.taltero.mobile.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welralin.atokmobile2.pv.service.R;

import config.dictionary.DictionaryConfigLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtokEngineTest {

    /**
     * The engine is a process-wide singleton, so anything a test opens or registers stays unless
     * it is reset.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AtokEngine engine = AtokEngine.getInstance();

    /** Opens the engine with the app's own configuration, as the input service does. */
    private void open() throws IOException {
        // The stream closes before the test goes on, and the assertion needs open to return
        // exactly 1.
        try (InputStream in = context.getResources().openRawResource(R.raw.atokengine)) {
            assertEquals(1, engine.open(context, DictionaryConfigLoader.load(in), AtokEngine.getCharsetType()));
        }
    }

    /** The engine's static dictionary paths outlive a test's files folder: start each test afresh. */
    @Before
    public void forgetPathsOfEarlierTests() throws Exception {
        forgetEngineState();
    }

    /** Each test has its own files folder: the engine forgets the paths and the shared dictionary of earlier tests and closes. */
    public static void forgetEngineState() throws Exception {
        // The names must match static fields of AtokEngine exactly, or getDeclaredField throws
        // NoSuchFieldException and the test fails in setup; set(null, null) works only because the
        // fields are static.
        for (String name : new String[] {"dictionaryPath", "tempDictionaryPath", "sharedDictionary"}) {
            java.lang.reflect.Field field = AtokEngine.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Closes until isOpen reports false, so an engine left open more than once by an earlier
        // test also ends up closed.
        while (AtokEngine.getInstance().isOpen()) {
            AtokEngine.getInstance().close();
        }
    }

    @After
    public void close() throws IOException {
        // Same loop as the setup, so the next test begins with the engine closed even if this one
        // failed partway.
        while (engine.isOpen()) {
            engine.close();
        }
    }

    /**
     * Converts the current reading and keeps only the text before the first tab of each prediction
     * line; a line such as "カンジ" followed by a tab and further fields yields カンジ.
     */
    private String[] convert() {
        engine.convertForwardEngine();
        String[] lines = engine.getPredictionsWithLimit(10, 0);
        String[] texts = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            texts[i] = lines[i].split("\t")[0];
        }
        return texts;
    }

    @Test
    public void convertsPicksTheSecondCandidateAndCommits() throws IOException {
        open();
        // The romaji is kept as hiragana preedit; conversion must then list the hiragana form
        // first and the katakana form second.
        engine.inputString("kanji");
        assertEquals("かんじ", engine.getPreeditText());
        assertArrayEquals(new String[] {"かんじ", "カンジ"}, convert());
        // Index 1 picks the katakana form; after committing, the text is katakana, the reading
        // stays hiragana and the state returns to BEFORE_INPUT.
        assertTrue(engine.selectCandidateEngine(1));
        assertTrue(engine.commitAll(true, true));
        assertEquals("カンジ", engine.getCommittedText());
        assertEquals("かんじ", engine.getCommittedReadingText());
        assertEquals(AtokEngine.ConversionState.BEFORE_INPUT, engine.getConversionState());
    }

    @Test
    public void registeredWordIsCandidateAfterReopen() throws IOException {
        open();
        // A non-negative return means the entry was stored.
        assertTrue(AtokEngine.getDictionary(context).insertEntry(new Word("かんじ", "漢字", 1)) >= 0);
        // Closing and opening again shows the word lasts past the session; initAuxDics runs after
        // the second open and before input.
        engine.close();
        open();
        engine.initAuxDics(context);
        engine.inputString("kanji");
        assertEquals("漢字", convert()[0]);
    }

    @Test
    public void predictsRegisteredWordsByPrefix() throws IOException {
        open();
        // Creates auxiliary dictionary slot 0 in a file in this test's files folder, and
        // registerWord then writes into that slot.
        assertTrue(AtokEngine.makeAuxDic(0, new File(context.getFilesDir(), "words.dic").getPath()));
        AtokEngine.registerWord(0, new Word("かんじょう", "感情", 1));
        AtokEngine.registerWord(0, new Word("かさ", "傘", 1));
        // "kan" is a prefix of かんじょう but not of かさ, so exactly two lines come back: 感情 and then
        // the bare reading かん.
        engine.inputString("kan");
        String[] lines = engine.getPredictionsWithLimit(10, 0);
        assertEquals(2, lines.length);
        assertEquals("感情", lines[0].split("\t")[0]);
        assertEquals("かん", lines[1].split("\t")[0]);
    }

    @Test
    public void deleteLeftOnEmptyBufferChangesNothing() throws IOException {
        open();
        // With nothing typed, deleting returns false and leaves the preedit empty and the state
        // unchanged.
        assertFalse(engine.deleteLeftEngine());
        assertEquals("", engine.getPreeditText());
        assertEquals(AtokEngine.ConversionState.BEFORE_INPUT, engine.getConversionState());
    }
}
