/*
 * Popup that lists candidate pairs, each a reading and a candidate string, in one or two columns.
 * A radio group picks which string of each pair is shown and how its key code is formed.
 * setCandidates fills the suggestion list and records, for each added item, the even index of its
 * pair. commitCandidate sends that index, plus one in half-width mode, then dismisses the popup.
 * The half-width flag is read from a preference when the view is created, written back when the
 * radio selection changes, and read by onDraw and commitCandidate. The layout shape sets the
 * column count: two when wider than tall.
 */
package com.taltero.mobile.core.service;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.keyboard.AtokBaseKeyboard;
import com.welralin.atokmobile2.pv.service.R;
import com.welralin.candidateview2.CandidateTheme;

import app.prefs.PrefReader;

public final class PriorityCandidatePopup extends CandidatePopup implements RadioGroup.OnCheckedChangeListener {
    /**
     * True shows the reading of each pair and adds 1 to the sent code; false shows the candidate.
     * Only createPopupView and onCheckedChanged change it.
     */
    private boolean isHalfWidth = true;

    public PriorityCandidatePopup(
            BaseAtokInputMethodService inputService,
            AtokBaseKeyboard parent,
            KeyboardSettings keyboardSettings) {
        super(inputService, parent, keyboardSettings);
    }


    /**
     * Left empty; onDraw computes positions directly from row and column indices.
     */
    @Override
    protected void layoutItems() {
    }

    /**
     * Gives two columns when the layout rect is wider than tall, and one otherwise, so a square
     * rect gives one.
     */
    private int getColumnCount() {
        Rect bounds = getLayoutRect();
        return (bounds.width() > bounds.height() ? 2 : 1);
    }

    @Override
    protected int getRowCount() {
        int row = 0;
        int ii = this.getColumnCount();
        int count = this.candidates.countNonNull();

        // Ceiling division: 5 candidates in 2 columns give (5 + 1) / 2 = 3 rows. 0 candidates give
        // 0 rows, which onDraw treats as nothing to draw.
        row = (count + ii - 1) / ii;

        return row;
    }

