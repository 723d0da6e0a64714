/*
 * Static helpers that drive an AtokEngine for the input service. They run fixed conversion step
 * sequences and collect the results as sorted candidates, read and replace the single character
 * under the engine's focus, apply kana modifiers, sync the engine cursor with an editor selection,
 * and classify EditorInfo input types. The character edits follow one pattern: read the character
 * with charAtCursor, change it with replaceChar or modifyCharacter, then compare the character
 * again to report whether anything changed.
 */
package com.taltero.mobile.core.service;

import android.os.Build;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

abstract class InputUtilities {
    /**
     * Evaluates to 11, matching steps 0 through 10 in performStep.
     */
    private static int maxSteps = 3 + (2 + 4) + 2;
    
    /**
     * True only on two specific model and brand pairs read from Build; moveCursor uses it to keep
     * the cursor at the end of the composing text.
     */
    private static final boolean isSpecialDevice = 
        ("L-04E".equalsIgnoreCase(Build.MODEL) && "lge".equalsIgnoreCase(Build.BRAND))
        || ("SOL24".equalsIgnoreCase(Build.MODEL) && "KDDI".equalsIgnoreCase(Build.BRAND));
    
    /**
     * A converted string paired with the performStep index that produced it, ordered by group and
     * then by text.
     */
    static final class Candidate implements Comparable {
        final String text;
        final int index;
        
        public Candidate(String text, int index) {
            this.text = text;
            this.index = index;
        }
        
        @Override
        public int compareTo(Object t) {
            return compareWith((Candidate) t);
        }
        
        /**
         * Indices form three groups: below 3, 3 to 6, and 7 or more. Across groups, and whenever
         * this index is below 3, the result is the index difference. Inside the upper two groups,
         * the texts are compared. For example, index 1 against 5 gives -4, and index 4 against 5
         * compares the texts.
         */
        public int compareWith(Candidate t) {
            if (t == null) {
                return -1;
            }
            
            if (index < 3) {
                return index - t.index;
            } else if (index < 7) {
                if (t.index < 3 || t.index >= 7) {
                    return index - t.index;
                }
            } else {
                if (t.index < 7) {
                    return index - t.index;
                }
            }
            
            // A null text equals another null text and sorts after any non-null text.
            if (text == null) {
                return (t.text == null) ? 0 : 1;
            }
            
            return text.compareTo(t.text);
        }
    }
    
    /**
     * Applies each conversion step in turn and records the preedit cut to the end of the focused
     * clause, then drops duplicate texts and sorts what remains.
     */
    public static Candidate[] collectCandidates(AtokEngine ime) {
        final ArrayList<String> cands = new ArrayList<String>(maxSteps);
        final ArrayList<Candidate> sorted = new ArrayList<Candidate>();
        HashSet<String> done = new HashSet<String>();
        final int prev = 0;
        final int next = 2;
        
        ime.focusLeftClauseEngine();
        ime.focusRightClauseEngine();

        for (int i = prev; i < maxSteps; i++) {
            performStep(ime, i);
            
            // The end of the focus, that is its start plus its length, is the cut point for
            // truncate.
            final int preeditLength = ime.getFocusTextTop() + ime.getFocusTextLength();
            final String text = ime.getPreeditText();
            
            cands.add(truncate(text, preeditLength));
        }
        
        // Indices 3 to 10 are offered to the set first, so when a later step repeats an earlier
        // text, the later index is kept. For example, if steps 1 and 4 yield the same string, only
        // index 4 survives.
        for (int i = next + 1; i < maxSteps; i++) {
            if (done.add(cands.get(i))) {
                sorted.add(new Candidate(cands.get(i), i));
            }
        }
        
        for (int i = prev; i <= next; i++) {
            if (done.add(cands.get(i))) {
                sorted.add(new Candidate(cands.get(i), i));
            }
        }
        
        // Two cancel calls follow the eleven steps before sorting; the candidates are already
        // captured by then.
        ime.cancelConversionEngine();
        ime.cancelConversionEngine();
        
        Collections.sort(sorted);

        return sorted.toArray(new Candidate[sorted.size()]);
    }

    /**
     * Returns '\0' for an empty preedit, for a focus wider than one character, or for a high
     * surrogate. A focus start at or past the end is pulled back by one.
     */
    static char charBeforeCursor(AtokEngine ime) {
        final String text = ime.getPreeditText();
        
        if (text == null || text.length() == 0) {
            return '\0';
        }

        int idx = ime.getFocusTextTop();
        
        if (idx > 0 && idx >= text.length()) { // 不正な位置の場合カーソルを調整
            idx--;
        }
        
        if (ime.getFocusTextLength() > 1)
            return '\0';

        final char c = text.charAt(idx);
        
        if (Character.isHighSurrogate(c)) {
            return '\0';
        }
        
        return c;
    }
    
