package engine.stub;

import com.selletor.lib.tfr.TfrCand;
import com.selletor.lib.tfr.TfrDictionary;
import com.selletor.lib.tfr.TfrInkPoint;
import com.selletor.lib.tfr.TfrLib;
import com.selletor.lib.tfr.TfrRecParameter;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the handwriting recognition library libtfr, which can't be had. stubs/jni/tfr.c
 * forwards each native method of com.selletor.lib.tfr.TfrLib to the static method of the same
 * name here (the TfrLib instance dropped). Recognition is plain: each stroke is reduced to its
 * direction (H right, h left, V down, v up, D down-right, S down-left, U up-right, W up-left, .
 * a dot); the directions of all strokes form a pattern, and the candidates are the characters
 * the pattern table (and the characters registered by the user) gives for it, or else those of
 * its stroke count. Candidates go back into TfrCand as zero-terminated Shift_JIS.
 */
public final class TfrStandIn {

    private static final Charset SJIS = Charset.forName("windows-31j");
    private static final String[] PATTERNS = {
        ".", "、。・.", "H", "一ー－-", "h", "一ー", "V", "｜１丨l1", "S", "ノ／/", "D", "＼ヽ",
        "HH", "二ニこ＝=", "HV", "十＋+t", "VH", "レしＬL", "VV", "リり川〃", "SD", "人入八A",
        "HHH", "三", "HSD", "大", "VHV", "口", "VHH", "口", "HVH", "土", "HHV", "干", "HVV", "廾",
    };
    private static final String[] BY_COUNT = {"", "一乙", "二人十八力", "三口山川大", "木日月水王", "田目本白生", "竹気百糸", "花見赤車"};
    private static final Map<String, String> TABLE = new HashMap<>();
    static {
        for (int i = 0; i < PATTERNS.length; i += 2) TABLE.put(PATTERNS[i], PATTERNS[i + 1]);
    }

    /** What each working buffer holds: its last candidates, the kinds allowed, the user's characters. */
    static final class Work {
        List<String> candidates = new ArrayList<>();
        int kinds = -1, charSize, strokes;
        final Map<String, String> user = new HashMap<>();
        final List<Integer> recog = new ArrayList<>(), unrecog = new ArrayList<>();
    }

    private static final Map<ByteBuffer, Work> works = new IdentityHashMap<>();

    private TfrStandIn() {
    }

    static Work work(ByteBuffer buffer) {
        return works.computeIfAbsent(buffer, b -> new Work());
    }

    static char direction(List<TfrInkPoint> stroke, int frame) {
        TfrInkPoint a = stroke.get(0), b = stroke.get(stroke.size() - 1);
        int dx = b.x - a.x, dy = b.y - a.y;
        if (Math.abs(dx) + Math.abs(dy) <= Math.max(2, frame / 10)) return '.';
        if (Math.abs(dx) > 2 * Math.abs(dy)) return dx > 0 ? 'H' : 'h';
        if (Math.abs(dy) > 2 * Math.abs(dx)) return dy > 0 ? 'V' : 'v';
        if (dy > 0) return dx > 0 ? 'D' : 'S';
        return dx > 0 ? 'U' : 'W';
    }

    static String pattern(List<ArrayList<TfrInkPoint>> strokes, int frame) {
        StringBuilder b = new StringBuilder();
        for (ArrayList<TfrInkPoint> s : strokes) if (!s.isEmpty()) b.append(direction(s, frame));
        return b.toString();
    }

    static int kind(char c) {
        if (c >= 'ぁ' && c <= 'ゖ') return TfrLib.ModeDef.T_HIRA;
        if (c >= 'ァ' && c <= 'ヺ' || c == 'ー') return TfrLib.ModeDef.T_KATA;
        if (c >= '0' && c <= '9' || c >= '０' && c <= '９') return TfrLib.ModeDef.T_NUM;
        if (c >= 'A' && c <= 'Z' || c >= 'Ａ' && c <= 'Ｚ') return TfrLib.ModeDef.T_UPPER;
        if (c >= 'a' && c <= 'z' || c >= 'ａ' && c <= 'ｚ') return TfrLib.ModeDef.T_LOWER;
        if (c >= '一' && c <= '龥') return TfrLib.ModeDef.T_JIS1_KANJI | TfrLib.ModeDef.T_JIS2_KANJI;
        return TfrLib.ModeDef.T_SYMBOL1 | TfrLib.ModeDef.T_SYMBOL2 | TfrLib.ModeDef.T_ASCII_SYM;
    }


