/*
 * Wraps an AtokEngine and keeps input-method state alongside it: the current kana display type,
 * romaji type, capitalize mode, space text, and flags for composing, prediction and English
 * spacing. Callers open the engine with initializeEngine, push settings through updateSettings and
 * setFlags, pick a layout and mode with setKeyboardType and setInputMode, then feed characters and
 * commit. The Word-returning commit methods pair a preedit with the committed text, and most of
 * them fall back to an empty Word when the engine refuses. The needsRefresh flag tracks whether
 * engine output changed since the last commit, and close and finish release or persist the engine.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import config.dictionary.DictionaryConfig;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.AtokEngine.CapitalizeMode;
import com.taltero.mobile.core.AtokEngine.ConversionState;
import com.taltero.mobile.core.AtokEngine.KanaConversion;
import com.taltero.mobile.core.AtokEngine.KeyboardLayout;
import com.taltero.mobile.core.AtokEngine.Language;
import com.taltero.mobile.core.AtokEngine.RomanKanaType;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.DemandReinstallActivity;
import com.taltero.mobile.core.common.KeyboardSettings;

import java.io.IOException;

/**
 * A delegation wrapper of {@link com.taltero.mobile.core.AtokEngine}.
 */

class EngineWrapper {
    /**
     * The engine that every method delegates to; it is set once in the constructor.
     */
    private final AtokEngine engine;

    EngineWrapper(AtokEngine engine) {
        this.engine = engine;
    }

    /**
     * Set only by setFlags; while it is false, canPredict fails and getPredictions returns an
     * empty array.
     */
    private boolean composingEnabled;

    /**
     * Text used as a space after commits. It starts as a full-width space, and setInputMode
     * switches it per mode: full or half width for kana modes, and always half width for raw
     * modes.
     */
    private String spaceText = "　";

    /**
     * Combined with the engine language in isEnglishSpacing. It is set by setFlags, and by
     * updateSettings only when an editor is attached.
     */
    private boolean spaceAfterWord;

    /**
     * Set to true by a language change, a relation reset, refreshIfNeeded and commitSpace; cleared
     * after a successful commit. commitCandidate removes a space before the cursor only while it
     * is false.
     */
    private boolean needsRefresh = true;

    /**
     * Mirrors the engine's roman-kana type; it changes only when the engine accepts the new type.
     */
    private RomanKanaType romajiType = RomanKanaType.ROMAN;

    /**
     * Current display character type, changed only through trySetInputMode. The kana conversion
     * helpers receive it, and canPredict treats RAW as no prediction.
     */
    private KanaConversion inputMode = KanaConversion.HIRAGANA;

    /**
     * Last capitalize mode sent to the engine, so updateCapsMode can skip calls that would not
     * change anything.
     */
    private CapitalizeMode capsMode = CapitalizeMode.MANUAL;

    /**
     * Copied from settings. When false, prediction still runs as long as a preedit exists.
     */
    private boolean predictiveInput = true;

    /**
     * Set by setFlags after a successful relation reset, cleared by resetIfPending, and read
     * through isPendingReset.
     */
    private boolean pendingReset;

    /**
     * Records the mode only when the engine accepts it, so inputMode keeps matching the engine
     * after a refusal.
     */
    private boolean trySetInputMode(KanaConversion toMode) {
        if (engine.setDisplayCharacterType(toMode)) {
            inputMode = toMode;
            return true;
        }
        return false;
    }

