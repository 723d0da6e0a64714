/*
 * Implements a handwriting pad as a keyboard key. Touch points are clamped to an inner ink area
 * and collected into strokes. Each committed stroke is drawn into a bitmap that also contains the
 * previous bitmap, so the newest bitmap holds every committed stroke. Calls run startStroke, then
 * any number of extendStroke, then commitStroke, and they share currentPoints, inkPath and the
 * last and start coordinates. draw paints the background, a sliding clear animation, the newest
 * stroke bitmap and the live path, while findSection maps a touch to the clear button, the ink
 * area or a side section.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.view.WindowManager;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.atokmobile2.pv.service.R;
import com.selletor.lib.tfr.TfrInkPoint;

import java.util.ArrayList;

public class TegakiKey extends Keyboard.Key {
    /**
     * Number of side sections, read in the constructor and initLayout, so it must be set before a
     * key is built; changing it later does not resize an existing key.
     */
    public static int sectionCount = 0;

    private Paint fillPaint;
    private Paint inkPaint;
    private Paint inkFadedPaint;
    private Paint errorPaint;
    private Paint bitmapPaint;
    private Paint highlightPaint;
    private int padding;
    private Rect animBounds;
    private int strokeWidth;
    private int strokeRadius;
    private int clearSize;
    /**
     * Points of the stroke being drawn, relative to the ink area, capped at 128 by extendStroke.
     */
    private ArrayList currentPoints;
    /**
     * One list of points per committed stroke, each copied from currentPoints in commitStroke.
     */
    private ArrayList strokePoints;
    /**
     * Screen-space bounds of each stroke bitmap, kept parallel to strokeBitmaps.
     */
    private ArrayList strokeBounds;
    /**
     * Each bitmap holds its stroke drawn over the previous bitmap, so only the last one needs
     * drawing; at most 32 are kept.
     */
    private ArrayList strokeBitmaps;
    private Path inkPath;
    private float lastX;
    private float lastY;
    /**
     * Position of the stroke's first point, reset to zero once a later point differs; nonzero
     * values at commit mean a tap, which is drawn as a dot.
     */
    private float startX;
    private float startY;
    /**
     * A zero animStart means no clear animation is running.
     */
    private long animStart = 0L;
    private long animEnd = 0L;
    private long animElapsed = 0L;
    private Bitmap animBitmap; // animation bitmap
    private Rect[] sectionBounds;
    private int[] sectionIds;
    private boolean clearEnabled;
    private Rect clearRect; // clear button rect
    private Drawable clearIcon; // clear icon
    private Drawable clearIconPressed; // clear icon pressed
    private int sideInset; // width of the section column on the left
    private int innerHeight; // height of drawing space
    private int inkWidth; // width of drawing space
    private int inkLeft; // left edge of drawing space
    private int inkTop; // top edge of drawing space

    private RectF inkBounds;

    public TegakiKey(Resources resources, Keyboard.Row row, int x, int y, XmlResourceParser parser) {
        super(resources, row, x, y, parser);
        this.sectionIds = new int[sectionCount];
        this.sectionBounds = new Rect[sectionCount];
        this.clearEnabled = false;
        // The key height is multiplied by the rows attribute, default 1, before the layout is
        // computed from it.
        this.height *= parser.getAttributeIntValue(null, "rows", 1);
        initLayout(resources);
    }

    /**
     * @param point touch point
     * @param x touch coordinate x
     * @param y touch coordinate y
     */
    private void toLocalPoint(TfrInkPoint point, float x, float y) {
        // Truncates to ints relative to the ink area; with inkLeft 10, x 57.8 gives 47.
        point.x = (int)(x - this.inkLeft);
        point.y = (int)(y - this.inkTop);
    }

    private float clampX(float x) {
        float clampX = x;
        if (x < (float) this.inkLeft) {
            clampX = (float) this.inkLeft;
        }
        // With inkLeft 10 and inkWidth 100, x 5 gives 10, x 150 gives 110, and x 50 stays 50.
        return this.inkLeft + this.inkWidth < x ? this.inkLeft + this.inkWidth : clampX;
    }

    private float clampY(float y) {
        float clampY = y;
        if (y < (float)this.inkTop) {
            clampY = (float) this.inkTop;
        }
        // Same clamp as clampX, against inkTop and innerHeight.
        return this.inkTop + this.innerHeight < y ? this.inkTop + this.innerHeight : clampY;
    }

    /**
     * Returns the screen rectangle covering every point widened by strokeRadius, united with rect
     * when it is not null; with inkLeft 10, inkTop 5, radius 4 and one point (20,30), it gives
     * (26,31)-(34,39).
     */
    private Rect computeDirtyRect(Rect rect, ArrayList list) {
        int left = Integer.MAX_VALUE;
        int top = left;
        int right = 0;
        int bottom = 0;
        for (int i = 0; i < list.size(); i++) {
            TfrInkPoint point = (TfrInkPoint)list.get(i);
            if (left > point.x + this.inkLeft - this.strokeRadius) {
                left = point.x + this.inkLeft - this.strokeRadius;
            }
            if (top > point.y + this.inkTop - this.strokeRadius) {
                top = point.y + this.inkTop - this.strokeRadius;
            }
            if (right < point.x + this.inkLeft + this.strokeRadius) {
                right = point.x + this.inkLeft + this.strokeRadius;
            }
            if (bottom < point.y + this.inkTop + this.strokeRadius) {
                bottom = point.y + this.inkTop + this.strokeRadius;
            }
        }
        // Uniting with the previous bounds is needed because the new bitmap also contains the
        // previous bitmap.
        if (rect != null) {
            if (left > rect.left) {
                left = rect.left;
            }
            if (top > rect.top) {
                top = rect.top;
            }
            if (right < rect.right) {
                right = rect.right;
            }
            if (bottom < rect.bottom) {
                bottom = rect.bottom;
            }
        }
        return new Rect(left, top, right, bottom);
    }


    private void initLayout(Resources res) {
        // in landscape, scale the key width by the stored width relative to the display width
        int maxWidth = this.width;
        Context c;
        // On API 35 and later the service instance supplies the context; otherwise the
        // application-level instance does.
        if (SystemUtils.isApi35Supported()) {
            c = BaseAtokInputMethodService.getInstance();
        } else {
            c = BaseAtok.getInstance();
        }
        if (SystemUtils.isHighContrastAllowed()
                && c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int lastWidth = AtokBaseKeyboard.lastLandscapeWidth;
            if (lastWidth != 0) {
                int displayWidth;
                if (SystemUtils.isApi35Supported()) {
                    displayWidth = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
                            .getCurrentWindowMetrics().getBounds().width();
                } else {
                    displayWidth = BaseAtok.getInstance().getResources().getDisplayMetrics().widthPixels;
                }
                // Integer math: width 1000, lastWidth 800 and display width 2000 give 400.
                maxWidth = (maxWidth * lastWidth) / displayWidth;
            }
        }
        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        // Height 500 gives 5; draw also uses this padding as the corner radius of the background.
        this.padding = (int)((float) this.height * 0.01f); // 1% margin
        Rect bounds = new Rect(
            this.x + padding,
            this.y + padding,
            this.x + maxWidth - padding,
            this.y + this.height - padding
        );
        this.inkBounds = new RectF(bounds);
        strokeWidth = res.getDimensionPixelSize(R.dimen.key_tegaki_stroke);
        // Half the stroke width keeps ink inside the area and widens each dirty rectangle.
        strokeRadius = strokeWidth / 2;
        clearSize = res.getDimensionPixelSize(R.dimen.key_tegaki_clear);
        inkPaint = new Paint();
        inkPaint.setAntiAlias(true);
        inkPaint.setColor(Color.rgb(62, 62, 62));
        inkPaint.setStyle(Paint.Style.STROKE);
        inkPaint.setStrokeJoin(Paint.Join.ROUND);
        inkPaint.setStrokeCap(Paint.Cap.ROUND);
        inkPaint.setStrokeWidth(strokeWidth);
        inkFadedPaint = new Paint(inkPaint);
        // The live stroke is drawn with this partly transparent copy until commit, when inkPaint
        // draws it opaque.
        inkFadedPaint.setAlpha(179);
        errorPaint = new Paint(inkPaint);
        errorPaint.setColor(Color.rgb(255, 0, 0));
        bitmapPaint = new Paint();
        highlightPaint = new Paint();
        // Alpha 51 dims the last stroke while the clear button is pressed, and it dims the sliding
        // stroke during the clear animation.
        highlightPaint.setAlpha(51);

        sideInset = 0;
        if (sectionCount > 0) {
            // maxWidth 1000 gives a 196-pixel section column.
            sideInset = maxWidth / 5 - 4;
        }

        // field for drawing characters
        inkLeft = this.x + padding + strokeRadius + sideInset;
        inkTop = this.y + padding + strokeRadius;
        inkWidth = maxWidth - padding * 2 - strokeRadius * 2 - sideInset;
        innerHeight = this.height - padding * 2 - strokeRadius * 2;

        int idx = 0;
        // Section ids by count: 1 gives [2], 2 gives [2,1], 3 gives [2,1,4], and 4 or more gives
        // [2,3,1,4] in the first slots.
        if (sectionCount > 0) this.sectionIds[idx++] = 2;
        if (sectionCount > 3) this.sectionIds[idx++] = 3;
        if (sectionCount > idx) this.sectionIds[idx++] = 1;
        if (sectionCount > idx) this.sectionIds[idx++] = 4;

        int secW = sideInset;
        int left2 = this.x + padding;
        int top = this.y + padding;
        int count = sectionBounds.length;
        // Sections split the padded height evenly and the last one takes the remainder, so height
        // 500, padding 5 and three sections give 163, 163 and 164.
        int secH = count > 0 ? (this.height - padding * 2) / count : 0;
        for (int i = 0; i < count; i++) {
            if (i == count - 1) {
                secH = this.height - padding * 2 - secH * (count - 1);
            }
            Rect rect = new Rect(left2, top, left2 + secW, top + secH);
            sectionBounds[i] = rect;
            top += secH;
        }

        // The clear button sits in the bottom-right corner of the padded area, overlapping the ink
        // area.
        clearRect = new Rect(
            this.x + maxWidth - padding - clearSize, // left
            this.y + this.height - padding - clearSize, // top
            this.x + maxWidth - padding, // right
            this.y + this.height - padding // bottom
        );
        // When supportsMultiWindow is true, the overload that takes a theme is used, with null
        // passed.
        if (SystemUtils.supportsMultiWindow()) {
            clearIcon = res.getDrawable(R.drawable.key_tegaki_clear, null);
        } else {
            clearIcon = res.getDrawable(R.drawable.key_tegaki_clear);
        }
        clearIcon.setBounds(clearRect);

        if (SystemUtils.supportsMultiWindow()) {
            clearIconPressed = res.getDrawable(R.drawable.key_tegaki_clear_pressed, null);
        } else {
            clearIconPressed = res.getDrawable(R.drawable.key_tegaki_clear_pressed);
        }
        clearIconPressed.setBounds(clearRect);

        // Capacity 32 matches the bitmap limit in commitStroke.
        strokeBitmaps = new ArrayList(32);
        strokeBounds = new ArrayList(32);
        strokePoints = new ArrayList();
        currentPoints = new ArrayList();
        inkPath = new Path();

        this.clearEnabled = false;
    }

    /**
     * Captures the newest stroke bitmap so it can slide away after the lists are emptied.
     */
    private void startClearAnimation() {
        int count = this.strokeBitmaps.size();
        // nothing to do if no stroke
        if (count == 0) {
            return;
        }
        // return if it is already animating
        if (isAnimating()) {
            return;
        }
        long time = System.currentTimeMillis();
        this.animStart = time;
        float accel = 0.008f;
        // The duration is the time at which elapsed²·0.008 reaches inkWidth; inkWidth 800 gives
        // 316 ms, and animEnd allows twice that because per-frame progress is capped.
        long duration = (long) Math.sqrt((float) this.inkWidth / accel);
        this.animEnd = time + duration * 2L;
        this.animBitmap = (Bitmap) this.strokeBitmaps.get(count - 1);
        this.animBounds = (Rect) this.strokeBounds.get(count - 1);
    }

    /**
     * Indicates if more strokes can be written
     * @return true: can be written, false: no more (stroke count reached 128)
     */
    boolean canAddStroke() {
        // Counts committed strokes in strokePoints, not bitmaps, which are capped separately at
        // 32.
        return this.strokePoints.size() != 128;
    }

    boolean hasStrokes() {
        return this.strokePoints.size() > 0;
    }

    public void clearStrokes() {
        // Must run before the lists are cleared, because it reads the last bitmap and its bounds.
        startClearAnimation();
        this.strokeBitmaps.clear();
        this.strokeBounds.clear();
        this.currentPoints.clear();
        this.strokePoints.clear();
        this.inkPath.reset();
    }

    /**
     * activeSection 5 means the clear button is pressed, so the last stroke is dimmed and the
     * pressed icon is shown.
     */
    void draw(Canvas canvas, int section, int activeSection) {
        Bitmap bmp;
        ThemeColors themeColors = BaseAtokInputMethodService.getInstance().getInputSettings().getThemeColors();
        // With a theme ink color, no white background is drawn and both ink paints take that
        // color; otherwise the white rounded rectangle and the default gray are used.
        if (themeColors.hasInkColor()) {
            this.inkPaint.setColor(themeColors.inkColor);
            this.inkFadedPaint.setColor(themeColors.inkColor);
            this.inkFadedPaint.setAlpha(179);
        } else {
            canvas.drawRoundRect(this.inkBounds, this.padding, this.padding, this.fillPaint);
            this.inkPaint.setColor(Color.rgb(62, 62, 62));
            this.inkFadedPaint.setColor(Color.argb(179, 62, 62, 62));
        }
        if (isAnimating()) {
            float frame;
            long animTime = System.currentTimeMillis();
            if (animTime > this.animEnd) {
                frame = this.inkWidth;
            } else {
                long delta = animTime - this.animStart;
                // Each frame advances at most 40 ms, so a delayed frame does not jump; the offset
                // grows as elapsed²·0.008, so 200 ms gives 320 pixels.
                if (delta > 40) delta = 40L;
                long elapsed = this.animElapsed + delta;
                this.animElapsed = elapsed;
                this.animStart = animTime;
                float accel = 0.008f;
                frame = elapsed * elapsed * accel;
                if (frame > 2.14748365E9f) {
                    frame = 2.14748365E9f;
                }
            }
            int frame2 = this.inkWidth;
            // The offscreen bitmap covers the ink area plus strokeRadius on each side. Translating
            // by the ink origin lets the stroke bitmap be drawn at its screen position, shifted
            // left by frame, and anything pushed past the left edge is clipped.
            Bitmap bmp3 = Bitmap.createBitmap(frame2 + strokeRadius * 2, this.innerHeight + strokeRadius * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(bmp3);
            canvas2.translate(-this.inkLeft + strokeRadius, -this.inkTop + strokeRadius);
            canvas2.drawBitmap(this.animBitmap, this.animBounds.left - frame, this.animBounds.top, this.bitmapPaint);
            canvas.drawBitmap(bmp3, this.inkLeft - strokeRadius, this.inkTop - strokeRadius, this.highlightPaint);
            // Once the offset covers the ink width, the stroke has left the area and the animation
            // state resets.
            if (frame >= this.inkWidth) {
                stopAnimation();
            }
        }
        int len = this.strokeBitmaps.size();
        if (len > 0) { // draw the last stroke
            // Only the last bitmap is drawn because it already contains all earlier strokes.
            Paint paint = activeSection == 5 ? this.highlightPaint : this.bitmapPaint;
            Rect bounds = (Rect)this.strokeBounds.get(len - 1);
            bmp = (Bitmap)this.strokeBitmaps.get(len - 1);
            canvas.drawBitmap(bmp, bounds.left, bounds.top, paint);
        }
        // Red shows the live stroke has reached the 128-point limit, beyond which extendStroke
        // drops points.
        if (this.currentPoints.size() == 128) {
            canvas.drawPath(this.inkPath, this.errorPaint);
        } else {
            canvas.drawPath(this.inkPath, this.inkFadedPaint);
        }
        if (this.clearEnabled) {
            if (activeSection == 5) {
                this.clearIconPressed.draw(canvas);
            } else {
                this.clearIcon.draw(canvas);
            }
        }
    }

    ArrayList getStrokePoints() {
        return this.strokePoints;
    }

    /**
     * Checks in priority order: the clear button (5) wins over the ink area (4) it overlaps, then
     * the side sections by index 0 to 3; bounds are inclusive, and anything else gives -1.
     */
    int findSection(int x, int y) {
        // Hit detector for clear button
        if (this.clearEnabled) {
            Rect rect = this.clearRect;
            if (rect.left <= x && x <= rect.right
                && rect.top <= y && y <= rect.bottom) {
                return 5;
            }
        }
        // Hit detector for drawing area
        if (this.inkLeft <= x && x <= this.inkLeft + this.inkWidth
            && this.inkTop <= y && y <= this.inkTop + this.innerHeight) {
            return 4;
        }
        // Only the first four section rects map to a result; a touch in any later one falls
        // through to -1.
        for (int i = 0; i < this.sectionBounds.length; i++) {
            Rect rect = this.sectionBounds[i];
            if (rect.left <= x && x <= rect.right
                && rect.top <= y && y <= rect.bottom) {
                if (i == 0) {
                    return 0;
                }
                if (i == 1) {
                    return 1;
                }
                if (i == 2) {
                    return 2;
                }
                if (i == 3) {
                    return 3;
                }
            }
        }
        return -1; // not on this key
    }

    boolean isAnimating() {
        return this.animStart != 0L;
    }

    void setClearEnabled(boolean enabled) {
        this.clearEnabled = enabled;
    }

    /**
     * Resetting animElapsed matters because draw accumulates it across frames.
     */
    void stopAnimation() {
        if (isAnimating()) {
            this.animElapsed = 0L;
            this.animStart = 0L;
            this.animEnd = 0L;
            this.animBitmap = null;
            this.animBounds = null;
        }
    }

    /**
     * Keeps drawing the current stroke.
     */
    void extendStroke(float x, float y) {
        // Clamping holds a finger dragged outside the ink area at the edge instead of dropping its
        // points.
        float newX = clampX(x);
        float newY = clampY(y);
        // don't add the point once the stroke has 128 points
        if (this.currentPoints.size() < 128) {
            TfrInkPoint point = new TfrInkPoint();
            toLocalPoint(point, newX, newY);
            this.currentPoints.add(point);
            // Any movement away from the start clears the tap marker, so commitStroke draws the
            // path instead of a dot.
            if (newX != this.startX || newY != this.startY) {
                this.startX = 0.0F;
                this.startY = 0.0F;
            }
            // Smooths the path by using the previous point as control and the midpoint as end:
            // last (10,10) and new (20,30) give quadTo(10,10,15,20).
            this.inkPath.quadTo(this.lastX, this.lastY, (newX + this.lastX) / 2.0F, (newY + this.lastY) / 2.0F);
            this.lastX = newX;
            this.lastY = newY;
        }
    }

    /**
     * Starts a stroke.
     */
    void startStroke(float x, float y) {
        float newX = clampX(x);
        float newY = clampY(y);
        // stop the animation
        stopAnimation();
        // Starting a stroke discards any uncommitted points and the previous live path.
        this.currentPoints.clear();
        TfrInkPoint point = new TfrInkPoint();
        toLocalPoint(point, newX, newY);
        this.currentPoints.add(point);
        this.startX = newX;
        this.startY = newY;
        this.lastX = newX;
        this.lastY = newY;
        this.inkPath.reset();
        this.inkPath.moveTo(newX, newY);
    }

    /**
     * Finishes the stroke.
     */
    void commitStroke(float x, float y) {
        int len = this.strokeBitmaps.size();
        Rect prevBounds = null;
        if (len > 0) {
            prevBounds = (Rect)this.strokeBounds.get(len - 1);
        }
        // The bounds cover the previous bitmap too, since it is copied into the new one.
        Rect bounds = computeDirtyRect(prevBounds, this.currentPoints);
        Bitmap bmp = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Translating lets the screen-space path and the previous bitmap be drawn at their own
        // coordinates.
        canvas.translate(-bounds.left, -bounds.top);
        if (len > 0) { // draw the last stroke
            Bitmap lastBmp = (Bitmap)this.strokeBitmaps.get(len - 1);
            canvas.drawBitmap(lastBmp, prevBounds.left, prevBounds.top, this.bitmapPaint);
        }
        // Both start coordinates nonzero means the finger never moved, so a single dot is drawn in
        // place of a path with no segments.
        if (0.0F != this.startX && 0.0F != this.startY) {
            canvas.drawPoint(this.startX, this.startY, this.inkPaint);
        } else {
            canvas.drawPath(this.inkPath, this.inkPaint);
        }
        this.inkPath.reset();
        // At 32 bitmaps the oldest is dropped; its strokes remain visible because each newer
        // bitmap already includes them.
        if (len == 32) {
            this.strokeBitmaps.remove(0);
            this.strokeBounds.remove(0);
        }
        this.strokeBitmaps.add(bmp);
        this.strokeBounds.add(bounds);
        // The list is copied because startStroke clears currentPoints for the next stroke.
        ArrayList strokeCopy = new ArrayList();
        this.strokePoints.add(strokeCopy);
        strokeCopy.addAll(this.currentPoints);
    }

    /**
     * Remove the last stroke
     */
    void undo() {
        // Removes the newest bitmap, bounds and point list, leaving the previous bitmap, which
        // already shows the remaining strokes; with no bitmaps it does nothing.
        int len = this.strokeBitmaps.size();
        if (len == 1) {
            this.strokeBitmaps.clear();
            this.strokeBounds.clear();
            this.strokePoints.clear();
        } else if (len != 0) {
            this.strokeBitmaps.remove(len - 1);
            this.strokeBounds.remove(len - 1);
            this.strokePoints.remove(this.strokePoints.size() - 1);
        }
    }
}
