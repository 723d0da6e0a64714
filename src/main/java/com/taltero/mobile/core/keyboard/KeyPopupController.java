/*
 * Runs a circular flick popup for keys that carry flick codes. A press lays out five slots on an
 * upper half-arc plus one bottom slot around the touch point. Moves choose a slot, and a release
 * hands a CyclicCandidateList to a delayed dismiss helper. ArcKeyLayout holds the geometry and
 * selection state, KeyPopupWindow sizes and places the window, and KeyPopupView draws the layout
 * and routes its touches back into onPress, onSwipe and onRelease. One Handler promotes a pending
 * candidate after POPUP_DELAY_MS, and another switches the layout from preview mode 1 to arc mode
 * 2. ArcKeyLayout.setup must run before trackTouch, getCandidate or drawing.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.AnimationListenerAdapter;
import com.taltero.mobile.core.common.CyclicCandidateList;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.DimmedPopupWindow;
import com.welralin.atokmobile2.pv.service.R;
import app.prefs.PrefReader;

/**
 * While pressedKey is null, the touch callbacks fall through to TenKeyPopupController. While a
 * flick gesture owns the touch, they drive ArcKeyLayout instead.
 */
final class KeyPopupController extends TenKeyPopupController {

    /**
     * One instance is reused for every press. setup resets its geometry, flick tables and
     * selection state from the pressed key.
     */
    private static final class ArcKeyLayout {

        /**
         * Label for the bottom slot, indexed by groupIndex. It needs an entry for every group
         * index that loadGroup can reach.
         */
        private final String[] groupLabels;

        /**
         * After loadGroup this is the index of the next non-empty group, not the one shown in
         * slots 0 to 4. So the bottom slot's label names the group that the bottom slot switches
         * to.
         */
        private int groupIndex;

        /**
         * The key's flick codes, taken in consecutive blocks of five per group. A zero entry marks
         * an empty slot that gets slotIndex -1.
         */
        private int[] codes;

        /**
         * Taken from the key's toggleGroups. advanceCursor only lands on a slot whose entry here
         * equals the entry of the slot it started from.
         */
        private int[] altCodes;

        private CharSequence[] labels;

        private CharSequence[] subLabels;

        private final Point center = new Point();

        /**
         * Set to 3/8 of arcRadius. It is the half-size of each slot key and of the center key, and
         * it sets chordHalf and the guide sweep.
         */
        private int innerOffset;

        /**
         * Visible height of the popup, computed in showWindow and passed to every drawArcGuide
         * call.
         */
        private int radiusTarget;

        /**
         * Half the side of the square popup window. draw translates by it so that center lands in
         * the middle of the window.
         */
        private int popupRadius;

        private int arcRadius;

        /**
         * Indexes 0 to 4 sit on the arc from left to right, and index 5 sits below the center.
         */
        private final Point[] slots = new Point[6];

        private AtokKey key;

        /**
         * Slot that is highlighted and would be committed. trackTouch sets it to -1 on a move into
         * the center while a slide or toggle variant is active.
         */
        private int slotCursor;

        /**
         * -1 means the center, -2 means beyond 1.75 arcRadius, -3 means an arc slot and 5 means
         * the bottom slot. -4 means a release that should commit nothing new, and then
         * getCandidate returns EMPTY.
         */
        private int selectedSlot;

        /**
         * 1 draws a single enlarged preview and 2 draws the whole arc. Any other value draws
         * nothing.
         */
        private int mode;

        private int chordHalf;

        /**
         * Sweep in degrees handed to drawArcGuide for each arc slot, derived in setup.
         */
        private float angle;

        /**
         * When true, drawArc skips the background circle and popupRadius uses 1.4 rather than 1.5
         * times arcRadius.
         */
        private boolean compact;

        /**
         * Index into codes for each slot, or -1 when the slot is unusable. trackTouch, drawArc and
         * advanceCursor skip negative entries.
         */
        private int[] slotIndex = new int[6];

        private CharSequence[] slotLabels = new CharSequence[6];

        private CharSequence[] slotSubLabels = new CharSequence[6];

        /**
         * Arc slot whose toggle variant the center shows and commits. getCandidate offsets it by 5
         * or 15 to pick a label index.
         */
        private int centerIdx;

        /**
         * Nearest slot from the last trackTouch, with -1 for the center. drawPreview uses it to
         * choose where to draw.
         */
        private int selection;

        /**
         * Slot remembered while slideSelected is set. It restores the cursor on leaving the slide
         * group and picks label prevSelection + 10 for one key.
         */
        private int prevSelection;

        private String currentLabel;

        /**
         * Set by showWindow when there is no navigation bar, and passed through to the painter.
         */
        private boolean pendingFlag;

        /**
         * True while the cursor rests on a slot for which hasToggleVariant holds. The center then
         * shows and commits that slot's variant.
         */
        private boolean hasToggle;

        /**
         * True after entering the bottom slot for specific keys and groups (see trackTouch). The
         * center then commits a fixed label.
         */
        private boolean slideSelected;

        /**
         * Larger gesture sensitivity shrinks the arc. For example, a sensitivity of 50 gives 1.0
         * and a sensitivity of 100 gives 0.5.
         */
        private final float scale;

        /**
         * Reads the settings through the service singleton, so the service must already exist.
         */
        ArcKeyLayout(String[] groupLabels) {
            this.selection = -1;
            this.currentLabel = "";
            this.pendingFlag = false;
            this.slideSelected = false;
            this.hasToggle = false;
            for (int i = 0; i < this.slots.length; i++) {
                this.slots[i] = new Point();
            }
            this.groupLabels = groupLabels;
            this.scale = (150 - BaseAtokInputMethodService.getInstance().getSettings().getGestureSensitivity()) / 100.0F;
        }

