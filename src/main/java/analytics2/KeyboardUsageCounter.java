/*
 * Tallies how often each input panel is used, keeping one int per panel group, and reports those
 * tallies to analytics. The single instance loads the stored tallies when it is first created, and
 * count raises them only in memory. saveCounts writes all of them to the analytics preferences
 * file, and sendCounts logs each non-zero tally, then zeroes and saves them. Increments made after
 * the last save live only in memory.
 */
package analytics2;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltero.mobile.core.keyboard.KeyboardType;
import com.welralin.atokmobile2.pv.service.R;

import java.util.HashMap;
import java.util.Map;

public class KeyboardUsageCounter {
    private int tenkeyHiragana;
    private int tenkeyAlphabet;
    private int tenkeyNumber;
    private int qwertyHiragana;
    private int qwertyAlphabet;
    private int emoji;
    private int kaomoji;
    private int symbol;
    private int charcode;
    private int sentence;
    private int tegakiHiragana;
    private int tegakiAlphabet;

    /**
     * Created by the first getInstance call and kept for the life of the process; later calls
     * return it unchanged and ignore their context argument.
     */
    private static KeyboardUsageCounter instance;
    /**
     * The context from the first getInstance call, used for every preference read and write.
     */
    private final Context context;

    private KeyboardUsageCounter(Context context) {
        this.context = context;
        loadCounts();
    }

    public static KeyboardUsageCounter getInstance(Context context) {
        if (instance == null) {
            instance = new KeyboardUsageCounter(context);
        }
        return instance;
    }

