/*
 * Wraps a direct ByteBuffer of a requested size as a TfrDictionary of type
 * DICTIONARY_TYPE_BYTEBUFFER. CreateDictionary is the public way to build one, and it reports an
 * allocation failure by returning null instead of throwing. The buffer reference is fixed at
 * construction, while the dictionary number can be changed through setDicNumber.
 */
package com.selletor.lib.tfr;

import java.nio.ByteBuffer;

/**
 * ByteBufferからロードされる辞書クラス
 */
public class TfrDirectBufferDictionary implements TfrDictionary {
    // 辞書バッファ
    protected final ByteBuffer m_dictionaryBuffer;
    // ライブラリ内辞書番号
    protected int m_dicNumber = 0;

    /**
     * This constructor leaves the buffer null, so getDictionaryBuffer returns null for instances
     * built this way.
     */
    protected TfrDirectBufferDictionary() {
        m_dictionaryBuffer = null;
        return;
    }

    protected TfrDirectBufferDictionary(int size) {
        m_dictionaryBuffer = ByteBuffer.allocateDirect(size);
        return;
    }

    /**
     * 辞書オブジェクト生成
     * @param size バッファ確保サイズ
     * @return 構築されたDirectBufferDictionary
     */
    public static TfrDirectBufferDictionary CreateDictionary(int size) {
        TfrDirectBufferDictionary result = null;
        try {
            // A negative size makes allocateDirect throw IllegalArgumentException, and exhausted
            // direct memory throws OutOfMemoryError; both end in a null result that callers must
            // check.
            result = new TfrDirectBufferDictionary(size);
        } catch (Exception e) {
            result = null;
        } catch (OutOfMemoryError e) { // ByteBuffer.allocateDirect確保時にメモリが不足した場合
            result = null;
        }
        return result;
    }

    @Override
    public int getDictionaryType() {
        return TfrDictionary.DICTIONARY_TYPE_BYTEBUFFER;
    }

    @Override
    public ByteBuffer getDictionaryBuffer() {
        return m_dictionaryBuffer;
    }

    @Override
    public int getDictionaryID() {
        // Buffer dictionaries always report ID 0.
        return 0;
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
