/*
 * Builds two lookup tables between a part-of-speech code and its position in a display-order name
 * list from resources, turning each name into a code with PartOfSpeechMap.getPartOfSpeechIndex.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Context;
import android.util.SparseIntArray;

import com.welralin.atokmobile2.pv.service.R;

/**
 * 品詞(標準)の表示順番 ATOK本体(PC版)の対応を保持・取得する
 */
class PartOfSpeechDisplayOrder {

	/** 表示順として選択した時に必要な品詞IDを格納 */
	private SparseIntArray codeByDisplayIndex = new SparseIntArray();

	/** 品詞IDをもとに表示順を取得するための値を格納 */
	private SparseIntArray displayIndexByCode = new SparseIntArray();

	/** コンストラクタ */
	PartOfSpeechDisplayOrder(Context context) {
		String[] names = context.getResources().getStringArray(R.array.part_of_speech_pc_atok_win_display_order);
		int idx = 0;
		for(String name : names) {
			int code = PartOfSpeechMap.getPartOfSpeechIndex(context, name);
			if(code != -1) {
				displayIndexByCode.put(code, idx);
				codeByDisplayIndex.put(idx, code);
			}
			// idx advances for every name, even one with no code, so positions match the array and
			// a skipped name leaves a gap.
			++idx;
		}
	}

	/**
	 * 指定された表示順を持つ品詞のIDを取得
	 *
	 * @param idx 表示順
	 * @return 品詞ID
	 */
	int getCodeByDisplayIndex(int idx) {
		// SparseIntArray returns 0 for a missing key, so a gap or an out-of-range value yields 0,
		// not -1.
		return codeByDisplayIndex.get(idx);
	}

	/**
	 * 指定された品詞IDの表示順を取得
	 *
	 * @param code 品詞ID
	 * @return 表示順
	 */
	int getDisplayIndexByCode(int code) {
		return displayIndexByCode.get(code);
	}
}
