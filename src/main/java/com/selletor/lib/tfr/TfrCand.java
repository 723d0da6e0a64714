/*
 * Holds one conversion candidate as a zero-terminated Shift_JIS byte buffer and turns it into a
 * Java string on request. getUNIString finds the terminator and walks the bytes as one- or
 * two-byte Shift_JIS characters. Two-byte codes found in JIS34_MAP are replaced by their mapped
 * character, and everything else is decoded with the Shift_JIS charset. When the caller passes a
 * non-zero flag set, the decoded text then goes through convertHalf, which narrows fullwidth
 * letters, digits, symbols and katakana according to the bits set. The three lookup maps are
 * private static tables filled once in instance initializers and only read afterwards.
 */
package com.selletor.lib.tfr;

import java.util.HashMap;

/**
 * エンジン変換候補文字列クラス
 */
public class TfrCand {
	/**
	 * Fullwidth Latin letters sit at a fixed offset from ASCII: 'Ａ' (U+FF21) minus 0xFEE0 gives
	 * 'A' (U+0041), and 'ａ' (U+FF41) gives 'a' (U+0061).
	 */
	private static final int DIFF_ALPHA = 0xFEE0;
	/**
	 * Fullwidth digits use the same offset, so '０' (U+FF10) minus 0xFEE0 gives '0' (U+0030).
	 */
	private static final int DIFF_NUMERIC = 0xFEE0;

	/**
	 * 文字種指定用のフラグ
	 * TFR_CAND_NONE			0
	 * TFR_CAND_NUM				1
	 * TFR_CAND_APLHA			2
	 * TFR_CAND_SYMBOL			64
	 * TFR_CAND_KATAKANA		128
	 * TFR_CAND_ALL				-1
	 */
	public static final int TFR_CAND_NONE = 0x00000000;
	/**
	 * These are bit flags that convertHalf tests with & and that can be ORed together; for example
	 * TFR_CAND_NUM | TFR_CAND_APLHA (3) narrows letters and digits but leaves symbols and katakana
	 * as they are.
	 */
	public static final int TFR_CAND_NUM = 0x00000001;
	public static final int TFR_CAND_APLHA = 0x00000002;
	
    public static final int TFR_CAND_SYMBOL = 0x00000040;
    public static final int TFR_CAND_KATAKANA = 0x00000080;
    /**
     * With every bit set, all four conversions apply, whereas TFR_CAND_NONE (0) makes getUNIString
     * skip convertHalf entirely.
     */
    public static final int TFR_CAND_ALL = 0xFFFFFFFF;

    /**
     * getUNIString scans at most this many bytes for the zero terminator; if the array holds no
     * zero byte, all 2049 bytes are treated as text.
     */
    private static final int TFR_CAND_STRING_SIZE = 2049;
    public int dist;
    /**
     * The field is public and final, so callers write bytes into this same array rather than
     * replacing it; the text ends at the first zero byte, and each double-byte character occupies
     * a lead byte followed by a trail byte.
     */
    public final byte sjisString[] = new byte[TFR_CAND_STRING_SIZE];        ///< Shift-JIS

