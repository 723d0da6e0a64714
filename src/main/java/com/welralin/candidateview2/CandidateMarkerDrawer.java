/*
 * Draws the small candidate markers: a grey L-shaped stroke placed by a horizontal offset, and a
 * filled corner triangle in a given colour. Both take their sizes from resource dimensions read
 * once in the constructor. It also holds a width and height for callers to cache, which setScale
 * resets to 0 whenever the scale changes, along with a background drawable loaded from resources.
 * Each draw saves and restores the canvas, so its translations do not carry over to the caller.
 */
package com.welralin.candidateview2;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import kotlin.jvm.internal.Intrinsics;

public final class CandidateMarkerDrawer {
    private int cachedHeight;
    private int cachedWidth;
    private Drawable backgroundDrawable;
    private final int markerSize;
    private final int strokeWidth;
    private final Path strokePath;
    private final Paint strokePaint;
    private final Path fillPath;
    private final Paint fillPaint;
    private float scale;
    private final int textMarginHorizontal;
    private final int textMargin;
    private final float markerSpace;
    private final float markerWidth;
    private final float markerBoxWidth;

    private final Drawable getBackgroundDrawable(Resources resources) {
        // A background that fails to load is left unset
        try {
            return ResourcesCompat.getDrawable(resources, DrawableResources.selectable_candidate_view_background, null);
        }
        catch (Throwable th) {
            return null;
        }
    }

    public CandidateMarkerDrawer(Resources resources) {
        super();
        Intrinsics.checkNotNullParameter(resources, "resources");
        this.textMargin = (int) resources.getDimension(com.welralin.atokmobile2.pv.service.R.dimen.text_margin);
        this.textMarginHorizontal = resources.getDimensionPixelSize(com.welralin.atokmobile2.pv.service.R.dimen.text_margin_horizontal);
        // 3 dp and 1 dp in pixels, cut to whole pixels.
        this.markerSize = (int) DensityUtils.toPixels(3, resources);
        this.strokeWidth = (int) DensityUtils.toPixels(1, resources);
        this.markerWidth = resources.getDimension(com.welralin.atokmobile2.pv.service.R.dimen.candidate_marker_width);
        // Half the marker width is added because a stroke is centred on its path, so the stroke
        // edge nearest the origin sits exactly at the configured space.
        this.markerSpace = resources.getDimension(com.welralin.atokmobile2.pv.service.R.dimen.candidate_marker_space) + (this.markerWidth / 2);
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(255, 128, 128, 128));
        paint.setStrokeWidth(this.markerWidth);
        this.strokePaint = paint;
        // Corner to the left of and below the origin: with space 10 and stroke width 2 it runs
        // from (-13, 10) to (-10, 10) to (-10, 13).
        Path path = new Path();
        float space = this.markerSpace;
        path.moveTo(-(space + (this.strokePaint.getStrokeWidth() * 1.5f)), space);
        path.lineTo(-this.markerSpace, space);
        path.lineTo(-this.markerSpace, space + (this.strokePaint.getStrokeWidth() * 1.5f));
        this.strokePath = path;
        Paint paint2 = new Paint(1);
        paint2.setStyle(Paint.Style.FILL);
        this.fillPaint = paint2;
        // The triangle is defined in a 45-unit box with its right angle at the top right corner,
        // (35,0)-(45,0)-(45,18); drawFilled scales that box to the requested size.
        this.markerBoxWidth = 45.0f;
        Path path2 = new Path();
        path2.moveTo(35.0f, 0.0f);
        path2.lineTo(45.0f, 0.0f);
        path2.lineTo(45.0f, 18.0f);
        path2.close();
        this.fillPath = path2;
        this.backgroundDrawable = getBackgroundDrawable(resources);
    }

    /**
     * Scaling by markerSize/45 and shifting left by the box width puts the box's top right corner
     * at (x, y); e.g. markerSize 9 gives factor 0.2 and a triangle 2 wide and 3.6 tall ending at
     * x. The parameter hides the markerSize field.
     */
    public final void drawFilled(Canvas canvas, int color, int x, int y, int markerSize) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        if (color == 0) {
            return;
        }
        this.fillPaint.setColor(color);
        float factor = markerSize / this.markerBoxWidth;
        int save = canvas.save();
        canvas.translate(x, y);
        canvas.scale(factor, factor);
        canvas.translate(-this.markerBoxWidth, 0.0f);
        canvas.drawPath(this.fillPath, this.fillPaint);
        canvas.restoreToCount(save);
    }

    /**
     * Only the x position varies; the path's own coordinates fix where it sits vertically.
     */
    public final void drawStroke(Canvas canvas, int offset) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        int save = canvas.save();
        canvas.translate(offset, 0.0f);
        canvas.drawPath(this.strokePath, this.strokePaint);
        canvas.restoreToCount(save);
    }

    public final int getCachedHeight() {
        return this.cachedHeight;
    }

    public final int getCachedWidth() {
        return this.cachedWidth;
    }

    public final int getTextMarginHorizontal() {
        return this.textMarginHorizontal;
    }

    public final int getTextMargin() {
        return this.textMargin;
    }

    public final int getStrokeWidth() {
        return this.strokeWidth;
    }

    public final int getMarkerSize() {
        return this.markerSize;
    }

    public final Drawable getBackground() {
        return this.backgroundDrawable;
    }

    public final void setCachedHeight(int height) {
        this.cachedHeight = height;
    }

    public final void setCachedWidth(int width) {
        this.cachedWidth = width;
    }

    /**
     * Cached sizes are cleared only on an actual change, so repeated calls with the same scale
     * keep them.
     */
    public final void setScale(float scale) {
        if (this.scale != scale) {
            this.scale = scale;
            this.cachedWidth = 0;
            this.cachedHeight = 0;
        }
    }
}
