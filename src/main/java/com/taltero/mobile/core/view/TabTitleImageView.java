/*
 * An image tab title for a TabWidget that paints its background from the theme and draws thin
 * separator lines at its sides. An int bit set holds its state: 0x100 and 0x200 mark no content
 * and content, 0x10 marks a right-side selection, and 0x1, 0x2 and 0x4 mark a middle, right-edge
 * or left-edge position. The position bits are worked out from the parent on the first draw, and
 * onDraw uses the bits to decide which separators and overlay to paint.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.atokmobile2.pv.service.R;

public final class TabTitleImageView extends ImageView {

	private int margin;
	private Paint paint;
	private int color;
	private int flags;

	public TabTitleImageView(Context context) {
		super(context);
		initView();
	}

	public TabTitleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TabTitleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private boolean hasNoContent() {
		return (flags & 0x100) != 0;
	}

	/**
	 * 初期化処理
	 */
	private void initView() {
		paint = new Paint();
		paint.setStrokeWidth(1);
		flags = 0;

		// 背景色
		BaseAtokInputMethodService atok = BaseAtokInputMethodService.getInstance();
		KeyboardSettings settings = atok.getInputSettings();
		ThemeColors themeColors = settings.getThemeColors();
		StateListDrawable bg = new StateListDrawable();
		// States are matched in the order added: unselected uses the tab color, selected with
		// pressed or focused uses the selected color, and any other selected state is transparent.
		bg.addState(
			new int[] { -android.R.attr.state_selected },
			new ColorDrawable(themeColors.tabBackgroundColor));
		bg.addState(
			new int[] { android.R.attr.state_selected, android.R.attr.state_pressed },
			new ColorDrawable(themeColors.tabSelectedColor));
		bg.addState(
			new int[] { android.R.attr.state_selected, android.R.attr.state_focused },
			new ColorDrawable(themeColors.tabSelectedColor));
		bg.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.TRANSPARENT));
		setBackground(bg);

		// 区切り線の色
		color = themeColors.separatorColor;

		// 区切り線のマージン
		Resources res = atok.getResources();
		margin = res.getDimensionPixelSize(R.dimen.key_switch_margin);
	}

	private boolean isLeftEdge(){
		return (flags & 0x4) != 0;
	}

	private boolean isRightSelecting(){
		return (flags & 0x10) != 0;
	}

	private boolean isRightEdge(){
		return (flags & 0x2) != 0;
	}

	private int getFlg(){
		// The mask 0x310 keeps the content and right-selecting bits and drops the position bits,
		// which are recomputed below.
		int flg = flags & 0x310;
		TabWidget tabview = (TabWidget)getParent();
		View v = tabview.getChildTabViewAt(0);
		boolean isLeftEdge = v == this;
		if(isLeftEdge){
			flg |= 0x4;
		}

		// With a single tab, both edge bits are set, and 0x1 is added only for a tab at neither
		// end. The parent must be a TabWidget or the cast fails.
		v = tabview.getChildTabViewAt(tabview.getTabCount()-1);
		boolean isRightEdge = v == this;
		if(isRightEdge){
			flg |= 0x2;
		}
		if(isLeftEdge == false && isRightEdge == false){
			flg |= 0x1;
		}

		return flg;
	}

	public int getHasContent() {
		if ((flags & 0x200) != 0) {
			return +1;
		} else if ((flags & 0x100) != 0) {
			return -1;
		}
		return 0;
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
				paint.setColor(color);
				// Drawn at width - 1 so the one-pixel line falls inside the view, and inset by
				// margin at top and bottom; for a width of 80 the line is at x = 79.
				canvas.drawLine(width - 1, margin, width - 1, height - margin, paint);
			}
			if (isLeftEdge() == false) {
				paint.setColor(color);
				canvas.drawLine(0, margin, 0, height - margin, paint);
			}
			// Tabs marked as having no content get a fixed overlay color across the whole view.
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
			// Marking content clears the no-content bit; postInvalidate schedules a redraw and may
			// be called from a non-UI thread.
			flags = (flags & ~0x100) | 0x200;
		} else {
			flags |= 0x100;
		}
		this.postInvalidate();
	}

	/**
	 * Only changes the flag; it takes effect at the next draw, which this method does not request.
	 */
	public void setIsRightSelecting(boolean v) {
		if(v){
			flags |= 0x10;
		}else{
			flags &= ~0x10;
		}
	}

}
