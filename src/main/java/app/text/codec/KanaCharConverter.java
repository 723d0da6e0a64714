/*
 * Turns text into a string in which each char carries one byte value, rewriting full-width
 * letters, digits, punctuation, hiragana and katakana into single-byte forms such as ASCII and
 * half-width katakana. convert passes each input char to mapFullWidthChar, which returns an MS932
 * code, either from its own table or from the MS932 encoder. toBytes then passes single-byte codes
 * through unchanged. For double-byte codes it derives a row/cell pair with jisToSjis and resolves
 * that pair through toShiftJisCode and the static maps. A voiced or semi-voiced kana comes out as
 * the base byte followed by 0xde or 0xdf, and any code the tables cannot map makes the whole
 * result null.
 */
package app.text.codec;

import com.taltero.mobile.core.common.LogHelper;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Declared abstract and holding only static members, so it is used without instances; convert is
 * the only non-private method, and the maps are only read, never changed, after class
 * initialisation.
 */
abstract class KanaCharConverter {
    /**
     * Returns null for null input and an empty string for empty input. Each char is handled on its
     * own, so a surrogate pair is converted as two separate chars. Example: 'パ' maps to 0x8370,
     * then to row/cell 0x2551, then to 0xdfca, and is emitted as the two chars 0xca, 0xdf.
     */
    static String convert(String text) {
        if (text == null) return null;
        StringBuilder result = new StringBuilder();
        for (char ch : text.toCharArray()) {
            try {
                // The loop variable is replaced by its MS932 code, so toBytes never sees the
                // original Unicode value.
                ch = mapFullWidthChar(ch);
            } catch (UnsupportedEncodingException e) {
                // If the MS932 charset is missing, the whole conversion is abandoned with null
                // rather than skipping this char.
                LogHelper.logWarningTagged(logTag, e.getMessage());
                return null;
            }
            char[] bytes = toBytes(ch);
            // null means this char's code resolved to 0xffff; the partial result built so far is
            // discarded.
            if (bytes == null) return null;
            // Appends one or two chars, each holding a byte value in 0x00..0xff.
            result.append(bytes);
        }
        return result.toString();
    }


    /**
     * Turns one MS932 code into output chars, with the low byte first. Codes rejected by
     * needsConversion are emitted as they are, so 0x0041 and 0x00b1 pass straight through. Other
     * codes are looked up in overrideCodes, or else go through jisToSjis and then toShiftJisCode.
     * The resulting packed value has high half 0x20 for a single byte, or 0xde/0xdf for a kana
     * followed by its voicing mark; 0xdeb6 becomes 0xb6, 0xde.
     */
    private static char[] toBytes(char ch) {
        if (!needsConversion(ch)) return new char[]{ch};
        // overrideCodes is keyed by the MS932 code itself, before the row/cell step; 0x8160 gives
        // 0x207e and so the single byte 0x7e.
        char code = overrideCodes.containsKey(ch) ?
                (Character) overrideCodes.get(ch) :
                KanaCharConverter.toShiftJisCode(jisToSjis(ch));
        // 0xffff is the not-found value returned by every lookup method below.
        if (code == 0xffff) return null;
        // A high byte of 0x20 marks a single-byte code.
        if ((code & 0xff00) == 0x2000)
            return new char[]{(char)(code & 0xff)};
        else
            return new char[]{
                (char)(code & 0xff),
                (char)((code >> 8) & 0xff)
            };
    }

    /**
     * Maps a row/cell pair (row in the high byte, cell in the low byte) to a packed output value.
     * symbolCodes is checked first for four exact pairs; for example, 0x2574 gives 0xdeb3, emitted
     * as 0xb3, 0xde. Row 0x21 may use asciiKeyMap, while rows 0x24 and 0x25 skip it. Every other
     * row goes to lookupHashCode, which accepts only row 0x23.
     */
    private static char toShiftJisCode(char jisCode) {
        if (symbolCodes.containsKey(jisCode)) return (Character) symbolCodes.get(jisCode);
        char high = (char)((jisCode >> 8) & 0xff);
        char low  = (char)(jisCode & 0xff);
        switch (high) {
            case 0x21:
                return lookupSpecialCode(low, false);
            case 0x24:
            case 0x25:
                return lookupSpecialCode(low, true);
        }
        return lookupHashCode(high, low);
    }

