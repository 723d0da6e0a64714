/*
 * Multi-line text field drawn like ruled paper: a half-transparent line just below each text
 * line's baseline, painted before the text so the rules lie beneath it. Input is capped at 1000
 * chars, and the background is white only in day mode.
 */
package com.taltero.mobile.core.fixedform;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

public class TextArea extends EditText {
	
	public TextArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0x80AAAAFF);
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
		// In night mode, and whenever the mode is undefined, the theme's background is kept.
		if (Configuration.UI_MODE_NIGHT_NO
				== (getResources().getConfiguration().uiMode
						& Configuration.UI_MODE_NIGHT_MASK)) {
			setBackgroundColor(Color.WHITE);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int cnt = getLineCount();
		Rect r = bounds;
		Paint p = paint;
		
		for(int i = 0; i < cnt; i++) {
			// getLineBounds fills r with the line's box and returns its baseline; the rule is
			// drawn one pixel below that and spans the line's full width.
			int baseline = getLineBounds(i, r);
			canvas.drawLine(r.left, baseline + 1, r.right,
					baseline + 1, p);
		}
		super.onDraw(canvas);
	}

	/**
	 * One Rect is reused for every line and every draw.
	 */
	private Rect bounds = new Rect();
	private Paint paint;

}
