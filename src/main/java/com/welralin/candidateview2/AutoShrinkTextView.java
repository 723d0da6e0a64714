/*
 * During measurement, onMeasure computes a horizontal text scale with fitTextScale from the width
 * spec's size and applies it before normal measuring. setText resets the scale to 1, and
 * setShrinkEnabled turns the step on or off.
 */
package com.welralin.candidateview2;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Single-line TextView that reduces its horizontal text scale so that the text
 * fits into the available width.
 */
public final class AutoShrinkTextView extends TextView {
    private final TextPaint paint = new TextPaint();
    private boolean shrinkEnabled = true;

    public AutoShrinkTextView(final Context context) {
        super(context);
        // Single line without ellipsizing, so overflowing text is handled by shrinking rather than
        // by truncation.
        setSingleLine(true);
        setEllipsize(null);
    }

    public AutoShrinkTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(null);
    }

    public AutoShrinkTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setSingleLine(true);
        setEllipsize(null);
    }

    /**
     * Returns 1 when the text is empty, when the room left after compound padding is zero or less,
     * or when the unscaled text fits. Otherwise it starts at room divided by width and steps down
     * by 0.01 until the text fits. Example: 200 px offered, 20 px padding and 240 px of text give
     * 0.75; the loop runs at least once, so the result is 0.74 or lower.
     */
    private float fitTextScale(final int avail) {
        // Trial scales are applied to a copy of the view's paint, so the displayed text does not
        // change while fitting.
        paint.set(getPaint());
        final CharSequence text = getText();
        if (text.length() == 0)
            return 1f;
        paint.setTextScaleX(1f);
        float textWidth = Layout.getDesiredWidth(text, paint);
        final int fix = getCompoundPaddingLeft() + getCompoundPaddingRight();
        final int v = avail - fix;
        if(v <= 0)
            return 1f;
        final float available =  v;
        if(available > textWidth)
            return 1f;

        float scale = available / textWidth;
        while(textWidth > available) {
            scale -= 0.01f;
            paint.setTextScaleX(scale);
            textWidth = Layout.getDesiredWidth(text, paint);
        }
        return scale;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if(shrinkEnabled) {
            // The spec size is used whatever its mode, so a spec with size 0 yields a scale of 1.
            final float scale = fitTextScale(View.MeasureSpec.getSize(widthMeasureSpec));
            if(getTextScaleX() != scale) {
                setTextScaleX(scale);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setShrinkEnabled(final boolean enable) {
        shrinkEnabled = enable;
    }

    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {
        // Need to recover size for next fitTextScale call.
        setTextScaleX(1f);
        super.setText(text, type);
    }
}