    /**
     * Converts a double-byte MS932 code into a row/cell pair. For 0x8341, the lead 0x83 gives
     * (131-113)*2+1 = 37 = 0x25 and the trail 0x41 gives 65-31 = 34 = 0x22, so the result is
     * 0x2522.
     */
    private static char jisToSjis(char jisCode) {
        // Hiragana codes are moved onto the matching katakana codes.
        if (0x829f <= jisCode && jisCode <= 0x82f1) {
            // Below 0x82de the shift is 0xa1 (0x82a0 becomes 0x8341). From 0x82de it is 0xa2
            // (0x82de becomes 0x8380), which steps over 0x837f, a code mapFullWidthChar never
            // returns for katakana.
            jisCode += (jisCode < 0x82de) ? 0x0a1 : 0xa2;
        }
        char x = (char)(jisCode & 0xff);
        char y = (char)((jisCode >> 8) & 0xff);
        // Lead bytes up to 0x9f and from 0xa0 up use different offsets so both ranges land on
        // consecutive rows: 0x81 gives 16 and 0xe0 gives 47.
        char s1 = (y > 0x9f) ? (char)(y - 177) : (char)(y - 113);
        // Doubling and adding one gives the odd row of each pair: 16 becomes 0x21 and 47 becomes
        // 0x5f.
        s1 <<= 1;
        s1 += 1;
        char s2;
        // Trail bytes above 0x7f are lowered by one so 0x40..0x7e and 0x80..0xfc form one unbroken
        // run; 0x7e and 0x80 become cells 0x5f and 0x60.
        if (x > 127) x--;
        // Trail bytes from 0x9f on belong to the next, even row: 0x9f becomes 0x9e, giving cell
        // 158-125 = 33 = 0x21 and the row plus one.
        if (x >= 0x9e) {
            s2 = (char)(x - 125);
            s1++;
        } else {
            s2 = (char)(x - 31);
        }
        // Packs the row into the high byte and the cell into the low byte, the form toShiftJisCode
        // splits again.
        return (char)((s1 << 8) + s2);
    }

    /**
     * Tries the maps in a fixed order and returns the first hit, so a key in an earlier map hides
     * the later ones. Cell '!' gives a space from asciiKeyMap in row 0x21, but 0x20a7 from
     * asciiToTwoByteMap in rows 0x24 and 0x25, where asciiKeyMap is skipped.
     */
    private static char lookupSpecialCode(char lowByte, boolean fullWidthOnly) {
        if (!fullWidthOnly && asciiKeyMap.containsKey(lowByte)) {
            return combine((char)0x20, (Character) asciiKeyMap.get(lowByte));
        }
        // One half-width byte: cell 0x22 (from 0x8341) gives 0x20b1, so the byte 0xb1.
        if (asciiToTwoByteMap.containsKey(lowByte)) {
            return combine((char)0x20, (Character) asciiToTwoByteMap.get(lowByte));
        }
        // A voiced kana: cell 0x2c (from 0x834b) gives 0xdeb6, which toBytes emits as 0xb6 then
        // 0xde.
        if (halfKanaMap.containsKey(lowByte)) {
            return combine((char)0xde, (Character) halfKanaMap.get(lowByte));
        }
        // A semi-voiced kana: cell 0x51 (from 0x8370) gives 0xdfca, emitted as 0xca then 0xdf.
        if (halfKanaTailMap.containsKey(lowByte)) {
            return combine((char)0xdf, (Character) halfKanaTailMap.get(lowByte));
        }
        // The cell is in none of the maps, which fails the whole conversion.
        return (char)0xffff;
    }