        /**
         * Picks what a commit would produce now. A slide or toggle variant is used when the center
         * is selected, EMPTY is returned for selectedSlot -4, and otherwise the slot under the
         * cursor is used. It also sets currentLabel as a side effect.
         */
        CyclicCandidateList getCandidate() {
            // The slide state commits a fixed label index per key. For example, with prevSelection
            // 2 and first code 12399 it commits index 12.
            if (this.slideSelected && this.selectedSlot == -1) {
                int code0 = this.codes[0];
                if (code0 == 12354) {
                    this.currentLabel = this.labels[22].toString();
                    return new CyclicCandidateList(this.codes, this.altCodes, 22);
                } else if (code0 == 12383) {
                    this.currentLabel = this.labels[17].toString();
                    return new CyclicCandidateList(this.codes, this.altCodes, 17);
                } else if (code0 == 12399) {
                    this.currentLabel = this.labels[this.prevSelection + 10].toString();
                    return new CyclicCandidateList(this.codes, this.altCodes, this.prevSelection + 10);
                }
            }
            // With the center selected, the toggle variant sits 5 or 15 entries past the chosen
            // slot. For example, centerIdx 1 on a key with first code 12363 gives index 6.
            if (this.hasToggle && this.selectedSlot == -1) {
                int code0 = this.codes[0];
                if (code0 == 12354) {
                    this.currentLabel = this.labels[this.centerIdx + 15].toString();
                    return new CyclicCandidateList(this.codes, this.altCodes, this.centerIdx + 15);
                } else if (code0 == 12363 || code0 == 12373 || code0 == 12383 || code0 == 12399) {
                    this.currentLabel = this.labels[this.centerIdx + 5].toString();
                    return new CyclicCandidateList(this.codes, this.altCodes, this.centerIdx + 5);
                } else if (code0 == 12420) {
                    this.currentLabel = this.labels[this.centerIdx + 15].toString();
                    return new CyclicCandidateList(this.codes, this.altCodes, this.centerIdx + 15);
                } else if (code0 == 12431) {
                    // These three keys commit fixed indexes with literal labels instead of
                    // label-table lookups.
                    if (this.centerIdx == 0) {
                        this.currentLabel = "ゎ";
                        return new CyclicCandidateList(this.codes, this.altCodes, 3);
                    }
                    this.currentLabel = "～";
                    return new CyclicCandidateList(this.codes, this.altCodes, 9);
                } else if (code0 == 12289) {
                    this.currentLabel = "…";
                    return new CyclicCandidateList(this.codes, this.altCodes, 9);
                } else if (code0 == 65288) {
                    if (this.centerIdx == 0) {
                        this.currentLabel = "「";
                        return new CyclicCandidateList(this.codes, this.altCodes, 5);
                    }
                    this.currentLabel = "」";
                    return new CyclicCandidateList(this.codes, this.altCodes, 6);
                }
            }
            // -4 comes only from a release that trackTouch did not redirect to the center.
            // onRelease then commits the previously stored candidate.
            if (this.selectedSlot == -4) {
                return CyclicCandidateList.EMPTY;
            }
            // slotIndex maps the cursor slot to its index in codes, so a slot in a later group
            // commits that group's entry.
            this.currentLabel = this.slotLabels[this.slotCursor].toString();
            return new CyclicCandidateList(this.codes, this.altCodes, this.slotIndex[this.slotCursor]);
        }

        /**
         * For the first six key codes checked, every slot has a variant. The remaining three keys
         * have variants only on the listed slots.
         */
        boolean hasToggleVariant(int i) {
            int code0 = this.codes[0];
            if (code0 == 12354) {
                return true;
            }
            if (code0 == 12363) {
                return true;
            }
            if (code0 == 12373) {
                return true;
            }
            if (code0 == 12383) {
                return true;
            }
            if (code0 == 12399) {
                return true;
            }
            if (code0 == 12420) {
                return true;
            }
            if (code0 == 65288 && (i == 0 || i == 1)) {
                return true;
            }
            if (code0 == 12431 && (i == 0 || i == 4)) {
                return true;
            }
            if (code0 == 12289 && i == 4) {
                return true;
            }
            return false;
        }

        // Moves the cursor to the next usable slot of the same toggle group.
        void advanceCursor() {
            // idx is fixed at the starting slot. Every candidate slot's toggle entry is compared
            // with that starting slot's entry.
            int idx = this.slotIndex[this.slotCursor];
            int changing = 0;
            int prevIdx = 0;
            int nextIdx;
            do {
                nextIdx = this.slotCursor + 1;
                // The cursor never stops on the bottom slot. Stepping past slot 4 refills slots 0
                // to 4 from the next group and restarts at 0.
                if (nextIdx >= 5) {
                    loadGroup();
                    nextIdx = 0;
                }
                this.slotCursor = nextIdx;
                // Without altCodes both compared values stay 0, so the loop stops at the next
                // usable slot.
                if (this.altCodes != null && this.slotIndex[nextIdx] >= 0 && idx >= 0) {
                    changing = this.altCodes[idx];
                    prevIdx = this.altCodes[this.slotIndex[nextIdx]];
                }
            } while (this.slotIndex[nextIdx] < 0 || changing != prevIdx);
        }

        // Fills the slots from the current group and labels the last slot with the next non-empty group.
        private void loadGroup() {
            // The groups are scanned in two passes. First groupIndex advances to the next group
            // with any non-zero code, wrapping to 0 at the end. Then the slots are filled from the
            // group that was current before the call.
            int oldGroup = this.groupIndex;
            searchGroups:
            while (true) {
                // For example, with ten codes and groupIndex 1, start becomes 10, which is past
                // the end, so groupIndex wraps to 0.
                int start = ++this.groupIndex * 5;
                if (this.codes.length <= start) {
                    this.groupIndex = 0;
                    break;
                }
                for (int i = 0; i < 5; i++) {
                    if (this.codes[start + i] != 0) {
                        break searchGroups;
                    }
                }
            }

            int start = oldGroup * 5;
            for (int i = 0; i < 5; i++) {
                // Labels shorter than the group leave the trailing slots unusable.
                if ((start + i) >= this.labels.length) {
                    this.slotLabels[i] = null;
                    this.slotIndex[i] = -1;
                    this.slotSubLabels[i] = null;
                } else {
                    this.slotLabels[i] = this.labels[start + i];
                    this.slotIndex[i] = this.codes[start + i] != 0 ? (start + i) : -1;
                    if (this.subLabels == null || (start + i) >= this.subLabels.length) {
                        this.slotSubLabels[i] = null;
                    } else {
                        this.slotSubLabels[i] = this.subLabels[start + i];
                    }
                }
            }
            // When bit value 8 is set in the key's edgeFlags, the bottom slot is switched off.
            // Otherwise its usability stays as setup left it.
            if ((this.key.edgeFlags & 8) != 0) {
                this.slotIndex[5] = -1;
            }
            this.slotLabels[5] = this.groupLabels[this.groupIndex];
            // If the kept cursor points at an unusable slot, the loop keeps overwriting the
            // cursor. It ends on the highest usable slot, for example 2 when slots 0 to 2 are
            // usable, and 0 when none are.
            if (this.slotIndex[this.slotCursor] < 0) {
                this.slotCursor = 0;
                for (int i = 0; i < 5; i++) {
                    if (this.slotIndex[i] >= 0) {
                        this.slotCursor = i;
                    }
                }
            }
        }

        /**
         * Squared distance is enough for comparisons and avoids a square root.
         */
        private static int distanceSquared(Point pt, int x, int y) {
            int dx = x - pt.x;
            int dy = y - pt.y;
            return dx * dx + dy * dy;
        }

