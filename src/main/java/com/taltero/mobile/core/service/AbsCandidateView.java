/*
 * A horizontally scrolling candidate bar that lays candidates out in columns, filled top to bottom
 * across getRowCount() rows, with one reusable TextView per candidate and a custom onDraw for
 * background, selection, separators, markers and edge shadows. relayout() is the central entry
 * point: it clears the touch state, optionally drops the cached column widths, recomputes
 * contentWidth, scrolls the focused column into view, then places the views through layoutItems().
 * Gestures flow from onTouchEvent into TouchGestureDetector, which calls back into onDown,
 * onScroll and onFling, and those drive itemAt, containsPoint and MomentumScrollHandler.
 * applyTheme() must run before layout or drawing, because it sets theme, the font size and the -1
 * markers that re-enable the lazily computed caches.
 */
package com.taltero.mobile.core.service;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.view.MomentumScrollHandler;
import com.taltero.mobile.core.view.ScrollBarHost;
import com.taltero.mobile.core.view.TouchGestureDetector;
import com.welralin.atokmobile2.pv.service.R;
import com.welralin.candidateview2.CandidateStyle;
import com.welralin.candidateview2.CandidateTheme;

import java.util.Arrays;
import java.util.EnumSet;

public abstract class AbsCandidateView extends LinearLayout implements ScrollBarHost, GestureDetector.OnGestureListener {

    static protected enum ScrollEdge {
        LEFT, RIGHT,
    }

    /** フォント高さに対する縦パディングの割合 */
    private final float fadeRatio = 0.25f;

    /**
     * Sentinel for "no candidate", used for focusedIndex, touchedIndex and itemAt misses.
     */
    private final int invalidIndex = -1;

    /**
     * Candidates are stored in column-major order: index = column * rows + row.
     */
    protected final SuggestionList candidates = new SuggestionList();

    protected CandidateStyle theme;

    /**
     * Cell drawn with the selected colours when it is not the touched cell; relayout also scrolls
     * its column into view.
     */
    protected int focusedIndex = invalidIndex;

    /**
     * Cell under the finger; it takes precedence over focusedIndex in onDraw and is cleared on
     * scroll, cancel and relayout.
     */
    protected int touchedIndex = invalidIndex;
    protected boolean highlightEnabled = true;

    /**
     * Total scrollable width in pixels: the sum of the column widths, plus
     * getHorizontalScrollExtent() when it overflows the view, or 0 when there are no candidates.
     */
    protected int contentWidth;

    /** 配置済みのセルの最大数.これ以上は配置しない */
    protected final int maxItems = 500;

    /** 候補表示用のTextView */
    private final TextView[] itemViews = new TextView[maxItems];

    /** 規定のアイテムの幅 */
    protected int defaultItemWidth;

    /** 候補の縦パディング */
    private int verticalPadding;
    protected int leftPadding;
    protected int rightPadding;
    /**
     * Cached result of computeColumnWidths; null means it must be recomputed on the next request.
     */
    protected int[] columnWidths;
    /**
     * Set when the first column was widened, so layoutItems shifts that column's text right by the
     * same amount.
     */
    protected boolean firstColumnWide;

    /** 各種サイズ設定 */
    protected final int maxVerticalPadding;

    /** ドラッグによるスクロール操作の処理 */
    protected final MomentumScrollHandler flinger;
    protected final TouchGestureDetector touchHandler;

    /** 候補の測定/描画用 */
    protected final TextView measureView;
    protected final Paint textPaint;

    /** 候補表示領域の画面上の実寸 */
    private final Rect layoutRect = new Rect();

    // scrollable area
    private int contentHeight;

    private final int shadowWidth;
    private final float markerOffset;
    private final Paint markerPaint;
    private final Path markerPath = new Path();
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected final BaseAtokInputMethodService inputService;