    /**
     * Accepts only row 0x23, and only cells equal to ASCII digits or letters; the cell itself
     * becomes the single byte. So 0x824f becomes 0x2330 and then '0', and 0x8281 becomes 0x2361
     * and then 'a'.
     */
    private static char lookupHashCode(char high, char low) {
        if (high == 0x23) {
            if (0x30 <= low && low <= 0x39) return combine((char)0x20, low);
            if (0x41 <= low && low <= 0x5a) return combine((char)0x20, low);
            if (0x61 <= low && low <= 0x7a) return combine((char)0x20, low);
        }
        return (char)0xffff;
    }

    /**
     * False only for 0x00..0x7f and 0xa0..0xdf, the single-byte values that pass through
     * untouched. Every value of 0x100 or more, and so every packed two-byte code, returns true.
     */
    private static boolean needsConversion(char ch) {
        return (0x80 <= ch && ch <= 0x9f) || 0xe0 <= ch;
    }

    /**
     * high goes into bits 8..15; low must fit in eight bits or it spills into the high half. Every
     * caller passes a map value or a cell byte.
     */
    private static char combine(char high, char low) {
        return (char)((high << 8) + low);
    }

    /**
     * Returns the MS932 code of ch, packed as in msCodeSum. The switch fixes the codes for
     * hiragana, katakana, U+309B, U+309C, U+30FB, a few full-width symbols, and full-width digits
     * and letters; every other char goes to the encoder through the default branch.
     */
    private static char mapFullWidthChar(char ch) throws UnsupportedEncodingException {
        switch (ch) {
            case 'ぁ':
                return (char)0x829f;
            case 'あ':
                return (char)0x82a0;
            case 'ぃ':
                return (char)0x82a1;
            case 'い':
                return (char)0x82a2;
            case 'ぅ':
                return (char)0x82a3;
            case 'う':
                return (char)0x82a4;
            case 'ぇ':
                return (char)0x82a5;
            case 'え':
                return (char)0x82a6;
            case 'ぉ':
                return (char)0x82a7;
            case 'お':
                return (char)0x82a8;
            case 'か':
                return (char)0x82a9;
            case 'が':
                return (char)0x82aa;
            case 'き':
                return (char)0x82ab;
            case 'ぎ':
                return (char)0x82ac;
            case 'く':
                return (char)0x82ad;
            case 'ぐ':
                return (char)0x82ae;
            case 'け':
                return (char)0x82af;
            case 'げ':
                return (char)0x82b0;
            case 'こ':
                return (char)0x82b1;
            case 'ご':
                return (char)0x82b2;
            case 'さ':
                return (char)0x82b3;
            case 'ざ':
                return (char)0x82b4;
            case 'し':
                return (char)0x82b5;
            case 'じ':
                return (char)0x82b6;
            case 'す':
                return (char)0x82b7;
            case 'ず':
                return (char)0x82b8;
            case 'せ':
                return (char)0x82b9;
            case 'ぜ':
                return (char)0x82ba;
            case 'そ':
                return (char)0x82bb;
            case 'ぞ':
                return (char)0x82bc;
            case 'た':
                return (char)0x82bd;
            case 'だ':
                return (char)0x82be;
            case 'ち':
                return (char)0x82bf;
            case 'ぢ':
                return (char)0x82c0;
            case 'っ':
                return (char)0x82c1;
            case 'つ':
                return (char)0x82c2;
            case 'づ':
                return (char)0x82c3;
            case 'て':
                return (char)0x82c4;
            case 'で':
                return (char)0x82c5;
            case 'と':
                return (char)0x82c6;
            case 'ど':
                return (char)0x82c7;
            case 'な':
                return (char)0x82c8;
            case 'に':
                return (char)0x82c9;
            case 'ぬ':
                return (char)0x82ca;
            case 'ね':
                return (char)0x82cb;
            case 'の':
                return (char)0x82cc;
            case 'は':
                return (char)0x82cd;
            case 'ば':
                return (char)0x82ce;
            case 'ぱ':
                return (char)0x82cf;
            case 'ひ':
                return (char)0x82d0;
            case 'び':
                return (char)0x82d1;
            case 'ぴ':
                return (char)0x82d2;
            case 'ふ':
                return (char)0x82d3;
            case 'ぶ':
                return (char)0x82d4;
            case 'ぷ':
                return (char)0x82d5;
            case 'へ':
                return (char)0x82d6;
            case 'べ':
                return (char)0x82d7;
            case 'ぺ':
                return (char)0x82d8;
            case 'ほ':
                return (char)0x82d9;
            case 'ぼ':
                return (char)0x82da;
            case 'ぽ':
                return (char)0x82db;
            case 'ま':
                return (char)0x82dc;
            case 'み':
                return (char)0x82dd;
            case 'む':
                return (char)0x82de;
            case 'め':
                return (char)0x82df;
            case 'も':
                return (char)0x82e0;
            case 'ゃ':
                return (char)0x82e1;
            case 'や':
                return (char)0x82e2;
            case 'ゅ':
                return (char)0x82e3;
            case 'ゆ':
                return (char)0x82e4;
            case 'ょ':
                return (char)0x82e5;
            case 'よ':
                return (char)0x82e6;
            case 'ら':
                return (char)0x82e7;
            case 'り':
                return (char)0x82e8;
            case 'る':
                return (char)0x82e9;
            case 'れ':
                return (char)0x82ea;
            case 'ろ':
                return (char)0x82eb;
            case 'ゎ':
                return (char)0x82ec;
            case 'わ':
                return (char)0x82ed;
            case 'ゐ':
                return (char)0x82ee;
            case 'ゑ':
                return (char)0x82ef;
            case 'を':
                return (char)0x82f0;
            case 'ん':
                return (char)0x82f1;
            case 'ァ':
                return (char)0x8340;
            case 'ア':
                return (char)0x8341;
            case 'ィ':
                return (char)0x8342;
            case 'イ':
                return (char)0x8343;
            case 'ゥ':
                return (char)0x8344;
            case 'ウ':
                return (char)0x8345;
            case 'ェ':
                return (char)0x8346;
            case 'エ':
                return (char)0x8347;
            case 'ォ':
                return (char)0x8348;
            case 'オ':
                return (char)0x8349;
            case 'カ':
                return (char)0x834a;
            case 'ガ':
                return (char)0x834b;
            case 'キ':
                return (char)0x834c;
            case 'ギ':
                return (char)0x834d;
            case 'ク':
                return (char)0x834e;
            case 'グ':
                return (char)0x834f;
            case 'ケ':
                return (char)0x8350;
            case 'ゲ':
                return (char)0x8351;
            case 'コ':
                return (char)0x8352;
            case 'ゴ':
                return (char)0x8353;
            case 'サ':
                return (char)0x8354;
            case 'ザ':
                return (char)0x8355;
            case 'シ':
                return (char)0x8356;
            case 'ジ':
                return (char)0x8357;
            case 'ス':
                return (char)0x8358;
            case 'ズ':
                return (char)0x8359;
            case 'セ':
                return (char)0x835a;
            case 'ゼ':
                return (char)0x835b;
            case 'ソ':
                return (char)0x835c;
            case 'ゾ':
                return (char)0x835d;
            case 'タ':
                return (char)0x835e;
            case 'ダ':
                return (char)0x835f;
            case 'チ':
                return (char)0x8360;
            case 'ヂ':
                return (char)0x8361;
            case 'ッ':
                return (char)0x8362;
            case 'ツ':
                return (char)0x8363;
            case 'ヅ':
                return (char)0x8364;
            case 'テ':
                return (char)0x8365;
            case 'デ':
                return (char)0x8366;
            case 'ト':
                return (char)0x8367;
            case 'ド':
                return (char)0x8368;
            case 'ナ':
                return (char)0x8369;
            case 'ニ':
                return (char)0x836a;
            case 'ヌ':
                return (char)0x836b;
            case 'ネ':
                return (char)0x836c;
            case 'ノ':
                return (char)0x836d;
            case 'ハ':
                return (char)0x836e;
            case 'バ':
                return (char)0x836f;
            case 'パ':
                return (char)0x8370;
            case 'ヒ':
                return (char)0x8371;
            case 'ビ':
                return (char)0x8372;
            case 'ピ':
                return (char)0x8373;
            case 'フ':
                return (char)0x8374;
            case 'ブ':
                return (char)0x8375;
            case 'プ':
                return (char)0x8376;
            case 'ヘ':
                return (char)0x8377;
            case 'ベ':
                return (char)0x8378;
            case 'ペ':
                return (char)0x8379;
            case 'ホ':
                return (char)0x837a;
            case 'ボ':
                return (char)0x837b;
            case 'ポ':
                return (char)0x837c;
            case 'マ':
                return (char)0x837d;
            case 'ミ':
                return (char)0x837e;
            // ミ is 0x837e and ム is 0x8380, so 0x837f is skipped here as it is in the hiragana
            // shift in jisToSjis.
            case 'ム':
                return (char)0x8380;
            case 'メ':
                return (char)0x8381;
            case 'モ':
                return (char)0x8382;
            case 'ャ':
                return (char)0x8383;
            case 'ヤ':
                return (char)0x8384;
            case 'ュ':
                return (char)0x8385;
            case 'ユ':
                return (char)0x8386;
            case 'ョ':
                return (char)0x8387;
            case 'ヨ':
                return (char)0x8388;
            case 'ラ':
                return (char)0x8389;
            case 'リ':
                return (char)0x838a;
            case 'ル':
                return (char)0x838b;
            case 'レ':
                return (char)0x838c;
            case 'ロ':
                return (char)0x838d;
            case 'ヮ':
                return (char)0x838e;
            case 'ワ':
                return (char)0x838f;
            case 'ヰ':
                return (char)0x8390;
            case 'ヱ':
                return (char)0x8391;
            case 'ヲ':
                return (char)0x8392;
            case 'ン':
                return (char)0x8393;
            case 'ヴ':
                return (char)0x8394;
            case 'ヵ':
                return (char)0x8395;
            case 'ヶ':
                return (char)0x8396;
            case '\u309b':
                return (char)0x814a;
            case '\u309c':
                return (char)0x814b;
            case '\u30fb':
                return (char)0x8145;
            case '＋':
                return (char)0x817b;
            case '＃':
                return (char)0x8194;
            case '＆':
                return (char)0x8195;
            case '＊':
                return (char)0x8196;
            case '：':
                return (char)0x8146;
            case '；':
                return (char)0x8147;
            case '＝':
                return (char)0x8181;
            case '＞':
                return (char)0x8184;
            case '／':
                return (char)0x815e;
            case '０':
                return (char)0x824f;
            case '１':
                return (char)0x8250;
            case '２':
                return (char)0x8251;
            case '３':
                return (char)0x8252;
            case '４':
                return (char)0x8253;
            case '５':
                return (char)0x8254;
            case '６':
                return (char)0x8255;
            case '７':
                return (char)0x8256;
            case '８':
                return (char)0x8257;
            case '９':
                return (char)0x8258;
            case 'Ａ':
                return (char)0x8260;
            case 'Ｂ':
                return (char)0x8261;
            case 'Ｃ':
                return (char)0x8262;
            case 'Ｄ':
                return (char)0x8263;
            case 'Ｅ':
                return (char)0x8264;
            case 'Ｆ':
                return (char)0x8265;
            case 'Ｇ':
                return (char)0x8266;
            case 'Ｈ':
                return (char)0x8267;
            case 'Ｉ':
                return (char)0x8268;
            case 'Ｊ':
                return (char)0x8269;
            case 'Ｋ':
                return (char)0x826a;
            case 'Ｌ':
                return (char)0x826b;
            case 'Ｍ':
                return (char)0x826c;
            case 'Ｎ':
                return (char)0x826d;
            case 'Ｏ':
                return (char)0x826e;
            case 'Ｐ':
                return (char)0x826f;
            case 'Ｑ':
                return (char)0x8270;
            case 'Ｒ':
                return (char)0x8271;
            case 'Ｓ':
                return (char)0x8272;
            case 'Ｔ':
                return (char)0x8273;
            case 'Ｕ':
                return (char)0x8274;
            case 'Ｖ':
                return (char)0x8275;
            case 'Ｗ':
                return (char)0x8276;
            case 'Ｘ':
                return (char)0x8277;
            case 'Ｙ':
                return (char)0x8278;
            case 'Ｚ':
                return (char)0x8279;
            case 'ａ':
                return (char)0x8281;
            case 'ｂ':
                return (char)0x8282;
            case 'ｃ':
                return (char)0x8283;
            case 'ｄ':
                return (char)0x8284;
            case 'ｅ':
                return (char)0x8285;
            case 'ｆ':
                return (char)0x8286;
            case 'ｇ':
                return (char)0x8287;
            case 'ｈ':
                return (char)0x8288;
            case 'ｉ':
                return (char)0x8289;
            case 'ｊ':
                return (char)0x828a;
            case 'ｋ':
                return (char)0x828b;
            case 'ｌ':
                return (char)0x828c;
            case 'ｍ':
                return (char)0x828d;
            case 'ｎ':
                return (char)0x828e;
            case 'ｏ':
                return (char)0x828f;
            case 'ｐ':
                return (char)0x8290;
            case 'ｑ':
                return (char)0x8291;
            case 'ｒ':
                return (char)0x8292;
            case 'ｓ':
                return (char)0x8293;
            case 'ｔ':
                return (char)0x8294;
            case 'ｕ':
                return (char)0x8295;
            case 'ｖ':
                return (char)0x8296;
            case 'ｗ':
                return (char)0x8297;
            case 'ｘ':
                return (char)0x8298;
            case 'ｙ':
                return (char)0x8299;
            case 'ｚ':
                return (char)0x829a;
            default:
                // Any char not listed, including plain ASCII, is encoded; 'A' gives 0x0041, which
                // toBytes passes through.
                return msCodeSum(String.valueOf(ch));
        }
    }

