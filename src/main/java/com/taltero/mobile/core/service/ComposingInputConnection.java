/*
 * Wraps the editor's InputConnection so the IME can track its composing text and undo its most
 * recent commit. Commits record their length in lastCommitLength, and deletions before the cursor
 * gather the removed text into pendingText. commitPending then either deletes the last commit or
 * re-commits the gathered text, while handleKeyCode and resetCommitState clear this state between
 * keys. create picks the nested CharByCharInputConnection variant when kana input is off in
 * settings and the editor reports a web text variation; that variant replays commits, deletions
 * and composing changes one character at a time. retarget moves the wrapper to a new editor and
 * estimates whether it is the same field as before.
 */
package com.taltero.mobile.core.service;

import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;

import exceptions.Credentials;

class ComposingInputConnection extends InputConnectionWrapper {

    /**
     * Sends committed and composing text to the editor one character at a time.
     */
    static final class CharByCharInputConnection extends ComposingInputConnection {
        /**
         * Last string passed to updateComposing, compared with the next one to choose between
         * growing, shrinking or passing through. It is null after commitText, so the next
         * composing text longer than one character counts as a length jump.
         */
        private String previousText;

        public CharByCharInputConnection(final InputConnection target) {
            super(target);
        }
        
        /**
         * Shrinks the current composing text by one character per call to the base
         * updateComposing, ending with an empty preedit. For example, "abc" is sent as "ab", then
         * "a", then "". The loop is skipped when the text is already empty.
         */
        private void rollbackComposing() throws Credentials {
            final String orig = composing.text.toString();
            final int origLength = orig.length();
            
            for (int i = 1; i < origLength + 1; i++) {
                composing.text = orig.substring(0, origLength - i);
                
                super.updateComposing(composing);
            }
        }
        
        /**
         * Returns false without forwarding to the wrapped connection; endBatchEdit does the same,
         * so no batch edit reaches the editor from this variant.
         */
        @Override
        public boolean beginBatchEdit() {
            return false;
        }
        
        @Override
        public boolean commitText(final CharSequence text, final int newCursorPosition) {
            LogHelper.logDebugTagged(this, "commitText: " + text);
            // Text containing a private-use character skips the per-character path and goes to the
            // base commitText in one piece.
            if (SystemUtils.containsPrivateUseChar(text)) {
                return super.commitText(text, newCursorPosition);
            }

            // A failure while rolling back is swallowed so the commit still goes ahead.
            try {
                rollbackComposing();
            } catch (Credentials e) {
                // ignored
            }
            
            composing = PreeditText.EMPTY;
            previousText = null;
            
            // Each character goes through the base commitText, which sets lastCommitLength to 1 on
            // every call; the assignment after the loop restores the full length so commitPending
            // can delete the whole commit.
            for (int i = 0; i < text.length();) {
                super.commitText(text.subSequence(i, ++i), newCursorPosition);
            }

            lastCommitLength = text.length();
            return true;
        }
        
        /**
         * True when the length changes by more than one character, or when there is no previous
         * text and the new one is longer than one character. For example, "ab" to "abcd" is a
         * jump, while "ab" to "abc" is not.
         */
        private static boolean isLengthJump(String txtStr, String previousText2) {
            return (previousText2 == null && txtStr.length() > 1)
                ||(previousText2 != null && Math.abs(txtStr.length() - previousText2.length()) > 1);
        }
        
        /**
         * True only when neither string is a prefix of the other. For example, "abc" and "abd"
         * diverge, while "ab" and "abc" do not. A null previous text never diverges.
         */
        private static boolean isDivergent(String txtStr, String previousText2) {
            if (previousText2 == null) {
                return false;
            }
            
            return ! txtStr.toString().startsWith(previousText2) && ! previousText2.startsWith(txtStr);
        }

