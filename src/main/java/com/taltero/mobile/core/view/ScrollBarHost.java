package com.taltero.mobile.core.view;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * A view that supports lightweight custom scroll bar.
 */
public interface ScrollBarHost {
	/** Helper to draw scroll bars/fade edges. */
	public static abstract class ScrollBarPainter {
		/**
		 * Draws scroll bar and fade edges.
		 * @param canvas the canvas
		 * @param scrollColor color
		 * @param left left
		 * @param top top
		 * @param right right
		 * @param bottom bottom
		 * @param scrollOffset scroll position
		 * @param scrollBarWidth width of scroll bar
		 * @param maxScroll number of scrollable pixels
		 * @param fadeWidth width of fading edges
		 * @param paint the paint to be used for drawing
		 */
		public static final void drawHorizontalScrollBar(Canvas canvas, int scrollColor,
				float left, float top, float right, float bottom,
				float scrollOffset, int scrollBarWidth, float maxScroll, int fadeWidth,
				Paint paint) {
			// The bar takes the bottom scrollBarWidth pixels and the fade edges stop above it. The
			// 1px margins below keep the edges hidden at either end.
			float scrollBarTop = bottom - scrollBarWidth; // scroll bar only
			// show left side fading edge?
			if (scrollOffset > 1)
				drawHorizontalFadeEdge(canvas, true, left, top, right, scrollBarTop,
						fadeWidth, paint);

			// show right side fading edge?
			if (scrollOffset < maxScroll - 1)
				drawHorizontalFadeEdge(canvas, false, left, top, right, scrollBarTop,
						fadeWidth, paint);

			float visibleLength = right - left;
			// Bar length scales with visible/(visible+maxScroll) but never drops below 1.5 bar
			// widths. For example, visible 300 and maxScroll 600 give 100.
			float scrollBarLength = Math.max((visibleLength * visibleLength) / (visibleLength + maxScroll), scrollBarWidth * 1.5f);
			// maxScroll must be positive, since 0 makes the offset NaN or infinite. With the
			// numbers above and scrollOffset 300, the bar starts at left + 100.
			float scrollBarOffset = left + (visibleLength - scrollBarLength) * scrollOffset / maxScroll;

			// show scroll bar
			paint.setShader(null);
			paint.setColor(scrollColor);
			canvas.drawRect(scrollBarOffset, scrollBarTop, scrollBarOffset + scrollBarLength, bottom, paint);
		}

		/**
		 * Draws horizontal side fading edge.
		 * @param canvas the canvas
		 * @param leftEdge draw left-side edge, otherwise draw right-side edge
		 * @param left left position of the left edge
		 * @param top top
		 * @param right right position of the right edge
		 * @param bottom bottom
		 * @param fadeWidth width of fading region
		 * @param paint the paint to be used for drawing
		 */
		public static final void drawHorizontalFadeEdge(Canvas canvas, boolean leftEdge,
				float left, float top, float right, float bottom, float fadeWidth,
				Paint paint) {
			// The shadow fades from 40% black at the edge to transparent toward the content.
			int colorDark = 0x66000000;
			int colorLight = 0;

			int[] colors = new int[2];
			if (leftEdge) {
				colors[0] = colorDark;
				colors[1] = colorLight;

				// Narrows the rectangle to a fadeWidth strip at the chosen edge.
				right = left + fadeWidth;
			} else {
				colors[0] = colorLight;
				colors[1] = colorDark;

				left = right - fadeWidth;
			}

			// Equal y values give a horizontal gradient, and CLAMP keeps the end colors beyond it.
			Shader s = new LinearGradient(left, top, right, top, colors, null,
					Shader.TileMode.CLAMP);
			paint.setShader(s);
			canvas.drawRect(left, top, right, bottom, paint);
		}

		/**
		 * Draws scroll bar and fade edges.
		 * @param canvas the canvas
		 * @param scrollColor color
		 * @param left left
		 * @param top top
		 * @param right right
		 * @param bottom bottom
		 * @param scrollOffset scroll position
		 * @param scrollBarWidth width of scroll bar
		 * @param maxScroll number of scrollable pixels
		 * @param fadeHeight height of fading edges
		 * @param paint the paint to be used for drawing
		 */
		public static final void drawVerticalScrollBar(Canvas canvas, int scrollColor,
				float left, float top, float right, float bottom,
				float scrollOffset, int scrollBarWidth, float maxScroll, int fadeHeight,
				Paint paint) {
			// The bar takes the right scrollBarWidth pixels and the fade edges stop left of it.
			float scrollBarLeft = right - scrollBarWidth; // scroll bar only
			// show top side fading edge?
			if (scrollOffset > 1)
				drawVerticalFadeEdge(canvas, true, left, top, scrollBarLeft, bottom, fadeHeight, paint);

			// show bottom side fading edge?
			if (scrollOffset < maxScroll - 1)
				drawVerticalFadeEdge(canvas, false, left, top, scrollBarLeft, bottom, fadeHeight, paint);

			float visibleLength = bottom - top;
			// Uses the same length rule as the horizontal bar: visible 400 with maxScroll 1200
			// gives 100, with a minimum of 1.5 bar widths. maxScroll must be positive.
			float scrollBarLength = Math.max((visibleLength * visibleLength) / (visibleLength + maxScroll), scrollBarWidth * 1.5f);
			float scrollBarOffset = top + (visibleLength - scrollBarLength) * scrollOffset / maxScroll;

			// show scroll bar
			paint.setShader(null);
			paint.setColor(scrollColor);
			canvas.drawRect(scrollBarLeft, scrollBarOffset, right, scrollBarOffset + scrollBarLength, paint);

		}

		/**
		 * Draws vertical side fading edge.
		 * @param canvas the canvas
		 * @param topEdge draw top edge, otherwise draw bottom edge
		 * @param left left
		 * @param top top position of the top edge
		 * @param right right
		 * @param bottom bottom position of the bottom edge
		 * @param fadeHeight height of fading region
		 * @param paint the paint to be used for drawing
		 */
		public static final void drawVerticalFadeEdge(Canvas canvas, boolean topEdge,
				float left, float top, float right, float bottom, float fadeHeight,
				Paint paint) {
			int colorDark = 0x66000000;
			int colorLight = 0;

			int[] colors = new int[2];
			if (topEdge) {
				colors[0] = colorDark;
				colors[1] = colorLight;

				// Narrows the rectangle to a fadeHeight strip at the chosen edge.
				bottom = top + fadeHeight;
			} else {
				colors[0] = colorLight;
				colors[1] = colorDark;

				top = bottom - fadeHeight;
			}

			// Equal x values give a vertical gradient.
			Shader s = new LinearGradient(left, top, left, bottom, colors, null,
					Shader.TileMode.CLAMP);
			paint.setShader(s);
			canvas.drawRect(left, top, right, bottom, paint);
		}
	}

	/** Checks if the point is in scroll bar area. */
	public boolean containsPoint(float x, float y);
}
