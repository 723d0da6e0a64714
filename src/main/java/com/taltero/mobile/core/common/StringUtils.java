package com.taltero.mobile.core.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;

/**
 * String Utilities class tools
 */
public abstract class StringUtils {


	/**
	 * Convert Katakana to Hiragana and ASCII characters to full width.
	 * 
	 * @param s
	 * @return
	 */
	public static String toFullWidth(String s) {
		// NFKC runs first, so half-width and compatibility forms reach the ranges below as
		// standard code points.
		String normalized = normalizeNfkc(s);

		StringBuilder sb = new StringBuilder(s.length());
		char[] chars = (normalized != null ? normalized : s).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int c = chars[i];
			// 0x30A2 to 0x30F3 minus 0x60 gives the matching hiragana, so 0x30A2 becomes 0x3042.
			if (0x30A2 <= c && c <= 0x30F3) {
				// convert Katakana to Hiragana
				c -= 0x0060;
			} else if (0x21 <= c && c <= 0x7E) {
				// convert one byte character to double byte
				c += 0xFEE0;
			}
			// 0x21 to 0x7E plus 0xFEE0 gives 0xFF01 to 0xFF5E, so 'A' 0x41 becomes 0xFF21, and
			// space 0x20 is left unchanged.
			sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * NFKC-normalize the string; null when the flag is set.
	 * 
	 * @param s
	 * @return
	 */
	private static String normalizeNfkc(String s) {
		return SystemUtils.isFloatingCandidateDisabled()
            ? null : Normalizer.normalize(s, Normalizer.Form.NFKC);
	}

	/**
	 * The number and return of voiced kana characters is included.
	 * 
	 * @param s
	 * @return
	 */
	public static int countVoicedKana(String s) {
		final int len = s.length();
		String s2 = s.replaceAll("[\u304c\u304e\u3050\u3052\u3054\u3056\u3058\u305a\u305c\u305e\u3060\u3062\u3065\u3067\u3069\u3070\u3073\u3076\u3079\u307c\u3071\u3074\u3077\u307a\u307d\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd]", "");
		// Each listed char counts twice, so 5 chars with 2 listed give 7.
		return len + (len - s2.length());
	}

    /**
     * load text from rawData 
     * 
     * @param context
     * @param resourceId
     * @return
     */
    public static String loadRawText(Context context, int resourceId) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStream is = context.getResources().openRawResource(resourceId);
            reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            String start = "";
            
            // readLine drops the line terminators, so each line gets "\n" and CRLF becomes LF.
            while((start = reader.readLine()) != null){
                sb.append(start);
                sb.append("\n");
            }
        } catch (IOException e) {
            // After an IOException, the text read so far is still returned.
            LogHelper.logWarningWithCause(
                "StringUtils#loadRawText", e.getLocalizedMessage(), e);
        } finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    LogHelper.logWarningWithCause(
                        "StringUtils#loadRawText", e.getLocalizedMessage(), e);
                }
            }
        }
        
        // remove the trailing line break
        int len = sb.length();
        // Only the last appended "\n" is removed: a file "a\n\n" gives "a\n", and an empty
        // resource gives "".
        if(len > 0){
            sb.delete(len - 1,len);
        }
        return sb.toString();
    }

    /**
     * convert a char [] into capitals 1st character only for words
     */
    public static String capitalizeFirst(char[] gs) {
        // gs must hold at least one char, and only ASCII a to z is changed.
        char t = gs[0];
        if(0x61 <= t && t <= 0x7a) {
            gs[0] = (char) (t - 0x20);
        }
        String ret =  new String(gs);
        // This restores the caller's array, so it is unchanged after the call.
        gs[0] = t;
        return ret;
    }// end capitalizeFirst
}
