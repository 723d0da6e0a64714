/*
 * Shows a circular flick guide above a pressed ten-key key and turns a finger's drag away from it
 * into a choice of character or key code. A press on a key with flick codes calls updateRegions to
 * place five hit areas (a center and four sectors) at the touch point, and opens the popup window;
 * each move calls onSwipe, which maps the point to a sector index through findSectorIndex, updates
 * the candidate list and redraws PopupView. The release sends a code or commits the candidates
 * through popupController, then fades or dismisses the window. Several flags are static, so every
 * instance shares them and they outlive any one panel.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.AnimationListenerAdapter;
import com.taltero.mobile.core.common.CyclicCandidateList;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.DimmedPopupWindow;
import com.welralin.atokmobile2.pv.service.R;

public final class KeyPopupPanel extends TenKeyPopupController {
    /**
     * Set from stickyPopup on each popup press; cleared once the finger leaves the center sector
     * or presses a non-popup key other than code -19. It is required for the center-only commit
     * path in onRelease.
     */
    private static boolean popupEnabled;
    /**
     * Set on release of a code -52 key that did not take the candidate path; while set,
     * shouldShowPopup and onPress skip the -52 special cases. It is also what isLocked reports.
     */
    private static boolean convertSuppressed;
    private static boolean hasCandidates;
    /**
     * Labels for the special -52 popup, indexed like popupIndex; null makes PopupView fall back to
     * the key's own flickLabels.
     */
    private static CharSequence[] popupSequences;
    /**
     * Per-press copies of sectorRegions moved to the touch point; findSectorIndex tests them in
     * order 0 to 3.
     */
    private final Region[] translatedSectors = new Region[4];
    private final boolean stickyPopup;
    private final int keyGuideShift;
    private final boolean showFlickGuide;
    private final boolean flickSonantFlick;
    private final DelayedCallback popupController;
    /**
     * Side of the square center area, from the flick sensitivity setting and screen dpi; for
     * example sensitivity 50 with xdpi and ydpi of 400 gives 60 * 800 / 470 = 102 pixels.
     */
    private final int touchRadius;
    private final int windowWidth;
    private final int windowHeight;

    private final Animation fadeOutAnimation;
    private final PopupView popupView;
    private final DimmedPopupWindow popupWindow;
    private CyclicCandidateList popupCharacters;
    private AtokKey currentKey2;
    private int popupIndex;
    /**
     * Squared distance limit from the key center; a point beyond it cancels the flick in onSwipe.
     */
    private int radiusSquared;
    /**
     * Untranslated center square, cached with sectorRegions.
     */
    private Region baseRegion;
    private Region hitRegion;
    private Region[] sectorRegions;
    private Handler handler;
    /**
     * True only while showPopup clears the running fade-out, so dismissPopup ignores the end
     * callback this can trigger instead of closing the window about to be shown.
     */
    private boolean dismissing;

    public KeyPopupPanel(BaseAtokInputMethodService owner, AtokBaseKeyboard baseKeyboard, boolean sticky) {
        super(owner, baseKeyboard);
        KeyboardSettings settings = owner.getInputSettings();
        stickyPopup = sticky;
        keyGuideShift = owner.getResources().getDimensionPixelSize(R.dimen.key_guide_vertical_shift);
        showFlickGuide = settings.isShowFlickGuide();
        flickSonantFlick = settings.isFlickSonantFlick();
        popupController = new DelayedCallback(this, settings.getMultitapCursorDelay());
        DisplayMetrics displayMetrics = owner.getResources().getDisplayMetrics();
        // The float result is truncated toward zero; a sensitivity above 110 makes the value
        // negative.
        touchRadius = (int) ((110 - settings.getFlickSensitivity()) * (displayMetrics.xdpi + displayMetrics.ydpi) / 470.0F);
        Rect visibleFrame = new Rect();
        baseKeyboard.keyboardView.getWindowVisibleDisplayFrame(visibleFrame);
        windowWidth = visibleFrame.right - visibleFrame.left;
        windowHeight = visibleFrame.bottom - visibleFrame.top;
        // The window only draws the guide: it takes no focus and no touches, so the keyboard view
        // keeps getting every move event.
        popupWindow = new DimmedPopupWindow(owner, 0, -1, 0);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(false);
        popupWindow.setOutsideTouchable(false);
        popupView = new PopupView(owner);
        FrameLayout frameLayout = new FrameLayout(owner);
        frameLayout.addView(popupView, new FrameLayout.LayoutParams(-1, -1));
        popupWindow.setContentView(frameLayout);
        fadeOutAnimation = AnimationUtils.loadAnimation(owner, R.anim.flick_fade_out);
        fadeOutAnimation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade-out ends by closing the window; dismissPopup still honours the
                // dismissing flag here.
                dismissFromAnimation(KeyPopupPanel.this);
            }
        });
    }

    static AtokKey getCurrentKey(KeyPopupPanel panel) {
        return panel.currentKey2;
    }

    static int getPopupIndex(KeyPopupPanel panel) {
        return panel.popupIndex;
    }

    static void dismissFromAnimation(KeyPopupPanel panel) {
        panel.dismissPopup();
    }

    static CharSequence[] getPopupSequences() {
        return popupSequences;
    }

    static int computePopupRadius(int width, int height) {
        return computeRadius(width, height);
    }

    static int computeInnerRadius(int radius) {
        return scaleUp(radius);
    }

    private static int computeRadius(int width, int height) {
        // Radius from center to each sector label; for width 200 and height 150 it is min(220,
        // 250) * 2 / 5 = 88.
        return Math.min(width * 11 / 10, height * 5 / 3) * 2 / 5;
    }

    private static int scaleUp(int value) {
        // Integer growth by one half; 88 becomes 132, the radius of the drawn background circle.
        return value * 3 / 2;
    }

    private void cancelScheduledHide() {
        if (handler != null) {
            // Drops pending messages with what 0 and then commits the current candidates with
            // false, the same flag as the sticky center commit.
            handler.removeMessages(0);
            handler = null;
            commitResult(popupCharacters, false);
        }
    }

    private Region buildQuadRegion(int startX, int startY, int midTopX, int midTopY, int midBottomX, int midBottomY, int endX, int endY, Region region) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(midTopX, midTopY);
        path.lineTo(midBottomX, midBottomY);
        path.lineTo(endX, endY);
        path.close();
        Region result = new Region();
        // Clipping the path to the window-sized region turns the four-point outline into a
        // hit-testable area.
        result.setPath(path, region);
        return result;
    }

    // Builds the left, top, right and bottom flick sectors plus the center area once, then moves them to the touch point.
    private void updateRegions(AtokKey key, int touchX, int touchY) {
        // Regions and radiusSquared are built from the first key pressed and then reused; only the
        // translation changes per press.
        if (sectorRegions == null) {
            radiusSquared = KeyboardTouchHandler.touchAreaSize(key);
            int halfRadius = touchRadius / 2;
            // Outer corners lie well past any finger travel, so each sector reaches out until the
            // radius check in findSectorIndex cuts it off.
            int expandedRadius = (key.width + key.height) * 2;
            sectorRegions = new Region[4];
            Region screenRegion = new Region(-windowWidth, -windowHeight, windowWidth, windowHeight);
            // Each sector is a trapezoid joining one edge of the center square to the matching
            // edge of the outer square, so the five areas meet along the diagonals.
            sectorRegions[0] = buildQuadRegion(-expandedRadius, -expandedRadius, -halfRadius, -halfRadius, -halfRadius, halfRadius, -expandedRadius, expandedRadius, screenRegion);
            sectorRegions[1] = buildQuadRegion(-expandedRadius, -expandedRadius, expandedRadius, -expandedRadius, halfRadius, -halfRadius, -halfRadius, -halfRadius, screenRegion);
            sectorRegions[2] = buildQuadRegion(halfRadius, -halfRadius, expandedRadius, -expandedRadius, expandedRadius, expandedRadius, halfRadius, halfRadius, screenRegion);
            sectorRegions[3] = buildQuadRegion(-halfRadius, halfRadius, halfRadius, halfRadius, expandedRadius, expandedRadius, -expandedRadius, expandedRadius, screenRegion);
            baseRegion = buildQuadRegion(-halfRadius, -halfRadius, halfRadius, -halfRadius, halfRadius, halfRadius, -halfRadius, halfRadius, screenRegion);
        }
        for (int index = 0; index < 4; index++) {
            translatedSectors[index] = new Region(sectorRegions[index]);
            // Regions are centered on where the finger went down, not on the key center.
            translatedSectors[index].translate(touchX, touchY);
        }
        hitRegion = new Region(baseRegion);
        hitRegion.translate(touchX, touchY);
    }

    private char getSmallKanaOrCase() {
        // Letters swap case by moving 32 code points; the listed kana codes step back one code
        // point, and two pairs map to 'ヵ' and 'ヶ'. Zero means there is no variant.
        int code = getCurrentChar();
        if (code >= 'a' && code <= 'z') {
            return (char) (code - 32);
        }
        if (code >= 'A' && code <= 'Z') {
            return (char) (code + 32);
        }
        switch (code) {
            case 12354:
            case 12356:
            case 12358:
            case 12360:
            case 12362:
            case 12388:
            case 12420:
            case 12422:
            case 12424:
            case 12431:
            case 12450:
            case 12452:
            case 12454:
            case 12456:
            case 12458:
            case 12484:
            case 12516:
            case 12518:
            case 12520:
            case 12527:
                return (char) (code - 1);
            case 12363:
            case 12459:
                return 'ヵ';
            case 12369:
            case 12465:
                return 'ヶ';
            default:
                return '\0';
        }
    }

    /**
     * Steps the listed codes forward one code point, maps two codes to 'ヴ', and returns zero for
     * anything else.
     */
    private char getNextKana() {
        int code = getCurrentChar();
        switch (code) {
            case 12363:
            case 12365:
            case 12367:
            case 12369:
            case 12371:
            case 12373:
            case 12375:
            case 12377:
            case 12379:
            case 12381:
            case 12383:
            case 12385:
            case 12388:
            case 12390:
            case 12392:
            case 12399:
            case 12402:
            case 12405:
            case 12408:
            case 12411:
            case 12459:
            case 12461:
            case 12463:
            case 12465:
            case 12467:
            case 12469:
            case 12471:
            case 12473:
            case 12475:
            case 12477:
            case 12479:
            case 12481:
            case 12484:
            case 12486:
            case 12488:
            case 12495:
            case 12498:
            case 12501:
            case 12504:
            case 12507:
                return (char) (code + 1);
            case 12358:
            case 12454:
                return 'ヴ';
            default:
                return '\0';
        }
    }

    /**
     * Only the ten listed codes have a variant, two code points higher; zero otherwise.
     */
    private char getKanaPlusTwo() {
        int code = getCurrentChar();
        if (code == 12399 || code == 12402 || code == 12405 || code == 12408 || code == 12411 || code == 12495 || code == 12498 || code == 12501 || code == 12504 || code == 12507) {
            return (char) (code + 2);
        }
        return '\0';
    }

    /**
     * Bit mask used by onPress: bit 1 asks for getNextKana in sequence 1, bit 4 for
     * getSmallKanaOrCase in sequence 2, bit 2 for getKanaPlusTwo in sequence 3. For example 5
     * fills sequences 1 and 2, 3 fills 1 and 3, and 0 means no special popup.
     */
    private int getKanaRowType() {
        char currentChar = getCurrentChar();
        if (currentChar >= 'a' && currentChar <= 'z' || currentChar >= 'A' && currentChar <= 'Z') {
            return 4;
        }
        switch (currentChar) {
            case 'あ':
            case 'い':
            case 'え':
            case 'お':
            case 'ア':
            case 'イ':
            case 'エ':
            case 'オ':
                return 4;
            case 'う':
            case 'か':
            case 'け':
            case 'ウ':
            case 'カ':
            case 'ケ':
                return 5;
            case 'き':
            case 'く':
            case 'こ':
            case 'さ':
            case 'し':
            case 'す':
            case 'せ':
            case 'そ':
            case 'た':
            case 'ち':
            case 'て':
            case 'と':
            case 'キ':
            case 'ク':
            case 'コ':
            case 'サ':
            case 'シ':
            case 'ス':
            case 'セ':
            case 'ソ':
            case 'タ':
            case 'チ':
            case 'テ':
            case 'ト':
                return 1;
            case 'つ':
            case 'ツ':
                return 5;
            case 'は':
            case 'ひ':
            case 'ふ':
            case 'へ':
            case 'ほ':
            case 'ハ':
            case 'ヒ':
            case 'フ':
            case 'ヘ':
            case 'ホ':
                return 3;
            case 'や':
            case 'ゆ':
            case 'よ':
            case 'わ':
            case 'ヤ':
            case 'ユ':
            case 'ヨ':
            case 'ワ':
                return 4;
            default:
                return 0;
        }
    }

    private void dismissPopup() {
        if (popupWindow.isShowing() && !dismissing) {
            popupWindow.dismiss();
        }
    }

    /**
     * Returns -1 outside the radius, 1 to 4 for the sectors, 0 for the center square, and -1 when
     * the point is inside the radius yet in none of the areas.
     */
    private int findSectorIndex(int x, int y) {
        int centerX = currentKey2.x + currentKey2.width / 2;
        int centerY = currentKey2.y + currentKey2.height / 2;
        int deltaX = x - centerX;
        int deltaY = y - centerY;
        // The distance is measured from the key center while the sectors sit at the touch point,
        // so the two tests can disagree near the edge.
        if (deltaX * deltaX + deltaY * deltaY > radiusSquared) {
            return -1;
        }
        for (int index = 0; index < 4; index++) {
            if (translatedSectors[index].contains(x, y)) {
                // Sector indexes are shifted by one so that 0 stays free for the center.
                return index + 1;
            }
        }
        if (hitRegion.contains(x, y)) {
            return 0;
        }
        return -1;
    }

    private boolean shouldShowPopup(AtokKey key) {
        if (key.flickCodes == null) {
            return false;
        }
        // For code -52 while input exists and conversion is not suppressed, a popup appears only
        // when the current character has variants and the sonant-flick setting is on.
        if (key.getCode() == -52 && getEngineMode() != AtokEngine.ConversionState.BEFORE_INPUT && !convertSuppressed) {
            return getKanaRowType() != 0 && flickSonantFlick;
        }
        return true;
    }

    private void showPopup() {
        if (!showFlickGuide) {
            return;
        }
        // The flag frames reset and clearAnimation so that an end callback fired by clearing does
        // not dismiss the window.
        dismissing = true;
        fadeOutAnimation.reset();
        popupView.clearAnimation();
        dismissing = false;
        AtokKey key = currentKey2;
        int keyHeight = key.height;
        DimmedPopupWindow popupWindow = this.popupWindow;
        // A fifth of the keyboard width is used instead of the key's own width, so guides for
        // narrow and wide keys share one size, centered on the key.
        int keyWidth = keyboardView.keyboardView.getWidth() / 5;
        int keyX = key.x - (keyWidth - key.width) / 2;
        float density = keyboardView.keyboardView.getResources().getDisplayMetrics().density;
        // The window holds the background circle plus a small density-based margin, then 8/7 more
        // for the fill ring; a 200 by 150 slot at density 2 gives (264 + 8) * 8 / 7 = 310 pixels.
        int popupSize = (scaleUp(computeRadius(keyWidth, key.height)) * 2 + (int) (4.0F * density)) * 8 / 7;
        popupWindow.setWidth(popupSize);
        popupWindow.setHeight(popupSize);
        View keyboardRoot = keyboardView.keyboardView;
        int[] rootLocation = new int[2];
        keyboardRoot.getLocationInWindow(rootLocation);
        int popupX = keyX + (keyWidth - popupSize) / 2 + rootLocation[0];
        // Places the window one key height above the key, in window coordinates, shifted by the
        // guide dimension.
        int popupY = key.y - keyHeight + keyboardRoot.getPaddingTop() + rootLocation[1] + keyGuideShift;
        if (popupWindow.isShowing()) {
            popupWindow.update(popupX, popupY, popupWindow.getWidth(), popupWindow.getHeight());
        } else {
            popupWindow.showAtLocation(keyboardRoot, 0, popupX, popupY);
        }
        registerPreview(popupWindow);
    }

    private void animateOrDismiss() {
        // In legacy mode the window stays open while the fade-out runs, and its end listener
        // dismisses it; otherwise it closes at once.
        if (service.getInputSettings().isLegacyMode()) {
            redrawPopup();
            popupView.startAnimation(fadeOutAnimation);
        } else {
            dismissPopup();
        }
    }

    private void redrawPopup() {
        popupView.invalidate();
    }

    @Override
    public void onKeyMoved(AtokKey oldKey, AtokKey newKey) {
        // A finger sliding onto a pressed key that shows no popup releases that key and redraws
        // it, except for arrow keys and blocked space keys.
        if (currentKey != null && newKey != null && newKey.pressed && !shouldShowPopup(newKey) && !newKey.isArrowKey() && !newKey.isSpaceKeyBlocked(service)) {
            newKey.onReleased(false);
            keyboardView.invalidateKey(newKey);
        }
        super.onKeyMoved(oldKey, newKey);
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // Gives the popup a fresh painter from the keyboard's current painter after a cancel.
        PopupView.setPainter(popupView, keyboardView.keyboardView.getPainter().createPainter());
    }

    @Override
    public void onPress(AtokKey key, int x, int y, TouchEventInfo.HitTestResult hitResult) {
        // While the state machine holds a panel, the press goes straight to the parent and no
        // popup is built.
        if (stateMachine.hasPanel()) {
            super.onPress(key, x, y, hitResult);
            return;
        }
        if (key != null && key.enabled) {
            // A second press while a popup key is held releases the others before this key takes
            // over.
            if (currentKey2 != null) {
                releaseOthers(hitResult);
                currentKey2 = null;
            }
            if (shouldShowPopup(key)) {
                updateRegions(key, x, y);
                currentKey2 = key;
                setCurrentKey(currentKey2);
                popupIndex = 0;
                popupSequences = null;
                hasCandidates = false;
                // Each new popup press starts with no selection, no special sequences, and sticky
                // mode from the constructor flag.
                popupEnabled = stickyPopup;
                if (currentKey2.toggleGroups == null) {
                    popupCharacters = new CyclicCandidateList(currentKey2.popupCharacters);
                } else {
                    popupCharacters = new CyclicCandidateList(currentKey2.popupCharacters, currentKey2.toggleGroups);
                }
                // A -52 key in BEFORE_CONVERT gets a four-slot label array built from
                // getKanaRowType. Slot 0 stays null, so no center label comes from it.
                if (currentKey2.getCode() == -52 && getEngineMode() == AtokEngine.ConversionState.BEFORE_CONVERT && !convertSuppressed) {
                    int kanaType = getKanaRowType();
                    if (kanaType != 0) {
                        String[] sequences = new String[4];
                        if ((kanaType & 1) != 0) {
                            char next = getNextKana();
                            if (next != 0) {
                                sequences[1] = Character.toString(next);
                            }
                        }
                        if ((kanaType & 4) != 0) {
                            char smallKana = getSmallKanaOrCase();
                            if (smallKana != 0) {
                                sequences[2] = Character.toString(smallKana);
                            }
                        }
                        if ((kanaType & 2) != 0) {
                            char doubleKana = getKanaPlusTwo();
                            if (doubleKana != 0) {
                                sequences[3] = Character.toString(doubleKana);
                            }
                        }
                        popupSequences = sequences;
                        hasCandidates = true;
                        showPopup();
                    } else {
                        dismissPopup();
                    }
                } else {
                    showPopup();
                }
            } else {
                // Code -19 keeps the sticky flag from the previous press; every other non-popup
                // key clears it.
                if (key.getCode() != -19) {
                    popupEnabled = false;
                }
                dismissPopup();
            }
        }
        popupController.cancel();
        // The press effect is played here only when the parent is disabled, since the parent
        // handles it otherwise.
        if (!super.isEnabled() && currentKey2 != null) {
            playPressEffect(currentKey2);
        }
        super.onPress(key, x, y, hitResult);
    }

    @Override
    public void onRelease(AtokKey key, int x, int y) {
        LogHelper.logVerboseTagged(this, "onRelease");
        cancelScheduledHide();
        if (currentKey2 != null) {
            popupController.cancel();
            // On the candidate path the release sends a code chosen by popupIndex (0 sends -52, 1
            // sends -47, 2 sends -49, 3 sends -48). Index 4 sends nothing, but the delayed
            // callback is still scheduled.
            if (currentKey2.getCode() == -52 && getEngineMode() == AtokEngine.ConversionState.BEFORE_CONVERT && hasCandidates) {
                switch (popupIndex) {
                    case 0:
                        sendKeyCode(-52);
                        break;
                    case 1:
                        sendKeyCode(-47);
                        break;
                    case 2:
                        sendKeyCode(-49);
                        break;
                    case 3:
                        sendKeyCode(-48);
                        break;
                }
                popupController.schedule();
            } else if (popupIndex == 0 && popupEnabled && currentKey2.popupCharacters != null) {
                popupController.commitOrSchedule(popupCharacters, false);
            } else if (popupCharacters != null) {
                // After a flick off center, code -51 goes first whenever the engine already holds
                // input, then the list is committed with true and dropped.
                if (popupIndex != 0 && getEngineMode() != AtokEngine.ConversionState.BEFORE_INPUT) {
                    sendKeyCode(-51);
                }
                popupController.commitOrSchedule(popupCharacters, true);
                popupCharacters = null;
            }
            if (currentKey2.getCode() == -52 && getEngineMode() == AtokEngine.ConversionState.BEFORE_CONVERT && hasCandidates) {
                convertSuppressed = false;
            } else {
                // Suppression is set after every non-candidate release of a -52 key and cleared
                // after a candidate release or any other key.
                convertSuppressed = currentKey2.getCode() == -52;
            }
            service.syncKeyboardState();
            currentKey2 = null;
            releaseCurrentKey();
            keyboardView.keyboardView.invalidate();
        }
        animateOrDismiss();
        super.onRelease(key, x, y);
    }

    @Override
    public final boolean isLocked() {
        return convertSuppressed;
    }

    @Override
    public void reset() {
        LogHelper.logInfoTagged(this, "onCancel");
        // Also clears the shared suppression flag, so a reset panel starts with the -52 special
        // cases enabled.
        currentKey2 = null;
        releaseCurrentKey();
        convertSuppressed = false;
        dismissPopup();
        super.reset();
    }

    @Override
    protected final void dispatchKey(AtokKey key) {
        // Keys held with a popup are handled in onRelease, so dispatching them here as well is
        // skipped.
        if (currentKey2 != null) {
            return;
        }
        if (!shouldShowPopup(key)) {
            int code = key.getCode();
            // Codes -19 and -18 keep the suppression flag; codes -19 and -52 also schedule the
            // delayed callback after dispatch.
            if (code != -19 && code != -18) {
                convertSuppressed = false;
            }
            popupController.cancel();
            super.dispatchKey(key);
            if (code == -19 || code == -52) {
                popupController.schedule();
            }
        }
    }

    @Override
    public void handleKeyUp(AtokKey key) {
        if (currentKey2 == null) {
            super.handleKeyUp(key);
        }
    }

    @Override
    public void onSwipe(int x, int y) {
        if (currentKey2 == null) {
            super.onSwipe(x, y);
            return;
        }
        int sectorIndex = findSectorIndex(x, y);
        // Leaving the radius cancels the flick entirely: the key is released and the window closes
        // without a commit.
        if (sectorIndex < 0) {
            popupController.cancel();
            if (currentKey2 != null) {
                releaseCurrentKey();
                keyboardView.invalidateKey(currentKey2);
                currentKey2 = null;
            }
            popupCharacters = null;
            dismissPopup();
        } else if (popupIndex != sectorIndex) {
            popupIndex = sectorIndex;
            AtokKey key = currentKey2;
            int[] flickCodes = key.flickCodes;
            CharSequence characters = key.popupCharacters;
            // Clamps the sector to the last flick code; sector 4 on a key with three codes reads
            // index 2.
            int safeIndex = Math.min(sectorIndex, flickCodes.length - 1);
            AtokEngine.ConversionState state = getEngineMode();
            popupController.cancel();
            if (state != AtokEngine.ConversionState.BEFORE_INPUT) {
                // A move into a new sector while input exists sends -51 first, even when returning
                // to the center.
                sendKeyCode(-51);
            }
            if (currentKey2.getCode() != -52 || getEngineMode() != AtokEngine.ConversionState.BEFORE_CONVERT || !hasCandidates) {
                if (currentKey2.isBottomRow && sectorIndex == 4) {
                    popupCharacters = null;
                } else if (safeIndex >= 0 && flickCodes[safeIndex] != 0) {
                    int index = safeIndex;
                    for (int offset = 0; offset < characters.length(); offset++) {
                        if (characters.charAt(offset) == flickCodes[safeIndex]) {
                            index = offset;
                            break;
                        }
                    }
                    popupCharacters = new CyclicCandidateList(characters);
                    popupCharacters.select(index);
                } else {
                    popupCharacters = null;
                }
            }
            // Any flick away from the center turns off sticky mode for the rest of this press.
            if (sectorIndex != 0) {
                popupEnabled = false;
            }
            redrawPopup();
        }
    }

    private final class PopupView extends View {
        private KeyPainter painter;

        public PopupView(Context context) {
            super(context);
            painter = keyboardView.keyboardView.getPainter().createPainter();
        }

        /**
         * Lets the outer panel swap in a new painter after a cancel.
         */
        static void setPainter(PopupView view, KeyPainter keyPainter) {
            view.painter = keyPainter;
        }

        /**
         * The selected sector is drawn as a highlighted key shape; the others get plain text.
         */
        private void drawSector(Canvas canvas, int centerX, int centerY, int radius, CharSequence text, int popupType, boolean highlighted) {
            if (highlighted) {
                painter.drawCornerKey(canvas, centerX, centerY, radius, centerY - radius, centerY + radius, text, "", 6, popupType, true, true);
            } else {
                painter.drawCenterText(canvas, centerX, centerY, radius, text, "", 6, popupType, false);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            // Reads the panel's current key; a null key means nothing is held and the view stays
            // empty.
            AtokKey activeKey = KeyPopupPanel.getCurrentKey(KeyPopupPanel.this) != null ? KeyPopupPanel.getCurrentKey(KeyPopupPanel.this) : null;
            if (activeKey == null) {
                return;
            }
            int selectedIndex = KeyPopupPanel.getPopupIndex(KeyPopupPanel.this);
            int centerX = getWidth() / 2;
            int centerY = getHeight() / 2;
            // Uses the same fifth-of-keyboard slot as showPopup, so the drawing lines up with the
            // window size.
            int radius = KeyPopupPanel.computePopupRadius(keyboardView.keyboardView.getWidth() / 5, activeKey.height);
            int smallRadius = radius / 2;
            int expandedRadius = KeyPopupPanel.computeInnerRadius(radius);
            int popupType = activeKey.popupType;
            CharSequence[] sequences = KeyPopupPanel.getPopupSequences() != null ? KeyPopupPanel.getPopupSequences() : activeKey.flickLabels;
            // The fill ring uses the same 8/7 factor as the window size, so it reaches the window
            // edge.
            painter.fillCircle(canvas, centerX, centerY, expandedRadius * 8 / 7, BaseAtokInputMethodService.getInstance().getInputSettings().getThemeColors().fillColor);
            painter.drawCircleBackground(canvas, centerX, centerY, expandedRadius, centerY - expandedRadius, centerY + expandedRadius, 7, false, true);
            drawSector(canvas, centerX - radius, centerY, smallRadius, sequences[1], popupType, selectedIndex == 1);
            drawSector(canvas, centerX, centerY - radius, smallRadius, sequences[2], popupType, selectedIndex == 2);
            drawSector(canvas, centerX + radius, centerY, smallRadius, sequences[3], popupType, selectedIndex == 3);
            // Bottom-row keys never show a bottom sector, and the four-slot special array has none
            // either.
            if (!activeKey.isBottomRow && sequences.length > 4) {
                drawSector(canvas, centerX, centerY + radius, smallRadius, sequences[4], popupType, selectedIndex == 4);
            }
            // The center is drawn last so it sits above the sector drawings.
            drawSector(canvas, centerX, centerY, smallRadius, sequences[0], popupType, selectedIndex == 0);
        }

        @Override
        protected void onDetachedFromWindow() {
            // The animation is read before the parent detach runs; if detaching cleared or
            // replaced it, the captured fade-out is started again.
            Animation animation = getAnimation();
            super.onDetachedFromWindow();
            if (animation != null && animation != getAnimation()) {
                startAnimation(animation);
            }
        }
    }
}