    /**
     * コンストラクタ
     *
     * @param service
     */
    protected AbsCandidateView(BaseAtokInputMethodService service) {
        // setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default, and all
        // backgrounds, highlights and separators are painted there.
        super(service);

        setWillNotDraw(false);
        setHorizontalFadingEdgeEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setVerticalScrollBarEnabled(false);

        this.inputService = service;

        maxVerticalPadding = getResources().getDimensionPixelSize(R.dimen.candidate_vertical_max_padding);
        leftPadding = rightPadding = getResources().getDimensionPixelSize(R.dimen.candidate_horizontal_padding);

        shadowWidth = getResources().getDimensionPixelSize(R.dimen.key_scroll_shadow_short);

        flinger = new MomentumScrollHandler(this);
        // The detector receives this view as its listener, so the OnGestureListener callbacks
        // below are driven by onTouchEvent's calls into it.
        touchHandler = new TouchGestureDetector(service, this);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Off-screen measuring view used by computeColumnWidths; it is added as a child so its
        // text styling matches the real cells.
        measureView = new AtokTextView(service);
        addView(measureView);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);

        // マーカー描画用
        final float w = getResources().getDimension(R.dimen.candidate_marker_width);
        // The stroke is centred on its path, so offsetting by half the width plus the spacing puts
        // the outer stroke edge exactly marker_space from the cell edge.
        markerOffset = (w / 2) + getResources().getDimension(R.dimen.candidate_marker_space);
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(0xff808080);
        markerPaint.setStrokeWidth(w);
    }

    /** セル右上にL字型のマーカーを描く */
    private void drawMarker(Canvas c, Paint p, int t, int r) {
        // Each arm of the L is x - markerOffset = 1.5 stroke widths long; the path is appended to,
        // so callers reset markerPath before each call.
        final float x = markerOffset + p.getStrokeWidth() * 1.5f;
        markerPath.moveTo(r - x, t + markerOffset);
        markerPath.lineTo(r - markerOffset, t + markerOffset);
        markerPath.lineTo(r - markerOffset, t + x);
        c.drawPath(markerPath, p);
    }

    /**
     * Blanks the text of cached views at or past the current layout count, which stops stale
     * candidates from showing after the list shrinks; the scan stops at the first empty slot.
     */
    private void clearUnusedViews() {
        final int index = getLayoutedItemCount();
        for (int i = index; i < maxItems; i++) {
            TextView v = itemViews[i];
            if (v == null) {
                break;
            }

            configureView(v);
            if (!TextUtils.isEmpty(v.getText())) {
                v.setText("");
            }
        }
    }

    /**
     * Keeps the window [value, value + length) inside [min, max]: with length 200 and max 300,
     * value -5 gives 0 and value 180 gives 100; callers only use it when max exceeds length.
     */
    private int clampScroll(int value, int length, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value + length > max) {
            return max - length;
        }
        return value;
    }

    /**
     * 指定された距離だけスクロールする
     */
    @Override
    final public boolean containsPoint(float distanceX, float distanceY) {
        // Returning false tells the gesture detector that the scroll was not consumed.
        if (!canScroll()) {
            return false;
        }

        if (contentWidth > getWidth()) {
            int scrollX = getScrollX();
            scrollX = clampScroll((int) (scrollX + distanceX), getWidth(), 0, contentWidth);
            if (getScrollX() != scrollX) {
                scrollTo(scrollX, 0);
            }
        }

        if (computeVerticalScrollRange() > getHeight()) {
            int scrollY = getScrollY();
            scrollY = clampScroll((int) (scrollY + distanceY), getHeight(), 0, computeVerticalScrollRange());
            if (getScrollY() != scrollY) {
                scrollTo(0, scrollY);
            }
        }

        return true;
    }

    /**
     * Measures each candidate's text once, keeps the widest cell of each column (never less than
     * defaultItemWidth), and caches the array until relayout clears it.
     */
    protected int[] computeColumnWidths() {
        if (columnWidths != null) {
            return columnWidths;
        }
        final int n = candidates.size();
        if (n == 0) {
            return new int[0];
        }

        final int rows = getRowCount();
        // Ceiling of n / rows: 7 candidates in 3 rows give 3 columns.
        final int[] result = new int[(n - 1) / rows + 1];
        Arrays.fill(result, defaultItemWidth);

        final int padding = leftPadding + rightPadding;
        // The measuring view must use the same pixel size as textPaint, otherwise the widths would
        // not match the drawn cells.
        measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPaint.getTextSize());

        firstColumnWide = false;

        int j = 0;
        for (int i = 0; i < n; i++) {

            // 1セル分の幅を算出する.
            final CharSequence text = candidates.getDisplayText(i);
            int width = 0;
            if (text != null) {
                measureView.setText(text);

                measureView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                width = measureView.getMeasuredWidth() + padding;

                // 最初のコラムの項目は左側に余白
                if (j == 0) {
                    // Cells in the first column need room for the extra left padding that
                    // layoutItems adds in front of every column.
                    width += leftPadding;
                }
            }

            if (width > result[j]) {
                result[j] = width;
            }

            // 次の列へ
            if (i % rows == rows - 1) {

                // 1列目の幅が一定以上短いとき、少し伸ばす.
                if (j == 0 && result[j] < padding * 3) {
                    result[j] += leftPadding * 2 / 3;
                    firstColumnWide = true;
                }

                j++;
            }
        }

        columnWidths = result;
        return result;
    }

    /**
     * 指定座標にある候補のインデックスを返す.
     *
     * @param x タッチ位置
     * @param y タッチ位置
     * @return 候補のインデックス
     */
    protected final int itemAt(int x, int y) {

        // No hit while a drag is in progress, so scrolling never selects a candidate.
        if (touchHandler.isScrolling()) {
            return invalidIndex;
        }

        if (y < 0 || y >= getHeight()) {
            return invalidIndex;
        }

        final int[] widths = computeColumnWidths();
        final int rows = getRowCount();
        final float rowHeight = (float) getHeight() / rows;

        // With a height of 120 and 3 rows each row is 40 px tall, so y = 85 falls in row 2.
        final int row = (int) (y / rowHeight);
        // Converts the view-relative x into content coordinates by adding the horizontal scroll.
        final int absX = x + getScrollX();

        int column = 0;
        int cellX = 0;
        int index = invalidIndex;

        for (int i = 0; i < widths.length; i++) {

            // 座標を含む列を探す
            if (cellX <= absX && absX < cellX + widths[i]) {
                column = i;
                index = column * rows + row;
                break;
            }

            cellX += widths[i];
        }

        // 選択可能最後のitem以降は選択させない
        if (index >= candidates.size()) {
            return invalidIndex;
        }

        return index;
    }

    /**
     * @see View#computeHorizontalScrollRange()
     */
    @Override
    public int computeHorizontalScrollRange() {
        // A contentWidth of -1 is resolved lazily to the current view width.
        if (contentWidth == -1) {
            contentWidth = getWidth();
        }
        return contentWidth;
    }

    /**
     * @see View#computeVerticalScrollRange()
     */
    @Override
    public int computeVerticalScrollRange() {
        if (contentHeight == -1) {
            contentHeight = getHeight();
        }
        return contentHeight;
    }

    /**
     * スクロール操作を受け付けるか
     */
    protected boolean canScroll() {
        return true;
    }

    protected int getHorizontalScrollExtent() {
        return 0;
    }

    void configureView(TextView view) {
    }

    /**
     * 各セルのTextViewを配置する.
     */
    protected void layoutItems() {
        // Creates or reuses one TextView per candidate and lays each one out by hand inside its
        // cell rectangle; it returns early once the layout count or the text runs out.
        final int[] widths = computeColumnWidths();
        final int rows = getRowCount();
        final int cols = widths.length;
        final int n = Math.min(getLayoutedItemCount(), maxItems);
        final int rowHeight = getHeight() / rows;

        // 不変値をみておく
        final Paint paint = textPaint;
        final int normalColor = theme.theme.normalTextColor;
        final int leftPadding = this.leftPadding;
        final float textSize = paint.getTextSize();
        final Paint.FontMetrics metrics = paint.getFontMetrics();

        // Top padding that vertically centres the text: half of the row height minus ascent and
        // descent (ascent is negative), shifted by metrics.top so it is measured from the font's
        // top line, with +0.5 for rounding.
        final int yAdjust = (int) (0.5f * (rowHeight - metrics.ascent - metrics.descent) + metrics.top + 0.5f);

        int textLeft = 0;
        int index = 0;

        for (int col = 0; col < cols; col++) {

            // セル幅の取得
            final int leftX = textLeft; // l
            final int rightX = leftX + widths[col];

            final int xAdjust = col == 0 && firstColumnWide ? leftPadding * 2 / 3 : 0;
            textLeft += widths[col];

            for (int row = 0; row < rows; row++, index++) {

                // 1セルずつの表示可能判定
                if (index >= n) {
                    // Stops at getLayoutedItemCount, which can be smaller than the candidate
                    // count; the count is also capped at maxItems so the itemViews array is never
                    // overrun.
                    return;
                }

                if (candidates.isEmptyAt(index)) {
                    // The slot is skipped, but index still advances through the loop header, so
                    // the column-major positions stay aligned.
                    continue;
                }

                final CharSequence text = candidates.getDisplayText(index);
                if (text == null) {
                    return;
                }

                TextView view = itemViews[index];
                if (view == null) {
                    view = new AtokTextView(inputService);
                    itemViews[index] = view;
                } else {
                    // The reused view is detached before addView below, so it is never added twice
                    // and the child order follows placement order.
                    removeView(view);
                }

                final int topY = row * rowHeight;
                final int bottomY = topY + rowHeight;

                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                view.setPadding(0, yAdjust, 0, 0);
                view.setText(text);

                // Subclass hook that runs before layout and receives the text's left edge in
                // content coordinates.
                positionView(view, index, leftX + leftPadding + xAdjust);
                view.layout(leftX + leftPadding + xAdjust, topY, rightX, bottomY);
                view.setTextColor(normalColor);
                addView(view);
            }
        }
    }

    /**
     * @return 候補文字の描画高さ(px)
     */
    protected abstract float getFontHeight();

    /**
     * 候補表示領域の矩形を返す.
     */
    final protected Rect getLayoutRect() {
        // Uses the size stored by applyMeasureSpecs once it has a height; otherwise it falls back
        // to the window's visible frame, then to the full display size.
        if (layoutRect.height() > 0) {
            return layoutRect;
        }

        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        if (rect.width() > 0 && rect.height() > 0) {
            return rect;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    /**
     * 配置する候補数
     */
    protected int getLayoutedItemCount() {
        return candidates.size();
    }

    /**
     * 候補を置ける行数の上限
     */
    final protected int getMaxRowCount() {
        // The field starts at 0, so this returns 0 until applyTheme sets the cache to -1; after
        // that it is computed once per theme.
        if (cachedMaxRowCount >= 0) {
            return cachedMaxRowCount;
        }
        cachedMaxRowCount = getLayoutRect().height() / getPreferredRowHeight();
        return cachedMaxRowCount;
    }
    private int cachedMaxRowCount;

    protected int getPreferredRowHeight() {
        // The font height plus padding above and below: a 40 px font gives min(10,
        // maxVerticalPadding) padding, so at most 60 px.
        return (int) (getFontHeight() + verticalPadding * 2);
    }

    /**
     * 候補表示行数
     */
    protected abstract int getRowCount();

    /**
     * @see View#getScrollX()
     */
    protected EnumSet<ScrollEdge> getScrollEdges() {
        // LEFT means content is hidden to the left (scrolled away from 0); RIGHT means content
        // extends past the right edge; onDraw shades each edge that is in the set.
        final EnumSet<ScrollEdge> s = EnumSet.noneOf(ScrollEdge.class);
        if (getScrollX() > 0) {
            s.add(ScrollEdge.LEFT);
        }
        if (getScrollX() + getWidth() < contentWidth) {
            s.add(ScrollEdge.RIGHT);
        }
        return s;
    }

    protected abstract int measureDefaultWidth(int widthMeasureSpec, int heightMeasureSpec);

    /**
     * @param index
     * @return マーカーを描画するか
     */
    protected boolean hasMarker(int index) {
        return false;
    }

    protected void resetStyle() {
        // Rebuilds the cells and the font size before resetting the paint colour and stroke width
        // from the new theme.
        applyTheme();

        textPaint.setColor(theme.theme.normalTextColor);

        textPaint.setStrokeWidth(0);
    }

    protected void handleTouchDown(int x, int y) {
        // Stops any fling in progress, so touching the bar halts momentum before the touched cell
        // is highlighted.
        flinger.reset();
        touchedIndex = itemAt(x, y);
        invalidate();
    }

    protected abstract void measureHeight(int widthMeasureSpec, int heightMeasureSpec);

    /**
     * {@link android.view.GestureDetector.OnGestureListener#onDown(MotionEvent)}.
     */
    @Override
    final public boolean onDown(MotionEvent e) {
        handleTouchDown((int) e.getX(), (int) e.getY());
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        // Copied into a local, so the whole pass compares against one value.
        int focusedIndex = this.focusedIndex;

        final int[] cw = computeColumnWidths();
        final int rows = getRowCount();
        // Guards the rowHeight division below.
        if (rows == 0) {
            LogHelper.logWarningTagged(this, "onDraw rows = 0");
            return;
        }
        final int widthsCount = cw.length;
        final int layoutedCount = getLayoutedItemCount();
        final int height = getHeight();
        final int rowHeight = height / rows;
        final int padding = rowHeight / 8;

        int index = 0;
        int cellL = 0;
        int cellR = 0;

        final Paint paint = textPaint;
        final CandidateTheme theme = this.theme.theme;
        final Shader backup = paint.getShader();

        // 背景描画
        paint.setColor(theme.backColor);
        // The background spans the larger of the content width and the view width, so it still
        // covers everything when the content is narrower than the view.
        c.drawRect(
                0, 0,
                getWidth() < contentWidth ? contentWidth : getWidth(),
                height,
                paint);
        paint.setShader(backup);

        final Paint markerPaint = this.markerPaint;
        for (int col = 0; col < widthsCount; col++) {

            // セルの区切り横幅を算出
            cellL = cellR;
            cellR += cw[col];
            // Columns outside the clip are skipped, but index must still advance by rows to stay
            // aligned with column-major numbering.
            if (!c.quickReject(cellL, 0, cellR, height, Canvas.EdgeType.BW)) {

                // for each row
                for (int row = 0; row < rows; row++, index++) {

                    // 1セルずつの表示可能判定
                    if (index >= layoutedCount) {
                        break;
                    }

                    if (candidates.isEmptyAt(index)) {
                        continue;
                    }

                    if (candidates.getText(index) == null) {
                        break;
                    }

                    // 選択状態の描画
                    final int top = row * rowHeight;
                    final int bottom = top + rowHeight;

                    // The touched cell wins over the focused cell; when highlighting is disabled
                    // the touched cell gets no highlight even if it is also focused.
                    if (index == touchedIndex) {
                        if (highlightEnabled) {
                            int color = paint.getColor();
                            paint.setColor(theme.selectedBgColor);
                            // The drawing starts at cellL + 1 so the highlight does not cover the
                            // previous column's separator at cellL + 1 - 1.
                            c.drawRect(cellL + 1, top, cellR, bottom, paint);
                            paint.setColor(color);
                            if (itemViews.length > index) {
                                itemViews[index].setTextColor(theme.selectedTextColor);
                            }
                        }
                    } else {
                        if (index == focusedIndex) {
                            int color = paint.getColor();
                            paint.setColor(theme.selectedBgColor);
                            c.drawRect(cellL + 1, top, cellR, bottom, paint);
                            paint.setColor(color);
                            if (itemViews.length > index) {
                                itemViews[index].setTextColor(theme.selectedTextColor);
                            }
                        } else {
                            if (itemViews.length > index) {
                                itemViews[index].setTextColor(theme.normalTextColor);
                            }
                        }
                    }

                    if (hasMarker(index)) {
                        markerPath.reset();
                        drawMarker(c, markerPaint, top, cellR);
                    }
                }
            } else {
                // 表示範囲外の列は描画しない
                index += rows;
            }

            // セルの区切り線描画
            paint.setColor(theme.lineColor);
            c.drawLine(cellR + 1, padding, cellR + 1, height + 1 - padding, paint);

        }

        // 上下の境界線描画
        paint.setColor(theme.lineColor);
        // Borders are drawn out to contentWidth + getWidth(), so they still reach the right edge
        // at any scroll offset.
        c.drawLine(0, 0, contentWidth + getWidth(), 0, paint);
        c.drawLine(0, getHeight(), contentWidth + getWidth(), getHeight(), paint);

        // スクロール可能な側に影を描画
        final int width = getWidth();
        final EnumSet<ScrollEdge> edges = getScrollEdges();
        if (edges.contains(ScrollEdge.LEFT)) {
            // Both shadows are positioned with getScrollX() so they stay fixed to the visible
            // edges while the content scrolls.
            ScrollBarHost.ScrollBarPainter.drawHorizontalFadeEdge(
                    c, true, getScrollX(), 0, width, getHeight(), shadowWidth, shadowPaint);
        }
        if (edges.contains(ScrollEdge.RIGHT)) {
            ScrollBarHost.ScrollBarPainter.drawHorizontalFadeEdge(
                    c, false, 0, 0, getScrollX() + width, getHeight(), shadowWidth, shadowPaint);
        }
    }

    /**
     * {@link android.view.GestureDetector.OnGestureListener#onFling(MotionEvent, MotionEvent, float, float)}.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        // The accumulated velocity goes to MomentumScrollHandler, which continues the scroll after
        // the finger lifts.
        flinger.addVelocity(vX, vY);
        return true;
    }

    @Override
    protected void onLayout(boolean arg, int left, int top, int right, int bottom) {
        // Cells are placed only when the bounds change; other reflows go through relayout.
        if (arg) {
            layoutItems();
        }
    }

    /**
     * {@link android.view.GestureDetector.OnGestureListener#onLongPress(MotionEvent)}.
     */
    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default item width is needed before any column widths exist; the subclass then
        // measures the height.
        ensureDefaultWidth(widthMeasureSpec, heightMeasureSpec);
        measureHeight(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * {@link android.view.GestureDetector.OnGestureListener#onScroll(MotionEvent, MotionEvent, float, float)}.
     */
    @Override
    final public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A drag distance from the gesture detector becomes a clamped scroll of the content.
        return containsPoint(distanceX, distanceY);
    }

    /**
     * {@link android.view.GestureDetector.OnGestureListener#onShowPress(MotionEvent)}.
     */
    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * {@link android.view.GestureDetector.OnGestureListener#onSingleTapUp(MotionEvent)}.
     */
    @Override
    final public boolean onSingleTapUp(MotionEvent e) {
        onTapUp();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        final int action = me.getAction();

        // Only these actions are handed to the gesture detector; all others are reported as not
        // handled.
        if (action != MotionEvent.ACTION_DOWN &&
                action != MotionEvent.ACTION_UP &&
                action != MotionEvent.ACTION_MOVE &&
                action != MotionEvent.ACTION_CANCEL &&
                action != MotionEvent.ACTION_OUTSIDE) {
            // ignore other action.
            return false;
        }

        if (touchHandler.onTouchEvent(me)) {

            // スクロールの場合はタッチをクリア
            if (touchHandler.isScrolling()) {
                // Once a drag becomes a scroll, the pressed highlight is dropped so no cell stays
                // selected while scrolling.
                touchedIndex = invalidIndex;
                invalidate();
            }

            return true;

        } else {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    onTouchMove((int) me.getX(), (int) me.getY());
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touchedIndex = invalidIndex;
                    invalidate();
                    break;
            }
        }

        return true;
    }

    protected void ensureDefaultWidth(int widthMeasureSpec, int heightMeasureSpec) {
        // defaultItemWidth starts at 0, so it is measured only after applyTheme resets it to -1,
        // and then once per theme.
        if (defaultItemWidth < 0) {
            defaultItemWidth = measureDefaultWidth(widthMeasureSpec, heightMeasureSpec);
        }
    }

    protected void onTapUp() {
    }

    protected void onTouchMove(int x, int y) {
    }

    void positionView(TextView v, int index, int textLeft) {
    }

    final public void refresh() {
        refreshWith(true);
    }

    final protected void refreshWith(boolean updateColumns) {
        relayout(updateColumns, true);
    }

    /**
     * recomputeWidth drops the cached column widths and re-places every cell; endScroll stops any
     * fling and brings the focused column into view.
     */
    protected void relayout(boolean recomputeWidth, boolean endScroll) {
        touchedIndex = invalidIndex;
        final boolean measureColum = recomputeWidth || columnWidths == null;
        if (measureColum) {
            columnWidths = null;
        }

        if (endScroll) {
            flinger.reset();
        }

        final int rows = getRowCount();
        if (!candidates.isEmpty()) {
            final int[] widths = computeColumnWidths();
            // Integer division truncates toward zero, so a focusedIndex of -1 with rows greater
            // than 1 selects column 0; with rows == 1 it stays -1 and the loop below does not run.
            final int selectedColumn = focusedIndex / rows;

            final int layoutWidth = getWidth();
            int selectionX = 0;
            int selectionR = 0;

            // 選択セルの座標を算出
            int column = 0;
            int cellR = 0;
            for (; column <= selectedColumn; column++) {
                cellR += widths[column];
            }

            if (selectedColumn >= 0) {
                selectionX = cellR - widths[selectedColumn];
                // The right edge of the selected cell, capped so a cell wider than the view counts
                // as ending one view-width after its left edge.
                selectionR = Math.min(selectionX + layoutWidth, cellR - 1);
            }

            // 全体幅を算出
            for (; column < widths.length; column++) {
                cellR += widths[column];
            }

            contentWidth = cellR;
            if (cellR > layoutWidth) {
                contentWidth += getHorizontalScrollExtent();
            }

            // (1) 横スクロールを初期化
            if (endScroll) {
                // For widths {100, 80, 120}, rows 2, focus 4 and view width 200: selectionX = 180
                // and selectionR = 299, and since 299 >= 0 + 200 it scrolls to min(180, 300 - 200)
                // = 100.
                if (getLayoutRect().right >= contentWidth) {
                    scrollTo(0, 0);
                } else if (selectionR >= getScrollX() + layoutWidth) {
                    // 左端を移動
                    int scrollX = Math.min(selectionX, computeHorizontalScrollRange() - getWidth());
                    scrollTo(scrollX, 0);
                } else if (selectionX < getScrollX()) {
                    // 右端を移動
                    scrollTo(Math.max(0, selectionR - layoutWidth + 1), 0);
                }
            }

            // (2) 縦スクロール範囲を初期化
            contentHeight = -1;
        } else {
            contentWidth = 0;
            contentHeight = 0;
        }

        // (3) 各セルの中身を更新
        if (measureColum) {
            layoutItems();
        }

        // Runs even without a re-layout, so views past a shrunken count lose their old text.
        clearUnusedViews();
        invalidate();
        requestLayout();
    }

    /**
     * MeasureSpecから候補表示領域のサイズを更新する.
     */
    protected final void applyMeasureSpecs(int widthMeasureSpec, int heightMeasureSpec) {
        // Only non-zero sizes update the stored rectangle; its left and top are kept, and right
        // and bottom are moved to match.
        final int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);

        if (w > 0) {
            layoutRect.right = layoutRect.left + w;
        }

        if (h > 0) {
            layoutRect.bottom = layoutRect.top + View.resolveSize(h, heightMeasureSpec);
        }
    }

    /**
     * 配置済みの候補ビューを破棄し、テーマを再適用する
     */
    public void applyTheme() {

        // Discarding the views forces layoutItems to create new ones with the new theme's font;
        // the loop stops at the first empty slot.
        for (int i = 0; i < maxItems; i++) {
            TextView view = itemViews[i];
            if (view == null) {
                break;
            }

            removeView(view);
            itemViews[i] = null;
        }

        theme = inputService.getInputSettings().getCandidateView();
        final float fontHeight = getFontHeight();
        textPaint.setTextSize(fontHeight);
        setBackgroundColor(theme.backgroundDrawable);
        setPadding(0, 0, 0, 0);
        // The drag threshold is half the font height, so larger text needs a longer drag before it
        // counts as a scroll.
        touchHandler.setSlop(fontHeight / 2, true, true);

        // The padding is a quarter of the font height, capped by the dimension resource: a 40 px
        // font gives 10 px.
        verticalPadding = Math.min(
                (int) (fontHeight * fadeRatio),
                maxVerticalPadding);

        // Setting both caches to -1 makes getMaxRowCount and ensureDefaultWidth recompute them for
        // the new font size.
        cachedMaxRowCount = -1;
        defaultItemWidth = -1;

        invalidate();
    }

}