    /**
     * Picks a capitalize mode for non-Japanese input. With no preedit, the editor's caps flag
     * decides; otherwise the preedit's own case decides. Examples: "hello" gives MANUAL; "H" gives
     * CAPITALIZE, or UPPERCASE under CAP_CHARACTERS; "Hello" gives CAPITALIZE; "HELLO" gives
     * UPPERCASE. A null attribute forces MANUAL.
     */
    private void updateCapsMode(EditorInfo attribute) {
        if (engine.getLanguage() == Language.JAPANESE) {
            return;
        }
        CapitalizeMode mode;
        if (attribute == null) {
            mode = CapitalizeMode.MANUAL;
        } else {
            int inputType = attribute.inputType;
            // Non-text classes, such as number or phone fields, leave the current mode untouched.
            if ((inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
                return;
            }
            // Keeps only the three caps flags. If more than one is set, the switch below matches
            // no single case and falls to MANUAL.
            int capsMask = inputType & (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            String prediction = null;
            try {
                // keeps the IOException handler accepted by the compiler
                if (false) {
                    throw (IOException) null;
                }
                prediction = engine.getPreeditText();
            } catch (IOException e) {
                LogHelper.logErrorWithCause(this, "updatePredictionCaps", e);
                return;
            }
            if (prediction == null || prediction.length() == 0) {
                switch (capsMask) {
                case InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS:
                    mode = CapitalizeMode.UPPERCASE;
                    break;
                case InputType.TYPE_TEXT_FLAG_CAP_WORDS:
                    mode = CapitalizeMode.CAPITALIZE;
                    break;
                case InputType.TYPE_TEXT_FLAG_CAP_SENTENCES:
                    // auto caps
                    mode = CapitalizeMode.AUTO_CAPS;
                    break;
                default:
                    mode = CapitalizeMode.MANUAL;
                    break;
                }
            } else if (Character.isLowerCase(prediction.charAt(0))) {
                mode = CapitalizeMode.MANUAL;
            } else {
                final int count = prediction.length();
                if (count == 1) {
                    if (capsMask == InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) {
                        mode = CapitalizeMode.UPPERCASE;
                    } else {
                        mode = CapitalizeMode.CAPITALIZE;
                    }
                } else {
                    // The second character separates a capitalized word ("Ab") from an all-caps
                    // one ("AB").
                    if (Character.isLowerCase(prediction.charAt(1))) {
                        mode = CapitalizeMode.CAPITALIZE;
                    } else {
                        mode = CapitalizeMode.UPPERCASE;
                    }
                }
            }
        }
        // Skips the engine call when the mode is unchanged; capsMode is only updated after the
        // engine has been told.
        if (capsMode == mode) {
            return;
        }
        this.engine.setCapitalizeMode(mode);
        this.capsMode = mode;
    }

    /**
     * English spacing needs both the setting and an English engine language. It enables
     * prediction-matching commits and appending spaceText to committed candidates.
     */
    private boolean isEnglishSpacing() {
        return spaceAfterWord && engine.getLanguage() == Language.ENGLISH;
    }

    /**
     * Maps the ten-key mode passed to setKeyboardType onto a layout: 0 keitai, 1 gesture, 2 flick,
     * 3 two-touch. Any other value falls back to gesture.
     */
    private KeyboardLayout toKeyboardType(int type) {
        switch (type) {
        case 0:
            return KeyboardLayout.TENKEY_KEITAI;
        case 1:
            return KeyboardLayout.TENKEY_GESTURE;
        case 2:
            return KeyboardLayout.TENKEY_FLICK;
        case 3:
            return KeyboardLayout.TENKEY_2TOUCH;
        default:
            return KeyboardLayout.TENKEY_GESTURE;
        }
    }

    /**
     * Returns the text before the first tab, or the whole string if there is none; for example,
     * "word\tx" gives "word". It is used to compare a prediction entry's leading field with the
     * preedit.
     */
    private static String beforeTab(String s) {
        int index = s.indexOf('\t');
        return index == -1 ? s : s.substring(0, index);
    }

    /**
     * Prediction needs a non-RAW mode and composing enabled, plus either predictive input turned
     * on or a non-empty preedit.
     */
    private boolean canPredict() {
        return KanaConversion.RAW != inputMode && (predictiveInput || hasPreedit()) && composingEnabled;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public service methods for Japanese composing.
    ///////////////////////////////////////////////////////////////////////////

    // / Kana Conversion
    /**
     * @return {@code true} if success.
     */
    boolean commitAsHiragana(boolean forceKanaConversion) {
        // With focused text and no force, the helper acts on the focus directly. Otherwise the
        // engine is restricted with restrictKanaeisuCandEngine(true), the helper runs, and the
        // restriction is lifted with false. If the restriction call fails, nothing is applied and
        // the result is false.
        boolean res;
        if (engine.getFocusTextLength() > 0 && !forceKanaConversion) {
            res = InputUtilities.cycleKanaVariant(engine, inputMode);
        } else if (engine.restrictKanaeisuCandEngine(true)) {
            res = InputUtilities.cycleKanaVariant(engine, inputMode);
            // Lifts the restriction so later engine calls are not limited by it; the return value
            // is ignored.
            engine.restrictKanaeisuCandEngine(false);
        } else {
            res = false;
        }
        return res;
    }

    // / Kana Conversion
    /**
     * @return {@code true} if success.
     */
    boolean commitAsKatakana(boolean forceKanaConversion) {
        // Follows the same focus-or-restrict steps as commitAsHiragana, using cycleKakuVariant.
        boolean res;
        if (engine.getFocusTextLength() > 0 && !forceKanaConversion) {
            res = InputUtilities.cycleKakuVariant(engine);
        } else if (engine.restrictKanaeisuCandEngine(true)) {
            res = InputUtilities.cycleKakuVariant(engine);
            engine.restrictKanaeisuCandEngine(false);
        } else {
            res = false;
        }
        return res;
    }

    // / Kana Conversion
    /**
     * @return {@code true} if success.
     */
    boolean commitAsHalfWidth(boolean forceKanaConversion) {
        // Follows the same focus-or-restrict steps as commitAsHiragana, using applyVuDakuten.
        boolean res;
        if (engine.getFocusTextLength() > 0 && !forceKanaConversion) {
            res = InputUtilities.applyVuDakuten(engine, inputMode);
        } else if (engine.restrictKanaeisuCandEngine(true)) {
            res = InputUtilities.applyVuDakuten(engine, inputMode);
            engine.restrictKanaeisuCandEngine(false);
        } else {
            res = false;
        }
        return res;
    }

    // / Kana Conversion
    /**
     * @return {@code true} if success.
     */
    boolean commitAsFullWidth(boolean forceKanaConversion) {
        // Follows the same focus-or-restrict steps as commitAsHiragana, using applyHandakuon.
        boolean res;
        if (engine.getFocusTextLength() > 0 && !forceKanaConversion) {
            res = InputUtilities.applyHandakuon(engine, inputMode);
        } else if (engine.restrictKanaeisuCandEngine(true)) {
            res = InputUtilities.applyHandakuon(engine, inputMode);
            engine.restrictKanaeisuCandEngine(false);
        } else {
            res = false;
        }
        return res;
    }

    // / Kana Conversion
    /**
     * @return {@code true} if success.
     */
    boolean commitAsRoman(boolean forceKanaConversion) {
        // Follows the same focus-or-restrict steps as commitAsHiragana, using applyDakuonToggle.
        boolean res;
        if (engine.getFocusTextLength() > 0 && !forceKanaConversion) {
            res = InputUtilities.applyDakuonToggle(engine, inputMode);
        } else if (engine.restrictKanaeisuCandEngine(true)) {
            res = InputUtilities.applyDakuonToggle(engine, inputMode);
            engine.restrictKanaeisuCandEngine(false);
        } else {
            res = false;
        }
        return res;
    }

    /**
     * @return {@code true} if the keyboard type is set successfuly.
     */
    boolean setKeyboardType(int kind, int mode, boolean isQwerty) {
        try {
            // keeps the IOException handler accepted by the compiler
            if (false) {
                throw (IOException) null;
            }
            // isQwerty overrides kind. Otherwise kind 1 is QWERTY, 3 is a ten-key layout chosen by
            // mode, 2 is TEGAKI, 5 is SPECIAL and 6 is EMPTY; any other kind, such as 4, returns
            // false without touching the engine.
            if (isQwerty) {
                return engine.setKeyboardLayout(KeyboardLayout.QWERTY);
            }
            switch (kind) {
            case 1:
                return engine.setKeyboardLayout(KeyboardLayout.QWERTY);

            case 3:
                return engine.setKeyboardLayout(toKeyboardType(mode));

            case 2:
                return engine.setKeyboardLayout(KeyboardLayout.TEGAKI);
            case 5:
                return engine.setKeyboardLayout(KeyboardLayout.SPECIAL);
            case 6:
                return engine.setKeyboardLayout(KeyboardLayout.EMPTY);
            default:
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

    int initializeEngine(Context context, DictionaryConfig dictionaryConfig) {
        // A zero result from open is returned at once and skips the setup below. Any other result
        // configures the freshly opened engine with roman input, Japanese, the unfit-character
        // filter and the auxiliary dictionaries, then is returned unchanged.
        int res = engine.open(context, dictionaryConfig, AtokEngine.getCharsetType());
        if (res == 0) {
            return res;
        }
        setRomajiType(RomanKanaType.ROMAN);
        switchLanguage(Language.JAPANESE);
        engine.setUnfitCharacterFilterEngine(31);
        engine.initAuxDics(context);
        return res;
    }

    final void refreshIfNeeded() {
        // Always asks the engine to update predictions and marks needsRefresh, whatever its
        // earlier value.
        engine.updatePredictionsEngine();
        needsRefresh = true;
    }

    boolean checkEngineReady(boolean strictCheck) {
        // The result depends only on engine.isOpen(); strictCheck does not change it.
        return engine.isOpen();
    }

    void setInputMode(int type, boolean halfSpace, boolean isLedEnabled) {
        LogHelper.logVerboseTagged(this, "setInputMode : " + type);
        try {
            // keeps the IOException handler accepted by the compiler
            if (false) {
                throw (IOException) null;
            }
            final boolean preferFullWidth = !halfSpace;
            // Type 2 is hiragana, 3 is katakana, and 1 and 4 are half-width raw; both kana types
            // fix the engine to HIRAGANA when the LED flag is set. Any other type switches to RAW,
            // leaves the fixed input mode as it was, and uses a half-width space. The result of
            // trySetInputMode is ignored, so inputMode stays old if the engine refuses.
            switch (type) {
            case 2:
                trySetInputMode(KanaConversion.HIRAGANA);
                if (isLedEnabled) {
                    engine.setFixedInputMode(AtokEngine.InputMode.HIRAGANA);
                } else {
                    engine.setFixedInputMode(AtokEngine.InputMode.OFF);
                }
                // halfSpace picks the space width only for kana modes; for example, halfSpace
                // false gives the full-width space.
                spaceText = preferFullWidth ? "　" : " ";
                break;
            case 3:
                trySetInputMode(KanaConversion.KATAKANA);
                if (isLedEnabled) {
                    engine.setFixedInputMode(AtokEngine.InputMode.HIRAGANA);
                } else {
                    engine.setFixedInputMode(AtokEngine.InputMode.OFF);
                }
                spaceText = preferFullWidth ? "　" : " ";
                break;
            case 1:
                trySetInputMode(KanaConversion.HALF_WIDTH_RAW);
                if (isLedEnabled) {
                    engine.setFixedInputMode(AtokEngine.InputMode.HALF_WIDTH_RAW);
                } else {
                    engine.setFixedInputMode(AtokEngine.InputMode.OFF);
                }
                spaceText = " ";
                break;
            case 4:
                trySetInputMode(KanaConversion.HALF_WIDTH_RAW);
                if (isLedEnabled) {
                    engine.setFixedInputMode(AtokEngine.InputMode.HALF_WIDTH_RAW);
                } else {
                    engine.setFixedInputMode(AtokEngine.InputMode.OFF);
                }
                spaceText = " ";
                break;
            default:
                trySetInputMode(KanaConversion.RAW);
                spaceText = " ";
                break;
            }
        } catch (IOException e) {
        }
    }

    boolean setRomajiType(RomanKanaType romajiType) {
        // Follows the same accept-then-record rule as trySetInputMode.
        if (engine.setRomanKanaType(romajiType)) {
            this.romajiType = romajiType;
            return true;
        }
        return false;
    }

    void updateSettings(KeyboardSettings settings) {
        predictiveInput = settings.isCandidatesNoInput();
        // Reads the editor from the running service instance. With no editor attached,
        // spaceAfterWord keeps its previous value.
        BaseAtokInputMethodService instance = BaseAtokInputMethodService.getInstance();
        EditorInfo attribute = instance.getCurrentInputEditorInfo();
        if (attribute != null) {
            spaceAfterWord = BaseAtokInputMethodService.isSpaceAfterWordEnabled(settings, attribute.inputType);
        }
        final boolean isCandidateMultiClause = settings.isCandidatesMultipleClause();
        try {
            // keeps the IOException handler accepted by the compiler
            if (false) {
                throw (IOException) null;
            }
            engine.updateSettingsEngine(settings.isLearningEnabled(), settings.isPredictionCorrection(), settings
                    .isProofreadingSupport(), isCandidateMultiClause);
            // Each boolean setting becomes 1 or 0 for setCustomConfigEngine.
            final int deepCorePriority = settings.isDeepCoreEnabled() ? 1 : 0;
            engine.setCustomConfigEngine(12, deepCorePriority);
            final int deepCorePriority2 = settings.isDeepCorrectEnabled() ? 1 : 0;
            engine.setCustomConfigEngine(13, deepCorePriority2);
            // The list settings the engine keeps while open: expression, priority, punctuation.
            if (engine.isOpen()) {
                engine.setDialect(settings.getExpressionMode());
                engine.setPriorityMode(settings.getPriorityMode());
                engine.setLayoutType(settings.getKutoMode());
            }
        } catch (IOException e) {
            LogHelper.logWarningWithCause(this, "updateSettings", e);
        }
    }

    void setFlags(boolean composingEnabled, boolean spaceAfterWord) {
        this.composingEnabled = composingEnabled;
        this.spaceAfterWord = spaceAfterWord;
        // pendingReset and needsRefresh are set only when the engine reports that the relation
        // reset succeeded; the two flags are stored either way.
        if (engine.resetRelationEngine()) {
            pendingReset = true;
            needsRefresh = true;
        }
    }

    /**
     * With insertAtHead the separator is prefixed: "ab" gives " ab". Otherwise it goes after the
     * first field: "ab\tcd" with " " gives "ab \tcd", and "ab" gives "ab ". The split limit of 2
     * keeps any later tabs inside the second part.
     */
    final String joinWithSeparator(String src, String separator, boolean insertAtHead) {
        if (insertAtHead) {
            return separator + src;
        }
        String items[] = src.split("\t", 2);
        if (items.length > 1) {
            return items[0] + separator + "\t" + items[1];
        }
        return src + separator;
    }

    boolean switchLanguage(Language toMode) {
        // Asking for the current language counts as success and leaves needsRefresh untouched.
        if (engine.getLanguage() == toMode) {
            return true;
        }
        if (engine.setLanguage(toMode)) {
            needsRefresh = true;
            return true;
        }
        return false;
    }

    final void close() {
        try {
            // An IOException on close is logged, not rethrown.
            engine.close();
        } catch (IOException e) {
            LogHelper.logWarningWithCause(this, "close", e);
        }
    }

    /** Commit user input as pre-edit strings. */
    final Word commitPreedit(ComposingInputConnection inputConnection, boolean appendSpace, boolean clearLongPreedit) {
        // Always lets the English-spacing prediction match run, since forceNotPredict is false.
        return commitAll(inputConnection, false, appendSpace, clearLongPreedit);
    }

    final Word commitAll(ComposingInputConnection inputConnection, boolean forceNotPredict, boolean appendSpace,
            boolean clearLongPreedit) {
        // In English spacing, the preedit is first matched against predictions; a match is
        // committed through commitCandidate, which appends spaceText. Only when nothing matches
        // does the engine commit everything, after which the remaining preedit and committed text
        // are read back.
        if (isEnglishSpacing() && !forceNotPredict) {
            String preedit = engine.getPreeditText();
            String[] keys = engine.getPredictionsWithLimit(400, 4294967294L);
            if (keys != null && keys.length > 0) {
                int priority = -1;
                // Scanning from the end picks the highest matching index. For example, keys
                // {"cat", "cat\tx"} with preedit "cat" picks index 1.
                for (int i = keys.length - 1; i >= 0; --i) {
                    if (keys[i] != null && preedit.equals(beforeTab(keys[i]))) {
                        priority = i;
                        break;
                    }
                }
                if (priority >= 0) {
                    return commitCandidate(priority, inputConnection, keys);
                }
            }
            // Also reached when the prediction list is null or empty.
            LogHelper.logInfoTagged(this, "commitAll - no match : full-size character or too long preedit string.");
        }
        if (engine.commitAll(appendSpace, clearLongPreedit)) {
            needsRefresh = false;
            String preedit = engine.getPreeditText();
            String history = engine.getCommittedText();
            return new Word(preedit, history, defaultPriority);
        } else {
            return new Word("", "", defaultPriority);
        }
    }

    // / Commit preedit only.
    final Word commitPreeditOnly(ComposingInputConnection inputConnection, boolean clearLongPreedit) {
        // Learning is turned off around the commit when clearLongPreedit is set, and restored on
        // both outcomes so a failed commit does not leave it off.
        if (clearLongPreedit) {
            engine.setLearningModeEngine(false);
        }
        // clearLongPreedit is passed as the engine's first argument and false as the second.
        if (engine.commitAll(clearLongPreedit, false)) {
            if (clearLongPreedit) {
                engine.setLearningModeEngine(true);
            }
            needsRefresh = false;
            String preedit = engine.getPreeditText();
            String history = engine.getCommittedText();
            return new Word(preedit, history, defaultPriority);
        } else {
            if (clearLongPreedit) {
                engine.setLearningModeEngine(true);
            }
            return new Word("", "", defaultPriority);
        }
    }

    /**
     * Commits the preedit; before conversion in English spacing, a matching
     * prediction is committed instead.
     */
    final Word commitBeforeConvert(ComposingInputConnection inputConnection, boolean predicted,
            boolean clearLongPreedit) {
        if (isEnglishSpacing()) {
            // Prediction matching happens only before conversion; in any other state the engine
            // commits part of the preedit.
            if (engine.getConversionState() == ConversionState.BEFORE_CONVERT) {
                String preedit = engine.getPreeditText();
                String[] keys = engine.getPredictionsWithLimit(400, 4294967294L);
                if (keys != null && keys.length > 0) {
                    int priority = -1;
                    for (int i = keys.length - 1; 0 <= i; --i) {
                        if (keys[i] != null && preedit.equals(beforeTab(keys[i]))) {
                            priority = i;
                            break;
                        }
                    }
                    if (priority >= 0) {
                        return commitCandidate(priority, inputConnection, keys);
                    }
                }
            }
        }
        if (engine.commitPartly(predicted, clearLongPreedit)) {
            needsRefresh = false;
            String preedit = engine.getPreeditText();
            String history = engine.getCommittedText();
            return new Word(preedit, history, defaultPriority);
        } else {
            return new Word("", "", defaultPriority);
        }
    }

    /** Commits the candidate at the given index. */
    final Word commitCandidate(int index, ComposingInputConnection inputConnection, String[] keys) {
        // A null list or an out-of-range index commits nothing.
        if (keys == null || index < 0 || index >= keys.length) {
            return new Word("", "", defaultPriority);
        }
        // The preedit is captured before the commit, because the space check below needs the text
        // as it was.
        final String preedit = engine.getPreeditText();
        final int resultLength = engine.commitPredictionEngine(index);
        // A zero length means the engine committed nothing.
        if (resultLength == 0) {
            return new Word("", "", defaultPriority);
        }
        String kouho = keys[index];
        if (isEnglishSpacing()) {
            // Removes one space before the cursor only when no refresh is pending, the engine says
            // no space is needed, and the connection finds a space before the old preedit. This
            // prevents a doubled space when spaceText is appended next.
            if (!needsRefresh && !engine.isSpaceNeededEngine() && inputConnection.isSpaceBeforeCursor(preedit)) {
                inputConnection.deleteSurroundingText(1, 0);
            }
            kouho = joinWithSeparator(kouho, spaceText, false);
        }
        String preedit2 = engine.getPreeditText();
        if (!hasPreedit()) {
            engine.getPreeditText();
        }
        needsRefresh = false;
        // A result length of 2 marks the Word with priority 9999; any other non-zero length uses
        // defaultPriority.
        if (resultLength == 2) {
            return new Word(preedit2, kouho, 9999);
        } else {
            return new Word(preedit2, kouho, defaultPriority);
        }
    }

    /** Commits user input as given text. */
    final Word commitText(String preedit, String kouho, ComposingInputConnection inputConnection, boolean needsRefresh,
            boolean onlyBeforeImport, boolean importTmpLex) {
        if (preedit == null || kouho == null) {
            return new Word("", "", defaultPriority);
        }

        // The engine must accept the outside text before anything is returned; a refusal gives an
        // empty Word.
        if (!engine.commitOutsidePrediction(new Word(preedit, kouho, defaultPriority), onlyBeforeImport, importTmpLex)) {
            return new Word("", "", defaultPriority);
        }

        if (isEnglishSpacing()) {
            kouho = joinWithSeparator(kouho, spaceText, false);
        }

        // The parameter, not the field, decides this extra read; the field is cleared afterwards
        // in all cases.
        if (!needsRefresh) {
            engine.getPreeditText();
        }
        this.needsRefresh = false;
        return new Word(preedit, kouho, defaultPriority);
    }

    final void deleteBackward(int count) {
        // Deletes one character per engine call; a count of zero or less does nothing.
        for (int i = 0; i < count; i++) {
            engine.deleteLeftEngine();
        }
    }

    final void deleteForward(int count) {
        for (int i = 0; i < count; i++) {
            engine.deleteRightEngine();
        }
    }

    final void resetIfPending() {
        // The reset runs whether or not pendingReset is set, and the flag is cleared only when the
        // reset succeeds.
        if (engine.resetRelationEngine()) {
            pendingReset = false;
            needsRefresh = true;
        }
    }

    final void finish(Context context, boolean saveStudyFile) {
        // After an install failure, nothing is flushed or saved.
        if (DemandReinstallActivity.hasInstallFailure(context)) {
            return;
        }
        try {
            // keeps the IOException handler accepted by the compiler
            if (false) {
                throw (IOException) null;
            }
            // The flush runs before the optional learning save.
            engine.flushEngine(true);
            if (saveStudyFile) {
                engine.saveLearning();
            }
        } catch (IOException e) {
            LogHelper.logWarningWithCause(this, "finish", e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // View - Getters
    ///////////////////////////////////////////////////////////////////////////

    AtokEngine.RomanKanaType getRomajiType() {
        return romajiType;
    }

    public AtokEngine.Language getOutputMode() {
        return engine.getLanguage();
    }

    /**
     * Static, so every instance shares it; most Words returned here use it.
     */
    private static int defaultPriority = 1;

    final String[] getPredictions(EditorInfo attribute, long priorityThreshold) {
        LogHelper.logDebugMessage("EngineWrapper#getPredictions:" + priorityThreshold);
        // Returns an empty array rather than null when prediction is not allowed.
        if (!canPredict()) {
            return new String[0];
        }
        // Caps are updated before fetching, so predictions follow the editor's caps flags.
        updateCapsMode(attribute);
        return engine.getPredictionsWithLimit(400, priorityThreshold);
    }

    char getPunctuation() {
        return InputUtilities.charBeforeCursor(engine);
    }

    String getSpaceText() {
        return spaceText;
    }

    final boolean hasPreedit() {
        try {
            // keeps the IOException handler accepted by the compiler
            if (false) {
                throw (IOException) null;
            }
            String preedit = engine.getPreeditText();
            // A null or empty preedit both count as none.
            return !(preedit == null || preedit.length() <= 0);
        } catch (IOException e) {
            LogHelper.logWarningWithCause(this, "hasPreedit", e);
            return false;
        }
    }

    void sendChar(char c) {
        engine.inputChar(c);
    }

    final Word commitSpace(ComposingInputConnection inputConnection, boolean toggleFullSpace, boolean appendSpace,
            boolean clearLongPreedit) {
        // The toggle flips the width only for this call; the spaceText field is unchanged.
        String spaceText = this.spaceText;
        if (toggleFullSpace) {
            if (spaceText.equals(" ")) {
                spaceText = "　";
            } else {
                spaceText = " ";
            }
        }
        final String preedit;
        // With a preedit, it is committed first. Outside English spacing, the space goes after the
        // candidate's first field, so "ab" gives "ab" plus a space. In English spacing, the
        // committed text is used as it is.
        if (hasPreedit()) {
            Word committed = commitPreedit(inputConnection, appendSpace, clearLongPreedit);
            String kouho = committed.getCandidate();
            preedit = committed.getPreedit();
            if (!isEnglishSpacing()) {
                spaceText = joinWithSeparator(kouho, spaceText, false);
            } else {
                spaceText = kouho;
            }
        } else {
            // Without a preedit, the result is just the space with an empty preedit.
            preedit = "";
        }
        needsRefresh = true;

        return new Word(preedit, spaceText, defaultPriority);
    }

    final boolean isPendingReset() {
        return pendingReset;
    }

}
