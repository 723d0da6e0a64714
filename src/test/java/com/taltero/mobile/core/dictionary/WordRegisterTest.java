/*
 * Covers word registration. register builds WordRegister, fills its dialog fragment's fields,
 * presses the positive button and idles the looper. The tests check that the word shows in the
 * list screen and comes out of engine conversion, that an empty reading is refused, and that a
 * sent word reaches a local WordServer stub. Engine paths are cleared before each test. After each
 * test the server is stopped, the engine is closed as long as it reports open, and the
 * shown-screens counter is reset.
 */
package com.taltero.mobile.core.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import android.preference.PreferenceManager;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import config.dictionary.DictionaryConfigLoader;
import stubs.wordserver.WordServer;

@RunWith(RobolectricTestRunner.class)
public class WordRegisterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The engine instance is shared across tests, which is why tearDown closes it until isOpen is
     * false.
     */
    private final AtokEngine engine = AtokEngine.getInstance();
    /**
     * Only the sending test sets this, so tearDown checks it for null.
     */
    private WordServer server;

    /** The engine keeps its dictionary paths in statics: forget those of an earlier test's folder. */
    @Before
    public void forgetPathsOfEarlierTests() throws Exception {
        com.taltero.mobile.core.AtokEngineTest.forgetEngineState();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        while (engine.isOpen()) engine.close();
        ReflectionHelpers.setStaticField(BaseAtok.class, "dictionaryScreensShown", 0);
        forgetPathsOfEarlierTests();
    }

    /** Fills the registration dialog of a started WordRegister and presses its positive button. */
    public static AlertDialog register(String reading, String text, boolean send) {
        WordRegister activity = Robolectric.buildActivity(WordRegister.class).setup().get();
        // The dialog fragment is found by WordRegisterDialog.TAG right after setup, so setup must
        // already have shown it.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(WordRegisterDialog.TAG);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.TextRead)).setText(reading);
        ((EditText) dialog.findViewById(R.id.TextWord)).setText(text);
        ((CheckBox) dialog.findViewById(R.id.SendResistWordCheck)).setChecked(send);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the caller checks any result.
        ShadowLooper.idleMainLooper();
        // The dialog is returned so the caller can see whether it stayed open.
        return dialog;
    }

    @Test
    public void registeredWordIsListedAndConverted() throws Exception {
        // send is false, so nothing goes to a server.
        register("てすと", "手巣斗", false);

        DictionaryUtility utility = Robolectric.buildActivity(DictionaryUtility.class).setup().get();
        ListView list = utility.findViewById(R.id.wordListView);
        // Exactly one row, because the store started empty.
        assertEquals(1, list.getAdapter().getCount());
        Word word = (Word) list.getAdapter().getItem(0);
        assertEquals("てすと", word.getReading());
        assertEquals("手巣斗", word.getText());

        try (InputStream in = context.getResources().openRawResource(R.raw.atokengine)) {
            // try-with-resources closes the config stream once open has read it. The test expects
            // open to return 1.
            assertEquals(1, engine.open(context, DictionaryConfigLoader.load(in), AtokEngine.getCharsetType()));
        }
        // The registered word is expected from conversion only after initAuxDics has run on the
        // opened engine.
        engine.initAuxDics(context);
        engine.inputString("tesuto");
        engine.convertForwardEngine();
        // A prediction is tab-separated with the text first, and the first of up to 10 must be the
        // registered text.
        assertEquals("手巣斗", engine.getPredictionsWithLimit(10, 0)[0].split("\t")[0]);
    }

    @Test
    public void emptyReadingIsRefused() {
        AlertDialog dialog = register("", "語", false);
        // The registration dialog stays open after the refused press.
        assertTrue(dialog.isShowing());
        // The error is shown in the latest dialog, with its text in android.R.id.message.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.word_reg_error_empty_reading), message.getText().toString());
    }

    @Test
    public void sentWordReachesTheWordServer() throws Exception {
        server = new WordServer();
        server.start();
        // The server URL comes from the stub. The first-send preference is set to false before
        // registering.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_word_server), server.getUrl())
                .putBoolean(context.getString(R.string.pref_send_registword_check_first), false).commit();
        register("そうしん", "送信", true);
        // The send completes without the main looper being idled, so the test only sleeps: up to
        // 50 rounds of 100 ms.
        for (int i = 0; i < 50 && server.getWords().isEmpty(); i++) Thread.sleep(100);
        List<Map<String, String>> words = server.getWords();
        // One record, whose read and word fields carry the reading and the text.
        assertEquals(1, words.size());
        assertEquals("そうしん", words.get(0).get("read"));
        assertEquals("送信", words.get(0).get("word"));
    }
}