    static int recognize(ByteBuffer buffer, List<ArrayList<TfrInkPoint>> strokes, int frame, TfrCand cand) {
        if (buffer == null || strokes == null || cand == null) return -3;
        Work w = work(buffer);
        String p = pattern(strokes, frame);
        LinkedHashSet<Character> set = new LinkedHashSet<>();
        for (String s : new String[] {w.user.get(p), TABLE.get(p), p.isEmpty() ? null : BY_COUNT[Math.min(p.length(), BY_COUNT.length - 1)]}) {
            if (s != null) for (char c : s.toCharArray()) set.add(c);
        }
        w.candidates = new ArrayList<>();
        w.strokes = strokes.size();
        for (char c : set) {
            boolean allowed = (kind(c) & w.kinds) != 0 && !w.unrecog.contains((int) c) && (w.recog.isEmpty() || w.recog.contains((int) c));
            if (allowed) w.candidates.add(String.valueOf(c));
        }
        if (w.candidates.isEmpty()) return 0;
        fill(cand, w.candidates.get(0), 0);
        return w.candidates.size();
    }

    static void fill(TfrCand cand, String text, int dist) {
        byte[] b = text.getBytes(SJIS);
        java.util.Arrays.fill(cand.sjisString, (byte) 0);
        System.arraycopy(b, 0, cand.sjisString, 0, Math.min(b.length, cand.sjisString.length - 1));
        cand.dist = dist;
    }

    public static String TfrRecogVersion() { return "stand-in 1"; }
    public static int TfrGetMemArraySize(int low, int high) { return 4096; }
    public static int TfrGetMaxSegment() { return 128; }
    public static int TfrFreeStart(ByteBuffer b) { if (b == null) return -3; works.put(b, new Work()); return 0; }
    public static int TfrFreeEnd(ByteBuffer b) { return works.remove(b) == null ? -1 : 0; }
    static int dictionary(ByteBuffer b, TfrDictionary d) { return b == null || d == null ? -3 : 0; }
    public static int TfrRecDicLoad(ByteBuffer b, TfrDictionary d) { return dictionary(b, d); }
    public static int TfrRecDicUnload(ByteBuffer b, TfrDictionary d) { return dictionary(b, d); }
    public static int TfrLangDicLoad(ByteBuffer b, TfrDictionary d) { return dictionary(b, d); }
    public static int TfrLangDicUnload(ByteBuffer b, TfrDictionary d) { return dictionary(b, d); }
    public static int TfrWordDicLoad(ByteBuffer b, TfrDictionary d) { return dictionary(b, d); }
    public static int TfrWordDicUnload(ByteBuffer b, TfrDictionary d) { return dictionary(b, d); }
    public static int TfrCharSizeSet(ByteBuffer b, int size) { work(b).charSize = size; return 0; }
    public static int TfrRecCharKindSet(ByteBuffer b, int kinds) { work(b).kinds = kinds; return 0; }
    public static int TfrInitRecogCodeList(ByteBuffer b) { work(b).recog.clear(); return 0; }
    public static int TfrInitUnrecogCodeList(ByteBuffer b) { work(b).unrecog.clear(); return 0; }

    public static int TfrAddRecogCodeList(ByteBuffer b, int[] codes, int n) {
        for (int i = 0; i < n; i++) work(b).recog.add(codes[i]);
        return 0;
    }

    public static int TfrAddUnrecogCodeList(ByteBuffer b, int[] codes, int n) {
        for (int i = 0; i < n; i++) work(b).unrecog.add(codes[i]);
        return 0;
    }