        /**
         * touchFlag is true for a press and extraFlag is true for a release. A move passes false
         * for both. Returns whether the highlight or cursor changed, which tells callers whether
         * to fetch a new candidate and redraw.
         */
        boolean trackTouch(int x, int y, boolean touchFlag, boolean extraFlag) {
            int distance = distanceSquared(this.center, x, y);
            boolean changed = true;
            // 3.0625 is 1.75 squared. With arcRadius 100, a touch more than 175 px from the center
            // counts as outside (-2), and only the first such move reports a change.
            if (distance > this.arcRadius * this.arcRadius * 3.0625F) {
                if (this.selectedSlot == -2) {
                    return false;
                }
                this.selectedSlot = -2;
                return true;
            }

            int nearestAngle = -1;
            int nearestDistance = Integer.MAX_VALUE;
            int[] slotIdx = this.slotIndex;
            Point[] candidates = this.slots;
            for (int i = 0; i < candidates.length; i++) {
                if (slotIdx[i] >= 0) {
                    int d = distanceSquared(candidates[i], x, y);
                    // Weighting biases the choice. The bottom slot's squared distance is cut to
                    // 2/3 and the current cursor slot's to 0.6, so the current slot holds against
                    // a nearby rival. For example, a squared distance of 900 to the cursor slot
                    // counts as 540.
                    if (i >= 5) {
                        d = d * 2 / 3;
                    } else if (i == this.slotCursor) {
                        d = (int) (d * 0.6f);
                    }
                    if (d < nearestDistance) {
                        nearestDistance = d;
                        nearestAngle = i;
                    }
                }
            }

            // The center wins when its squared distance is less than half the best weighted slot
            // distance.
            if (distance * 2 < nearestDistance) {
                nearestAngle = -1;
            }

            // In the center without slide or toggle, each press advances the cursor, which gives
            // multi-tap cycling. Moves keep the cursor. With slide or toggle active, a move clears
            // the cursor, and a press or release forces -1 so getCandidate returns the variant
            // instead of EMPTY.
            if (nearestAngle == -1) {
                int sel = extraFlag ? -4 : -1;
                if (!touchFlag && this.selectedSlot == sel) {
                    changed = false;
                }
                this.selectedSlot = sel;
                if (!this.slideSelected && !this.hasToggle) {
                    if (touchFlag) {
                        advanceCursor();
                    }
                } else if (!touchFlag && !extraFlag) {
                    this.slotCursor = -1;
                } else {
                    this.selectedSlot = -1;
                }
            } else if (nearestAngle >= 5) {
                int sel = extraFlag ? -4 : nearestAngle;
                if (this.selectedSlot != sel) {
                    this.selectedSlot = sel;
                    if (sel != -4) {
                        // Leaving a toggle puts the cursor back on the slot that supplied the
                        // variant.
                        if (this.hasToggle) {
                            this.hasToggle = false;
                            this.slotCursor = this.centerIdx;
                        }

                        int code0 = this.codes[0];
                        // groupIndex is the group about to be shown, so this enters the slide
                        // state when a listed key switches to the listed group.
                        if ((code0 == 12354 && this.groupIndex == 3)
                                || ((code0 == 12383 || code0 == 12399) && this.groupIndex == 1)) {
                            this.slideSelected = true;
                            loadGroup();
                            this.prevSelection = this.slotCursor;
                        } else {
                            // Leaving the slide group restores the cursor saved on entry.
                            if (this.slideSelected) {
                                this.slotCursor = this.prevSelection;
                                this.slideSelected = false;
                                this.prevSelection = -1;
                            }
                            loadGroup();
                        }
                    }
                } else {
                    changed = false;
                }
            } else {
                // changed is recomputed here, so it ends true only if the highlight kind or the
                // cursor slot actually changed.
                if (this.selectedSlot != -3) {
                    changed = true;
                    this.selectedSlot = -3;
                } else {
                    changed = false;
                }
                if (this.slotCursor != nearestAngle) {
                    changed = true;
                    this.slotCursor = nearestAngle;
                }

                if (this.slideSelected) {
                    this.prevSelection = this.slotCursor;
                }

                if (hasToggleVariant(nearestAngle)) {
                    this.hasToggle = true;
                    this.centerIdx = nearestAngle;
                } else {
                    this.hasToggle = false;
                }

                // A press or release onto an arc slot clears the slide and toggle state. Only a
                // sliding move keeps it.
                if (touchFlag || extraFlag) {
                    this.slideSelected = false;
                    this.prevSelection = -1;
                    this.hasToggle = false;
                    this.centerIdx = -1;
                }
            }

            this.selection = nearestAngle;
            return changed;
        }

        /**
         * Shifts every slot by the same delta, so the shape is kept without recomputing geometry
         * or reloading groups.
         */
        private void moveTo(Point target) {
            int dx = target.x - this.center.x;
            int dy = target.y - this.center.y;
            for (int i = 0; i < 6; i++) {
                this.slots[i].offset(dx, dy);
            }
            this.center.set(target.x, target.y);
        }

        /**
         * Derives all geometry from the key size. For example, a key 100 wide and 60 high at scale
         * 1.0 gives min(110, 100) = 100 for arcRadius. popupRadius is then 150, innerOffset 37 and
         * chordHalf 92, and angle is 23 * 2 - 2 = 44 degrees.
         */
        private void setup(AtokKey key, AtokBaseKeyboard keyboard, boolean compact, Point center) {
            this.compact = compact;
            this.key = key;

            this.arcRadius = (int) (Math.min(key.width * 11 / 10, key.height * 5 / 3) * this.scale);

            if (!this.compact) {
                this.popupRadius = this.arcRadius * 15 / 10;
            } else {
                this.popupRadius = this.arcRadius * 14 / 10;
            }

            int cx = center.x;
            int cy = center.y;

            Point[] slots = this.slots;
            // Angles run from pi down to 0 in quarter-pi steps, giving slots at 180, 135, 90, 45
            // and 0 degrees. y is subtracted because screen y grows downward.
            float angle = (float) Math.PI;
            for (int i = 0; i < 5; i++) {
                slots[i].set((int) (cx + this.arcRadius * Math.cos(angle)), cy
                        - (int) (this.arcRadius * Math.sin(angle)));
                angle -= (float) (Math.PI / 4.0);
            }

            // With arcRadius 100 and key height 60, the bottom slot sits 80 px below the center.
            slots[5].set(cx, (this.arcRadius + key.height) / 2 + cy);
            // The bottom slot is usable only when the key has more than five flick codes, meaning
            // a second group exists. loadGroup never re-enables it.
            this.slotIndex[5] = key.flickCodes.length > 5 ? 0 : -1;

            this.center.set(cx, cy);
            this.groupIndex = 0;
            this.labels = key.flickLabels;
            this.codes = key.flickCodes;
            this.altCodes = key.toggleGroups;
            this.subLabels = key.flickSubLabels;
            this.slotCursor = 0;
            this.selectedSlot = -1;
            this.slideSelected = false;
            this.prevSelection = -1;
            this.selection = -1;
            this.hasToggle = false;

            this.innerOffset = this.arcRadius * 3 / 8;
            this.chordHalf = (int) Math.sqrt(this.arcRadius * this.arcRadius - this.innerOffset
                    * this.innerOffset);
            this.angle = (int) Math.toDegrees(Math.asin((double) this.innerOffset
                    / (double) this.chordHalf))
                    * 2 - 2;

            // Fills slots 0 to 4 from group 0 and leaves groupIndex on the next non-empty group.
            loadGroup();
        }

