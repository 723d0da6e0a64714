package com.selletor.lib.tfr;

/**
 * 認識ＡＰＩライブラリの認識パラメータ定義のJAVAラッパーです。<br>
 * 
 * <b>　【使い方】</b><br>
 *         認識パラメータの属性値を代入して使用します。
 * 
 */
public class TfrRecParameter {
	/*
	 * Ｘ枠座標設定<br>
	 * 枠無しの場合は-1<br>
	 * (注意)枠はデフォルト指定されており、無効の場合は０を指定する。GetParamで現在の枠座標が取れる。
	 */
	public int waku_xo;
	/*
	 * Ｙ枠座標設定<br>
	 * 枠無しの場合は-1<br>
	 * (注意)枠はデフォルト指定されており、無効の場合は０を指定する。GetParamで現在の枠座標が取れる。
	 */
	public int waku_yo;
	/*
	 * 枠の横方向サイズ (枠無しの場合は0)
	 */
	public int waku_yoko;
	/*
	 * 枠の縦方向サイズ (枠無しの場合は0)
	 */
	public int waku_tate;
	/*
	 * 第一画の種類 1:1画目がオーバーライド
	 */
	public short pre_flag;
	/*
	 * 第一画のコード wPre_flag =1 の時に有効
	 */
	public char pre_code;
}