        @Override
        public boolean deleteSurroundingText(int left, int right) {
            // Requests that touch both sides, or delete exactly one character on either side, are
            // passed through unchanged.
            if ((left > 0 && right > 0)
                    || left == 1 || right == 1) {
                return super.deleteSurroundingText(left, right);
            }
       
            // Reads the surrounding text only to bound the number of single-character deletions.
            // If either read returns null, nothing is deleted and false is returned.
            final CharSequence before = getTextBeforeCursor(10000, 0);
            final CharSequence after = getTextAfterCursor(100000, 0);
            if (before == null || after == null) {
                return false;
            }
            final int length = before.length()
                                + after.length();
            
            if (left > 0) {
                // Clamps the count to the text actually present. For example, left=5 with only 3
                // characters around the cursor gives three deletions.
                final int limit = Math.min(length, left);
                
                for (int i = 0; i < limit; i++) {
                    // Each call goes through the base deleteSurroundingText, which prepends the
                    // removed character to pendingText.
                    super.deleteSurroundingText(1, 0);
                }
            } else {
                super.deleteSurroundingText(0, right);
            }
            
            return true;
        }
        
        static boolean isDiffering(String txtStr, String replaced) {
            return isLengthJump(txtStr, replaced) || isDivergent(txtStr, replaced);
        }
        
        @Override
        public boolean endBatchEdit() {
            return false;
        }

        @Override
        public boolean updateComposing(final PreeditText preedit) throws Credentials {
            final String text = preedit.toString();
            
            // Empty text clears the editor's composing region one character at a time instead of
            // in a single call.
            if (text.length() == 0) {
                rollbackComposing();
                
                previousText = text;
                
                return true;
            } else if (isLengthJump(text, previousText)) {
                for (int i = 0; i < text.length();) {
                    final String substr = text.substring(0, ++i);
                    
                    LogHelper.logDebugMessage((i - 1) + "substr" + substr);
                    preedit.text = substr;
                    super.updateComposing(preedit);
                }
                
                previousText = text;
                
                return true;
            } else if (isDivergent(text, previousText)) {
                int i;
                
                for (i = previousText.length() - 1; i >= 0; i--) {
                    String substr = previousText.substring(0, i);
                    final String replaced = text.length() > substr.length() ? text.substring(0, i) : text;
                    
                    LogHelper.logDebugMessage(i + " txt:" + replaced + "substr:" + substr);
                    preedit.text = substr;
                    super.updateComposing(preedit);
                    
                    if (! isDiffering(replaced, substr)) {
                        break;
                    }
                }
                
                for (int j = i + 1; j <= text.length(); j++) {
                    final String substr = text.substring(0, j);

                    LogHelper.logDebugMessage(j + "substr" + substr);
                    preedit.text = substr;
                    super.updateComposing(preedit);
                }
                
                previousText = text;
                
                return true;
            }

            // A change of at most one character that keeps the prefix relation goes to the base
            // method in one call.
            previousText = text;
            
            return super.updateComposing(preedit);
        }
        
        @Override
        public boolean commitPending() {
            // This override ignores pendingText; it only undoes the last commit. Its deletion goes
            // through this class's deleteSurroundingText, so a multi-character commit is removed
            // one character at a time.
            if (lastCommitLength == 0) {
                return false;
            }
            
            setComposingText("", 1);
            deleteSurroundingText(lastCommitLength, 0);
            
            resetCommitState(true);

            return true;
        }
    }

    /**
     * Length of the most recent commitText. commitPending deletes this many characters before the
     * cursor, and 0 means there is nothing to undo.
     */
    protected int lastCommitLength;

    /**
     * Text removed before the cursor since the last reset, with earlier-removed text kept at the
     * end. commitPending re-commits it when there is no commit to undo.
     */
    private String pendingText;
    
    /**
     * Set when the editor is the stock browser with a web text variation; updateComposing uses it
     * to push and remove a space when one composing character is cleared.
     */
    private boolean isBrowserField;

    private String fieldName;

    private int inputType;

    /**
     * Editor connection this wrapper currently forwards to. retarget compares it with the new
     * connection before replacing it.
     */
    private InputConnection target;

    /**
     * Last preedit accepted by updateComposing. Commits, deletions and finishComposingText reset
     * it to EMPTY.
     */
    protected PreeditText composing = PreeditText.EMPTY;

