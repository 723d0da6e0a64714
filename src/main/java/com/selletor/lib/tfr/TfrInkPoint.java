package com.selletor.lib.tfr;

/**
 * 座標構造体定義クラス
 */
public class TfrInkPoint {
    /** x座標 */
    public int x;
    /** y座標 */
    public int y;
}