    // アドレス値から文字に返還するマップ(外字)
    private static final HashMap<Integer, Character> JIS34_MAP =
            new HashMap<Integer, Character>() {
                /**
                    serialVersionUID SerializeするためのUID
                 */
            private static final long serialVersionUID = 5030494379617164072L;

            {
            // Keys are two-byte Shift_JIS codes packed as lead byte << 8 | trail byte, exactly as
            // getUNIString builds them; a hit supplies the character directly in place of charset
            // decoding for that pair.
            put(34744, '\u4fe0'); put(34719, '\u4ff1'); put(39070, '\u541e'); put(34935, '\u5861'); put(60151, '\u6451');
            put(60405, '\ufa46'); put(60528, '\u7130'); put(60559, '\ufa16'); put(60579, '\ufa4a'); put(61435, '\u7626');
            put(60759, '\ufa4f'); put(60767, '\ufa53'); put(60770, '\u79b1'); put(60809, '\u7c1e'); put(61436, '\u7e6b');
            put(60852, '\u7e61'); put(60997, '\u840a'); put(61013, '\u8523'); put(61058, '\u87ec'); put(61063, '\u881f');
            put(61175, '\u91ac'); put(61338, '\u9830'); put(61345, '\u985a'); put(61411, '\u9dd7'); put(61143, '\ufa67');
            put(61101, '\ufa62'); put(60843, '\u7de3'); put(60334, '\u6a6b'); put(60410, '\u6eab'); put(60766, '\ufa52');
            put(60110, '\ufa3d'); put(60391, '\ufa45'); put(60406, '\u6e34'); put(39033, '\u5bec'); put(60484, '\ufa47');
            put(60758, '\ufa4e'); put(34901, '\ufa38'); put(61037, '\u865b'); put(61334, '\ufa69'); put(34790, '\ufa34');
            put(61102, '\ufa63'); put(61023, '\u85b0'); put(60145, '\u63ed'); put(60225, '\u64ca'); put(61423, '\u9ec3');
            put(61424, '\u9ed1'); put(60780, '\ufa54'); put(60755, '\ufa4d'); put(61081, '\ufa61'); put(60754, '\ufa4c');
            put(60866, '\ufa5b'); put(60532, '\ufa48'); put(60886, '\ufa5c'); put(60762, '\ufa51'); put(60258, '\ufa43');
            put(60856, '\ufa5a'); put(60842, '\u7dd6'); put(61100, '\ufa22'); put(60764, '\ufa1a'); put(60394, '\u6d89');
            put(60554, '\u72c0'); put(60763, '\ufa19'); put(60509, '\u7028'); put(60804, '\ufa56'); put(60760, '\ufa50');
            put(60070, '\u5de2'); put(34759, '\ufa31'); put(39041, '\ufa3b'); put(34940, '\u589e'); put(60124, '\ufa3f');
            put(61115, '\ufa65'); put(34799, '\u537d'); put(34894, '\ufa37'); put(60998, '\ufa5f'); put(60098, '\u5fb5');
            put(60127, '\ufa40'); put(61160, '\ufa26'); put(60099, '\u5fb7'); put(60784, '\ufa55'); put(61315, '\ufa68');
            put(60293, '\ufa44'); put(60849, '\ufa59'); put(60251, '\u665a'); put(34796, '\ufa35'); put(60742, '\ufa4b');
            put(61110, '\ufa64'); put(60231, '\ufa41'); put(34742, '\ufa30'); put(60768, '\ufa1b'); put(34785, '\ufa33');
            put(60353, '\u6b65'); put(34941, '\ufa3a'); put(60360, '\u6bcf'); put(61112, '\u8cf4'); put(60345, '\uf91d');
            put(61038, '\uf936'); put(60838, '\u7da0'); put(60401, '\u6dda'); put(61346, '\uf9d0'); put(60262, '\u66c6');
            put(60355, '\u6b77'); put(60844, '\ufa57'); put(61274, '\u934a'); put(61157, '\u90de'); put(60269, '\uf929');
            put(60076, '\uf928'); put(61268, '\u9304');

            put(34721, '\u3402'); put(34729, '\u4f03'); put(34746, '\u5002'); put(34766, '\ufa32'); put(34770, '\u519d');
            put(34914, '\u5721'); put(34916, '\u5733'); put(34925, '\u57c7'); put(34934, '\ufa10'); put(39055, '\u37e2');
            put(39061, '\u5d53'); put(39058, '\ufa11'); put(39063, '\u5d6d'); put(60246, '\u66fb'); put(60284, '\u6801');
            put(60285, '\u6852'); put(60314, '\ufa14'); put(60335, '\u6a73'); put(60342, '\u6ae4'); put(60506, '\u6ff5');
            put(60553, '\u72be'); put(60782, '\u7a5d'); put(61018, '\u85ad'); put(61166, '\u9127'); put(61176, '\u91b1');
            put(61308, '\uf9dc'); put(61319, '\u973b'); put(61318, '\u9733'); put(61353, '\u999e'); put(61362, '\u9a52');
            put(61378, '\u9b75'); put(61389, '\u9c00'); put(64687, '\u9d62'); put(61404, '\u9d70'); put(61421, '\u9eb4');
            put(61422, '\u9eb5'); put(60088, '\u5f45'); put(60144, '\u63e5'); put(61258, '\u9243');
        }};

