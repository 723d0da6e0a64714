/*
 * Holds what one dictionary provider returned: the dictionary bytes, the payload of a split
 * dictionary, and whether the dictionary body is compressed.
 */
package com.taltero.mobile.core.dldic;

/**
 * オプション辞書情報.
 * IDicProviderからオプション辞書を受け取る入れ物.
 *
 */
public final class DictionaryInfo {

    /**
     * 辞書ファイルを読み込んだデータ.
     */
    public final byte[] dictionaryBytes;

    /**
     * 分割辞書のペイロード.
     */
    public final byte[] payloadBytes;

    /**
     * 辞書本体の圧縮がかかっているかどうか.
     */
    public final boolean compressed;

    /**
     * コンストラクタ.
     *
     * @param bytes 辞書ファイルの読み込みデータ
     */
    DictionaryInfo(final byte[] bytes, final byte[] payloadBytes, final boolean compressed) {

		this.dictionaryBytes = bytes;
		this.payloadBytes = payloadBytes;
		this.compressed = compressed;
    }
}