        /**
         * Slots are drawn from 5 down to 0. Each arc slot is drawn as a frame, then a guide
         * segment, then its label inset by one pixel. The highlighted state applies when the slot
         * is the cursor or the selected slot. The center is drawn last.
         */
        private void drawArc(Canvas canvas, KeyPainter painter) {
            int sel = this.slotCursor;
            int del = this.selectedSlot;

            int outerRadius = this.arcRadius + this.innerOffset;
            if (!this.compact) {
                painter.fillCircle(canvas, this.center.x, this.center.y, this.popupRadius,
                        BaseAtokInputMethodService.getInstance().getSettings().getThemeColors().popupBackground);
            }

            CharSequence[] labels = this.slotLabels;
            CharSequence[] subLabels = this.slotSubLabels;

            int len = this.slots.length;
            int cx = this.center.x;
            int cy = this.center.y;
            int corner = this.innerOffset;
            int ftype = this.key.popupType;

            for (int i = len - 1; i >= 0; i--) {
                if (this.slotIndex[i] < 0) {
                    continue;
                }
                Point pt = this.slots[i];
                // Gives slot 0 a start of 180 degrees and slot 2 a start of 270, matching the
                // slot's angle.
                float startAngle = i * 45 + 180;
                int top;
                int bottom;
                // The side slots span innerOffset above and below their own y. The upper three
                // slots reach down to the center line, and the bottom slot spans from the center
                // to outerRadius below it.
                switch (i) {
                    case 0: {
                        bottom = pt.y + corner;
                        top = pt.y - corner;
                        break;
                    }
                    case 1:
                        top = pt.y - corner;
                        bottom = cy;
                        break;
                    case 2:
                        top = pt.y - corner;
                        bottom = cy;
                        break;
                    case 3:
                        top = pt.y - corner;
                        bottom = cy;
                        break;
                    case 4: {
                        bottom = pt.y + corner;
                        top = pt.y - corner;
                        break;
                    }
                    default: {
                        bottom = cy + outerRadius;
                        top = cy;
                        break;
                    }
                }
                int labelX = pt.x;
                int labelY = pt.y;
                if (i == 1) {
                    labelX++;
                }

                if (sel != i && del != i) {
                    if (i < 5) {
                        painter.drawCornerKey(canvas, labelX, labelY, corner, top, bottom, "", "", i, ftype, false, true);
                        painter.drawArcGuide(canvas, cx, cy, this.chordHalf, this.radiusTarget, startAngle,
                                this.angle, top, bottom, "", false, this.popupRadius, this.pendingFlag);
                        painter.drawCornerKey(canvas, labelX, labelY, corner - 1, top, bottom, labels[i], subLabels[i], i,
                                ftype, false, false);
                    } else {
                        painter.drawArcGuide(canvas, cx, cy, outerRadius, this.radiusTarget, 90.0f, 90.0f, top,
                                bottom, labels[i], false, this.popupRadius, this.pendingFlag);
                    }
                }
                if (sel == i || del == i) {
                    if (i < 5) {
                        painter.drawCornerKey(canvas, labelX, labelY, corner, top, bottom, "", "", i, ftype, true, true);
                        painter.drawArcGuide(canvas, cx, cy, this.chordHalf, this.radiusTarget, startAngle,
                                this.angle, top, bottom, "", true, this.popupRadius, this.pendingFlag);
                        painter.drawCornerKey(canvas, labelX, labelY, corner - 1, top, bottom, labels[i], subLabels[i], i,
                                ftype, true, false);
                    } else {
                        painter.drawArcGuide(canvas, cx, cy, outerRadius, this.radiusTarget, 90.0f, 90.0f, top,
                                bottom, labels[i], true, this.popupRadius, this.pendingFlag);
                    }
                }
            }

            // Mirrors the variants that getCandidate commits, so the center shows what a release
            // there would produce. The toggle case is further limited by the groupIndex checks
            // below.
            String centerText = "";
            if (this.slideSelected) {
                if (this.codes[0] == 12354) {
                    centerText = this.labels[22].toString();
                }
                if (this.codes[0] == 12383) {
                    centerText = this.labels[17].toString();
                }
                if (this.codes[0] == 12399) {
                    centerText = this.labels[this.prevSelection + 10].toString();
                }
            }
            if (this.hasToggle) {
                int code0 = this.codes[0];
                if (this.groupIndex == 3) {
                    if (code0 == 12354 && this.groupIndex == 3) {
                        centerText = this.labels[15 + this.centerIdx].toString();
                    } else if (code0 == 12420) {
                        centerText = this.labels[15 + this.centerIdx].toString();
                    }
                } else if (this.groupIndex == 1) {
                    if (code0 == 12363 || code0 == 12373 || code0 == 12383 || code0 == 12399) {
                        centerText = this.labels[5 + this.centerIdx].toString();
                    } else if (code0 == 12431) {
                        centerText = (this.centerIdx == 0) ? "ゎ" : "～";
                    } else if (code0 == 12289) {
                        centerText = "…";
                    } else if (code0 == 65288) {
                        centerText = (this.centerIdx == 0) ? "「" : "」";
                    }
                }
            }

            // The center is drawn as slot 5 and is highlighted only while selectedSlot is -1.
            painter.drawCornerKey(canvas, cx, cy, corner, cy - corner, cy + corner, centerText, "", 5, ftype,
                    del == -1, true);
        }

        /**
         * Mode 1 draws one enlarged key holding currentLabel. It sits at the center, on the bottom
         * slot or on the cursor slot, depending on the last nearest slot.
         */
        private void drawPreview(Canvas canvas, KeyPainter painter) {
            int w = this.innerOffset;
            String label = this.currentLabel;
            if (this.selection == -1) {
                int cx = this.center.x;
                int cy = this.center.y;
                painter.drawCornerKey(canvas, cx, cy, w, cy - w, cy + w, label, "", 5, 0, true, false);
            } else if (this.selection >= 5) {
                int cx = this.slots[5].x;
                int cy = this.slots[5].y;
                painter.drawCornerKey(canvas, cx, cy, w, cy - w, cy + w, label, "", -1, 0, true, false);
            } else {
                int cx = this.slots[this.slotCursor].x;
                int cy = this.slots[this.slotCursor].y;
                painter.drawCornerKey(canvas, cx, cy, w, cy - w, cy + w, label, "", -1, 0, true, false);
            }
        }

        /**
         * Slot coordinates are in keyboard space. Translating by the window's top-left maps center
         * to (popupRadius, popupRadius), and the translation is undone afterwards.
         */
        public void draw(Canvas canvas, KeyPainter painter) {
            int x0 = this.center.x - this.popupRadius;
            int y0 = this.center.y - this.popupRadius;
            canvas.translate(-x0, -y0);
            if (this.mode == 2) {
                drawArc(canvas, painter);
            } else if (this.mode == 1) {
                drawPreview(canvas, painter);
            }
            canvas.translate(x0, y0);
        }
    }

    private final class KeyPopupWindow extends DimmedPopupWindow {
        /**
         * Top-left of the window in keyboard-view coordinates. KeyPopupView adds these to map its
         * touches back to keyboard coordinates.
         */
        public int anchorX;

        public int anchorY;

        /**
         * Stamped on each show. The fade listener compares it with lastShownTime to ignore a fade
         * started for an earlier popup.
         */
        private long shownTime;