    /**
     * Each field reads its own resource-named key and starts at 0 when that key is absent, as on a
     * first run.
     */
    private void loadCounts() {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.prefname_analytics), Context.MODE_PRIVATE);

        tenkeyHiragana = prefs.getInt(context.getString(R.string.pref_count_tenkey_hiragana), 0);
        tenkeyAlphabet = prefs.getInt(context.getString(R.string.pref_count_tenkey_alphabet), 0);
        tenkeyNumber = prefs.getInt(context.getString(R.string.pref_count_tenkey_number), 0);
        qwertyHiragana = prefs.getInt(context.getString(R.string.pref_count_qwerty_hiragana), 0);
        qwertyAlphabet = prefs.getInt(context.getString(R.string.pref_count_qwerty_alphabet), 0);
        emoji = prefs.getInt(context.getString(R.string.pref_count_emoji), 0);
        kaomoji = prefs.getInt(context.getString(R.string.pref_count_kaomoji), 0);
        symbol = prefs.getInt(context.getString(R.string.pref_count_symbol), 0);
        charcode = prefs.getInt(context.getString(R.string.pref_count_charcode), 0);
        sentence = prefs.getInt(context.getString(R.string.pref_count_sentence), 0);
        tegakiHiragana = prefs.getInt(context.getString(R.string.pref_count_tegaki_hiragana), 0);
        tegakiAlphabet = prefs.getInt(context.getString(R.string.pref_count_tegaki_alphabet), 0);
    }

    /**
     * Zeroing is followed by saveCounts so the stored tallies match; without that, the next load
     * would bring back counts that were already sent.
     */
    private void resetCounts() {
        tenkeyHiragana = 0;
        tenkeyAlphabet = 0;
        tenkeyNumber = 0;
        qwertyHiragana = 0;
        qwertyAlphabet = 0;
        emoji = 0;
        kaomoji = 0;
        symbol = 0;
        charcode = 0;
        sentence = 0;
        tegakiHiragana = 0;
        tegakiAlphabet = 0;

        saveCounts();
    }

    /**
     * Shift variants fold into their base panel, and SYMBOL_EMOJI counts with EMOJI. Types with no
     * case leave the switch without counting anything, and a null type makes the switch throw
     * NullPointerException. Example: QWERTY_ALPHABET twice and QWERTY_ALPHABET_SHIFT once leave
     * qwertyAlphabet at 3.
     */
    public void count(KeyboardType keyboardType) {
        switch (keyboardType) {
            case TENKEY_HIRAGANA:
                tenkeyHiragana++;
                break;
            case TENKEY_ALPABET:
            case TENKEY_ALPABET_SHIFT:
                tenkeyAlphabet++;
                break;
            case TENKEY_NUMBER:
                tenkeyNumber++;
                break;
            case QWERTY_HIRAGANA:
            case QWERTY_HIRAGANA_SHIFT:
                qwertyHiragana++;
                break;
            case QWERTY_ALPHABET:
            case QWERTY_ALPHABET_SHIFT:
                qwertyAlphabet++;
                break;
            case EMOJI:
            case SYMBOL_EMOJI:
                emoji++;
                break;
            case SYMBOL_GENERAL:
                symbol++;
                break;
            case SYMBOL_EMOTICON:
                kaomoji++;
                break;
            case CODE_LIST:
                charcode++;
                break;
            case SENTENCE_INPUT:
                sentence++;
                break;
            case TEGAKI_HIRAGANA:
                tegakiHiragana++;
                break;
            case TEGAKI_ALPABET:
                tegakiAlphabet++;
                break;
        }
    }

    public void saveCounts() {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.prefname_analytics), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getString(R.string.pref_count_tenkey_hiragana), tenkeyHiragana);
        editor.putInt(context.getString(R.string.pref_count_tenkey_alphabet), tenkeyAlphabet);
        editor.putInt(context.getString(R.string.pref_count_tenkey_number), tenkeyNumber);
        editor.putInt(context.getString(R.string.pref_count_qwerty_hiragana), qwertyHiragana);
        editor.putInt(context.getString(R.string.pref_count_qwerty_alphabet), qwertyAlphabet);
        editor.putInt(context.getString(R.string.pref_count_emoji), emoji);
        editor.putInt(context.getString(R.string.pref_count_kaomoji), kaomoji);
        editor.putInt(context.getString(R.string.pref_count_symbol), symbol);
        editor.putInt(context.getString(R.string.pref_count_charcode), charcode);
        editor.putInt(context.getString(R.string.pref_count_sentence), sentence);
        editor.putInt(context.getString(R.string.pref_count_tegaki_hiragana), tegakiHiragana);
        editor.putInt(context.getString(R.string.pref_count_tegaki_alphabet), tegakiAlphabet);
        // commit writes synchronously on the calling thread, unlike the apply calls used elsewhere
        // in this package.
        editor.commit();
    }

    public void sendCounts() {
        // These keys are the names sent to analytics, separate from the preference keys; the
        // values are widened to long for logInputPanelUse.
        HashMap<String, Long> countMap = new HashMap<>();

        countMap.put("tenkey_hiragana", (long) tenkeyHiragana);
        countMap.put("tenkey_alphabet", (long) tenkeyAlphabet);
        countMap.put("tenkey_number", (long) tenkeyNumber);
        countMap.put("qwerty_hiragana", (long) qwertyHiragana);
        countMap.put("qwerty_alphabet", (long) qwertyAlphabet);
        countMap.put("emoji", (long) emoji);
        countMap.put("kaomoji", (long) kaomoji);
        countMap.put("symbol", (long) symbol);
        countMap.put("charcode", (long) charcode);
        countMap.put("sentence", (long) sentence);
        countMap.put("tegaki_hiragana", (long) tegakiHiragana);
        countMap.put("tegaki_alphabet", (long) tegakiAlphabet);

        Analytics analytics = Analytics.getInstance();

        // HashMap iteration order is unspecified, so the order of the logged events can vary; a
        // zero tally sends nothing. Example: with qwertyAlphabet at 3 and every other tally at 0,
        // exactly one call is made, with "qwerty_alphabet" and 3.
        for (Map.Entry<String, Long> entry : countMap.entrySet()) {
            if (entry.getValue() != 0) {
                analytics.logInputPanelUse(entry.getKey(), entry.getValue());
            }
        }

        // Resetting after sending makes each use reported once; without it, the next send would
        // report the same counts again.
        resetCounts();
    }
}