    private ComposingInputConnection(InputConnection target) {
        // Passes true for the mutable flag so that retarget can later call setTarget on this
        // wrapper.
        super(target, true);
        this.target = target;
    }

    /**
     * Returns null for a null connection. Otherwise it copies the field name and input type so
     * that retarget can compare them with the next editor.
     */
    public static ComposingInputConnection create(final InputConnection source, EditorInfo ei) {
        if (source == null) {
            return null;
        }
        
        final ComposingInputConnection target;
        
        if (!BaseAtokInputMethodService.getInstance().getInputSettings().isKanaInput()
         && InputUtilities.isKanaInputType(ei)) {
            target = new CharByCharInputConnection(source);
        } else {
            target = new ComposingInputConnection(source);
        }
        
        target.isBrowserField = isBrowserInput(ei);
        target.fieldName = ei.fieldName;
        target.inputType = ei.inputType;

        return target;
    }

    private static boolean isBrowserInput(EditorInfo ei) {
        if (! EditorTargetApp.AndroidBrowser.matches(ei)) {
            return false;
        }
        
        return InputUtilities.isKanaInputType(ei);
    }

    public boolean hasPendingText() {
        // Pending state counts only while the engine is in BEFORE_INPUT; during any other
        // conversion state this returns false even if a commit length or text is stored.
        if (BaseAtokInputMethodService.getInstance().currentImeState() != AtokEngine.ConversionState.BEFORE_INPUT) {
            return false;
        }

        return (lastCommitLength > 0) || (pendingText != null && pendingText.length() > 0);
    }

    public void handleKeyCode(final int primaryCode) {
        // Code -5 clears only the last commit length and keeps pendingText. Any other unlisted
        // code above -267387136 clears both. The listed codes, and any codes at or below that
        // threshold, leave the state untouched.
        switch (primaryCode) {
        // these key codes keep the commit state
        case -98:
        case -95:
        case -75:
        case -73:
        case -71:
        case -51:
        case -19:
        case -2:
        case -1:
            break;

        case -5:
            resetCommitState(false);
            break;

        default:
            if (primaryCode > -267387136) {
                resetCommitState(true);
            }
            break;
        }
    }
    
    @Override
    public boolean commitCompletion(CompletionInfo text) {
        LogHelper.logDebugTagged(this, "commitCompletion");
        
        composing = PreeditText.EMPTY;
        
        return super.commitCompletion(text);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        LogHelper.logDebugTagged(this, "commitText: " + text);

        composing = PreeditText.EMPTY;
        
        // Recording the length and dropping pendingText means a later commitPending deletes this
        // commit instead of restoring earlier deletions.
        lastCommitLength = text.length();
        pendingText = null;
        
        return super.commitText(text, newCursorPosition);
    }

    /**
     * Always zeroes lastCommitLength; pendingText is cleared only when the argument is true.
     */
    public void resetCommitState(boolean onlyLast) {
        lastCommitLength = 0;
        
        if (onlyLast) {
            pendingText = null;
        }
    }

    @Override
    public boolean deleteSurroundingText(int left, int right) {
        LogHelper.logDebugTagged(this, "deleteSurroundingText left: " + left + ", right:" + right);
        
        composing = PreeditText.EMPTY;
        
        // When left > 0, the text about to be removed is read with flag 1 and prepended to
        // pendingText. If that read returns null, the commit state is reset instead; the deletion
        // is forwarded either way.
        if (left <= 0 || appendPending(getTextBeforeCursor(left, 1))) {
            return super.deleteSurroundingText(left, right);
        }

        resetCommitState(true);
        
        return super.deleteSurroundingText(left, right);
    }

    boolean isSpaceBeforeCursor(String newText) {
        // Reads one character more than newText and requires that full length back. For example,
        // for "ab" it reads three characters and returns true for " ab". A null newText checks a
        // single character.
        final CharSequence leftStr = super.getTextBeforeCursor((newText != null ? newText.length() : 0) + 1, 0);
        
        return leftStr != null && leftStr.length() == (newText != null ? newText.length() : 0) + 1
                && leftStr.charAt(0) == ' ';
    }
    