        /**
         * Cleared when the content is hidden or dismissed. Release fades start only while it is
         * true.
         */
        private boolean visibleFlag = true;

        public KeyPopupWindow(Context context) {
            super(context, 0, -1, 0);
            setBackgroundDrawable(null);
        }

        /**
         * Returns how far the window's bottom would overhang the screen height, clamped at 0. A
         * negative y is returned unchanged. For example, y 1800 with height 300 on a 2000 px
         * screen gives 100, and the position mode may then reduce that further.
         */
        private int computeOffsetY(int y) {
            if (y < 0) {
                return y;
            }
            final int captionH = KeyPopupController.this.service.getScreenInfo().getScreenHeight();
            y = y + this.getHeight() - captionH;
            if (y < 0) {
                return 0;
            }
            final KeyboardSettings.GesturePositionMode mode = KeyPopupController.this.service.getSettings().getCorrectPositionMode();
            // In automatic mode without multi-window support, the raw overhang is used.
            if (mode == KeyboardSettings.GesturePositionMode.MODE_AUTO && !SystemUtils.supportsMultiWindow()) {
                return y;
            }
            // Automatic mode reaches here only with multi-window support, so the navigation-bar
            // branch applies only to the small mode.
            if (mode == KeyboardSettings.GesturePositionMode.MODE_AUTO || mode == KeyboardSettings.GesturePositionMode.MODE_SMALL) {
                if ((SystemUtils.getNavigationBarHeight(BaseAtokInputMethodService.getInstance()) > 0) && !SystemUtils.supportsMultiWindow()) {
                    y -= SystemUtils.getNavigationBarHeight(KeyPopupController.this.service);
                    if (y <= 0) {
                        y = 0;
                    }
                } else if (SystemUtils.supportsMultiWindow()) {
                    y -= SystemUtils.getScreenHeight(KeyPopupController.this.service) - captionH;
                    if (y <= 0) {
                        y = 0;
                    }
                }
            }
            // With no correction mode and a navigation bar present, the result is 0 whatever the
            // overhang.
            if (mode == KeyboardSettings.GesturePositionMode.MODE_NONE && (SystemUtils.getNavigationBarHeight(BaseAtokInputMethodService.getInstance()) > 0)) {
                return 0;
            }
            return y;
        }

        /**
         * Releases the key and ends the gesture before the window goes, so later touches fall
         * through to the parent class.
         */
        @Override
        public void dismiss() {
            KeyPopupController.this.releaseCurrentKey();
            pressedKey = null;
            super.dismiss();
        }