    /**
     * Packs the MS932 bytes into one char, with the first byte in the high half and later bytes
     * added into the low half. The bytes 0x83, 0x41 give 0x8341. A one-byte char such as 'A' gives
     * 0x0041, not 0x4100. char arithmetic wraps modulo 0x10000.
     */
    private static char msCodeSum(String s) throws UnsupportedEncodingException {
        // getBytes(String) throws UnsupportedEncodingException when the runtime has no MS932
        // charset; convert handles that by logging and returning null.
        byte[] bytes = s.getBytes("MS932");
        char first = 0;
        for(int i = 0; i < bytes.length; i++) {
            char lower = (char)(bytes[i] & 0xff);
            first += (i == 0 && bytes.length > 1) ? (lower << 8) : lower;
        }
        return first;
    }

    /**
     * Keyed by the MS932 code before the row/cell step and checked ahead of toShiftJisCode. Like
     * the other maps it is a raw Map of Character keys and values, hence the casts at each lookup.
     */
    private static final Map overrideCodes = new HashMap() {{
        put('\u8160', '\u207e');
    }};

    /**
     * Keyed by row/cell pairs and checked before the row switch, so these four pairs bypass the
     * per-row maps. 0x212b and 0x212c give the single bytes 0xde and 0xdf, and 0x213c gives 0xb0.
     */
    private static final Map symbolCodes = new HashMap() {{
        put('\u212b', '\u20de');
        put('\u212c', '\u20df');
        put('\u2574', '\udeb3');
        put('\u213c', '\u20b0');
    }};

