/*
 * Lays out one candidate as a main text, an optional ruby line above it and an optional label in
 * the bottom right corner, and draws a divider stroke and a label fill through its
 * CandidateMarkerDrawer. setInfo binds the text, ruby, label and icon. onMeasure records the ruby
 * and label heights in the drawer's cachedWidth and cachedHeight, and onLayout reads those values
 * to reserve bands above and below the main text. Once cached, items keep the same height whether
 * or not they show ruby or a label. The ruby and label views are created lazily on first need and
 * afterwards are only shown or hidden.
 */
package com.welralin.candidateview2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

public final class CandidateItemView extends ViewGroup {

    public final CandidateMarkerDrawer getDesign() {
        return design;
    }

    /**
     * Supplies margins, background, marker size and scale, stores the cached ruby and label
     * heights, and draws the divider and the label fill.
     */
    private final CandidateMarkerDrawer design;

    private TextView labelView;

    /**
     * Set from the candidate's inform flag in setInfo; onDraw draws the divider stroke only when
     * it is true.
     */
    private boolean hasDivider;
    /**
     * Fill color drawn behind the label; 0 means no fill, which is the case for genre-name labels
     * and for hidden labels.
     */
    private int labelColor;
    /**
     * Sub font size in pixels; the label uses it as is and the ruby uses 0.9 times it, so 20 px
     * gives an 18 px ruby.
     */
    private float fontSize;
    /**
     * True centers the main text and ruby across the item width and enables shrinking; false
     * places the main text at x 0.
     */
    private boolean vertical;

    private final AutoShrinkTextView mainView;
    private AutoShrinkTextView secondaryView;

    public CandidateItemView(final Context context, final CandidateMarkerDrawer design) {
        super(context);
        this.design = design;
        vertical = true; // default

        this.mainView = new AutoShrinkTextView(context);
        mainView.setIncludeFontPadding(false);
        // Start and end padding equal the text margin; setVertical replaces them with the
        // horizontal margin when not vertical.
        ViewCompat.setPaddingRelative( mainView, design.getTextMargin(), 0, design.getTextMargin(), 0 );

        setClickable(true);
        // onDraw draws the divider and the label fill, with or without a background.
        setWillNotDraw(false);
        final Drawable d = design.getBackground();
        if(d != null)
            ViewCompat.setBackground( this, d );

        addView(mainView);
    }

    private kotlin.Pair getLeftRange(final View v) {
        return kotlin.TuplesKt.to(0, v.getMeasuredWidth());
    }

    /**
     * Returns the left and right edges that center v within width. Example: width 100 and measured
     * width 60 give 20 to 80. A child wider than width gets a negative left edge.
     */
    private kotlin.Pair getCenteredRange(final View v, final int width) {
        final int vw = v.getMeasuredWidth();
        final int left = (width - vw) / 2;
        return kotlin.TuplesKt.to(left, left + vw);
    }

    // Label at the bottom right corner.
    private TextView getLabelView() {
        if(labelView == null) {
            final TextView theLabelView = new TextView(getContext());

            final int margin = design.getStrokeWidth();
            ViewCompat.setPaddingRelative( theLabelView, margin, 0, margin, 0 );
            theLabelView.setSingleLine(true);
            theLabelView.setEllipsize(null);

            labelView = theLabelView;
            // The text size is applied before the view is added, so a label created late still
            // uses the current fontSize.
            updateTextSizes();
            addView(labelView);
        }
        return labelView;
    }

    // Ruby text above the main text.
    private TextView getSecondaryView() {
        if(secondaryView == null) {
            final AutoShrinkTextView theSecondaryView = new AutoShrinkTextView(getContext());

            theSecondaryView.setIncludeFontPadding(false);
            // A lazily created ruby takes the current orientation and main text color, because
            // setVertical and setTextColor only reach views that already exist.
            theSecondaryView.setShrinkEnabled(vertical);
            final ColorStateList csl = getTextColor();
            theSecondaryView.setTextColor(csl);
            ViewCompat.setPaddingRelative(theSecondaryView, 0, design.getMarkerSize(), 0, 0);

            secondaryView = theSecondaryView;
            updateTextSizes();
            addView(secondaryView);
        }
        return secondaryView;
    }

