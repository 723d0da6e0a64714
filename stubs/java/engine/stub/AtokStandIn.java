/*
 * All state is static and shared by every native call, so only one composition exists at a time.
 * nativeInitialize empties the word lists and the composition, and nativeOpen, which checks the
 * first bytes of the first descriptor, must succeed before nativeInputString accepts text. The
 * state field moves through 0 (empty), 1 (composing), 2 and 7 (a candidate list with a chosen
 * index) and 4 to 6 (a single converted form), and the preedit, focus and prediction methods read
 * it to decide what to show. Each commit goes through commit, which records the word, moves it to
 * the front of the learned list when learning is on, and clears the buffer. Learning, user-word
 * and auxiliary files are UTF-8 text: a header line, then reading, notation and class separated by
 * tabs.
 */
package engine.stub;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.RecommendGenre;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.PartOfSpeechMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the native conversion engine (libatok), which can't be had. stubs/jni/atok.c
 * forwards each native method of com.taltero.mobile.core.AtokEngine to the static method of the
 * same name here. A plain engine: a composing buffer (romaji become hiragana by a table), one
 * clause whose candidates are the words registered for its reading, the reading itself and its
 * katakana; predictions by reading prefix; auxiliary (user) dictionaries kept in text files.
 * Text crosses as Shift_JIS: byte[] in, and strings holding one char per Shift_JIS byte out where
 * the Java side decodes them.
 */
public final class AtokStandIn {

    static final String HEADER = "#aux-dictionary";
    private static final Charset SJIS = Charset.forName("windows-31j");
    private static final String[] ROMAJI = ("a あ i い u う e え o お ka か ki き ku く ke け ko こ sa さ si し shi し su す se せ so そ "
            + "ta た ti ち chi ち tu つ tsu つ te て to と na な ni に nu ぬ ne ね no の ha は hi ひ hu ふ fu ふ he へ ho ほ "
            + "ma ま mi み mu む me め mo も ya や yu ゆ yo よ ra ら ri り ru る re れ ro ろ wa わ wo を nn ん n' ん "
            + "ga が gi ぎ gu ぐ ge げ go ご za ざ zi じ ji じ zu ず ze ぜ zo ぞ da だ di ぢ du づ de で do ど "
            + "ba ば bi び bu ぶ be べ bo ぼ pa ぱ pi ぴ pu ぷ pe ぺ po ぽ va ゔぁ vi ゔぃ vu ゔ ve ゔぇ vo ゔぉ "
            + "kya きゃ kyu きゅ kyo きょ sya しゃ syu しゅ syo しょ sha しゃ shu しゅ sho しょ she しぇ "
            + "tya ちゃ tyu ちゅ tyo ちょ cha ちゃ chu ちゅ cho ちょ che ちぇ nya にゃ nyu にゅ nyo にょ "
            + "hya ひゃ hyu ひゅ hyo ひょ mya みゃ myu みゅ myo みょ rya りゃ ryu りゅ ryo りょ gya ぎゃ gyu ぎゅ gyo ぎょ "
            + "ja じゃ ju じゅ jo じょ je じぇ zya じゃ zyu じゅ zyo じょ bya びゃ byu びゅ byo びょ pya ぴゃ pyu ぴゅ pyo ぴょ "
            + "fa ふぁ fi ふぃ fe ふぇ fo ふぉ ti てぃ xa ぁ xi ぃ xu ぅ xe ぇ xo ぉ la ぁ li ぃ lu ぅ le ぇ lo ぉ "
            + "xtu っ ltu っ xya ゃ xyu ゅ xyo ょ lya ゃ lyu ゅ lyo ょ - ー , 、 . 。").split(" ");
    private static final Map<String, String> TABLE = new HashMap<>();
    static {
        for (int i = 0; i + 1 < ROMAJI.length; i += 2) TABLE.putIfAbsent(ROMAJI[i], ROMAJI[i + 1]);
    }
    private static final String FULL_KANA = "アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワヲンァィゥェォッャュョー、。";
    private static final String HALF_KANA = "ｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜｦﾝｧｨｩｪｫｯｬｭｮｰ､｡";

