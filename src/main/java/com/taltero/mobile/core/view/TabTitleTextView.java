/*
 * A text tab title for a TabWidget that themes its background and text colors and draws separator
 * lines beside unselected tabs. The flags field packs the content state, a right-side-selection
 * mark and the tab's position: left edge, right edge, or middle as 0x1. The position is filled in
 * from the parent on the first draw. The class also carries a word index counter that callers
 * advance with incrementWordIndex and read with getWordIndex.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.atokmobile2.pv.service.R;

public final class TabTitleTextView extends TextView {

	private static final int FLG_EMOJI_YES = 0x00000200;
	private static final int FLG_EMOJI_NO = 0x000000100;
	private static final int FLG_RIGHTEDGE = 0x00000002;
	private static final int FLG_LEFTEDGE = 0x00000004;
	private static final int FLG_RIGHTSELECTING = 0x00000010;

	private int margin;
	protected int focusEdge;
	private Paint paint;
	private int color;
	private int flags;
	private int wordIndex;

	public TabTitleTextView(Context context) {
		super(context);
		initView();
	}

	public TabTitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TabTitleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private boolean hasNoContent() {
		return (flags & FLG_EMOJI_NO) != 0;
	}

	/**
	 * 初期化処理
	 */
	private void initView() {
		paint = new Paint();
		paint.setStrokeWidth(1);
		flags = 0;
		wordIndex = 0;

		// 背景色
		BaseAtokInputMethodService atok = BaseAtokInputMethodService.getInstance();
		KeyboardSettings settings = atok.getInputSettings();
		ThemeColors themeColors = settings.getThemeColors();
		Resources res = atok.getResources();

		// 区切り線の色
		color = themeColors.separatorColor;
		// 区切り線のマージン
		margin = res.getDimensionPixelSize(R.dimen.key_switch_margin);
		// フォーカス枠
		focusEdge = res.getDimensionPixelSize(R.dimen.key_focus_edge);

		StateListDrawable bgDrawable = new StateListDrawable();
		// Order matters: pressed wins, then selected and focused gets the bordered focus fill,
		// other selected states are transparent, and unselected tabs use the tab color.
		bgDrawable.addState(
			new int[] { android.R.attr.state_pressed },
			new ColorDrawable(themeColors.focusColor));
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(themeColors.focusBackgroundColor);
		gd.setStroke(focusEdge, themeColors.focusColor);
		bgDrawable.addState(
			new int[] { android.R.attr.state_selected, android.R.attr.state_focused },
			gd);
		bgDrawable.addState(
			new int[] { android.R.attr.state_selected },
			new ColorDrawable(Color.TRANSPARENT));
		bgDrawable.addState(
			new int[] { -android.R.attr.state_selected },
			new ColorDrawable(themeColors.tabBackgroundColor));
		setBackground(bgDrawable);
		// Text color follows the same precedence: the pressed text color, black when selected, and
		// the tab text color otherwise.
		setTextColor(new ColorStateList(
			new int[][] {
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_selected },
				new int[] { -android.R.attr.state_selected },
			},
			new int[] {
				themeColors.pressedTextColor,
				Color.BLACK,
				themeColors.tabTextColor,
			}));
	}

	private boolean isLeftEdge(){
		return (flags & FLG_LEFTEDGE) != 0;
	}

	private boolean isRightSelecting(){
		return (flags & FLG_RIGHTSELECTING) != 0;
	}

	private boolean isRightEdge(){
		return (flags & FLG_RIGHTEDGE) != 0;
	}

	private int getFlg(){
		// Keeps the content and right-selecting bits; the edge bits are rebuilt from this tab's
		// index in the parent TabWidget.
		int flg = flags & (FLG_EMOJI_YES | FLG_EMOJI_NO | FLG_RIGHTSELECTING);
		TabWidget tabview = (TabWidget)getParent();
		View v = tabview.getChildTabViewAt(0);
		boolean isLeftEdge = v == this;
		if(isLeftEdge){
			flg |= FLG_LEFTEDGE;
		}

		v = tabview.getChildTabViewAt(tabview.getTabCount()-1);
		boolean isRightEdge = v == this;
		if(isRightEdge){
			flg |= FLG_RIGHTEDGE;
		}
		// 0x1 marks a middle tab, so even a tab at neither end has non-zero low three bits and is
		// not recomputed on later draws.
		if(isLeftEdge == false && isRightEdge == false){
			flg |= 0x1;
		}

		return flg;
	}

	public void incrementWordIndex() {
		wordIndex++;
	}

	public int getHasContent() {
		// Returns +1 when content was marked, -1 when only the no-content bit is set, and 0 when
		// setHasContent was never called; the content bit is tested first.
		if ((flags & FLG_EMOJI_YES) != 0) {
			return +1;
		} else if ((flags & FLG_EMOJI_NO) != 0) {
			return -1;
		}
		return 0;
	}

	public int getWordIndex() {
		return wordIndex;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		// タブ取得
		if((flags & 0x7) == 0x0){
			flags = getFlg();
		}

		if (!isSelected()) {
			if (isRightSelecting() == false && isRightEdge() == false) {
				// Moving x in by one keeps the line inside the view, so a 100 px wide tab draws it
				// at x = 99. The right line is skipped for the last tab and whenever the
				// right-selecting flag is set.
				width--;
				paint.setColor(color);
				canvas.drawLine(width, margin, width, height - margin, paint);
			}
			if (isLeftEdge() == false) {
				paint.setColor(color);
				canvas.drawLine(0, margin, 0, height - margin, paint);
			}
			// Tabs flagged as having no content get a fixed overlay color painted over them.
			if (hasNoContent()) {
				canvas.drawColor(0x80000000);
			}
		}
	}

	/**
	 * コンテンツの有無を設定する
	 */
	public void setHasContent(boolean v) {
		if (v) {
			flags = (flags & ~FLG_EMOJI_NO) | FLG_EMOJI_YES;
		} else {
			flags |= FLG_EMOJI_NO;
		}
		this.postInvalidate();
	}

	public void setIsRightSelecting(boolean v) {
		// Takes effect only at the next redraw, which this method does not request.
		if(v){
			flags |= FLG_RIGHTSELECTING;
		}else{
			flags &= ~FLG_RIGHTSELECTING;
		}
	}

}
