/*
 * Turns a display mode, a font level and a theme into the values used to draw candidates. The
 * constructor picks the background and recommendation colors by mode and derives a half-opacity
 * version of the theme's normal text color. It then calls loadFontSizes, which sets the two text
 * sizes and the row height for the font level. loadFontSizes is public and rewrites those three
 * public fields from whatever Resources it is given, so it can be called again later.
 */
package com.welralin.candidateview2;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

/**
 * 候補表示の外見・スタイルに関する設定情報。
 */
public final class CandidateStyle {

    /**
     * Row heights chosen by loadFontSizes. Levels 4 and 5 share ultraHeight.
     */
    private final int smallHeight = 22;

    private final int normalHeight = 26;

    private final int bigHeight = 30;

    private final int ultraHeight = 36;

    // 候補リストの背景
    public final int backgroundDrawable;

    // あなたのためのリコメンドの背景
    public final int recommendedDrawable;

    // 通常時文字色の不透明度を半分にした色
    public final int dimmedColor;

    public float normalTextSize;

    public float largeTextSize;

    public int itemHeight;

    // 文字サイズの段階
    private final int fontLevel;

    public final CandidateTheme theme;

    public CandidateStyle(final Context context, final Resources res, final int mode, final int fontLevel, final CandidateTheme theme) {
        this.theme = theme;
        this.fontLevel = fontLevel;
        // Only mode 1 uses the first background color; every other mode uses the type2 color. The
        // recommended color is the same in both branches.
        if (mode == 1) {
            this.backgroundDrawable = ContextCompat.getColor(context, com.welralin.atokmobile2.pv.service.R.color.candidate_background);
            this.recommendedDrawable = ContextCompat.getColor(context, com.welralin.atokmobile2.pv.service.R.color.candidate_recommended);
        } else {
            this.backgroundDrawable = ContextCompat.getColor(context, com.welralin.atokmobile2.pv.service.R.color.candidate_background_type2);
            this.recommendedDrawable = ContextCompat.getColor(context, com.welralin.atokmobile2.pv.service.R.color.candidate_recommended);
        }
        // Keeps the RGB bits and halves the alpha, rounding down. For example, alpha 0xFF becomes
        // 255*5/10 = 127, which is 0x7F.
        int color = theme.normalTextColor;
        int alpha = (color >> 24 & 0xff) * 5 / 10;
        this.dimmedColor = color & 0xffffff | alpha << 24;

        // Runs last because it needs fontLevel, which is assigned above.
        this.loadFontSizes(res);
    }

    /**
     * Sizes come from getDimensionPixelSize, which gives whole pixels, stored here as floats. Each
     * level pairs a normal size with a large size that is the same or one step bigger.
     */
    public void loadFontSizes(final Resources res) {
        switch (this.fontLevel) {
            case 1:
                this.normalTextSize = res.getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.candidate_font_height_small);
                this.largeTextSize = res.getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.candidate_font_height_normal);
                this.itemHeight = this.smallHeight;
                break;
            case 2:
                this.normalTextSize = res.getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.candidate_font_height_normal);
                this.largeTextSize = res.getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.candidate_font_height_big);
                this.itemHeight = this.normalHeight;
                break;
            case 3:
                this.normalTextSize = res.getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.candidate_font_height_big);
                this.largeTextSize = res.getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.candidate_font_height_big);
                this.itemHeight = this.bigHeight;
                break;
            case 4:
                this.normalTextSize = res.getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.candidate_font_height_king);
                this.largeTextSize = res.getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.candidate_font_height_king);
                this.itemHeight = this.ultraHeight;
                break;
            case 5:
                this.normalTextSize = res.getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.candidate_font_height_ultra);
                this.largeTextSize = res.getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.candidate_font_height_ultra);
                this.itemHeight = this.ultraHeight;
                break;
            // Any level outside 1 to 5 gets the same values as level 2.
            default:
                this.normalTextSize = res.getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.candidate_font_height_normal);
                this.largeTextSize = res.getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.candidate_font_height_big);
                this.itemHeight = this.normalHeight;
                break;
        }
    }
}