    /** One auxiliary dictionary: its file and its words (reading, notation, class). */
    static final class Aux {
        String path;
        final List<Word> words = new ArrayList<>();
    }

    static final Map<Integer, Object> config = new HashMap<>();
    static final Map<Integer, Integer> customConfig = new HashMap<>();
    static final Map<String, Integer> modes = new HashMap<>();
    static final Map<Integer, Aux> aux = new HashMap<>();
    static final List<String> genres = new ArrayList<>();
    static final List<Word> learned = new ArrayList<>();
    static final List<Word> userWords = new ArrayList<>();
    static boolean open, learning = true, active, restrictKanaeisu, stepped;
    static String[] emojiList = new String[0];
    static String systemDir, cacheDir;
    /** The file of the user dictionary (auxiliary id 0) last bound; it outlives a reopen. */
    static String userDicPath;
    static int operators, operator, predictLimit = 400;
    static long sequence;

    // composing state
    static final StringBuilder buffer = new StringBuilder();
    static final StringBuilder raw = new StringBuilder();
    static int cursor, state, candidate;
    static List<String> candidates = new ArrayList<>();
    static String committed = "", committedReading = "";
    static Word lastCommit;
    static OpenData suffix;

    static final class OpenData {
        String reading;
        String[] candidates;
        int[] offsets;
    }

    private AtokStandIn() {
    }

    // ---- text helpers

    static String out(String text) {
        return text == null ? null : new String(text.getBytes(SJIS), StandardCharsets.ISO_8859_1);
    }

    static String in(byte[] bytes) {
        return new String(bytes, SJIS);
    }