    /**
     * Consulted only for row 0x21. It maps a cell to a byte placed under high half 0x20; for
     * example, cell '\\' (from 0x817b) gives '+'.
     */
    private static final Map asciiKeyMap = new HashMap() {{
        put('!', ' ');
        put('*', '!');
        put('I', '"');
        put('t', '#');
        put('p', '$');
        put('s', '%');
        put('u', '&');
        put('G', '\'');
        put('J', '(');
        put('K', ')');
        put('v', '*');
        put('\\', '+');
        put('$', ',');
        put(']', '-');
        put('%', '.');
        put('?', '/');
        put('\'', ':');
        put('(', ';');
        put('c', '<');
        put('a', '=');
        put('d', '>');
        put(')', '?');
        put('w', '@');
        put('N', '[');
        put('o', '\\');
        put('O', ']');
        put('0', '^');
        put('2', '_');
        put('.', '`');
        put('P', '{');
        put('C', '|');
        put('Q', '}');
        put('1', '~');
        put('#', '\u00a1');
        put('V', '\u00a2');
        put('W', '\u00a3');
        put('\"', '\u00a4');
        put('&', '\u00a5');
        put('+', '\u00de');
        put(',', '\u00df');
    }};

    /**
     * Used for rows 0x21, 0x24 and 0x25 after asciiKeyMap, and yields single half-width bytes; for
     * example, 'O' (from 0x836e) gives 0xca.
     */
    private static final Map asciiToTwoByteMap = new HashMap() {{
        put('\"', '\u00b1');
        put('$', '\u00b2');
        put('&', '\u00b3');
        put('(', '\u00b4');
        put('*', '\u00b5');
        put('+', '\u00b6');
        put('-', '\u00b7');
        put('/', '\u00b8');
        put('1', '\u00b9');
        put('3', '\u00ba');
        put('5', '\u00bb');
        put('7', '\u00bc');
        put('9', '\u00bd');
        put(';', '\u00be');
        put('=', '\u00bf');
        put('?', '\u00c0');
        put('A', '\u00c1');
        put('D', '\u00c2');
        put('F', '\u00c3');
        put('H', '\u00c4');
        put('J', '\u00c5');
        put('K', '\u00c6');
        put('L', '\u00c7');
        put('M', '\u00c8');
        put('N', '\u00c9');
        put('O', '\u00ca');
        put('R', '\u00cb');
        put('U', '\u00cc');
        put('X', '\u00cd');
        put('[', '\u00ce');
        put('^', '\u00cf');
        put('_', '\u00d0');
        put('`', '\u00d1');
        put('a', '\u00d2');
        put('b', '\u00d3');
        put('d', '\u00d4');
        put('f', '\u00d5');
        put('h', '\u00d6');
        put('i', '\u00d7');
        put('j', '\u00d8');
        put('k', '\u00d9');
        put('l', '\u00da');
        put('m', '\u00db');
        put('o', '\u00dc');
        put('s', '\u00dd');
        put('r', '\u00a6');
        put('!', '\u00a7');
        put('#', '\u00a8');
        put('%', '\u00a9');
        put('\'', '\u00aa');
        put(')', '\u00ab');
        put('c', '\u00ac');
        put('e', '\u00ad');
        put('g', '\u00ae');
        put('C', '\u00af');
        put('p', '\u00e0');
        put('q', '\u00e1');
        put('u', '\u00e2');
        put('v', '\u00e3');
        put('n', '\u00e4');
    }};