    /**
     * A non-empty genre name is shown with no fill and the main text color; an empty one falls
     * back to the kind's predefined label and color. The label stays visible, even with empty
     * text, while no label height is cached yet, so it gets measured once and the bottom band can
     * be reserved.
     */
    private void bindLabel(final String genreName, final CandidateKind defaultKind) {
        final boolean useText = genreName.length() > 0;

        final kotlin.Pair pair = useText ? kotlin.TuplesKt.to(genreName, 0) : kotlin.TuplesKt.to(defaultKind.getLabel(), defaultKind.getColor());

        final String text = (String) pair.getFirst();
        final int labelColor = ((Number) pair.getSecond()).intValue();

        final boolean visible = text.length() > 0 || design.getCachedHeight() < 1;

        // Visibility is changed only on an existing view; a view created below is visible by
        // default.
        if(labelView != null)
            labelView.setVisibility(visible ? VISIBLE : GONE);

        if (visible) {
            final TextView theLabelView = getLabelView();
            if (theLabelView != null) {
                theLabelView.setText(text);
                theLabelView.setBackgroundColor(labelColor);
                this.labelColor = labelColor;
                if(useText)
                    theLabelView.setTextColor(getTextColor());
                else
                    theLabelView.setTextColor(0xffffffff); // predefined label is always white.
            }
        } else {
            // Clearing the color keeps onDraw from filling behind a hidden label.
            this.labelColor = 0;
        }
    }

    private void updateTextSizes() {
        if(labelView != null) {
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
        if(secondaryView != null) {
            secondaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.9f);
        }
    }

