package com.selletor.lib.tfr;

import java.nio.ByteBuffer;

/**
 * 辞書インターフェース
 */
public interface TfrDictionary {

    /** 辞書タイプ  */
    public static final int DICTIONARY_TYPE_FIXED = 1;

    /** 辞書タイプ  */
    public static final int DICTIONARY_TYPE_BYTEBUFFER = 2;

    /**
     * 辞書種類獲得処理
     * @return 辞書種類
     */
    public int getDictionaryType();

    /**
     *  辞書バッファ参照処理
     * @return 辞書バッファ
     */
    public ByteBuffer getDictionaryBuffer();

    /**
     *  辞書ID参照処理
     * @return 辞書ID
     */
    public int getDictionaryID();

    /**
     *  ライブラリ内辞書番号設定処理
     * @param dicNumber 辞書番号
     */
    public void setDicNumber(int dicNumber);

    /**
     *  ライブラリ内辞書番号参照処理
     * @return ライブラリ内辞書番号
     */
    public int getDicNumber();
}