    // 記号文字タイ変換マップ
    private static final HashMap<Character, String> SIGNS_CONVERT_MAP =
            new HashMap<Character, String>() {
                /**
                    serialVersionUID SerializeするためのUID
                 */
            private static final long serialVersionUID = 8668364851025979568L;

            {
                // 「！」～「＋」
                put('！', "!");
                // Each fullwidth ASCII symbol maps to its ASCII counterpart, and the curly quotes
                // ” ’ ‘ are folded to ", ' and `. Further down, the Japanese punctuation 。、「」 maps
                // to the halfwidth forms ｡､｢｣ rather than to ASCII.
                put('”', "\"");
                put('＃', "#");
                put('＄', "$");
                put('％', "%");
                put('＆', "&");
                put('’', "'");
                put('‘', "`");
                put('（', "(");
                put('）', ")");
                put('＊', "*");
                put('＋', "+");

                // 「￥」
                put('￥', "\\");    // fullwidth

                // The fullwidth yen sign above and this fullwidth reverse solidus both yield a
                // single ASCII backslash.
                put('＼', "\\");

                // 「～」
                put('～', "~");

                // 「，」
                put('，', ",");
                // 「－」
                put('－', "-");
                // 「．」
                put('．', ".");
                // 「／」
                put('／', "/");

                // 「：」～「＠」
                put('：', ":");
                put('；', ";");
                put('＜', "<");
                put('＝', "=");
                put('＞', ">");
                put('？', "?");
                put('＠', "@");

                // 「［」
                put('［', "[");
                // 「］」
                put('］', "]");
                // 「＾」
                put('＾', "^");
                // 「＿」
                put('＿', "_");

                // 「｛」
                put('｛', "{");
                // 「｜」
                put('｜', "|");
                // 「｝」
                put('｝', "}");

                // 「＼」
                put('＼', "\\");

                // 「。」
                put('。', "｡");

                // 「、」
                put('、', "､");

                // 「「」
                put('「', "｢");

                // 「」」
                put('」', "｣");
            }};