    static char charAtCursor(AtokEngine ime) {
        final String text = ime.getPreeditText();
        
        if (text == null) {
            return '\0';
        }
        
        // The character at the focus start is returned only when it lies inside the text and the
        // focus covers at most one character.
        final int idx = ime.getFocusTextTop();
        
        if (idx >= text.length()) {
            return '\0';
        }
        
       if (ime.getFocusTextLength() > 1)
            return '\0';

        final char c = text.charAt(idx);
        
        if (Character.isHighSurrogate(c)) {
            return '\0';
        }
        
        return c;
    }
    
    public static boolean hasEisuKanaCandidate(AtokEngine ime) {
        try {
            // Any exception from the engine is logged and reported as false.
            final String[] candidates = ime.getEisuKanaCandidatesEngine();
            return candidates != null && candidates.length > 0;
        } catch (Exception e) {
            LogHelper.logWarningWithCause("ImUtilities", "hasEisuKanaCandiate", e);
        }
        return false;
    }
    
    /**
     * Runs steps 1 through times. Step 0, the cancel, is never run here, and values above 10 match
     * no case in performStep.
     */
    public static void repeatStep(AtokEngine ime, int times) {
        for (int i = 1; i <= times; i++) {
            performStep(ime, i);
        }
    }
    
    /**
     * Maps a step index to one engine call. Steps 3 to 6 repeat the raw-input conversion, 7 to 10
     * repeat the half-width conversion, and any other index does nothing.
     */
    private static void performStep(final AtokEngine ime, final int i) {
        switch(i) {
        case 0: ime.cancelConversionEngine(); break;
        case 1: ime.convertToKatakanaEngine(); break;
        case 2: ime.convertToHalfwidthEngine(); break;
        case 3: ime.convertToRawInputEngine(); break;
        case 4: ime.convertToRawInputEngine(); break;
        case 5: ime.convertToRawInputEngine(); break;
        case 6: ime.convertToRawInputEngine(); break;
        case 7: ime.convertToHalfwidthEngine(); break;
        case 8: ime.convertToHalfwidthEngine(); break;
        case 9: ime.convertToHalfwidthEngine(); break;
        case 10: ime.convertToHalfwidthEngine(); break;
        }
    }

    /**
     * Returns the whole text when it is shorter than the cut point, otherwise its prefix of that
     * length.
     */
    private static String truncate(String text, int preeditLength) {
        if (text.length() < preeditLength) {
            return text;
        }
        
        return text.substring(0, preeditLength);
    }

