/*
 * Maps part-of-speech names from two resource arrays to numeric codes. Each lookup fills a static
 * cache on first use and then serves from it: the name array, a name-to-position map, and two
 * name-to-code maps built from atokCodeTable and wordClassCodeTable. Positions are 1-based, and an
 * unknown name returns -1.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Context;

import com.welralin.atokmobile2.pv.service.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 品詞名と品詞コードの対応を取得する
 */
public abstract class PartOfSpeechMap {
	private static String[] partOfSpeechNames;
	private static Map indexByName;
	private static Map atokCodeByName;
	private static Map wordClassCodeByName;
	/** part_of_speech_pc_atok の並びに対応するコード(-1は対応なし) */
	private static final int[] atokCodeTable = {
		1, 2, 2, 2, 3, 4, 5, 5, 6, 7, 8, 6, 16, 33, 11, 12, 13, 9, 14, 14, 15, 15, 17, 18,
		19, 20, 21, 23, 24, 25, 26, 22, 27, 28, 29, 30, 31, -1, 32, -1, 10, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 10, -1, -1, -1, 10
	};
	/** part_of_speech の並びに対応するコード */
	private static final int[] wordClassCodeTable = {
		1, 3, 5, 6, 8, 9, 10, 11, 18, 41, 15, 16, 17, 19, 21, 13, 23, 24, 25, 26, 27, 32,
		28, 29, 30, 31, 33, 34, 35, 36, 37, 39, 14
	};

	/**
	 * Only this builder is synchronized; the table is read by the name's position, so it must be
	 * at least as long as the name array.
	 */
	private synchronized static Map getAtokCodeMap(Context context) {
		if(atokCodeByName == null) {
			String[] names = getPartOfSpeechNames(context);
			final int size = names.length;
			// Insertion follows the name array; a -1 entry gets no key, so getAtokCode returns -1
			// for that name just as for an unknown one.
			Map map = atokCodeByName = new LinkedHashMap();
			int[] codes = atokCodeTable;
			for(int i = 0; i < size; ++i) {
				String name = names[i];
				int code = codes[i];
				if(code != -1) {
					map.put(name, code);
				}
			}
		}
		return atokCodeByName;
	}

	private static String[] getPartOfSpeechNames(Context context) {
		if(partOfSpeechNames == null) {
			partOfSpeechNames = context.getResources().getStringArray(R.array.part_of_speech_pc_atok);
		}
		return partOfSpeechNames;
	}

	public static String getPartOfSpeechName(Context context, int partOfSpeech) {
		String[] names = getPartOfSpeechNames(context);
		final int size = names.length;
		// Codes are 1-based: 1 returns the first name, while 0, negatives or values past the array
		// length return an empty string.
		if(partOfSpeech >= 1 && partOfSpeech <= size) {
			return names[partOfSpeech - 1];
		}
		return "";
	}

	public static int getPartOfSpeechIndex(Context context, String name) {
		if(indexByName == null) {
			indexByName = new HashMap();
			String[] names = getPartOfSpeechNames(context);
			int counter = 1;
			for(String word : names) {
				// A name that appears twice keeps its later position, since put overwrites.
				indexByName.put(word, counter++);
			}
		}
		Integer result = (Integer)indexByName.get(name);
		return result == null ? -1 : result;
	}

	public static int getAtokCode(String name, Context context) {
		Integer result = (Integer)getAtokCodeMap(context).get(name);
		return result != null ? result : -1;
	}

	static int getWordClassCode(Context c, String word) {
		if(wordClassCodeByName == null) {
			wordClassCodeByName = new HashMap();
			String[] words = c.getResources().getStringArray(R.array.part_of_speech);
			final int size = wordClassCodeTable.length;
			int idx = 1;
			for(String s : words) {
				// Names past the table's length get no entry and so return -1; the table is read
				// at idx - 1 because idx starts at 1.
				if(idx > size) {
					break;
				}
				wordClassCodeByName.put(s, wordClassCodeTable[idx - 1]);
				++idx;
			}
		}
		Integer code = (Integer)wordClassCodeByName.get(word);
		return code == null ? -1 : code;
	}

}