    static String katakana(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c >= 'ぁ' && c <= 'ゖ' ? (char) (c + 0x60) : c);
        return b.toString();
    }

    static String halfWidth(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : java.text.Normalizer.normalize(katakana(s), java.text.Normalizer.Form.NFD).toCharArray()) {
            int k = FULL_KANA.indexOf(c);
            if (k >= 0) b.append(HALF_KANA.charAt(k));
            else if (c == '\u3099') b.append('ﾞ');
            else if (c == '\u309a') b.append('ﾟ');
            else if (c >= '！' && c <= '～') b.append((char) (c - 0xFEE0));
            else b.append(c);
        }
        return b.toString();
    }

    static String fullWidth(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c > ' ' && c < 0x7f ? (char) (c + 0xFEE0) : c);
        return b.toString();
    }

    /** The reading in the form a KanaConversion ordinal names. */
    static String form(int kind) {
        String reading = reading();
        switch (kind) {
            case 1: return katakana(reading);
            case 2: return raw.toString();
            case 3: return halfWidth(reading);
            case 4: return raw.toString();
            default: return reading;
        }
    }

    static boolean romanMode() {
        return modes.getOrDefault("kanji", 0) == 0 && modes.getOrDefault("predict", 0) == 0;
    }

    /** Converts the romaji letters just before the cursor into kana. */
    static void convertRomaji() {
        int start = cursor;
        while (start > 0 && buffer.charAt(start - 1) < 0x80 && buffer.charAt(start - 1) > ' ') start--;
        String run = buffer.substring(start, cursor).toLowerCase();
        StringBuilder kana = new StringBuilder();
        while (!run.isEmpty()) {
            String hit = null;
            int len;
            for (len = Math.min(4, run.length()); len > 0 && hit == null; len--) hit = TABLE.get(run.substring(0, len));
            if (hit != null) {
                kana.append(hit);
                run = run.substring(len + 1);
            } else if (run.length() > 1 && run.charAt(0) == run.charAt(1) && "aiueon".indexOf(run.charAt(0)) < 0 && Character.isLetter(run.charAt(0))) {
                kana.append('っ');
                run = run.substring(1);
            } else if (run.length() > 1 && run.charAt(0) == 'n' && "aiueoyn'".indexOf(run.charAt(1)) < 0) {
                kana.append('ん');
                run = run.substring(1);
            } else if (isPrefix(run)) {
                break;
            } else {
                kana.append(run.charAt(0));
                run = run.substring(1);
            }
        }
        int end = cursor - run.length();
        buffer.replace(start, end, kana.toString());
        cursor = start + kana.length() + run.length();
    }

    static boolean isPrefix(String run) {
        for (String key : TABLE.keySet()) if (key.length() > run.length() && key.startsWith(run)) return true;
        return run.equals("n") || (run.length() > 1 && run.charAt(0) == run.charAt(1));
    }

    /** The reading with a trailing lone "n" made into ん. */
    static String reading() {
        String r = buffer.toString();
        return romanMode() && r.endsWith("n") ? r.substring(0, r.length() - 1) + "ん" : r;
    }

    static List<Word> allWords() {
        List<Word> all = new ArrayList<>(learned);
        for (Aux a : aux.values()) all.addAll(a.words);
        all.addAll(userWords);
        return all;
    }

    static List<String> candidatesFor(String reading) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Word w : allWords()) if (w.getReading().equals(reading)) set.add(w.getText());
        set.add(reading);
        set.add(katakana(reading));
        return new ArrayList<>(set);
    }

    static String line(String text, String reading) {
        return text + "\t\t" + reading + "\t0\t0\t0\t\t0";
    }

    static boolean converting() {
        return state >= 2;
    }

    static String preedit() {
        if (state == 2 || state == 7) return candidates.get(candidate);
        if (state >= 4 && state <= 6) return candidates.get(0);
        int fixed = modes.getOrDefault("fixed", 0);
        return fixed > 0 ? form(fixed - 1) : modes.getOrDefault("display", 0) == 0 ? buffer.toString() : form(modes.get("display"));
    }

    static void clear() {
        buffer.setLength(0);
        raw.setLength(0);
        cursor = 0;
        state = 0;
        candidates = new ArrayList<>();
    }

    static boolean commit(String text, String reading, int cls) {
        if (text.isEmpty()) return false;
        committed = text;
        committedReading = reading;
        lastCommit = new Word(reading, text, cls);
        if (learning && !reading.isEmpty()) {
            learned.remove(lastCommit);
            learned.add(0, lastCommit);
        }
        clear();
        return true;
    }

    // ---- files

    static List<Word> readWords(String path, String header) {
        List<Word> words = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).equals(header)) throw new IllegalStateException("broken file: " + path);
            for (String l : lines.subList(1, lines.size())) {
                String[] f = l.split("\t");
                if (f.length == 3) words.add(new Word(f[0], f[1], Integer.parseInt(f[2])));
            }
        } catch (IOException e) {
            // a missing file holds no words
        }
        return words;
    }

    static boolean writeWords(String path, String header, List<Word> words) {
        StringBuilder b = new StringBuilder(header).append('\n');
        for (Word w : words) b.append(w.getReading()).append('\t').append(w.getText()).append('\t').append(w.getPartOfSpeech()).append('\n');
        try {
            Files.write(new File(path).toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static Aux bind(int id, String path, boolean load) {
        Aux a = new Aux();
        a.path = path;
        if (id == 0) userDicPath = path;
        if (load) a.words.addAll(readWords(path, HEADER));
        aux.put(id, a);
        return a;
    }

    // ---- natives: lifecycle and settings

    public static void nativeInitialize() {
        modes.clear();
        config.clear();
        aux.clear();
        genres.clear();
        learned.clear();
        userWords.clear();
        lastCommit = null;
        clear();
    }

    public static void nativeSetConfiguration(int type, int value) {
        if (type == 9 && config.get(8) != null) {
            // the user-word size: the file given before it must read, or this throws
            userWords.clear();
            if (new File((String) config.get(8)).exists()) userWords.addAll(readWords((String) config.get(8), "#userword"));
        }
        config.put(type, value);
    }

    public static void nativeSetConfiguration(int type, String value) {
        config.put(type, value);
    }

    public static void nativeLoadlearningData() {
        learned.clear();
        learned.addAll(readWords((String) config.get(2), "#learning"));
    }

    public static boolean nativeOpen(int count, FileDescriptor[] fds, long[] offsets, long[] lengths, String sysDir,
            String learningDir, String cache, int charset) {
        if (count < 1 || fds == null || !fds[0].valid() || lengths[0] < 5) return false;
        // the system dictionary handed over must be the one shipped (res/raw/atokp)
        java.nio.ByteBuffer head = java.nio.ByteBuffer.allocate(5);
        try {
            new java.io.FileInputStream(fds[0]).getChannel().read(head, offsets[0]);
        } catch (IOException e) {
            return false;
        }
        if (!new String(head.array(), StandardCharsets.ISO_8859_1).equals("atokp")) return false;
        systemDir = sysDir;
        cacheDir = cache;
        modes.put("charset", charset);
        open = true;
        clear();
        return true;
    }

    public static void nativeClose() {
        open = false;
        aux.clear();
        genres.clear();
        clear();
    }

    public static void nativeSaveLearningData() {
        if (config.get(2) != null) writeWords((String) config.get(2), "#learning", learned);
    }

    public static void nativeSaveUserwordData() {
        if (config.get(8) != null) writeWords((String) config.get(8), "#userword", userWords);
    }

    public static void nativeClearLearningData() {
        learned.clear();
        nativeSaveLearningData();
    }

    public static boolean nativeActivate() { active = true; return open; }
    public static boolean nativeDeactivate() { active = false; return open; }
    public static boolean nativeInitOperator(int number) { operators = number; operator = 0; return number > 0; }
    public static boolean nativeChangeOperator(int index, boolean flag) {
        if (index < 0 || index >= operators) return false;
        operator = index;
        return true;
    }
    public static boolean nativeFlush(boolean save) { if (save) nativeSaveLearningData(); return open; }
    static boolean mode(String key, int value) { modes.put(key, value); return open; }
    public static boolean nativeSetKanjiMode(int mode) { return mode("kanji", mode); }
    public static boolean nativeSetKeyboardType(int mode) { return mode("keyboard", mode); }
    public static boolean nativeSetDisplayCharacterType(int type) { return mode("display", type); }
    public static boolean nativeSetFixedInputMode(int mode) { return mode("fixed", mode); }
    public static boolean nativeSetExpressionMode(int mode) { return mode("expression", mode); }
    public static boolean nativeSetKutoMode(int mode) { return mode("kuto", mode); }
    public static boolean nativeSetPriorityMode(int mode) { return mode("priority", mode); }
    public static boolean nativeChangePredictMode(int mode) { return mode("predict", mode); }
    public static boolean nativeSetUnfitCharacterFilter(int mode) { return mode("unfit", mode); }
    public static void nativeSetCapitalizeMode(int mode) { modes.put("capitalize", mode); }
    public static void nativeSetCustomConfig(int type, int value) { customConfig.put(type, value); }
    public static void nativeUpdateSettings(boolean a, boolean b, boolean c, boolean d) {
        modes.put("settings", (a ? 1 : 0) | (b ? 2 : 0) | (c ? 4 : 0) | (d ? 8 : 0));
    }
    public static boolean nativeSetPredictLimit(int limit) { if (limit < 1) return false; predictLimit = limit; return open; }
    public static boolean nativeSetLearningMode(boolean flag) { learning = flag; return open; }
    public static boolean nativeSetEmojiConvertList(String[] list) { emojiList = list; return open; }
    /** The kana modification (the ゛゜小 key) brackets its work with true, then false: meanwhile
     * the cursor stands before the character typed last, so the focus is on that character. */
    public static boolean nativeRestrictKanaeisuCand(boolean flag) {
        if (flag && !stepped && state == 1 && cursor > 0 || !flag && stepped) {
            stepped = flag;
            cursor += flag ? -1 : 1;
        }
        restrictKanaeisu = flag;
        return open;
    }

    /** Returns the sequence number that atok.c hands to AtokEngine.suggestionUpdatedFromNative. */
    public static long nativeUpdatePredictions() { return ++sequence; }

    // ---- composing buffer

    public static boolean nativeInputString(byte[] bytes) {
        if (!open) return false;
        if (converting()) commit(preedit(), reading(), 0);
        committed = "";
        committedReading = "";
        for (char c : in(bytes).toCharArray()) {
            buffer.insert(cursor++, c);
            raw.append(c);
            if (romanMode() && c < 0x80) convertRomaji();
        }
        state = buffer.length() == 0 ? 0 : 1;
        return true;
    }

    public static boolean nativeMoveCursorLeft() {
        if (state != 1 || cursor == 0) return false;
        cursor--;
        return true;
    }

    public static boolean nativeMoveCursorRight() {
        if (state != 1 || cursor == buffer.length()) return false;
        cursor++;
        return true;
    }

    public static boolean nativeDeleteLeft() {
        if (converting()) return nativeCancelConversion();
        if (cursor == 0) return false;
        buffer.deleteCharAt(--cursor);
        if (buffer.length() == 0) clear();
        return true;
    }

    public static boolean nativeDeleteRight() {
        if (converting() || cursor == buffer.length()) return false;
        buffer.deleteCharAt(cursor);
        if (buffer.length() == 0) clear();
        return true;
    }

    public static boolean nativeDeleteAll() {
        if (state == 0) return false;
        clear();
        return true;
    }

    /** Modifies the character at the focus (KanaModifier ordinals): 0 plain, 1 voiced, 2 semi-voiced,
     * 3 small; the AUTO ones (7-10) step to the next of those forms that the character has. */
    public static boolean nativeModifyCharacter(int modifier) {
        if (state != 1 || cursor >= buffer.length()) return false;
        char c = buffer.charAt(cursor);
        String smalls = "ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮ";
        char plain = smalls.indexOf(c) >= 0 ? (char) (c + 1) : Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
        List<String> forms = Arrays.asList(String.valueOf(plain), Normalizer.normalize(plain + "\u3099", Normalizer.Form.NFC),
                Normalizer.normalize(plain + "\u309a", Normalizer.Form.NFC), smalls.indexOf(plain - 1) >= 0 ? String.valueOf((char) (plain - 1)) : "");
        String to = modifier <= 3 ? forms.get(modifier) : null;
        for (int i = forms.indexOf(String.valueOf(c)), j = 1; modifier >= 7 && to == null && j < 4; j++) {
            if (forms.get((i + j) % 4).length() == 1) to = forms.get((i + j) % 4);
        }
        if (to == null || to.length() != 1) return false;
        buffer.setCharAt(cursor, to.charAt(0));
        return true;
    }

    public static String nativeGetPreedit() { return out(preedit()); }
    public static String nativeGetCommitted() { return out(committed); }
    public static String nativeGetCommittedReading() { return out(committedReading); }
    public static String nativeGetInputed(boolean raw) { return out(raw ? AtokStandIn.raw.toString() : reading()); }
    public static String nativeGetReadingOfFocusCls(boolean raw) { return state == 0 ? null : raw ? AtokStandIn.raw.toString() : reading(); }
    public static int nativeGetInputState() { return state; }
    public static int nativeGetCurrentCandidateIndex() { return state == 2 || state == 7 ? candidate : -1; }

    public static int nativeGetFocusTop() {
        return converting() ? 0 : out(preedit().substring(0, Math.min(cursor, preedit().length()))).length();
    }

    public static int nativeGetFocusLength() {
        return converting() ? out(preedit()).length() : 0;
    }

    // ---- conversion

    public static boolean nativeConvertForward() {
        if (state == 0) return false;
        if (state == 1 || state >= 4 && state <= 6) {
            candidates = candidatesFor(reading());
            candidate = 0;
            state = 2;
        } else {
            candidate = (candidate + 1) % candidates.size();
            state = 7;
        }
        return true;
    }

    public static boolean nativeConvertBackward() {
        if (state == 0) return false;
        if (!converting() || state < 7 && state != 2) nativeConvertForward();
        candidate = (candidate + candidates.size() - 1) % candidates.size();
        state = 7;
        return true;
    }

    static boolean postConvert(int newState, String text) {
        if (state == 0) return false;
        candidates = new ArrayList<>();
        candidates.add(text);
        state = newState;
        return true;
    }

    public static boolean nativeConvertToHiragana() { return postConvert(4, reading()); }
    public static boolean nativeConvertToKatakana() { return postConvert(4, katakana(reading())); }
    public static boolean nativeConvertToHalfwidth() { return postConvert(5, halfWidth(reading())); }
    public static boolean nativeConvertToRawInput() { return postConvert(6, raw.toString()); }

    public static boolean nativeCancelConversion() {
        if (!converting()) return false;
        state = 1;
        cursor = buffer.length();
        return true;
    }

    public static boolean nativeCancelAllConversion() { return nativeCancelConversion(); }

    public static boolean nativeSelectCandidate(int index) {
        if (state != 2 && state != 7 || index < 0 || index >= candidates.size()) return false;
        candidate = index;
        state = 7;
        return true;
    }

    // one clause: the focus stays on it, and its boundary can't move
    public static boolean nativeFocusTopClause() { return converting(); }
    public static boolean nativeFocusEndClause() { return converting(); }
    public static boolean nativeFocusLeftClause() { return false; }
    public static boolean nativeFocusRightClause() { return false; }
    public static boolean nativeMoveBoundaryLeft() { return false; }
    public static boolean nativeMoveBoundaryRight() { return false; }

    public static boolean nativeCommitAll() {
        String text = preedit();
        return state != 0 && commit(text.equals(buffer.toString()) ? reading() : text, reading(), 0);
    }

    public static boolean nativeCommitPartly() { return nativeCommitAll(); }

    public static boolean nativeCommitOutsidePrediction(byte[] word, String reading, int cls) {
        return commit(in(word), reading, cls);
    }

    public static boolean nativeUndoCommitment() {
        if (state != 0 || lastCommit == null || lastCommit.getReading().isEmpty()) return false;
        learned.remove(lastCommit);
        clear();
        buffer.append(lastCommit.getReading());
        raw.append(lastCommit.getReading());
        cursor = buffer.length();
        state = 1;
        committed = "";
        committedReading = "";
        lastCommit = null;
        return true;
    }

    public static boolean nativeResetRelation() { lastCommit = null; return open; }
    public static boolean nativeIsSpaceNeeded() { return modes.getOrDefault("predict", 0) == 1 && !committed.isEmpty(); }

    /** Pairs, full width then half width (PriorityCandidatePopup's radio picks one): katakana, then the typed letters. */
    public static String[] nativeGetEisuKanaCandidates() {
        if (state == 0) return new String[0];
        String r = reading(), typed = raw.toString();
        List<String> list = new ArrayList<>();
        if (!restrictKanaeisu) {
            list.add(katakana(r));
            list.add(halfWidth(r));
        }
        if (!typed.equals(r)) {
            list.add(fullWidth(typed));
            list.add(typed);
        }
        return list.toArray(new String[0]);
    }

    public static boolean nativeCommitEisuKanaCandidate(int index) {
        String[] list = nativeGetEisuKanaCandidates();
        return index >= 0 && index < list.length && commit(list[index], reading(), 0);
    }

    public static boolean nativeAppendAtohenkanCandidate(int index) {
        return false;
    }

    // ---- predictions

    static List<String[]> predictions() {
        List<String[]> list = new ArrayList<>();
        if (converting()) {
            for (String c : candidates) list.add(new String[] {c, reading()});
        } else if (state == 1) {
            String r = reading();
            LinkedHashSet<String> seen = new LinkedHashSet<>();
            for (Word w : allWords()) {
                if (w.getReading().startsWith(r) && seen.add(w.getText() + "\t" + w.getReading())) list.add(new String[] {w.getText(), w.getReading()});
            }
            if (seen.add(r + "\t" + r)) list.add(new String[] {r, r});
        }
        return list;
    }

    public static String[] nativeGetPredictions(int number, long except) {
        List<String[]> list = predictions();
        int n = Math.min(list.size(), Math.min(number, predictLimit));
        String[] lines = new String[n];
        for (int i = 0; i < n; i++) lines[i] = out(line(list.get(i)[0], list.get(i)[1]));
        return lines;
    }

    public static int nativeCommitPrediction(int index) {
        List<String[]> list = predictions();
        if (index >= list.size()) return -1;
        String[] p = list.get(index);
        return commit(p[0], p[1], 0) ? p[0].length() : -1;
    }

    public static boolean nativeIsPredictionDeletable(int index) {
        List<String[]> list = predictions();
        return index < list.size() && learned.contains(new Word(list.get(index)[1], list.get(index)[0], 0));
    }

    public static boolean nativeDeletePrediction(int index) {
        List<String[]> list = predictions();
        if (index >= list.size() || !learned.remove(new Word(list.get(index)[1], list.get(index)[0], 0))) return false;
        if (converting()) {
            candidates = candidatesFor(reading());
            candidate = Math.min(candidate, candidates.size() - 1);
        }
        return true;
    }

    public static String[] nativeGetExplain(int index) {
        return new String[0];
    }

    public static String[] nativeGetYoureiComment(int index) {
        List<String[]> list = predictions();
        if (index < 0 || index >= list.size()) return new String[0];
        return new String[] {list.get(index)[0] + "\t" + list.get(index)[1]};
    }

    public static void nativePrepareCandidatesWithSuffix() {
        if (!converting()) return;
        suffix = new OpenData();
        suffix.reading = reading();
        suffix.candidates = candidates.toArray(new String[0]);
        suffix.offsets = new int[suffix.candidates.length];
        for (int i = 0; i < suffix.offsets.length; i++) suffix.offsets[i] = suffix.candidates[i].length();
    }

    public static String nativeGetReading() { return suffix == null ? null : suffix.reading; }
    public static String[] nativeGetCandidates2() { return suffix == null ? null : suffix.candidates; }
    public static int[] nativeGetSuffixOffsets() { return suffix == null ? null : suffix.offsets; }
    public static void nativeClearCandidatesWithSuffix() { suffix = null; }

    // ---- auxiliary and user dictionaries

    public static boolean nativeCheckAuxDictionaryInfo(String path, int flags, int autoload) {
        try {
            List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
            return !lines.isEmpty() && lines.get(0).equals(HEADER);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean nativeChangeAuxDic(int slot, String path, int flags, int autoload) {
        if (!nativeCheckAuxDictionaryInfo(path, flags, autoload)) return false;
        bind(slot, path, true);
        return true;
    }

    public static boolean nativeDeleteAuxDic(int id) {
        return aux.remove(id) != null;
    }

    /** Makes the dictionary file at the path: the id's words are written there, or, for an id not
     * yet in use, the file is read (or made empty); the id then stands for that file. */
    public static boolean nativeAuxMakeDic(int id, String path) {
        Aux a = aux.get(id);
        if (a == null) {
            a = bind(id, path, true);
        }
        a.path = path;
        if (id == 0) userDicPath = path;
        return writeWords(path, HEADER, a.words);
    }

    public static boolean nativeAuxMakeInit(int id, String path) {
        return writeWords(path, HEADER, bind(id, path, false).words);
    }

    static int check(Word w) {
        String r = w.getReading() == null ? "" : w.getReading();
        String t = w.getText() == null ? "" : w.getText();
        if (r.length() > 32) return -2;
        if (r.isEmpty() || !r.matches("[\\p{InHiragana}ー0-9a-zA-Z]+")) return -3;
        if (t.length() > 64) return -4;
        if (t.isEmpty() || t.contains("\t") || t.contains("\n")) return -5;
        return 0;
    }

    public static int nativeAuxRegisterWord(int id, byte[] word, String reading, int cls) {
        Aux a = aux.get(id);
        Word w = new Word(reading, in(word), cls);
        int status = check(w);
        if (status < 0) return status;
        if (a == null || a.words.size() >= 10000) return -1;
        if (a.words.contains(w)) return -6;
        a.words.add(w);
        return writeWords(a.path, HEADER, a.words) ? a.words.size() - 1 : -1;
    }

    public static int nativeAuxRegisterWordWithWinHinshi(int id, byte[] word, String reading, int cls) {
        return nativeAuxRegisterWord(id, word, reading, cls);
    }

    public static boolean nativeAuxDeleteRegistration(int id, int index) {
        Aux a = aux.get(id);
        if (a == null || index < 0 || index >= a.words.size()) return false;
        a.words.remove(index);
        return writeWords(a.path, HEADER, a.words);
    }

    public static boolean nativeAuxDeleteRegistration(int id, byte[] word, String reading, int cls) {
        Aux a = aux.get(id);
        return a != null && nativeAuxDeleteRegistration(id, a.words.indexOf(new Word(reading, in(word), cls)));
    }

    public static boolean nativeAuxDeleteRegistrationWithWinHinshi(int id, byte[] word, String reading, int cls) {
        return nativeAuxDeleteRegistration(id, word, reading, cls);
    }

    public static Word nativeAuxGetRegistration(int id, int index) {
        Aux a = aux.get(id);
        if (a == null || index < 0 || index >= a.words.size()) return null;
        Word w = a.words.get(index);
        return new Word(w.getReading(), out(w.getText()), w.getPartOfSpeech());
    }

    public static Word nativeAuxGetRegistrationWithWinHinshi(int id, int index) {
        return nativeAuxGetRegistration(id, index);
    }

    public static int nativeAuxGetRegistrationCount(int id) {
        Aux a = aux.get(id);
        return a == null ? 0 : a.words.size();
    }

    /** Writes the registered words (user words and user dictionary) to the file as tango text, in
     * reading order: reading, notation and class name a line, as the sync merge reads them. */
    public static boolean nativeMakeTangoFileOfUserDicWords(String path) {
        LinkedHashSet<Word> set = new LinkedHashSet<>(userWords);
        Aux a = aux.get(0);
        if (a != null) set.addAll(a.words);
        else if (userDicPath != null) set.addAll(readWords(userDicPath, HEADER));
        List<Word> words = new ArrayList<>(set);
        words.sort(Comparator.comparing(Word::getReading));
        StringBuilder b = new StringBuilder();
        for (Word w : words) b.append(w.getReading()).append('\t').append(w.getText()).append('\t')
                .append(PartOfSpeechMap.getPartOfSpeechName(BaseAtok.getInstance(), w.getPartOfSpeech())).append("\r\n");
        try {
            Files.write(new File(path).toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Moves the user words kept in the engine into a new user dictionary file. */
    public static boolean nativeTransferRegWordsToNewUserDic(String path) {
        if (!writeWords(path, HEADER, userWords)) return false;
        userWords.clear();
        nativeSaveUserwordData();
        return true;
    }

    /** Makes the local dictionary file hold the words of the synchronized tango file (reading,
     * notation and class name a line). */
    public static boolean nativeReflectSynchronizedWordsToUserDic(String serverPath, String localPath) {
        List<Word> words = new ArrayList<>();
        try {
            for (String l : Files.readAllLines(new File(serverPath).toPath(), StandardCharsets.UTF_8)) {
                String[] f = l.split("\t");
                int cls = f.length == 3 ? PartOfSpeechMap.getPartOfSpeechIndex(BaseAtok.getInstance(), f[2]) : -1;
                if (cls > 0) words.add(new Word(f[0], f[1], cls));
            }
        } catch (IOException e) {
            return false;
        }
        for (Aux a : aux.values()) if (localPath.equals(a.path)) { a.words.clear(); a.words.addAll(words); }
        return writeWords(localPath, HEADER, words);
    }

    // ---- genre dictionaries

    public static boolean nativeBeginGenreDicMerge() { return mode("genreDic", 1); }
    public static boolean nativeEndGenreDicMerge() { return mode("genreDic", 0); }
    public static boolean nativeBeginGenreDarMerge() { return mode("genreDar", 1); }
    public static boolean nativeEndGenreDarMerge() { return mode("genreDar", 0); }

    public static boolean nativeMergeGenreDic(String path, boolean prefixed) {
        if (!open || !new File(path).exists()) return false;
        if (!genres.contains(path)) genres.add(path);
        return true;
    }

    public static boolean nativeMergeGenreDar(String path, boolean prefixed) {
        return nativeMergeGenreDic(path, prefixed);
    }

    /** One genre for each merged genre file, numbered by the digits of its name (else its place). */
    public static RecommendGenre[] nativeGetRecommendGenres(String yomi, long exceptGenreNo) {
        List<RecommendGenre> list = new ArrayList<>();
        for (int i = 0; i < genres.size(); i++) {
            String digits = new File(genres.get(i)).getName().replaceAll("\\D", "");
            long no = digits.isEmpty() ? i + 1 : Long.parseLong(digits.substring(0, Math.min(9, digits.length())));
            if (no != exceptGenreNo) list.add(new RecommendGenre(no, genres.get(i)));
        }
        return list.toArray(new RecommendGenre[0]);
    }
}