    /**
     * Cells whose output is the base byte followed by 0xde; for example, 'P' (from 0x836f) gives
     * 0xca, 0xde. None of its keys appear in asciiToTwoByteMap, which is checked first and would
     * hide them.
     */
    private static final Map halfKanaMap = new HashMap() {{
        put('t', '\u00b3');
        put(',', '\u00b6');
        put('.', '\u00b7');
        put('0', '\u00b8');
        put('2', '\u00b9');
        put('4', '\u00ba');
        put('6', '\u00bb');
        put('8', '\u00bc');
        put(':', '\u00bd');
        put('<', '\u00be');
        put('>', '\u00bf');
        put('@', '\u00c0');
        put('B', '\u00c1');
        put('E', '\u00c2');
        put('G', '\u00c3');
        put('I', '\u00c4');
        put('P', '\u00ca');
        put('S', '\u00cb');
        put('V', '\u00cc');
        put('Y', '\u00cd');
        put('\\', '\u00ce');
    }};

    /**
     * Checked last; cells whose output is the base byte followed by 0xdf, such as 'Q' from 0x8370
     * giving 0xca, 0xdf. Its keys appear in neither asciiToTwoByteMap nor halfKanaMap.
     */
    private static final Map halfKanaTailMap = new HashMap() {{
        put('Q', '\u00ca');
        put('T', '\u00cb');
        put('W', '\u00cc');
        put('Z', '\u00cd');
        put(']', '\u00ce');
    }};

    /**
     * Tag passed to LogHelper when the MS932 encoding is unavailable.
     */
    private static final String logTag = "f";
}