    public static int TfrOneLineRecog(ByteBuffer b, ArrayList<ArrayList<TfrInkPoint>> s, TfrCand c) { return recognize(b, s, 0, c); }
    public static int TfrOneLineRecogWithSpace(ByteBuffer b, ArrayList<ArrayList<TfrInkPoint>> s, TfrCand c) { return recognize(b, s, 0, c); }
    public static int TfrOneVerticalLineRecog(ByteBuffer b, ArrayList<ArrayList<TfrInkPoint>> s, TfrCand c) { return recognize(b, s, 0, c); }
    public static int TfrFreeRecog(ByteBuffer b, ArrayList<ArrayList<TfrInkPoint>> s, TfrCand c) { return recognize(b, s, 0, c); }

    public static int TfrOneLineRecogWithFrame(ByteBuffer b, ArrayList<ArrayList<TfrInkPoint>> s, short x, short y, short size, char num, TfrCand c) {
        return recognize(b, s, size, c);
    }

    public static int TfrOneCharRecog(ByteBuffer b, ArrayList<ArrayList<TfrInkPoint>> s, TfrRecParameter p, TfrCand c) {
        return recognize(b, s, p == null ? 0 : p.waku_yoko, c);
    }

    /** Recognises each character's strokes and puts the best of each together. */
    public static int TfrMultiCharRecog(ByteBuffer b, ArrayList<ArrayList<ArrayList<TfrInkPoint>>> chars, ArrayList<TfrRecParameter> prev, char prevChar, TfrCand c) {
        StringBuilder text = new StringBuilder();
        TfrCand one = new TfrCand();
        for (ArrayList<ArrayList<TfrInkPoint>> ch : chars) {
            if (recognize(b, ch, 0, one) > 0) text.append(work(b).candidates.get(0));
        }
        if (text.length() == 0) return 0;
        work(b).candidates = new ArrayList<>(List.of(text.toString()));
        fill(c, text.toString(), 0);
        return 1;
    }

    public static int TfrCandGet(ByteBuffer b, short start, short index, short rank, TfrCand c, int[] codes, int[] types) {
        List<String> list = work(b).candidates;
        if (c == null || rank < 1 || rank > list.size()) return -4;
        fill(c, list.get(rank - 1), rank - 1);
        return 0;
    }

    /** One segment: the whole line of strokes. */
    public static int TfrSegmentGet(ByteBuffer b, int[] starts, int[] lengths) {
        if (work(b).candidates.isEmpty()) return 0;
        starts[0] = 0;
        lengths[0] = work(b).strokes;
        return 1;
    }

    /** A single stroke to the left is a backspace, to the right a space; anything else no gesture. */
    public static char TfrGetGestureCode(ByteBuffer b, ArrayList<ArrayList<TfrInkPoint>> s) {
        String p = pattern(s, 0);
        return p.equals("h") ? '\b' : p.equals("H") ? ' ' : '\0';
    }

    /** Registers a character for the pattern of these strokes; user characters come first. */
    public static int TfrOneCharUserRegist(ByteBuffer b, ArrayList<ArrayList<TfrInkPoint>> s, TfrRecParameter p, char id) {
        String key = pattern(s, p == null ? 0 : p.waku_yoko);
        if (key.isEmpty()) return -4;
        work(b).user.merge(key, String.valueOf(id), (old, add) -> add + old);
        return 0;
    }

    public static int TfrUserDicLoad(ByteBuffer b, String name) {
        try {
            for (String l : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(name))) {
                String[] f = l.split("\t");
                if (f.length == 2) work(b).user.put(f[0], f[1]);
            }
            return 0;
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    public static int TfrUserDicSave(ByteBuffer b, String name) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : work(b).user.entrySet()) out.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        try {
            java.nio.file.Files.write(java.nio.file.Paths.get(name), out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return 0;
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    public static int TfrUserDicUnload(ByteBuffer b) {
        work(b).user.clear();
        return 0;
    }
}