    @Override
    public boolean finishComposingText() {
        LogHelper.logDebugTagged(this, "finishComposingText");
        
        composing = PreeditText.EMPTY;
        
        return super.finishComposingText();
    }

    public boolean retarget(InputConnection nextImpl, EditorInfo ei) {
        if (nextImpl == null) {
            return false;
        }
        
        // The wrapped connection is switched before the comparison below, but the target field
        // still holds the previous connection at that point.
        setTarget(nextImpl);
        
        lastCommitLength = 0;
        composing = PreeditText.EMPTY;
        isBrowserField = isBrowserInput(ei);
        pendingText = null;
        
        final boolean isSame;
            
        // With no field name on either side, sameness falls back to identity of the connection
        // objects. If only the new editor has a name, the result is false.
        if (fieldName == null && ei.fieldName == null) {
            isSame = target == nextImpl;
        } else {
            isSame = fieldName != null ? fieldName.equals(ei.fieldName) : false;
        }
        
        // The new editor is estimated to be the same only when the field check holds and the input
        // types are equal.
        final boolean estimatedSame = isSame & inputType == ei.inputType;

        this.target = nextImpl;
        this.fieldName = ei.fieldName;
        this.inputType = ei.inputType;

        return estimatedSame;
    }

    public boolean updateComposing(PreeditText newComposing) throws Credentials {
        // In kana input mode, an identical non-empty preedit is not sent to the editor again.
        if (BaseAtokInputMethodService.getInstance().getInputSettings().isKanaInput()
                && newComposing.equals(composing) && composing.length() > 0) {
            return true;
        }

        // The result of setComposingText is what this method returns on the normal paths.
        final boolean wasEmpty = super.setComposingText(newComposing.toSpannable(), 1);

        // With auto-space on, the editor's text is read back to detect characters it refused. A
        // mismatch returns early without updating composing. It throws only when the previous
        // composing text was non-empty and the read-back still ends with it.
        if (BaseAtokInputMethodService.getInstance().getInputSettings().isAutoSpace()) {
            final CharSequence text = getTextBeforeCursor(newComposing.length(), 0);
            
            if ((text != null) && !text.toString().equals(newComposing.toString())) {
                if (composing.length() > 0) {
                    if (!text.toString().endsWith(composing.toString())) {
                        return wasEmpty;
                    }
                } else {
                    return wasEmpty;
                }
                
                throw new Credentials("some composing characters are rejected.");
            }
        }

        // In a browser field, clearing a one-character preedit commits a space, then deletes it
        // again if the character before the cursor is that space.
        if (isBrowserField && newComposing.length() == 0 && composing.length() == 1) {
            super.commitText(" ", 1);

            final CharSequence cs = getTextBeforeCursor(1, 0);
            if (cs != null && cs.toString().equals(" ")) {
                super.deleteSurroundingText(1, 0);
            }
        }

        // Reached only when no early return or exception occurred, so composing always reflects
        // the last preedit that passed the checks.
        composing = newComposing;

        return wasEmpty;
    }

    public boolean appendPending(CharSequence pending) {
        if (pending == null) {
            return false;
        }

        if (pendingText == null) {
            pendingText = pending.toString();
        } else {
            // New text goes in front of the stored text. For example, deleting "c" and then "b"
            // leaves "bc".
            pendingText = new StringBuilder(pending).append(pendingText).toString();
        }

        return true;
    }

    public boolean commitPending() {
        if (!hasPendingText()) {
            return false;
        }

        // Clears the composing region first. It then either deletes the last commit directly on
        // the wrapped connection, or commits pendingText through this class's commitText, which
        // sets lastCommitLength before resetCommitState clears it.
        setComposingText("", 1);

        if (lastCommitLength > 0) {
            super.deleteSurroundingText(lastCommitLength, 0);
            
            resetCommitState(true);
        } else if (pendingText != null && pendingText.length() > 0) {
            commitText(pendingText, 1);
            resetCommitState(true);
        }

        return true;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        return super.setComposingText(text, newCursorPosition);
    }

}