    /**
     * This map is used only when TFR_CAND_KATAKANA is set. Its values are Strings because a voiced
     * or semi-voiced katakana becomes two halfwidth characters, e.g. 'ガ' → "ｶﾞ" and 'パ' → "ﾊﾟ", so
     * the result can be longer than the input.
     */
    private static final HashMap<Character, String> KATAKANA_CONVERT_MAP =
            new HashMap<Character, String>() {
                /**
                    serialVersionUID SerializeするためのUID
                 */
            private static final long serialVersionUID = -4935293024384436854L;

            {
                put('ァ', "ｧ");
                put('ア', "ｱ");
                put('ィ', "ｨ");
                put('イ', "ｲ");
                put('ゥ', "ｩ");
                put('ウ', "ｳ");
                put('ェ', "ｪ");
                put('エ', "ｴ");
                put('ォ', "ｫ");
                put('オ', "ｵ");
                put('カ', "ｶ");
                put('ガ', "ｶﾞ");
                put('キ', "ｷ");
                put('ギ', "ｷﾞ");
                put('ク', "ｸ");
                put('グ', "ｸﾞ");
                put('ケ', "ｹ");
                put('ゲ', "ｹﾞ");
                put('コ', "ｺ");
                put('ゴ', "ｺﾞ");
                put('サ', "ｻ");
                put('ザ', "ｻﾞ");
                put('シ', "ｼ");
                put('ジ', "ｼﾞ");
                put('ス', "ｽ");
                put('ズ', "ｽﾞ");
                put('セ', "ｾ");
                put('ゼ', "ｾﾞ");
                put('ソ', "ｿ");
                put('ゾ', "ｿﾞ");
                put('タ', "ﾀ");
                put('ダ', "ﾀﾞ");
                put('チ', "ﾁ");
                put('ヂ', "ﾁﾞ");
                put('ッ', "ｯ");
                put('ツ', "ﾂ");
                put('ヅ', "ﾂﾞ");
                put('テ', "ﾃ");
                put('デ', "ﾃﾞ");
                put('ト', "ﾄ");
                put('ド', "ﾄﾞ");
                put('ナ', "ﾅ");
                put('ニ', "ﾆ");
                put('ヌ', "ﾇ");
                put('ネ', "ﾈ");
                put('ノ', "ﾉ");
                put('ハ', "ﾊ");
                put('バ', "ﾊﾞ");
                put('パ', "ﾊﾟ");
                put('ヒ', "ﾋ");
                put('ビ', "ﾋﾞ");
                put('ピ', "ﾋﾟ");
                put('フ', "ﾌ");
                put('ブ', "ﾌﾞ");
                put('プ', "ﾌﾟ");
                put('ヘ', "ﾍ");
                put('ベ', "ﾍﾞ");
                put('ペ', "ﾍﾟ");
                put('ホ', "ﾎ");
                put('ボ', "ﾎﾞ");
                put('ポ', "ﾎﾟ");
                put('マ', "ﾏ");
                put('ミ', "ﾐ");
                put('ム', "ﾑ");
                put('メ', "ﾒ");
                put('モ', "ﾓ");
                put('ャ', "ｬ");
                put('ヤ', "ﾔ");
                put('ュ', "ｭ");
                put('ユ', "ﾕ");
                put('ョ', "ｮ");
                put('ヨ', "ﾖ");
                put('ラ', "ﾗ");
                put('リ', "ﾘ");
                put('ル', "ﾙ");
                put('レ', "ﾚ");
                put('ロ', "ﾛ");
                put('ワ', "ﾜ");
                // Small ヮ, ヵ and ヶ map to full-size halfwidth letters, and ヰ and ヱ map to ｲ and ｴ.
                // These conversions therefore lose the distinction and cannot be reversed.
                put('ヮ', "ﾜ");
                put('ヰ', "ｲ");
                put('ヱ', "ｴ");
                put('ヲ', "ｦ");
                put('ン', "ﾝ");
                put('ヴ', "ｳﾞ");
                put('ヵ', "ｶ");
                put('ヶ', "ｹ");
                put('ー', "ｰ");

                // The standalone fullwidth voicing marks become the halfwidth marks ﾞ and ﾟ.
                put('゛', "ﾞ");
                put('゜', "ﾟ");
            }};