    /**
     * True only for the text class with the web edit text, web email address or web password
     * variation; every other class or variation returns false.
     */
    static boolean isKanaInputType(EditorInfo ei) {
        final int inputType = ei.inputType;
        
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            final int variation = inputType & InputType.TYPE_MASK_VARIATION;
            
            if (variation == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
             || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
             || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Characters listed below are swapped directly in fixed pairs; any other character is handed
     * to modifyCharacter with AUTO4, whose result is returned.
     */
    static boolean cycleKanaVariant(AtokEngine ime, AtokEngine.KanaConversion conversion) {
        final char c = charAtCursor(ime);
       
        if (c == 0) {
            return false;
        }
        
        switch (c) {
        case 'が': replaceChar(ime, 'ヵ'); return true;
        case 'げ': replaceChar(ime, 'ヶ'); return true;
        case 'ー': replaceChar(ime, '～'); return true;
        case '～': replaceChar(ime, 'ー'); return true;
        
        case 'ぅ':
            // The display type is switched to katakana only around the insert, then restored to
            // the caller's conversion.
            ime.setDisplayCharacterType(AtokEngine.KanaConversion.KATAKANA);
            replaceChar(ime, 'ヴ');
            ime.setDisplayCharacterType(conversion);
            return true;
        
        case 'う': replaceChar(ime, 'ぅ'); return true;
        case 'ヴ': replaceChar(ime, 'う'); return true;
        case 'ヵ': replaceChar(ime, 'か'); return true;
        case 'ヶ': replaceChar(ime, 'け'); return true;
        }
        
        return ime.modifyCharacter(AtokEngine.KanaModifier.AUTO4);
    }

    /**
     * か/け and their voiced or katakana forms map to the small katakana forms, and the small forms
     * map back to full katakana. Other characters go to modifyCharacter with AUTO2, and a change
     * at the cursor counts as success.
     */
    static boolean cycleKakuVariant(AtokEngine ime) {
        final char c = charAtCursor(ime);
       
        if (c == 0) {
            return false;
        }
        
        switch (c) {
        case 'か':
        case 'が':
        case 'カ':
        case 'ガ':
            replaceChar(ime, 'ヵ');
            return true;
            
        case 'け':
        case 'げ':
        case 'ケ':
        case 'ゲ':
            replaceChar(ime, 'ヶ');
            return true;
            
        case 'ヵ':
            replaceChar(ime, 'カ');
            return true;
            
        case 'ヶ':
            replaceChar(ime, 'ケ');
            return true;
        }
        
        ime.modifyCharacter(AtokEngine.KanaModifier.AUTO2);
        
        return charAtCursor(ime) != c;
    }
        
    static boolean applyVuDakuten(AtokEngine ime, AtokEngine.KanaConversion conversion) {
        final char c = charAtCursor(ime);
       
        // Characters other than う and ウ get the DAKUON modifier, and the result is whether the
        // character changed. Those two are replaced with ヴ in katakana display.
        if (c != 'う' && c != 'ウ') {
            ime.modifyCharacter(AtokEngine.KanaModifier.DAKUON);
            
            return charAtCursor(ime) != c;
        }
        
        ime.deleteRightEngine();

        ime.setDisplayCharacterType(AtokEngine.KanaConversion.KATAKANA);
        ime.inputChar('ヴ');
        ime.setDisplayCharacterType(conversion);

        ime.moveCursorLeftEngine();

        return true;
    }
        
    static boolean applyHandakuon(AtokEngine ime, AtokEngine.KanaConversion conversion) {
        final char c = charAtCursor(ime);
        
        // Only the ha-row bases and their voiced forms, in hiragana or katakana, receive
        // HANDAKUON; any other character returns false without touching the engine.
        switch (c) {
        case 'は': case 'ば': case 'ひ': case 'び': case 'ふ': case 'ぶ':
        case 'へ': case 'べ': case 'ほ': case 'ぼ':
        case 'ハ': case 'バ': case 'ヒ': case 'ビ': case 'フ': case 'ブ':
        case 'ヘ': case 'ベ': case 'ホ': case 'ボ':
            ime.modifyCharacter(AtokEngine.KanaModifier.HANDAKUON);
            return charAtCursor(ime) != c;
        }
        
        return false;
    }

    static boolean applyDakuonToggle(AtokEngine ime, AtokEngine.KanaConversion conversion) {
        final char c = charAtCursor(ime);
        
        // Success is judged by comparing the character before and after the modifier, so a
        // character the engine leaves as it is returns false.
        ime.modifyCharacter(AtokEngine.KanaModifier.DAKUON);
        
        return charAtCursor(ime) != c;
    }

    /**
     * Maps an editor cursor onto the engine. init and start bound the composing span, and the
     * preedit must have exactly that length. It returns false when nothing is composing, when the
     * lengths differ, or when the cursor sits at the end, except in the special-device case. Any
     * exception is logged and still yields true.
     */
    static boolean moveCursor(BaseAtokInputMethodService iims, AtokEngine ime, int init, int start, int end,
    		int oldCursor) {
        try {
			final AtokEngine.ConversionState state = ime.getConversionState();
			
			if (state == AtokEngine.ConversionState.BEFORE_INPUT) {
			    return false;
			}

			final int length = start - init;
			
			if (ime.getPreeditText().length() != length) {
			    return false;
			}

			// A cursor before the span is clamped to 0, and one past it is clamped to the span
			// length.
			int cursor = oldCursor - init;
			
			if (cursor < 0) {
			    cursor = 0;
			} else if (cursor == length) {
			    final int preeditLength = ime.getFocusTextTop();
			    final EditorInfo ei = iims.getCurrentInputEditorInfo();
			    
			    if (isSpecialDevice && ei != null && InputUtilities.isKanaInputType(ei)
			            && cursor + end != preeditLength && state != AtokEngine.ConversionState.MOVE_CLAUSE_GAP) {
			        // the cursor stays at the end of the composing text
			    } else {
			        return false;
			    }
			} else if (cursor > length) {
			    cursor = length;
			}

			switch (state) {
			case BEFORE_CONVERT: {
			    final int preeditLength = ime.getFocusTextTop();
			    // In the unconverted state the caret is stepped one character at a time. For
			    // example, cursor 2, end 0 and focus start 5 give an offset of -3, so there are
			    // three left moves.
			    final int offset = cursor + end - preeditLength;
			    
			    if (offset > 0) {
			        for (int i = 0; i < offset; i++) {
			            ime.moveCursorRightEngine();
			        }
			    } else {
			        for (int i = 0; i > offset; i--) {
			            ime.moveCursorLeftEngine();
			        }
			    }

			    break;
			}
			case MOVE_CLAUSE_GAP:
			    // While moving between clauses, the difference from the focus length is applied as
			    // clause focus moves.
			    final int idx = ime.getFocusTextLength();
			    final int offset = cursor - idx;

			    if (offset > 0) {
			        for (int i = 0; i < offset; i++) {
			            ime.focusRightClauseEngine();
			        }
			    } else {
		            for (int i = 0; i > offset; i--) {
			            ime.focusLeftClauseEngine();
		            }
			    }
		        
			    break;
			default:
			    break;
			}
		} catch (Exception e) {
            LogHelper.logWarningWithCause("ImUtilities", "moveCursor", e);
		}
		
        return true;
    }

    /**
     * Deletes the character right of the engine cursor, inserts c, then moves left once.
     */
    static void replaceChar(AtokEngine ime, char c) {
        ime.deleteRightEngine();
        ime.inputChar(c);
        ime.moveCursorLeftEngine();
    }
}