    /**
     * Either size may be null to keep its current value; the sub size also rescales the drawer.
     */
    public final void setFontSizes(final Float mainSize, final Float subSize) {
        if(mainSize != null) {
            mainView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainSize);
        }
        if(subSize != null) {
            fontSize = subSize;
            updateTextSizes();
            design.setScale(subSize);
        }
    }

    public final void setInfo(final CandidateViewHolder.CandidateInfo info) {
        mainView.setText(info.getText());


        // The ruby view is shown even for empty ruby until a ruby height is cached, so the first
        // measurement records the band height that onLayout reserves.
        final boolean visible = info.getRuby().length() > 0 || design.getCachedWidth() < 1;
        if(secondaryView != null)
            secondaryView.setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            final TextView ruby = getSecondaryView();
            if (ruby != null) {
                ruby.setText(info.getRuby());
            }
        }
        bindLabel(info.getCharType(), info.getKind());
        // The genre icon is the main text's left compound drawable, so its width is included in
        // the compound padding that AutoShrinkTextView subtracts before fitting.
        mainView.setCompoundDrawables(info.getGenreIcon(), null, null, null);
        hasDivider = info.getHasInform();
    }

    public final ColorStateList getTextColor() {
        final ColorStateList csl = mainView.getTextColors();
        return csl;
    }

    public final void setTextColor(final ColorStateList value) {
        mainView.setTextColor(value);
        if(secondaryView != null)
            secondaryView.setTextColor(value);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (hasDivider) {
            design.drawStroke(canvas, getWidth());
        }
        // The fill is drawn in onDraw, which runs before the children are drawn, so the label text
        // paints over it.
        if (this.labelColor != 0 && labelView != null) {
            design.drawFilled( canvas, this.labelColor, labelView.getLeft(), labelView.getTop(), labelView.getHeight() );
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int rParam, final int b) {
        final int width = rParam - l;

        // Example: width 100 and a main text 60 px wide give 20 to 80 when vertical, and 0 to 60
        // otherwise.
        final kotlin.Pair pair = vertical ? getCenteredRange(mainView, width) : getLeftRange(mainView);
        final int left = ((Number) pair.getFirst()).intValue();
        final int right = ((Number) pair.getSecond()).intValue();
        // The main text starts below the larger of the text margin and the cached ruby height, so
        // the ruby band is reserved even for items without ruby.
        final int top = Math.max(design.getTextMargin(), design.getCachedWidth());
        final int bottom = top + mainView.getMeasuredHeight();
        mainView.layout(left, top, right, bottom);

        if(secondaryView != null && secondaryView.getVisibility() != GONE) {
            final TextView ruby = secondaryView;
            final kotlin.Pair p;
            if(vertical) {
                p = getCenteredRange(ruby, width);
            } else {
                // When not vertical, the ruby is centered over the main text's measured width,
                // which starts at x 0 in that mode.
                p = getCenteredRange(ruby, this.mainView.getMeasuredWidth());
            }
            final int cLeft = ((Number) p.getFirst()).intValue();
            final int cRight = ((Number) p.getSecond()).intValue();
            // The ruby sits directly above the main text, with its bottom edge at the main text's
            // top.
            final int cTop = top - ruby.getMeasuredHeight();
            final int cBottom = top;
            ruby.layout(cLeft, cTop, cRight, cBottom);
        }

        if(labelView != null && labelView.getVisibility() != GONE) {
            final TextView label = labelView;
            // The coordinates are local to this view, so the label's right and bottom edges meet
            // the item's right and bottom edges.
            final int lvlt = width - label.getMeasuredWidth();
            final int lvtp = b - t - label.getMeasuredHeight();
            final int lvrt = width;
            final int lvbt = b - t;
            label.layout(lvlt, lvtp, lvrt, lvbt);
        }
    }

    public final void setVertical(final boolean vertical) {
        this.vertical = vertical;
        mainView.setShrinkEnabled(vertical);
        if(secondaryView != null)
            secondaryView.setShrinkEnabled(vertical);
        final int padding;
        if(vertical) {
            padding = design.getTextMargin();
        } else {
            padding = this.design.getTextMarginHorizontal();
        }
        // setPadding replaces the left and right padding and keeps the existing top and bottom
        // padding.
        mainView.setPadding(padding, mainView.getPaddingTop(), padding, mainView.getPaddingBottom());
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        measureChild(mainView, widthMeasureSpec, heightMeasureSpec);

        int mainMS = mainView.getMeasuredState();

        final int margin = design.getTextMargin();
        int cWidth = mainView.getMeasuredWidth();

        if(secondaryView != null && secondaryView.getVisibility() != GONE) {
            final TextView ruby = secondaryView;
            // The ruby is measured against the main text's width with the parent's spec mode, so
            // in vertical mode it shrinks to fit over the main text.
            final int rubyWS = View.MeasureSpec.makeMeasureSpec(cWidth, View.MeasureSpec.getMode(widthMeasureSpec));
            measureChild(ruby, rubyWS, heightMeasureSpec);

            design.setCachedWidth(ruby.getMeasuredHeight());
        }

        // The width is the larger of the main text and label widths; the ruby is already limited
        // to the main width.
        int mesureW = cWidth;

        if(labelView != null && labelView.getVisibility() != GONE) {
            final TextView label = labelView;
            measureChild(label, widthMeasureSpec, heightMeasureSpec);

            design.setCachedHeight(label.getMeasuredHeight());

            final int labelW = label.getMeasuredWidth();
            if (labelW > cWidth)
                mesureW = labelW;
        }

        final int offsetTop = Math.max(margin, design.getCachedWidth());
        final int bottom = Math.max(margin, design.getCachedHeight());
        // Example: margin 4, a cached ruby height of 12, a main height of 30 and a cached label
        // height of 10 give 12 + 30 + 10 = 52; with nothing cached the result is 4 + 30 + 4 = 38.
        final int mesureH = offsetTop + mainView.getMeasuredHeight() + bottom;

        // Only the main text's measured state is reported, shifted into the height bits for the
        // height.
        setMeasuredDimension(View.resolveSizeAndState(mesureW, widthMeasureSpec, mainMS),
                View.resolveSizeAndState(mesureH, heightMeasureSpec, mainMS << View.MEASURED_HEIGHT_STATE_SHIFT));
    }

    /**
     * Returning false makes press feedback appear at once instead of after the scroll-detection
     * delay.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