    @Override
    protected void ensureDefaultWidth(int widthMeasureSpec, int heightMeasureSpec) {
        this.defaultItemWidth = this.measureDefaultWidth(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    protected int measureDefaultWidth(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Divides by one more than the column count, so with 2 columns a 720-pixel spec gives 720
        // / 3 = 240 per item.
        return width / (this.getColumnCount() + 1);
    }

    @Override
    protected void resetStyle() {
        this.candidates.setMode(SuggestionList.SuggestionType.EISUKANA);
        super.resetStyle();
    }

    @Override
    protected void measureHeight(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the preferred row height times the row count, and width is the sum of the
        // column widths. resolveSize then fits both to the parent's measure specs.
        int rows = this.getRowCount(),
                height = this.getPreferredRowHeight() * rows,
                width = 0;

        int[] widths = this.computeColumnWidths();

        for (int ii : widths) {
            width += ii;
        }

        setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected View createPopupView() {
        View v = super.createPopupView();
        RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.RadioGroup);

        if (radioGroup != null) {
            // The listener is attached before check, so the initial check can also run
            // onCheckedChanged, which rewrites the same value and refreshes.
            radioGroup.setOnCheckedChangeListener(this);
            // Stored 0 means half width, and any other value, including the 1 written by
            // onCheckedChanged, selects full width. A missing preference defaults to half width.
            boolean isToHankaku = (0 == new PrefReader(inputService).getInt(R.string.pref_kanaeisu_window_radio, 0));
            if (isToHankaku) {
                radioGroup.check(R.id.radio_half_width);
                isHalfWidth = true;
            } else {
                radioGroup.check(R.id.radio_full_width);
                isHalfWidth = false;
            }
        }

        return v;
    }

    @Override
    public void onCheckedChanged(RadioGroup arg0, int arg1) {
        Resources resources = inputService.getResources();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(inputService.getApplicationContext());
        String key = resources
                .getString(R.string.pref_kanaeisu_window_radio);

        // Writes 0 for half width and 1 for full width, the values createPopupView reads back, and
        // commit writes them synchronously. Any other id leaves state unchanged and skips the
        // refresh.
        if (arg1 == R.id.radio_half_width) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, 0);
            editor.commit();
            isHalfWidth = true;
        } else if (arg1 == R.id.radio_full_width) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, 1);
            editor.commit();
            isHalfWidth = false;
        } else {
            return;
        }
        this.refresh();
    }

    final void setCandidates(String[] candidatesArray) {
        final SuggestionList sbdUnidic = candidates;
        sbdUnidic.clear();
        // Reallocated with 13 slots on every call; slots past the added items stay 0.
        this.candidateCodes = new int[13];

        int candidateCodeIdx = 0;

        // Entries come in pairs: reading, then candidate
        for (int ii = 0; ii < candidatesArray.length; ii += 2) {
            final String reading = candidatesArray[ii];
            if (reading != null) {
                // Reads ii + 1, so the array is expected to hold whole pairs, meaning an even
                // length.
                final String candidate = candidatesArray[ii + 1];
                if (candidate != null) {
                    sbdUnidic.addWithReading(reading, candidate);
                    // Stores the even array index of the pair. A skipped pair takes no slot.
                    this.candidateCodes[candidateCodeIdx] = ii;
                    // Advances only for added pairs, so slot k always belongs to list item k.
                    ++candidateCodeIdx;
                }
            }
        }

        this.refreshIfShowing();
    }

    @Override
    protected boolean commitCandidate(final int whichIdx) {
        if (0 <= whichIdx && whichIdx < this.candidateCodes.length) {
            // The code is the pair's even index, plus 1 in half-width mode. For a pair stored at
            // index 2, half width sends 3 and full width sends 2.
            inputService.sendKeyCode(this.candidateCodes[whichIdx] + (isHalfWidth ? 1 : 0));

            if (this.popupWindow.isShowing()) {
                this.popupWindow.dismiss();
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = this.textPaint;
        CandidateTheme candidateTheme = super.theme.theme;
        final int selectedTextColor = candidateTheme.selectedTextColor,
                normalTextColor = candidateTheme.normalTextColor;
        int[] colWidths = this.computeColumnWidths();
        int rows = this.getRowCount();

        if (rows == 0) {
            LogHelper.logWarningTagged(this, "onDraw rows = 0");
            return;
        }

        // Row height comes from the actual view height split evenly, not from the preferred height
        // used in measureHeight.
        int rowHeight = this.getHeight() / rows,
                colCount = colWidths.length,
                candidateCount = this.candidates.size(),
                candidateIdx = 0;

        final Shader pshader = paint.getShader();
        paint.setColor(candidateTheme.backColor);
        // The background fills at least contentWidth, so it covers content wider than the view.
        canvas.drawRect(0, 0, (getWidth() < this.contentWidth ? this.contentWidth :
                getWidth()), this.getHeight(), paint);
        paint.setShader(pshader);

        // Centers text in a row. With rowHeight 60, ascent -30 and descent 8, the baseline sits
        // 0.5 * (60 + 30 - 8) = 41 pixels below the row top.
        final float
                baselineShift = 0.5f * (rowHeight - paint.ascent() - paint.descent()),
                textStartX = this.leftPadding;

        int lineX = 0;
        for (int colIdx = 0; colIdx < colCount; ++colIdx) {
            int colWidth = colWidths[colIdx];
            int rightBorderPos = lineX + colWidth;
            float left = lineX + textStartX;
            // Candidates fill column by column, top to bottom, and candidateIdx carries over
            // between columns. With 3 rows, items 0 to 2 fill the first column and item 3 starts
            // the second.
            for (int rowIdx = 0; rowIdx < rows && candidateIdx < candidateCount; ++rowIdx, ++candidateIdx) {
                // The touched item gets a highlight across the full column width before its text
                // is drawn on top.
                if (candidateIdx == this.touchedIndex) {
                    int top = rowIdx * rowHeight;
                    int bottom = top + rowHeight;
                    paint.setColor(candidateTheme.selectedBgColor);
                    canvas.drawRect(lineX, top, rightBorderPos, bottom, paint);
                }

                if (candidateIdx == this.touchedIndex) {
                    paint.setColor(selectedTextColor);
                } else {
                    paint.setColor(normalTextColor);
                }

                /* 半角全角選択毎の候補 */
                final String candidice = isHalfWidth ? this.candidates.getReading(candidateIdx) : this
                        .candidates.getCandidate(candidateIdx);

                // A null string ends onDraw at once, so later items, column dividers and the top
                // line are not drawn.
                if ((candidice == null)) {
                    return;
                }

                final float y = baselineShift + rowIdx * rowHeight;
                canvas.drawText(candidice, left, y, paint);
            }

            // Draws a half-pixel-offset divider after every column except the last.
            if (colIdx < colCount - 1) {
                paint.setColor(candidateTheme.lineColor);
                canvas.drawLine(rightBorderPos + 0.5f, 0, rightBorderPos + 0.5f, this
                        .getHeight() + 1, paint);
            }
            lineX = rightBorderPos;
        }

        // Draws the top border last, across the full view width, so it sits above the background
        // and highlights.
        paint.setColor(candidateTheme.lineColor);
        canvas.drawLine(0, 0, this.getWidth(), 0, paint);
    }

}