    /**
     * Narrows one character at a time and checks in a fixed order: letters (if TFR_CAND_APLHA),
     * digits (if TFR_CAND_NUM), then the symbol map, then the katakana map. The first enabled rule
     * that matches wins, and anything unmatched is copied unchanged. Example with TFR_CAND_ALL:
     * "Ａ１ガ！" becomes "A1ｶﾞ!".
     */
    private String convertHalf(final String src, final int conv_type) {
        // The result is built by String concatenation, so each appended piece creates a new
        // String.
        String ret = new String();

        for (final char c : src.toCharArray() ) {
            if ( ((conv_type & TFR_CAND_APLHA) != 0)
                   && ((('Ａ' <= c) && (c <= 'Ｚ'))
                   || (('ａ' <= c) && (c <= 'ｚ'))) ) {
                ret += (char) (c - DIFF_ALPHA);
            } else if ( ((conv_type & TFR_CAND_NUM) != 0)
                  && ((('０' <= c) && (c <= '９'))) ){
                ret += (char) (c - DIFF_NUMERIC);
            } else {
                // Fullwidth letters or digits whose flag is off also end up here; they miss both
                // maps below and are copied as they are.
                if ((conv_type & TFR_CAND_SYMBOL) != 0) {
                    String value = SIGNS_CONVERT_MAP.get(c);
                    if (value != null) {
                        ret += value;
                        // continue skips the katakana lookup and the plain append, so each
                        // character is emitted exactly once.
                        continue;
                    }
                }
                if ((conv_type & TFR_CAND_KATAKANA) != 0) {
                    String value = KATAKANA_CONVERT_MAP.get(c);
                    if (value != null) {
                        ret += value;
                        continue;
                    }
                }
                ret += c;
            }
        }
        // Every input character appends at least one char, so ret is empty only for an empty src;
        // in that case src itself is returned.
        if ( ret.length() == 0 ) {
            return src;
        }
        return ret;
    }

    /**
     * shift_JISからユニコードに文字列変換
     * @param conv_type
     * @return UTF-16に変換された文字, エラー時はnull
     */
    public String getUNIString(final int conv_type) {
        // 文字列長さをか確認
        int i = 0;
        // The length is the index of the first zero byte; if none is found, the loop ends with i
        // at TFR_CAND_STRING_SIZE and all bytes are used.
        for (; i < TFR_CAND_STRING_SIZE; i++) {
            if (sjisString[i] == 0) {
                break;
            }
        }
        final int strSize = i;
        // Each character is decoded on its own, so a single-byte decode never sees a neighbouring
        // byte.
        StringBuffer strBuffer = new StringBuffer();
        try {
            for ( i = 0; i < strSize; i++) {
                // Lead bytes 0x81–0x9F and 0xE0–0xFC start a two-byte character, while ASCII and
                // halfwidth katakana bytes (0xA1–0xDF) take the single-byte path below. The & 0xFF
                // turns the signed Java byte into 0–255 before the comparison.
                if (((0x81 <= (sjisString[i] & 0xFF)) && (0x9f >= (sjisString[i] & 0xFF)))
                    || (((0xE0 <= (sjisString[i] & 0xFF)) && (0xFC >= (sjisString[i] & 0xFF))))) {
                    // 2バイト文字
                    int key = ( sjisString[i] & 0xFF ) << 8 | (sjisString[++i] & 0xFF);
                    // The pre-increment above consumes the trail byte, so the loop's i++ then
                    // moves past the whole pair; for example, the bytes 0x88 0x9F give key 0x889F
                    // = 34975. A lead byte just before the terminator pairs with the zero byte. A
                    // lead byte in the last array slot makes the trail read go past the array, and
                    // the catch then returns null.
                    Character value = JIS34_MAP.get(key);
                    if (value != null) {
                        strBuffer.append(value);
                    } else {
                        // i now points at the trail byte, so i - 1 is the lead byte and the pair
                        // is decoded together as one Shift_JIS character.
                        strBuffer.append(new String(sjisString, i - 1, 2, "Shift_JIS"));
                    }
                } else {
                    // 1バイト文字
                    strBuffer.append(new String(sjisString, i, 1, "Shift_JIS"));
                }
            }
        } catch (Exception e) {
            // Any failure, including an out-of-range read or an unsupported charset name, yields
            // null rather than a partial string.
            return null;
        }
        // Only exactly TFR_CAND_NONE skips narrowing; any other value goes through convertHalf,
        // whose bit tests ignore bits that no flag defines.
        if (conv_type != TFR_CAND_NONE) {
            return convertHalf(strBuffer.toString(), conv_type);
        }
        return strBuffer.toString();
    }

}