        /**
         * Dismisses the window fully when keepPopupOnBackspace is set or the input view is hidden.
         * Otherwise it keeps the window and only hides its content, so showWindow can update it in
         * place. visibleFlag stops the content from being hidden twice.
         */
        void hideWindow() {
            if (keepPopupOnBackspace
                    || !KeyPopupController.this.service.isInputViewShown()) {
                visibleFlag = false;
                dismiss();
            } else if (visibleFlag) {
                KeyPopupController.this.releaseCurrentKey();
                pressedKey = null;
                visibleFlag = false;
                popupView.setVisibility(View.INVISIBLE);
                if (SystemUtils.isRootVisibilityNeeded()) {
                    popupView.getRootView().setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Key code 4 sends -5 and is always consumed. Every other key goes to the parent handling.
         */
        @Override
        public boolean handleKeyDown(int keyCode, KeyEvent event) {
            if (keyCode != 4) {
                return super.handleKeyDown(keyCode, event);
            }
            KeyPopupController.this.sendKeyCode(-5);
            super.handleKeyDown(keyCode, event);
            return true;
        }

        protected boolean isContentVisible() {
            return visibleFlag;
        }

        /**
         * Sizes the window to the arc. It anchors on the key's center when recenterOnSlide is set,
         * and on the touch point otherwise. For example, a key at x 200 that is 100 wide with
         * popupRadius 150 gives anchorX 100.
         */
        void showWindow() {
            this.shownTime = System.currentTimeMillis();
            setTouchable(false);
            setOutsideTouchable(false);

            View rootView = KeyPopupController.this.keyboardView.keyboardView;
            this.setWidth(arcLayout.popupRadius * 2);
            this.setHeight(arcLayout.popupRadius * 2);

            if (recenterOnSlide) {
                this.anchorX = pressedKey.x
                        + pressedKey.width / 2
                        - arcLayout.popupRadius;
                this.anchorY = pressedKey.y
                        + pressedKey.height / 2
                        + rootView.getPaddingTop()
                        - arcLayout.popupRadius;
            } else {
                this.anchorX = touchAnchor.x
                        - arcLayout.popupRadius;
                this.anchorY = touchAnchor.y
                        + rootView.getPaddingTop()
                        - arcLayout.popupRadius;
            }

            int[] offsets = new int[2];
            rootView.getLocationInWindow(offsets);
            int targetX = this.anchorX + offsets[0];
            int targetY = this.anchorY + offsets[1];

            // A window running off the left stores the negative x. A window running off the right
            // stores the overhang, for example 300 + 900 - 1080 = 120. KeyPopupView shifts both
            // drawing and touch mapping by this amount.
            if (targetX < 0) {
                popupView.offsetX = targetX;
            } else if (this.getWidth() + targetX >= rootView.getWidth()) {
                popupView.offsetX = this.getWidth() + targetX - rootView.getWidth();
            } else {
                popupView.offsetX = 0;
            }
            popupView.offsetY = computeOffsetY(targetY);

            // Starts as the height left after the vertical shift. Without a navigation bar it is
            // recomputed from the window's overhang past the screen bottom.
            arcLayout.radiusTarget = this.getHeight() - popupView.offsetY;
            arcLayout.pendingFlag = SystemUtils.getNavigationBarHeight(KeyPopupController.this.service) == 0;

            if (arcLayout.pendingFlag) {
                int nonBlank = 0;
                if (this.getHeight() + targetY >= KeyPopupController.this.service.getScreenInfo().getScreenHeight()) {
                    nonBlank = this.getHeight() + targetY
                            - KeyPopupController.this.service.getScreenInfo().getScreenHeight();
                }
                arcLayout.radiusTarget = this.getHeight() - nonBlank;
            }

            // Content is made visible again only in the mode where hideWindow hid it instead of
            // dismissing.
            if (!keepPopupOnBackspace
                    && popupView.getVisibility() != View.VISIBLE) {
                if (SystemUtils.isRootVisibilityNeeded()) {
                    popupView.getRootView().setVisibility(
                            View.VISIBLE);
                }

                popupView.setVisibility(View.VISIBLE);
                popupView.invalidate();
            }

            // A window that is already showing is moved in place instead of being shown again.
            if (this.isShowing()) {
                update(targetX, targetY, this.getWidth(), this.getHeight());
            } else {
                showAtLocation(rootView, Gravity.NO_GRAVITY, targetX, targetY);
            }
            if (!visibleFlag) {
                visibleFlag = true;
            }

            KeyPopupController.this.registerPreview(this);
        }
    }

    private final class KeyPopupView extends View {
        private KeyPainter painter;

        private int offsetX;

        private int offsetY;

        public KeyPopupView(Context context) {
            super(context);
            // Each popup gets its own painter derived from the keyboard's. refreshPainter swaps it
            // after a cancel.
            this.painter = KeyPopupController.this.keyboardView.keyboardView.getPainter().createPainter();
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.translate(this.offsetX, this.offsetY);
            arcLayout.draw(canvas, this.painter);
            canvas.translate(-this.offsetX, -this.offsetY);
        }

        /**
         * If detaching dropped the running fade, it is started again so the fade still runs to its
         * end and the end listener can hide the popup.
         */
        @Override
        protected void onDetachedFromWindow() {
            Animation animation = this.getAnimation();
            super.onDetachedFromWindow();
            if (animation != null && animation != this.getAnimation()) {
                this.startAnimation(animation);
            }
        }

        /**
         * Handles only down, up, move, outside and cancel actions. Coordinates are mapped back
         * into keyboard space using the anchor, the drawing offset and the keyboard's vertical
         * correction. In arc mode the gesture stays on pressedKey, and otherwise the key is
         * hit-tested.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                    break;
                default:
                    return false;
            }

            int x = (int) event.getX() + popupWindow.anchorX
                    - this.offsetX;
            int y = (int) (event.getY() + popupWindow.anchorY
                    - this.offsetY + KeyPopupController.this.keyboardView.keyboardView
                    .getVerticalCorrection());
            AtokKey key = pressedKey;
            if (arcLayout.mode != 2) {
                key = KeyPopupController.this.keyboardView.keyboardView.getAtokKeyboard().getKeyAt(x, y);
            }

            // Events that arrive after the window has closed are not consumed.
            if (!popupWindow.isShowing()) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    KeyPopupController.this.onPress(key, x, y, null);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    KeyPopupController.this.onSwipe(x, y);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    KeyPopupController.this.onRelease(key, x, y);
                    break;
                }
            }

            // Once no key holds the gesture, the event is moved to keyboard coordinates and passed
            // to the keyboard view, so a touch that ends the popup still reaches normal key
            // handling.
            if (pressedKey == null) {
                event.setLocation(x, y);
                KeyPopupController.this.keyboardView.keyboardView.onTouchEvent(event);
            }

            return true;
        }
    }

    /**
     * Bottom-slot labels, one per flick group, chosen in the constructor by keyboard mode.
     */
    private static final String[] kanaCycleKeys = new String[] {
        "　　", "゛", "゜", "小", "゛"
    };

    /**
     * The two two-group label sets below hold the same arrows in opposite order.
     */
    private static final String[] arrowDownUpKeys = new String[] {
        "⇧", "⇩"
    };

    private static final String[] arrowUpDownKeys = new String[] {
        "⇩", "⇧"
    };

    /**
     * Static, so it is shared by every controller instance. It is true while the pressed or
     * released key has code -52, and isLocked reports it.
     */
    private static boolean spaceFlag = false;

    /**
     * Delay before a snapshot candidate from a press becomes currentCandidate, unless a move or
     * release flushes it first.
     */
    private static final int POPUP_DELAY_MS = 50;

    private final KeyPopupWindow popupWindow;

    private final KeyPopupView popupView;

    private final ArcKeyLayout arcLayout;

    /**
     * Non-null while a flick gesture owns the touch stream. Clearing it makes every callback fall
     * through to the parent class.
     */
    private AtokKey pressedKey;

    /**
     * Set on a fresh press and cleared by the next press or release. abortSlide sends -5 only when
     * it is already cleared.
     */
    private boolean pressHandled;

    /**
     * A negative delay turns this off, and showPopup then shows nothing.
     */
    private final boolean repeatEnabled;

    private final int repeatDelayMs;

    private final Handler candidateHandler;

    private final Handler repeatHandler;

    private long lastShownTime;

    /**
     * Set only during showPopup's own hide call. hidePopupWindow then cancels the pending mode
     * switch but leaves the window alone.
     */
    private boolean popupHiding;

    private final boolean animateOnRelease;

    private final Animation shortFadeAnim;

    private final Animation satelliteFadeAnim;

    /**
     * Created with outsideTouchMode as its argument. When fired, it ends the gesture, sends -51
     * and fades or hides the popup.
     */
    private final DelayedCallback dismissGuard;

    /**
     * Set when the settings say the popup window is not retained. hideWindow then dismisses
     * instead of hiding content, and dispatchKey dismisses on two key codes.
     */
    private boolean keepPopupOnBackspace;

    private boolean recenterOnSlide;

    private Point touchAnchor = new Point();

    /**
     * Computed once from the first pressed key's touch area and compared in onSwipe with the
     * squared distance from touchAnchor.
     */
    private int slideThreshold = 0;

    /**
     * When non-zero, the window becomes touchable in arc mode, and a release that commits nothing
     * new keeps the gesture alive for further taps.
     */
    private final int outsideTouchMode;

    private CyclicCandidateList pendingCandidate;

    private CyclicCandidateList currentCandidate;

    /**
     * Builds the popup window, its view and the handlers. It also loads both fade animations,
     * sharing one end listener.
     */
    public KeyPopupController(BaseAtokInputMethodService service, AtokBaseKeyboard keyboard) {
        super(service, keyboard);
        KeyboardSettings settings = service.getSettings();

        // Bottom-slot labels depend on the keyboard's layout mode.
        if (keyboard.mode.layoutA == 2) {
            this.arcLayout = new ArcKeyLayout(kanaCycleKeys);
        } else if (keyboard.mode.layoutB == 2) {
            this.arcLayout = new ArcKeyLayout(arrowDownUpKeys);
        } else {
            this.arcLayout = new ArcKeyLayout(arrowUpDownKeys);
        }
        this.repeatDelayMs = settings.getFlickDelayMs();
        this.repeatEnabled = this.repeatDelayMs >= 0;
        this.outsideTouchMode = settings.getMultitapCursorDelay();
        // Fires after the configured delay unless cancelled. It clears the key, sends -51 and then
        // fades out unless another animation is already running.
        this.dismissGuard = new DelayedCallback(this, outsideTouchMode) {
            @Override
            protected void fire() {
                KeyPopupController.this.releaseCurrentKey();
                pressedKey = null;
                KeyPopupController.this.sendKeyCode(-51);

                popupWindow.setTouchable(false);
                popupWindow.setOutsideTouchable(false);
                popupWindow.update();

                // Matching lastShownTime to the current show lets the fade's end listener hide
                // this popup.
                lastShownTime = popupWindow.shownTime;

                if (popupView.getAnimation() == null) {
                    if (animateOnRelease && popupWindow.visibleFlag) {
                        popupView.startAnimation(shortFadeAnim);
                    } else {
                        KeyPopupController.this.hidePopupWindow();
                    }
                }

            }
        };
        this.recenterOnSlide = !settings.isGestureGuideAroundTouch();

        this.popupWindow = new KeyPopupWindow(service);
        this.popupView = new KeyPopupView(service);

        FrameLayout layout = new FrameLayout(service);
        layout.addView(this.popupView, new FrameLayout.LayoutParams(-1, -1));
        this.popupWindow.setContentView(layout);

        this.keepPopupOnBackspace = !settings.isPopupWindowRetained();
        // The release fade is used only when the multitap toggle preference is off and release
        // animation is not disabled.
        this.animateOnRelease = !new PrefReader(service).getBoolean(R.string.pref_kbd_multitap_toggle_enable, false) && !settings.isReleaseAnimationDisabled();

        this.shortFadeAnim = AnimationUtils.loadAnimation(service, R.anim.short_fade_out);
        this.satelliteFadeAnim = AnimationUtils.loadAnimation(service, R.anim.satellite_fade_out);

        AnimationListenerAdapter listener = new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // A fade started for an earlier popup must not hide the current one.
                if (!(animation == shortFadeAnim && popupWindow.shownTime != lastShownTime)) {
                    hidePopupWindow();
                }
            }
        };
        this.shortFadeAnim.setAnimationListener(listener);
        this.satelliteFadeAnim.setAnimationListener(listener);

        // Message 2 promotes the snapshot taken by scheduleCandidateCommit. commitPendingCandidate
        // does the same synchronously.
        this.candidateHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                currentCandidate = pendingCandidate;
            }
        };

