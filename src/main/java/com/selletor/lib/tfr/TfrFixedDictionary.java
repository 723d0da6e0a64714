/*
 * Describes a built-in dictionary by a numeric ID only: it reports DICTIONARY_TYPE_FIXED, has no
 * buffer, and carries a dictionary number set through setDicNumber. CreateDictionary wraps the
 * given ID without checking it against the DIC_ID constants.
 */
package com.selletor.lib.tfr;

import java.nio.ByteBuffer;

/**
 * 固定辞書クラス
 */
public class TfrFixedDictionary implements TfrDictionary {
	/** 辞書ID(作成済み認識辞書) */
	public static final int DIC_ID_RECOG = 1;
	/** 辞書ID(作成済み言語辞書) */
	public static final int DIC_ID_LANG = 2;
	/** 辞書ID(共通内部辞書) */
	public static final int DIC_ID_WORD = 3;

	/** 辞書ID */
	protected final int m_dictionaryID;
	/** ライブラリ内辞書番号 */
	protected int m_dicNumber = 0;

	/**
	 * Leaves the ID at 0, which matches none of the DIC_ID constants.
	 */
	protected TfrFixedDictionary() {
		m_dictionaryID = 0;
	}

	protected TfrFixedDictionary(int id) {
		m_dictionaryID = id;
	}

	/**
	 * 辞書オブジェクト生成
	 * @param id 辞書ID
	 * @return 構築されたFixedDictionary
	 */
	public static TfrFixedDictionary CreateDictionary(int id) {
		TfrFixedDictionary result = new TfrFixedDictionary(id);
		return result;
	}

	@Override
	public int getDictionaryType() {
		return TfrDictionary.DICTIONARY_TYPE_FIXED;
	}

	@Override
	public ByteBuffer getDictionaryBuffer() {
		// The buffer is always null for this type; getDictionaryType returning
		// DICTIONARY_TYPE_FIXED is what distinguishes it from a buffer dictionary.
		return null;
	}

	@Override
	public int getDictionaryID() {
		return m_dictionaryID;
	}

	@Override
	public void setDicNumber(int dicNumber) {
		m_dicNumber = dicNumber;
	}

	@Override
	public int getDicNumber() {
		return m_dicNumber;
	}
}