        // Message 0 switches from preview to arc mode after the delay. It does nothing if the
        // gesture ended in the meantime.
        this.repeatHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                if (pressedKey == null) {
                    return;
                }
                arcLayout.mode = 2;
                if (outsideTouchMode != 0) {
                    popupWindow.setTouchable(true);
                    popupWindow.setOutsideTouchable(true);
                }
                popupWindow.update();
                invalidatePopup();
            }
        };

    }

    /**
     * Ends a gesture that slid away. It flushes the pending candidate, sends -5 unless this is the
     * press's first event, and releases the key. It then hides the popup and cancels the dismiss
     * timer.
     */
    private void abortSlide() {
        commitPendingCandidate();

        if (!pressHandled) {
            sendKeyCode(-5);
        } else {
            pressHandled = false;
        }

        releaseCurrentKey();
        pressedKey = null;
        hidePopupWindow();
        dismissGuard.cancel();
    }

    /**
     * Applies the delayed candidate immediately when it has not fired yet, so later logic sees the
     * newest snapshot.
     */
    private void commitPendingCandidate() {
        if (candidateHandler.hasMessages(2)) {
            candidateHandler.removeMessages(2);
            currentCandidate = pendingCandidate;
        }
    }

    /**
     * Always cancels the pending mode switch, even when the window is already closed or showPopup
     * is mid-refresh.
     */
    private void hidePopupWindow() {
        repeatHandler.removeMessages(0);
        if (!popupWindow.isShowing() || popupHiding) {
            return;
        }

        popupWindow.hideWindow();
    }

    /**
     * Only keys with flick codes take the popup. Key -52 qualifies only before input starts or
     * while spaceFlag is still set.
     */
    private boolean isKeyAllowed(AtokKey key) {
        if (key.flickCodes == null) {
            return false;
        }

        if (key.getCode() == -52) {
            return getEngineMode() == AtokEngine.ConversionState.BEFORE_INPUT || spaceFlag;
        }

        return true;
    }

    private void restartRepeat() {
        cancelRepeat();
        scheduleRepeat();
    }

    /**
     * Resets any fade and cancels the pending mode switch, then shows the window in preview mode
     * and arms the switch to arc mode.
     */
    private void showPopup() {
        if (!repeatEnabled) {
            return;
        }
        popupHiding = true;
        shortFadeAnim.reset();
        popupView.clearAnimation();
        hidePopupWindow();

        popupHiding = false;
        popupWindow.showWindow();
        arcLayout.mode = 1;
        scheduleRepeat();
    }

    /**
     * In arc mode the window stops taking touches and gets the short fade, which the listener
     * accepts through lastShownTime. In preview mode it gets the satellite fade when enabled.
     * Otherwise it hides at once.
     */
    private void afterRelease() {

        if (arcLayout.mode == 2) {
            popupWindow.setTouchable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.update();

            lastShownTime = popupWindow.shownTime;

            if (animateOnRelease && popupWindow.visibleFlag) {
                popupView.startAnimation(shortFadeAnim);
            } else {
                hidePopupWindow();
            }
        } else {
            if (animateOnRelease && service.getSettings().isSatelliteFadeEnabled() && popupWindow.visibleFlag) {
                invalidatePopup();
                popupView.startAnimation(satelliteFadeAnim);
            } else {
                hidePopupWindow();
            }
        }
    }

    /**
     * Snapshots the candidate now and promotes it after POPUP_DELAY_MS. A newer call replaces the
     * older message.
     */
    private void scheduleCandidateCommit() {
        pendingCandidate = arcLayout.getCandidate();
        candidateHandler.removeMessages(2);
        candidateHandler.sendEmptyMessageDelayed(2, POPUP_DELAY_MS);
    }

    /**
     * Does nothing once in arc mode or when disabled. A zero delay switches to arc mode at once,
     * and a positive delay goes through repeatHandler.
     */
    private void scheduleRepeat() {
        if (arcLayout.mode == 2) {
            return;
        } else if (!repeatEnabled) {
            return;
        }

        if (repeatDelayMs == 0) {
            arcLayout.mode = 2;
            if (outsideTouchMode != 0) {
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
            }
            popupWindow.update();
            invalidatePopup();
            return;
        }

        repeatHandler.removeMessages(0);
        repeatHandler.sendEmptyMessageDelayed(0, repeatDelayMs);
    }

    private void cancelRepeat() {
        repeatHandler.removeMessages(0);
    }

    private void invalidatePopup() {
        popupView.invalidate();
    }

    /**
     * A key slid onto that cannot flick and is neither sticky nor toggled on is shown released
     * again.
     */
    @Override
    public void onKeyMoved(AtokKey previousKey, AtokKey currentKey) {
        if (this.currentKey != null && currentKey != null && currentKey.pressed
                && !isKeyAllowed(currentKey) && !currentKey.isStickyKey()
                && !currentKey.isToggledOn(service)) {
            currentKey.onReleased(false);
            keyboardView.invalidateKey(currentKey);
        }

        super.onKeyMoved(previousKey, currentKey);
    }

    void refreshPainter() {
        popupView.painter = keyboardView.keyboardView.getPainter().createPainter();
    }

    /**
     * With no gesture, a flick key starts one at the touch point. With a gesture running, a second
     * touch either ends it and replays itself as a fresh press, or feeds the arc as a tap.
     */
    @Override
    public void onPress(AtokKey key, int x, int y, TouchEventInfo.HitTestResult hitResult) {
        LogHelper.logVerboseTagged(this, "onPress : " + x + "," + y);
        if (stateMachine.hasPanel()) {
            super.onPress(key, x, y, hitResult);
            return;
        }
        if (pressedKey == null) {
            if (key != null && key.enabled) {
                if (slideThreshold == 0) {
                    // Computed only once, from the first enabled key pressed, and kept for later
                    // gestures.
                    slideThreshold = KeyboardTouchHandler.touchAreaSize(key) * 2 / 3;
                }

                if (isKeyAllowed(key)) {
                    pressedKey = key;
                    pressHandled = true;

                    touchAnchor.set(x, y);
                    arcLayout.setup(key, keyboardView, false, touchAnchor);
                    spaceFlag = pressedKey.getCode() == -52;
                    scheduleCandidateCommit();
                    if (pressedKey == null) {
                        pressedKey = key;
                        arcLayout.setup(key, keyboardView, false, touchAnchor);
                        spaceFlag = pressedKey.getCode() == -52;
                    }
                    setCurrentKey(key);
                    showPopup();
                } else {
                    hidePopupWindow();
                }
            }
        } else {
            // The gesture ends when releaseOthers reports true, or when the touch is off the key
            // in preview mode.
            boolean hitResultValid = releaseOthers(hitResult);
            pressHandled = false;
            if (hitResultValid || (arcLayout.mode != 2 && !pressedKey.isInside(x, y))) {
                pressedKey = null;
                hidePopupWindow();

                // The recursion sees pressedKey as null and so starts a new gesture. Key -19 is
                // not replayed.
                if (key == null || key.getCode() != -19) {
                    sendKeyCode(-51);
                    onPress(key, x, y, hitResult);
                    return;
                }
            } else {
                // A second touch off the key moves the arc back over the key's center.
                if (this.recenterOnSlide && !pressedKey.isInside(x, y)) {
                    touchAnchor.set(pressedKey.x + pressedKey.width / 2, pressedKey.y + pressedKey.height
                            / 2);
                    arcLayout.moveTo(touchAnchor);
                }

                // Passing touchFlag true lets repeated center taps advance the cursor.
                if (arcLayout.trackTouch(x, y, true, false)) {
                    CyclicCandidateList cand = arcLayout.getCandidate();
                    if (cand != CyclicCandidateList.EMPTY) {
                        currentCandidate = cand;
                        invalidatePopup();
                    }

                    if (popupWindow.isShowing()) {
                        invalidatePopup();
                    }
                }
            }
            if (arcLayout.mode != 2) {
                scheduleRepeat();
            }
        }

        dismissGuard.cancel();

        if (!super.isEnabled() && pressedKey != null) {
            playPressEffect(pressedKey);
        }
        super.onPress(key, x, y, hitResult);
    }

    @Override
    public void onRelease(AtokKey key, int x, int y) {
        LogHelper.logVerboseTagged(this, "onRelease : " + x + "," + y);
        AtokKey savedKey = pressedKey;

        commitPendingCandidate();
        if (savedKey != null) {
            pressHandled = false;

            spaceFlag = savedKey.getCode() == -52;
            arcLayout.trackTouch(x, y, false, true);

            final boolean stopDismiss = BaseAtokInputMethodService.getInstance().getSettings().isCommitOnRelease();

            CyclicCandidateList cand = arcLayout.getCandidate();

            if (cand == CyclicCandidateList.EMPTY) {
                // With outsideTouchMode non-zero, the result is committed while the gesture stays
                // alive, so the next tap arrives in onPress's second-touch branch.
                if (outsideTouchMode == 0) {
                    dismissGuard.commitOrSchedule(currentCandidate, true);
                    currentCandidate = null;
                    pressedKey = null;
                    releaseCurrentKey();
                    afterRelease();
                } else {
                    commitResult(currentCandidate, false);
                    currentCandidate = null;
                    if (!stopDismiss) {
                        dismissGuard.schedule();
                    }
                }
            } else {
                dismissGuard.commitOrSchedule(cand, true);
                pressedKey = null;
                releaseCurrentKey();
                afterRelease();
            }

            // When commit-on-release is set, the dismiss timer is armed after every release.
            if (stopDismiss) {
                dismissGuard.schedule();
            }

            if (popupView.isShown()) {
                keyboardView.invalidateKey(savedKey);
            }
        } else {
            afterRelease();
        }

        // In preview mode the pending switch to arc mode is dropped, so a quick tap never opens
        // the full arc.
        if (arcLayout.mode != 2) {
            cancelRepeat();
        }

        super.onRelease(key, x, y);
    }

    @Override
    public final boolean isLocked() {
        return spaceFlag;
    }

    /**
     * Clears the gesture and the static spaceFlag, hides the popup and rebuilds the painter before
     * the parent cancel.
     */
    @Override
    public void onCancel() {
        LogHelper.logInfoTagged(this, "onCancel");
        pressHandled = false;
        pressedKey = null;
        releaseCurrentKey();
        spaceFlag = false;
        hidePopupWindow();
        refreshPainter();
        super.onCancel();
    }

    /**
     * Ignored while a gesture is active. Flick keys are never dispatched here, since onPress and
     * onRelease handle them.
     */
    @Override
    protected final void dispatchKey(AtokKey key) {
        if (pressedKey != null) {
            return;
        }

        if (!isKeyAllowed(key)) {
            final int keyCode = key.getCode();
            // Keys other than -19 and -18 clear spaceFlag. Keys -97 and -78 also dismiss the
            // window when keepPopupOnBackspace is false.
            if (keyCode != -19 && keyCode != -18) {
                spaceFlag = false;
                if (!keepPopupOnBackspace && (keyCode == -97 || keyCode == -78)) {
                    popupWindow.dismiss();
                }
            }
            dismissGuard.cancel();
            super.dispatchKey(key);
            // After dispatch, keys -19 and -52 re-arm the dismiss timer.
            if (keyCode == -19 || keyCode == -52) {
                dismissGuard.schedule();
            }
        }
    }

    @Override
    public void onRepeat(AtokKey key, boolean repeatable) {
        if (pressedKey == null) {
            super.onRepeat(key, repeatable);
        }
    }

    /**
     * Compares the squared distance from touchAnchor with slideThreshold and aborts the gesture
     * when it is larger. Otherwise it updates the arc selection and refreshes the candidate and
     * the drawing.
     */
    @Override
    public void onSwipe(int x, int y) {
        LogHelper.logVerboseTagged(this, "onMove : " + x + "," + y);
        if (pressedKey == null) {
            super.onSwipe(x, y);
            return;
        }
        int dx = x - touchAnchor.x;
        int dy = y - touchAnchor.y;
        if (dx * dx + dy * dy > slideThreshold) {
            abortSlide();
            return;
        }

        final int prev = arcLayout.selectedSlot;
        if (arcLayout.trackTouch(x, y, false, false)) {
            // Sliding from the center straight out past the arc aborts the gesture. Leaving from a
            // slot only marks the selection as outside.
            if (prev == -1 && arcLayout.selectedSlot == -2) {
                abortSlide();
                return;
            }

            if (arcLayout.mode != 2) {
                restartRepeat();
            }

            commitPendingCandidate();
            CyclicCandidateList cand = arcLayout.getCandidate();
            if (cand != CyclicCandidateList.EMPTY) {
                currentCandidate = cand;
            }

            invalidatePopup();

            // cancel reports whether the timer was pending, and re-arming it restarts the
            // countdown from this move.
            if (dismissGuard.cancel()) {
                dismissGuard.schedule();
            }
        }
    }
}
