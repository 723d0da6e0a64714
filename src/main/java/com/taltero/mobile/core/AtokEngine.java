/*
 * Exposes a native conversion engine, loaded through JNI in the static initializer, as one
 * process-wide AtokEngine obtained from getInstance. Public methods forward to an EngineState.
 * Until open succeeds that is ClosedState, whose openFiles configures the learning and user-word
 * files, registers auxiliary dictionaries and opens the packaged system dictionary. After that it
 * is OpenState, which checks arguments, converts text with SjisConverter and calls static wrappers
 * around the native methods. open and close keep a reference count, and a SlotTable maps logical
 * auxiliary-dictionary slots to native ids. Several Java fields mirror settings the native side
 * accepted, and SuggestionListeners hear of input changes and of calls to
 * suggestionUpdatedFromNative.
 */
package com.taltero.mobile.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;

import config.dictionary.DictionaryConfig;
import config.dictionary.DictionaryConfigLoader;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.dldic.DictionaryIndex;
import com.welralin.atokmobile2.pv.service.R;
import dicindex.DictionaryEntry;
import app.express.FeedFiles;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Engine calls read the state field at the moment they run, so replacing it in openFiles or
 * OpenState.close switches the behaviour of every later public call. Only getInstance creates an
 * object, because the constructor is private.
 */
public class AtokEngine {

  
  ///////////////////////////////////////////////////////////////////////////
  // enum

  private interface EngineState extends Closeable {
    String[] getPredictions(int a_number, long a_except);
    boolean setRomanKanaType(RomanKanaType a_type);
    boolean setUnfitCharacterFilter(int a_filterMode);
    int getCurrentCandidateIndex();
    String getReadingOfFocusCls(boolean a_from);
    boolean setKeyboardLayout(KeyboardLayout a_type);
    boolean mergeGenreDic(String a_filepath,boolean a_flag);
    boolean beginGenreDarMerge();
    boolean focusEndClause();
    void setCapitalizeMode(CapitalizeMode a_mode);
    boolean focusTopClause();
    int commitPrediction(int a_index);
    boolean endGenreDicMerge();
    int getFocusTextTop();
    boolean convertForward();
    boolean commitAll(boolean a_learning, boolean a_keepLearningMode);
    boolean moveCursorLeft();
    boolean resetRelation();
    boolean appendAtohenkanCandidate(int a_index);
    boolean reflectSynchronizedWords(File a_server, File a_user);
    boolean setDisplayCharacterType(KanaConversion a_type);
    boolean cancelAllConversion();
    boolean setDialect(Dialect a_dialect);
    String getCommitted();
    boolean setEmojiConvertList(String[] a_list);
    boolean initOperator(int a_number);
    void updateSettings(boolean f, boolean a, boolean b, boolean c);
    boolean activate();
    boolean commitEisuKanaCandidate(int a_index);
    boolean openFiles(Context context, DictionaryConfig a_config, CharsetType a_charsetType);
    boolean moveBoundaryLeft();
    boolean focusRightClause();
    boolean endGenreDarMerge();
    boolean setPriorityMode(PriorityMode a_mode);
    boolean moveBoundaryRight();
    boolean deletePrediction(int a_index);
    boolean flush(boolean a_flag);
    boolean undoCommitment();
    boolean transferRegWordsToNewUserDic(File a_userdicFile);
    void saveLearningData();
    boolean setLearningMode(boolean a_flag);
    int getFocusTextLength();
    boolean convertToHalfwidth();
    boolean commitOutsidePrediction(Word a_word, boolean a_flag, boolean a_predict);
    boolean isSpaceNeeded();
    OpenStateData getOpenStateData();
    boolean deactivate();
    boolean cancelConversion();
    boolean selectCandidate(int a_index);
    boolean deleteAll();
    boolean convertBackward();
    String getPreedit();
    boolean setFixedInputMode(InputMode a_mode);
    void saveUserwordData();
    boolean convertToHiragana();
    RecommendGenre[] getRecommendGenres(String a_yomi, long a_exceptGenreNo);
    boolean inputChar(char a_char);
    boolean modifyCharacter(KanaModifier a_modifier);
    boolean setLayoutType(LayoutType a_type);
    boolean inputString(String a_input);
    boolean commitPartly(boolean a_learning, boolean a_keepLearningMode);
    String[] getEisuKanaCandidates();
    String[] getYoureiComment(int a_index);
    boolean convertToKatakana();
    boolean mergeGenreDar(String a_filepath,boolean a_flagt);
    void setCustomConfig(int a_type,int a_value);
    ConversionState getConversionState();
    void updatePredictions();
    boolean deleteRight();
    boolean makeTangoFileOfUserDicWords(File a_filepath);
    boolean focusLeftClause();
    int getPredictLimit();
    boolean deleteLeft();
    boolean setLanguage(Language a_language);
    boolean convertToRawInput();
    String getInputed(boolean a_from);
    boolean beginGenreDicMerge();
    String[] getExplain(int a_index);
    boolean setPredictLimit(int a_limit);
    boolean isPredictionDeletable(int a_index);
    boolean restrictKanaeisuCand(boolean a_flag);
    boolean moveCursorRight();
    boolean changeOperator(int a_index,boolean a_flag);
    String getCommittedReading();
  }


  public interface WordIdResolver {
    int resolveId(Word word);
  }

  /**
   * Maps four logical slots to native auxiliary dictionary ids: each slot has a start id and a
   * length, and -1 marks a slot as unset. Ids are laid out in slot order, so a slot's start
   * depends on which lower slots are set. Here slot 0 holds the sync dictionary, slot 1 the feed
   * file and slot 3 the downloaded dictionaries. Slot numbers outside 0 to 3 throw
   * ArrayIndexOutOfBoundsException.
   */
  public class SlotTable {
    private int[] slotIndices = new int[4];
    private int[] slotLengths = new int[4];
    public SlotTable() {
      // Java int arrays start at 0, which would read as "set at id 0", so every slot is marked -1
      // explicitly.
      for(int i=0; i<slotIndices.length; i++) {
        slotIndices[i] = -1;
        slotLengths[i] = 0;
      }
    }
    private int getSlot(int id) {
      return slotIndices[id];
    }
    private void clearSlot(int id) {
      slotIndices[id] = -1;
      slotLengths[id] = 0;
    }
    public int getOffset(int id) {
      // The result is the slot's own start if it is set, otherwise the end of the nearest set
      // lower slot, otherwise 0. Example: slot 0 set at 0 with length 1 and the rest unset gives
      // getOffset(1) = 1 and getOffset(3) = 1. With slot 1 also set at 1 with length 1,
      // getOffset(3) = 2.
      if(isSlotSet(id))
        return getSlot(id);
      
      for(int i=id-1; i>=0; i--) {
        if(isSlotSet(i))
          return slotIndices[i] + slotLengths[i];
      }
      return 0;
    }
    public boolean isSlotSet(int id) {
      return slotIndices[id] != -1;
    }
    public void setSlot(int id, int offset, int length) {
      // The first registration wins: a call for a slot that is already set changes nothing, not
      // even its length. A new registration unsets every higher slot, because their start ids were
      // computed from the old layout and must be registered again.
      if(isSlotSet(id))
        return;
      slotIndices[id] = offset;
      slotLengths[id] = length;
      
      for(int i=id+1; i<slotIndices.length; i++) {
        clearSlot(i);
      }
    }
    public void clearFrom(int id) {
      // Unsets this slot and all higher ones. Callers use it after dropping native ids, so that
      // later getOffset calls recompute positions from the lower slots that remain.
      clearSlot(id);
      
      for(int i=id+1; i<slotIndices.length; i++) {
        clearSlot(i);
      }
    }
  }

  /**
   * OpenState.getConversionState turns the native input state number into a constant by position,
   * so value n means the nth constant here. Reordering or inserting constants changes that
   * mapping.
   */
  public enum ConversionState {
    BEFORE_INPUT,
    BEFORE_CONVERT,
    CONVERTING,
    CANDIDATE_EMPTY,
    POST_CONV_KANA,
    POST_CONV_HALF,
    POST_CONV_RAW,
    CANDIDATES,
    MOVE_CLAUSE_GAP;

    /**
     * values() builds a new array on every call; keeping one here avoids that on each state query.
     * The array is shared, so callers of getCachedValues must not write to it.
     */
    private static ConversionState[] cachedValues = values();

    static ConversionState[] getCachedValues() {
      return cachedValues;
    }
  }

  /**
   * OpenState sends the ordinal through setCapitalizeMode, so AUTO_CAPS goes out as 0 and
   * LOWERCASE as 4; the declaration order decides the number sent.
   */
  public enum CapitalizeMode {
    AUTO_CAPS,
    MANUAL,
    CAPITALIZE,
    UPPERCASE,
    LOWERCASE
  }

  /**
   * OpenState.modifyCharacter sends the ordinal, from NORMAL = 0 to AUTO4 = 10, after invalidating
   * suggestions.
   */
  public enum KanaModifier {
    NORMAL,
    DAKUON,
    HANDAKUON,
    SMALL,
    CAPITAL,
    FULL_WIDTH,
    HALF_WIDTH,
    AUTO1,
    AUTO2,
    AUTO3,
    AUTO4
  }

  /**
   * Unlike the other enums, this one reaches the native side as code, not as its ordinal.
   * OpenState.setKeyboardLayout sends TENKEY_FLICK as 102 although its ordinal is 3, and SPECIAL
   * as 3 although its ordinal is 6.
   */
  public enum KeyboardLayout {
    QWERTY(0),
    TEGAKI(1),
    TENKEY_GESTURE(2),
    TENKEY_FLICK(102),
    TENKEY_KEITAI(202),
    TENKEY_2TOUCH(302),
    SPECIAL(3),
    EMPTY(4);
  
    public final int code;
  
    KeyboardLayout(int code) {
      this.code = code;
    }
  }

  /**
   * setDisplayCharacterType sends the ordinal, from HIRAGANA = 0 to HALF_WIDTH_RAW = 4.
   */
  public enum KanaConversion {
    HIRAGANA,
    KATAKANA,
    RAW,
    HALF_WIDTH_KATAKANA,
    HALF_WIDTH_RAW
  }

  /**
   * setRomanKanaType sends the ordinal to setKanjiMode, so ROMAN goes out as 0 and KANA as 1.
   */
  public enum RomanKanaType {
    ROMAN,
    KANA
  }

  /**
   * onSuggestionUpdated receives the sequence number given to notifySuggestionUpdated.
   * onSuggestionInvalidated receives the text being input from OpenState.inputText, and null from
   * deletions, character modification, undo and prediction deletion.
   */
  public interface SuggestionListener {
    void onSuggestionUpdated(long a_seq);
    void onSuggestionInvalidated(String a_trigger );
  }
  
  /**
   * The ordinal is the last argument of nativeOpen: CARRIER is 0 and UNICODE6 is 1. getCharsetType
   * picks one from SystemUtils.
   */
  public enum CharsetType {
    CARRIER,
    UNICODE6,
  }
  
  /**
   * OpenState.setDialect sends the ordinal to setExpressionMode and stores the value in dialect
   * only when that call returns true.
   */
  public enum Dialect {
    NORMAL,
    HANASHI,
    H_KANSAI,
    H_HOKUTOU,
    H_KANTOU,
    H_CHUUHOKU,
    H_CUUSI,
    H_KYUUSHUU
  }

  /**
   * OpenState.setLanguage sends the ordinal to changePredictMode: JAPANESE as 0 and ENGLISH as 1.
   */
  public enum Language {
    JAPANESE,
    ENGLISH,
  }

  /**
   * The ordinal goes to setKutoMode. The default layoutType, TYPE2, therefore corresponds to 1.
   */
  public enum LayoutType {
    TYPE1,
    TYPE2,
  }

  /**
   * The ordinal goes to setPriorityMode. OpenState.setLanguage sends the stored value again after
   * every language change.
   */
  public enum PriorityMode {
    DEFAULT,
    PERSON,
    PLACE,
  }

  /**
   * setFixedInputMode records the value in inputMode and sends the ordinal, from OFF = 0 to
   * HALF_WIDTH_RAW = 5.
   */
  public enum InputMode {
    OFF,
    HIRAGANA,
    KATAKANA,
    RAW,
    HALF_WIDTH_KATAKANA,
    HALF_WIDTH_RAW,
  }

  ///////////////////////////////////////////////////////////////////////////
  // variable

  private static String dictionaryPath;
  /**
   * Wherever the code assigns it, this is dictionaryPath plus ".tmp". getDictionary prefers this
   * file when it exists, and initAuxDics lets changeAuxDic move it over dictionaryPath when it is
   * newer.
   */
  private static String tempDictionaryPath;
  /**
   * Created once by getDictionary with the temporary path and then reused; later calls only
   * repoint it with setDictionaryFile.
   */
  private static SharedDictionary sharedDictionary;

  /**
   * Singleton, assigned lazily by the synchronized getInstance.
   */
  private static AtokEngine instance;

  /**
   * Number of successful open calls not yet matched by close. The native side is opened when the
   * count leaves 0 and closed when close brings it to 0 or below.
   */
  private int openCount;
  /**
   * Starts as ClosedState, so engine calls made before a successful open throw
   * IllegalStateException, apart from the few that ClosedState handles itself. It changes only
   * through setState.
   */
  private EngineState state = new ClosedState();

  /**
   * Written by setFixedInputMode before the state call. It therefore holds the last requested mode
   * even when the native side rejects it or the closed state throws.
   */
  InputMode inputMode = InputMode.OFF;
  /**
   * Null until setLanguage passes its conversion-state check. It is assigned before the native
   * call, so it holds the requested language even if that call returns false.
   */
  private Language  language  = null;
  /**
   * Index entries applied by the last updateDownloadDic that ran to the end. The next run compares
   * against it so that an entry with the same file name and versionCode at the same position is
   * not loaded again.
   */
  private List downloadedDics = new ArrayList();

  /**
   * Lives as long as the singleton and is not reset by close. openFiles clears slots 3 and up but
   * keeps slots 0 and 1, which setSlot then leaves as they are.
   */
  private SlotTable slotTable = new SlotTable();
  /**
   * Descriptor of the packaged system dictionary, held while the engine is open.
   */
  private AssetFileDescriptor systemDictionaryFd;
  /**
   * These four fields mirror settings the native side accepted: OpenState updates each one only
   * when the matching native setter returns true. predictLimit starts at 400, and it is what
   * getPredictLimit returns; the native side is not asked.
   */
  private PriorityMode priorityMode = PriorityMode.DEFAULT;
  private Dialect dialect = Dialect.NORMAL;
  private LayoutType layoutType = LayoutType.TYPE2;
  private int predictLimit = 400;

  /**
   * Handed out by getLock. open, close, getInstance and getDictionary synchronize on the instance
   * or the class instead, so this object guards only what callers wrap in it.
   */
  private final Object stateLock = new Object();
  /**
   * Raw ArrayList of SuggestionListener objects. Adding skips duplicates by equals, and each
   * notification copies the list to an array before calling out.
   */
  private final ArrayList suggestionListeners;

  ///////////////////////////////////////////////////////////////////////////
  // methods

  /**
   * 状態操作の同期用オブジェクトを取得
   * @return 同期用オブジェクト
   */
  public Object getLock() {
    return stateLock;
  }

  /**
   * atok(JNI)のライブラリをロード.
   * ※1度だけの呼び出し
   */
  static {
    try {
      // The libraries in this inner try are optional: a failure is logged and the rest of the
      // group is skipped. If the first load fails, the next two are never attempted.
      try {
        System.loadLibrary("RSSupport");
        System.loadLibrary("atok_rs");
        System.loadLibrary("atok_rsc");
      } catch (Throwable t) {
        LogHelper.logWarningWithCause(AtokEngine.class, "failed to load ATOK library for deep learning acceleration.", t);
      }
      // Only this library is required. Its failure becomes ExceptionInInitializerError, so the
      // class cannot be used in this class loader.
      System.loadLibrary("atok");
    } catch (Throwable t) {
      throw new ExceptionInInitializerError("failed to load ATOK library.");
    }
    // Both paths start null, which tells getDictionary to derive them from the configuration when
    // open has not set them yet.
    dictionaryPath = null;
    tempDictionaryPath = null;
  }

  private AtokEngine() {
    // Private, so the only instance is the one getInstance creates.
    suggestionListeners = new ArrayList();
  }

  /**
   * インスタンスを取得する
   *
   * @return インスタンス
   */
  public static synchronized AtokEngine getInstance() {
    // The class lock makes concurrent first calls still produce a single instance.
    if (instance==null){
      instance = new AtokEngine();
    }
    return instance;
  }

  // native
  private static native boolean nativeActivate();
  /**
   * Native entry points, all static. Methods that take text as byte[] receive notation bytes from
   * SjisConverter.encode, while the others take Java strings directly.
   */
  private static native boolean nativeAppendAtohenkanCandidate(int a_index);
  private static native boolean nativeAuxDeleteRegistration(int a_id, int a_index);
  private static native boolean nativeAuxDeleteRegistration(int a_id, byte[] a_word, String a_read, int a_cls);
  private static native boolean nativeAuxDeleteRegistrationWithWinHinshi(int a_id, byte[] a_word, String a_read, int a_cls);
  private static native Word nativeAuxGetRegistration(int a_id, int a_index);
  private static native int nativeAuxGetRegistrationCount(int a_id);
  private static native Word nativeAuxGetRegistrationWithWinHinshi(int a_id, int a_index);
  private static native boolean nativeAuxMakeDic(int a_id, String a_path);
  private static native boolean nativeAuxMakeInit(int a_id, String a_path);
  private static native int nativeAuxRegisterWord(int a_id, byte[] a_word, String a_read, int a_cls);
  private static native int nativeAuxRegisterWordWithWinHinshi(int a_id, byte[] a_word, String a_read, int a_cls);
  private static native boolean nativeBeginGenreDarMerge();
  private static native boolean nativeBeginGenreDicMerge();
  private static native boolean nativeCancelAllConversion();
  private static native boolean nativeCancelConversion();
  private static native boolean nativeChangeAuxDic(int a_slot,String a_filepath,int a_flags,int a_autoload);
  private static native boolean nativeChangeOperator(int a_index, boolean a_flag);
  private static native boolean nativeChangePredictMode(int a_mode);
  private static native boolean nativeCheckAuxDictionaryInfo(String a_path, int a_flags, int a_autoload);
  private static native void nativeClearCandidatesWithSuffix();
  private static native void nativeClearLearningData();
  private static native void nativeClose();
  private static native boolean nativeCommitAll();
  private static native boolean nativeCommitEisuKanaCandidate(int a_index);
  private static native boolean nativeCommitOutsidePrediction(byte[] a_index, String a_reading, int a_cls);
  private static native boolean nativeCommitPartly();
  private static native int nativeCommitPrediction(int a_index);
  private static native boolean nativeConvertBackward();
  private static native boolean nativeConvertForward();
  private static native boolean nativeConvertToHalfwidth();
  private static native boolean nativeConvertToHiragana();
  private static native boolean nativeConvertToKatakana();
  private static native boolean nativeConvertToRawInput();
  private static native boolean nativeDeactivate();
  private static native boolean nativeDeleteAll();
  private static native boolean nativeDeleteAuxDic(int a_id);
  private static native boolean nativeDeleteLeft();
  private static native boolean nativeDeletePrediction(int a_index);
  private static native boolean nativeDeleteRight();
  private static native boolean nativeEndGenreDarMerge();
  private static native boolean nativeEndGenreDicMerge();
  private static native boolean nativeFlush(boolean a_flag);
  private static native boolean nativeFocusEndClause();
  private static native boolean nativeFocusLeftClause();
  private static native boolean nativeFocusRightClause();
  private static native boolean nativeFocusTopClause();
  private static native String[] nativeGetCandidates2();
  private static native String nativeGetCommitted();
  private static native String nativeGetCommittedReading();
  private static native int nativeGetCurrentCandidateIndex();
  private static native String[] nativeGetEisuKanaCandidates();
  private static native String[] nativeGetExplain(int a_resultIndex);
  private static native int nativeGetFocusLength();
  private static native int nativeGetFocusTop();
  private static native int nativeGetInputState();
  private static native String nativeGetInputed(boolean a_from);
  private static native String[] nativeGetPredictions(int a_number, long a_except);
  private static native String nativeGetPreedit();
  private static native String nativeGetReading();
  private static native String nativeGetReadingOfFocusCls(boolean a_from);
  private static native RecommendGenre[] nativeGetRecommendGenres(String a_yomi, long a_exceptgenreNo);
  private static native int[] nativeGetSuffixOffsets();
  private static native String[] nativeGetYoureiComment(int a_index);
  private static native boolean nativeInitOperator(int a_number);
  private static native void nativeInitialize();
  private static native boolean nativeInputString(byte[] a_read);
  private static native boolean nativeIsPredictionDeletable(int a_index);
  private static native boolean nativeIsSpaceNeeded();
  private static native void nativeLoadlearningData();
  private static native boolean nativeMakeTangoFileOfUserDicWords(String a_dirPath);
  private static native boolean nativeMergeGenreDar(String a_filepath,boolean a_flag);
  private static native boolean nativeMergeGenreDic(String a_filepath,boolean a_flag);
  private static native boolean nativeModifyCharacter(int a_modifier);
  private static native boolean nativeMoveBoundaryLeft();
  private static native boolean nativeMoveBoundaryRight();
  private static native boolean nativeMoveCursorLeft();
  private static native boolean nativeMoveCursorRight();
  /**
   * Takes parallel arrays: a_count entries of descriptor, start offset and length, so a dictionary
   * can sit inside a larger packaged file. openFiles passes exactly one entry.
   */
  private static native boolean nativeOpen(
    int a_count,
    FileDescriptor[] a_fds,
    long[] a_offset,
    long[] a_length,
    String a_systemDictionaryPath,
    String a_learningPath,
    String a_userwordPath,
    int a_Enumcharset);
  private static native void nativePrepareCandidatesWithSuffix();
  private static native boolean nativeReflectSynchronizedWordsToUserDic(String a_serverUserDicPath, String a_localUserDicPath);
  private static native boolean nativeResetRelation();
  private static native boolean nativeRestrictKanaeisuCand(boolean a_modifier);
  private static native void nativeSaveLearningData();
  private static native void nativeSaveUserwordData();
  private static native boolean nativeSelectCandidate(int a_index);
  private static native void nativeSetCapitalizeMode(int a_mode);
  private static native void nativeSetConfiguration(int a_type, int a_value);
  private static native void nativeSetConfiguration(int a_type, String a_value);
  private static native void nativeSetCustomConfig(int a_type, int a_value);
  private static native boolean nativeSetDisplayCharacterType(int a_type);
  private static native boolean nativeSetEmojiConvertList(String[] a_list);
  private static native boolean nativeSetExpressionMode(int a_mode);
  private static native boolean nativeSetFixedInputMode(int a_mode);
  private static native boolean nativeSetKanjiMode(int a_mode);
  private static native boolean nativeSetKeyboardType(int a_mode);
  private static native boolean nativeSetKutoMode(int a_mode);
  private static native boolean nativeSetLearningMode(boolean a_flag);
  private static native boolean nativeSetPredictLimit(int a_predictLimit);
  private static native boolean nativeSetPriorityMode(int a_mode);
  private static native boolean nativeSetUnfitCharacterFilter(int a_filterMode);
  private static native boolean nativeTransferRegWordsToNewUserDic(String a_userDicPath);
  private static native boolean nativeUndoCommitment();
  private static native void nativeUpdatePredictions();
  private static native void nativeUpdateSettings(boolean flg0, boolean flg1, boolean flg2, boolean flg3);


  private boolean changeAuxDicInstance(int a_id, String a_path, int a_flags, int a_autoload) {
    // Loads a file at native auxiliary id a_id. Callers record the id in slotTable only when this
    // returns true.
    return nativeChangeAuxDic(a_id, a_path, a_flags, a_autoload);
  }

  private boolean deleteAuxDic(int a_id) {
    // Drops whatever the native side holds at id a_id. It is used when a dictionary fails
    // validation or leaves the download index.
    return nativeDeleteAuxDic(a_id);
  }

  public static boolean makeAuxDic(int a_id, String a_path) {
    // These static methods and the word registration methods below call native code directly and
    // never go through state, so they are not rejected while the engine is closed.
    return nativeAuxMakeDic(a_id, a_path);
  }


  public static boolean initAuxDic(int a_id, String a_path) {
    return nativeAuxMakeInit(a_id, a_path);
  }



  public static int registerWord(int a_id, Word a_word) {
    // The notation is encoded to bytes with SjisConverter.encode, and the reading and part of
    // speech go unchanged. The returned int is the native result as it comes back.
    return nativeAuxRegisterWord(a_id, SjisConverter.encode(a_word.getNotation()), a_word.getReading(), a_word.getPartOfSpeech());
  }


  public static int registerWordWithPartOfSpeech(int a_id, Word a_word) {
    // Same argument handling as registerWord, but it goes through the WinHinshi native, which
    // receives the same getPartOfSpeech value.
    return nativeAuxRegisterWordWithWinHinshi(a_id, SjisConverter.encode(a_word.getNotation()), a_word.getReading(), a_word.getPartOfSpeech());
  }

  public static boolean removeRegistration(int a_id, int a_index) {
    // Removes by position within dictionary a_id, whereas removeWord removes the entry whose
    // notation, reading and part of speech match.
    return nativeAuxDeleteRegistration(a_id, a_index);
  }

  public static boolean removeWord(int a_id, Word a_word) {
    return nativeAuxDeleteRegistration(a_id, SjisConverter.encode(a_word.getNotation()), a_word.getReading(), a_word.getPartOfSpeech());
  }

  public static boolean removeWordWithPartOfSpeech(int a_id, Word a_word) {
    return nativeAuxDeleteRegistrationWithWinHinshi(a_id, SjisConverter.encode(a_word.getNotation()), a_word.getReading(), a_word.getPartOfSpeech());
  }

  public static Word getWord(int a_id, int a_index) {
    // The native Word is passed through SjisConverter.toWord before it is returned, so callers see
    // the converted notation.
    return SjisConverter.toWord(nativeAuxGetRegistration(a_id, a_index));
  }

  static Word getWordWithPartOfSpeech(int a_id, int a_index) {
    return SjisConverter.toWord(nativeAuxGetRegistrationWithWinHinshi(a_id, a_index));
  }

  public static int getRegistrationCount(int a_id) {
    return nativeAuxGetRegistrationCount(a_id);
  }

  /**
   * 予測候補を取得
   * @param a_number 取得する変換候補の数
   * @return 変換候補リスト
   */
  public String[] getPredictionsWithLimit(int a_number, long a_except) {
    // OpenState rejects an a_number below 1 with IllegalArgumentException and decodes every
    // returned string with SjisConverter.decodeArray; a_except is forwarded unchanged.
    LogHelper.logDebugMessage("AtokEngine#getPredictions:" + a_except);
    return state.getPredictions(a_number, a_except);
  }

  /**
   * 入力した文字の変換
   * 一部の記号はエンジン用の制御コードに置き換えて渡す
   * @param a_char １文字
   * @return true:入力成功 false:入力失敗
   */
  public boolean inputChar(char a_char) {
    // Five specific characters are swapped for control codes between U+0011 and U+001D, and every
    // other character passes unchanged. The swap happens first, so OpenState's isSjisChar check
    // runs on the control code, not on the original character.
    if(a_char=='\u00a5')
      a_char = '\u001d';
    else if(a_char=='\u2661')
        a_char = '\u0011';
    else if(a_char=='\u20a9')
      a_char = '\u0012';
    else if(a_char=='\u20ac')
      a_char = '\u0013';
    else if(a_char=='\u2665')
      a_char = '\u0014';

    return state.inputChar(a_char);
  }

  public String getCommittedText() {
    // OpenState decodes the native committed text with SjisConverter.decode; ClosedState throws.
    return state.getCommitted();
  }

  public String getCommittedReadingText() {
    return state.getCommittedReading();
  }

  /**
   * 自動学習履歴データ保存
   */
  public void saveLearning() {
    // Throws IllegalStateException when closed, because ClosedState does not forward the save.
    state.saveLearningData();
  }

  /**
   * ユーザーワードデータ保存
   */
  public void saveUserData() {
    state.saveUserwordData();
  }

  /**
   * プリエディットを取得
   * @return プリエディット文字列
   */
  public String getPreeditText() {
    return state.getPreedit();
  }

  /**
   * 入力中の文字列取得
   * @return 入力文字列
   */
  public String getInputedText(boolean a_raw) {
    // a_raw is passed on as the native a_from flag. setLanguage calls this with false to capture
    // pending input before clearing it.
    return state.getInputed(a_raw);
  }

  ///////////////////////////////////////////////////////////////////////////
  // native呼び出し

  static int commitPrediction(int a_index) {
    // This wrapper and the static ones that follow are package-private pass-throughs to the
    // natives. OpenState calls them, and none of them checks whether the engine is open.
    return nativeCommitPrediction(a_index);
  }

  static boolean reflectSynchronizedWords(String userdicPath,String serveruserPath) {
    // The first argument becomes the native's server path and the second its local path; OpenState
    // passes the server file first.
    return nativeReflectSynchronizedWordsToUserDic(userdicPath,serveruserPath);
  }

  static boolean convertBackward() {
    return nativeConvertBackward();
  }

  static boolean resetRelation() {
    return nativeResetRelation();
  }

  static boolean convertForward() {
    return nativeConvertForward();
  }

  static boolean restrictKanaeisuCand(boolean a_flag) {
    return nativeRestrictKanaeisuCand(a_flag);
  }

  static boolean convertToHalfwidth() {
    return nativeConvertToHalfwidth();
  }

  static void saveLearningData() {
    nativeSaveLearningData();
  }

  static boolean convertToHiragana() {
    return nativeConvertToHiragana();
  }

  static void saveUserwordData() {
    nativeSaveUserwordData();
  }

  static boolean convertToKatakana() {
    return nativeConvertToKatakana();
  }

  static boolean selectCandidate(int a_index) {
    return nativeSelectCandidate(a_index);
  }

  static boolean convertToRawInput() {
    return nativeConvertToRawInput();
  }

  static void setCapitalizeMode(int capitalizeModeValue) {
    nativeSetCapitalizeMode(capitalizeModeValue);
  }

  static boolean deactivate() {
    return nativeDeactivate();
  }

  static void setConfiguration(int a_type, int a_value) {
    nativeSetConfiguration(a_type, a_value);
  }

  static boolean deleteAll() {
    return nativeDeleteAll();
  }

  static void setConfiguration(int a_type, String a_value) {
    nativeSetConfiguration(a_type, a_value);
  }

  static boolean deleteLeft() {
    return nativeDeleteLeft();
  }

  static void setCustomConfig(int a_type, int a_value) {
    nativeSetCustomConfig(a_type, a_value);
  }

  static boolean deletePrediction(int a_index) {
    return nativeDeletePrediction(a_index);
  }

  static boolean setDisplayCharacterType(int a_type) {
    return nativeSetDisplayCharacterType(a_type);
  }

  static boolean deleteRight() {
    return nativeDeleteRight();
  }

  static boolean setEmojiConvertList(String[] a_list) {
    return nativeSetEmojiConvertList(a_list);
  }

  static boolean endGenreDarMerge() {
    return nativeEndGenreDarMerge();
  }

  static boolean setExpressionMode(int a_mode) {
    return nativeSetExpressionMode(a_mode);
  }

  static boolean endGenreDicMerge() {
    return nativeEndGenreDicMerge();
  }

  static boolean setFixedInputMode(int a_mode) {
    return nativeSetFixedInputMode(a_mode);
  }

  static boolean flush(boolean a_flag) {
    return nativeFlush(a_flag);
  }

  static boolean setKanjiMode(int a_mode) {
    return nativeSetKanjiMode(a_mode);
  }

  static boolean focusEndClause() {
    return nativeFocusEndClause();
  }

  static boolean setKeyboardType(int a_mode) {
    return nativeSetKeyboardType(a_mode);
  }

  static boolean focusLeftClause() {
    return nativeFocusLeftClause();
  }

  static boolean setKutoMode(int a_mode) {
    return nativeSetKutoMode(a_mode);
  }

  static boolean focusRightClause() {
    return nativeFocusRightClause();
  }

  static boolean setLearningMode(boolean a_flag) {
    return nativeSetLearningMode(a_flag);
  }

  static boolean focusTopClause() {
    return nativeFocusTopClause();
  }

  static boolean setPredictLimit(int a_predictLimit) {
    return nativeSetPredictLimit(a_predictLimit);
  }

  static String[] getCandidates2() {
    return nativeGetCandidates2();
  }

  static boolean setPriorityMode(int priorityMode) {
    return nativeSetPriorityMode(priorityMode);
  }

  static String getCommitted() {
    return nativeGetCommitted();
  }

  static boolean setUnfitCharacterFilter(int a_filterMode) {
    return nativeSetUnfitCharacterFilter(a_filterMode);
  }

  static String getCommittedReading() {
    return nativeGetCommittedReading();
  }

  static boolean transferRegWordsToNewUserDic(String a_userdicFile) {
    return nativeTransferRegWordsToNewUserDic(a_userdicFile);
  }

  static int getCurrentCandidateIndex() {
    return nativeGetCurrentCandidateIndex();
  }

  static boolean undoCommitment() {
    return nativeUndoCommitment();
  }

  static String[] getEisuKanaCandidates() {
    return nativeGetEisuKanaCandidates();
  }

  static void updatePredictions() {
    nativeUpdatePredictions();
  }

  static String[] getExplain(int a_resultIndex) {
    return nativeGetExplain(a_resultIndex);
  }

  static void updateSettings(boolean word_pred, boolean fuzzy_pred, boolean fuzzy_corr, boolean corr) {
    nativeUpdateSettings(word_pred, fuzzy_pred, fuzzy_corr, corr);
  }

  static int getFocusLength() {
    return nativeGetFocusLength();
  }

  static SlotTable getSlotTable(AtokEngine atokEngine) {
    // Static accessors like this one let code that holds an AtokEngine read or set its private
    // fields. The inner state classes use them to update slotTable and the mirrored settings.
    return atokEngine.slotTable;
  }

  static int getFocusTop() {
    return nativeGetFocusTop();
  }

  static int getPredictLimit(AtokEngine atokEngine) {
    return atokEngine.predictLimit;
  }

  static int getInputState() {
    return nativeGetInputState();
  }

  public static CharsetType getCharsetType() {
      // Returns UNICODE6 (ordinal 1) when the emoji picker is enabled and CARRIER (0) otherwise.
      // The ordinal is what nativeOpen receives when a caller passes this value to open.
      if (SystemUtils.isEmojiPickerEnabled()) {
          return CharsetType.UNICODE6;
      }
      else {
          return CharsetType.CARRIER;
      }
  }

  static PriorityMode getPriorityMode(AtokEngine atokEngine) {
    return atokEngine.priorityMode;
  }

  static String getInputed(boolean a_from) {
    return nativeGetInputed(a_from);
  }

  static void setDialect(AtokEngine atokEngine, Dialect dialect) {
    atokEngine.dialect = dialect;
  }

  static String[] getPredictions(int a_number, long a_except) {
    return nativeGetPredictions(a_number, a_except);
  }

  static void setLayoutType(AtokEngine atokEngine, LayoutType layoutType) {
    atokEngine.layoutType = layoutType;
  }

  static String getPreedit() {
    return nativeGetPreedit();
  }

  static void setPredictLimit(AtokEngine atokEngine, int predictLimit) {
    atokEngine.predictLimit = predictLimit;
  }

  static String getReading() {
    return nativeGetReading();
  }

  static void setPriorityMode(AtokEngine atokEngine, PriorityMode priorityMode) {
    atokEngine.priorityMode = priorityMode;
  }

  static String getReadingOfFocusCls(boolean a_from) {
    return nativeGetReadingOfFocusCls(a_from);
  }

  static void setState(AtokEngine atokEngine, EngineState newState) {
    // The only writer of state. openFiles calls it after nativeOpen succeeds, and OpenState.close
    // calls it to switch back.
    atokEngine.state = newState;
  }

  static RecommendGenre[] getRecommendGenres(String a_yomi, long a_exceptgenreNo) {
    return nativeGetRecommendGenres(a_yomi, a_exceptgenreNo);
  }

  static boolean changeAuxDicOf(AtokEngine engine, int id, String path, int flags, int autoload) {
    return engine.changeAuxDicInstance(id, path, flags, autoload);
  }

  static int[] getSuffixOffsets() {
    return nativeGetSuffixOffsets();
  }

  static String getDictionaryPath() {
    return dictionaryPath;
  }

  static String[] getYoureiComment(int a_index) {
    return nativeGetYoureiComment(a_index);
  }

  static void setDictionaryPath(String path) {
    dictionaryPath = path;
  }

  static boolean initOperator(int a_number) {
    return nativeInitOperator(a_number);
  }

  static void setTempDictionaryPath(String path) {
    tempDictionaryPath = path;
  }

  static void initialize() {
    nativeInitialize();
  }

  static boolean activate() {
    return nativeActivate();
  }

  static boolean inputString(byte[] a_read) {
    return nativeInputString(a_read);
  }

  static boolean appendAtohenkanCandidate(int a_index) {
    return nativeAppendAtohenkanCandidate(a_index);
  }

  static boolean isPredictionDeletable(int a_index) {
    return nativeIsPredictionDeletable(a_index);
  }

  static boolean beginGenreDarMerge() {
    return nativeBeginGenreDarMerge();
  }

  static boolean isSpaceNeeded() {
    return nativeIsSpaceNeeded();
  }

  static boolean beginGenreDicMerge() {
    return nativeBeginGenreDicMerge();
  }

  static void loadLearningData() {
    nativeLoadlearningData();
  }

  static boolean cancelAllConversion() {
    return nativeCancelAllConversion();
  }

  static boolean makeTangoFileOfUserDicWords(String a_dir) {
    return nativeMakeTangoFileOfUserDicWords(a_dir);
  }

  static boolean cancelConversion() {
    return nativeCancelConversion();
  }

  static boolean mergeGenreDar(String a_filepath,boolean a_flagt) {
    return nativeMergeGenreDar(a_filepath,a_flagt);
  }

  static boolean changeOperator(int a_current,boolean a_flag) {
    return nativeChangeOperator(a_current,a_flag);
  }

  static boolean mergeGenreDic(String a_filepath,boolean a_flag) {
    return nativeMergeGenreDic(a_filepath,a_flag);
  }

  static boolean changePredictMode(int a_mode) {
    return nativeChangePredictMode(a_mode);
  }

  static boolean modifyCharacter(int a_modifier) {
    return nativeModifyCharacter(a_modifier);
  }

  static void clearCandidatesWithSuffix() {
    nativeClearCandidatesWithSuffix();
  }

  static boolean moveBoundaryLeft() {
    return nativeMoveBoundaryLeft();
  }

  static void closeNative() {
    nativeClose();
  }

  static boolean moveBoundaryRight() {
    return nativeMoveBoundaryRight();
  }

  static boolean commitAll() {
    return nativeCommitAll();
  }

  static boolean moveCursorLeft() {
    return nativeMoveCursorLeft();
  }

  static boolean commitEisuKanaCandidate(int a_index) {
    return nativeCommitEisuKanaCandidate(a_index);
  }

  static boolean moveCursorRight() {
    return nativeMoveCursorRight();
  }

  static boolean commitOutsidePrediction(byte[] a_word, String a_reading, int a_cls) {
    return nativeCommitOutsidePrediction(a_word, a_reading, a_cls);
  }

  static boolean openNative(
      int a_count,
      FileDescriptor fd[],
      long[] a_offset,
      long[] a_length,
      String a_systemDictionaryPath,
      String a_learningPath,
      String a_userwordPath,
      int a_Enumcharset) {
    return nativeOpen(a_count, fd, a_offset, a_length, a_systemDictionaryPath, a_learningPath, a_userwordPath, a_Enumcharset);
  }

  static boolean commitPartly() {
    return nativeCommitPartly();
  }

  static void prepareCandidatesWithSuffix() {
    nativePrepareCandidatesWithSuffix();
  }


  //----------------------------------------------------------------------------
  // Atok辞書オープン
  //----------------------------------------------------------------------------
  public synchronized int open(Context a_context, DictionaryConfig a_dictionaryConfiguration, CharsetType a_charsetType) {
    // Only the first call opens files. If that fails, the count stays 0 and 0 is returned.
    // Example: a first open that succeeds returns 1, and a second returns 2 without touching
    // native code. Later calls skip openFiles entirely, so the configuration and charset they pass
    // are ignored.
    if(openCount==0) {
      if(state.openFiles(a_context, a_dictionaryConfiguration, a_charsetType))
        openCount++;
    }
    else {
      openCount++;
    }
  return openCount;
  }

  //----------------------------------------------------------------------------
  // 開いているか
  //----------------------------------------------------------------------------
  public boolean isOpen() {
    // True while at least one open is unmatched by close. It reads only the counter, not state.
    return openCount>0;
  }

  //----------------------------------------------------------------------------
  // オープンしているAtokのライブラリを閉じる
  //----------------------------------------------------------------------------
  public synchronized int close() throws IOException {
    // The count is decremented first, and state.close runs once it reaches 0 or less.
    // OpenState.close switches back to ClosedState, so the next open reopens the native side. When
    // the state is already ClosedState, its close does nothing.
    openCount--;
    if(openCount <= 0) {
      state.close();
    }
    return openCount;
  }

  /**
   * 共有辞書ファイルにアクセスするためのインスタンスを取得する
   *
   * @param context コンテキスト
   * @return 共有辞書ファイルのデータベース
   */
  public static synchronized SharedDictionary getDictionary(Context context) {
    // The first call builds sharedDictionary. If dictionaryPath is still null, the sync file name
    // is read from the dictionary configuration in a raw resource, and both paths are derived
    // under getFilesDir(). Every call then points the object at the temporary file if it exists,
    // otherwise at the main file, otherwise at null. Example: with both files present, the
    // instance is set to the .tmp path.
    String path = null;
    if (sharedDictionary == null) {
      if (dictionaryPath==null) {
        DictionaryConfig dicctionaryConfig = null;
        InputStream jis= null;
        try {
          jis = context.getResources().openRawResource(R.raw.atokengine);
          dicctionaryConfig = DictionaryConfigLoader.load(jis);
        } catch(IOException e) {
          dicctionaryConfig = null;
        } finally {
          // The stream is closed whether or not loading succeeded, and any failure to close it is
          // ignored.
          try {
            if(jis != null)
                jis.close();
          } catch(Exception e0) {}
        }
        File directory = context.getFilesDir();
        // The files directory is created when missing so that the derived paths point into it;
        // mkdir creates only that single directory.
        if (!directory.exists()) directory.mkdir();
        String directoryPath = directory.getAbsolutePath() + File.separator;
        dictionaryPath = directoryPath + dicctionaryConfig.getSyncDictionaryFile();
        tempDictionaryPath = dictionaryPath + ".tmp";
      }
      sharedDictionary = new SharedDictionary(context,0,tempDictionaryPath);
    }
    if (new File(tempDictionaryPath).exists()) {
      path = tempDictionaryPath;
    }
    else if(new File(dictionaryPath).exists()){
      path = dictionaryPath;
    }
    // path stays null when neither file exists, and that null is passed on unchanged.
    sharedDictionary.setDictionaryFile(path);
    return sharedDictionary;
  }

  public boolean commitOutsidePrediction(Word a_word,boolean a_flag,boolean a_predict) {
    // OpenState rejects a null word and returns true without a native call when a_predict is
    // false. Otherwise it sends the encoded notation with the word's reading and part of speech.
    return state.commitOutsidePrediction(a_word, a_flag, a_predict);
  }

  /**
   * 学習辞書ファイル内のユーザー登録語をユーザー辞書ファイルに出力する
   * @param a_userdicFile 出力先
   * @return 実行結果
   */
  public boolean transferRegWordsToNewUserDic(File a_userdicFile) {
    // OpenState turns the File into its absolute path before the native call.
    return state.transferRegWordsToNewUserDic(a_userdicFile);
  }

  public boolean restrictKanaeisuCandEngine(boolean a_flag) {
    return state.restrictKanaeisuCand(a_flag);
  }

  /**
   * 連想インターフェース用ジャンルを取得
   * @param a_yomi 読み
   * @param a_exceptGenreNo 除外ジャンル番号
   * @return 連想候補
   */
  public RecommendGenre[] getGenres(String a_yomi,long a_exceptGenreNo) {
    return state.getRecommendGenres(a_yomi, a_exceptGenreNo);
  }

  public String getReadingOfFocusClause(boolean a_format) {
    return state.getReadingOfFocusCls(a_format);
  }

  // *************************************************************
  // コールバック受け取り
  // *************************************************************

  public static void suggestionUpdatedFromNative(long a_seq) {
    // Static so that it can be reached without an instance reference. It goes through getInstance,
    // which creates the singleton if none exists yet.
    LogHelper.logDebugMessage("suggestionUpdatedFromNative:" + a_seq);
    getInstance().notifySuggestionUpdated(a_seq);
  }

  public void notifySuggestionUpdated(long a_seq) {
    LogHelper.logDebugMessage("AtokEngine#suggestionUpdated:" + a_seq);
    // Iterates over a snapshot array, so a listener may add or remove listeners during its
    // callback without a ConcurrentModificationException. A listener added during delivery
    // receives only later events.
    SuggestionListener[] listeners = (SuggestionListener[])suggestionListeners.toArray(new SuggestionListener[0]);
    for(int i=0; i<listeners.length; i++)
      listeners[i].onSuggestionUpdated(a_seq);
  }
  public void notifySuggestionInvalidated(String a_trigger) {
    LogHelper.logDebugMessage("AtokEngine#suggestionInvalidated:" + a_trigger);
    // OpenState calls this just before the native input or edit call, so listeners hear of the
    // change before the engine acts on it.
    SuggestionListener[] listeners = (SuggestionListener[])suggestionListeners.toArray(new SuggestionListener[0]);
    for(int i=0; i<listeners.length; i++)
      listeners[i].onSuggestionInvalidated(a_trigger);
  }

  public void addSuggestionUpdateListener(SuggestionListener a_listener) {
    // contains compares with equals, so adding the same listener twice keeps one entry and one
    // callback per event.
    if (suggestionListeners.contains(a_listener)) return;

    LogHelper.logDebugMessage("addSuggestionUpdateListener");
    suggestionListeners.add(a_listener);
  }

  public void removeSuggestionUpdateListener(SuggestionListener a_listener) {
    // Removing a listener that is not registered leaves the list unchanged.
    suggestionListeners.remove(a_listener);
  }

  public int commitPredictionEngine(int a_index) {
    return state.commitPrediction(a_index);
  }

  public boolean convertBackwardEngine() {
    return state.convertBackward();
  }

  public boolean convertForwardEngine() {
    return state.convertForward();
  }

  public boolean convertToHalfwidthEngine() {
    return state.convertToHalfwidth();
  }

  public boolean convertToHiraganaEngine() {
    return state.convertToHiragana();
  }

  public boolean convertToKatakanaEngine() {
    return state.convertToKatakana();
  }

  public boolean convertToRawInputEngine() {
    return state.convertToRawInput();
  }

  public boolean reflectSynchronizedWords(File a_server, File a_user) {
    return state.reflectSynchronizedWords(a_server, a_user);
  }

  public boolean deactivateEngine() {
    return state.deactivate();
  }

  public boolean deleteAllEngine() {
    return state.deleteAll();
  }

  public boolean deleteLeftEngine() {
    return state.deleteLeft();
  }

  public boolean deletePredictionEngine(int a_index) {
    return state.deletePrediction(a_index);
  }

  public boolean deleteRightEngine() {
    return state.deleteRight();
  }

  public boolean moveBoundaryLeftEngine() {
    return state.moveBoundaryLeft();
  }

  public boolean moveBoundaryRightEngine() {
    return state.moveBoundaryRight();
  }

  public boolean moveCursorLeftEngine() {
    return state.moveCursorLeft();
  }

  public boolean moveCursorRightEngine() {
    return state.moveCursorRight();
  }

  public boolean resetRelationEngine() {
    return state.resetRelation();
  }

  public boolean selectCandidateEngine(int a_index) {
    return state.selectCandidate(a_index);
  }

  public void setCapitalizeMode(CapitalizeMode a_mode) {
    state.setCapitalizeMode(a_mode);
  }

  public void setCustomConfigEngine(int key, int value) {
    state.setCustomConfig(key, value);
  }

  public boolean endGenreDarMergeEngine() {
    return state.endGenreDarMerge();
  }

  public boolean setDisplayCharacterType(KanaConversion a_type) {
    return state.setDisplayCharacterType(a_type);
  }

  public boolean endGenreDicMergeEngine() {
    return state.endGenreDicMerge();
  }

  public boolean setEmojiConvertListEngine(String[] a_list) {
    return state.setEmojiConvertList(a_list);
  }

  public boolean flushEngine(boolean a_flag) {
    return state.flush(a_flag);
  }

  public boolean setDialect(Dialect a_value) {
    return state.setDialect(a_value);
  }

  public boolean focusEndClauseEngine() {
    return state.focusEndClause();
  }

  public boolean setFixedInputMode(InputMode a_mode) {
    // The mode is stored before delegating, so getInputMode reports this request even if the
    // native call returns false or the closed state throws.
    inputMode = a_mode;
    return state.setFixedInputMode(a_mode);
  }

  public boolean focusLeftClauseEngine() {
    return state.focusLeftClause();
  }

  public boolean setRomanKanaType(RomanKanaType a_type) {
    return state.setRomanKanaType(a_type);
  }

  public boolean focusRightClauseEngine() {
    return state.focusRightClause();
  }

  public boolean setKeyboardLayout(KeyboardLayout a_type) {
    return state.setKeyboardLayout(a_type);
  }

  public boolean focusTopClauseEngine() {
    return state.focusTopClause();
  }

  public boolean setLayoutType(LayoutType a_value) {
    return state.setLayoutType(a_value);
  }

  public boolean setLearningModeEngine(boolean a_flag) {
    return state.setLearningMode(a_flag);
  }

  public OpenStateData getOpenStateData() {
    return state.getOpenStateData();
  }

  public boolean setPredictLimitEngine(int a_predictLimit) {
    return state.setPredictLimit(a_predictLimit);
  }

  public boolean setPriorityMode(PriorityMode mode) {
    return state.setPriorityMode(mode);
  }

  public boolean setUnfitCharacterFilterEngine(int a_filterMode) {
    return state.setUnfitCharacterFilter(a_filterMode);
  }

  /**
   * 同期辞書を補助辞書に設定してからエンジンを活性化する
   */
  public boolean activateEngine() {
    // The sync dictionary is registered at slot 0's id before activation; getOffset(0) is the
    // recorded id when slot 0 is set, otherwise 0. The load result only decides whether the slot
    // is recorded. Activation runs either way, and an already recorded slot 0 is kept as it was.
    int offset = slotTable.getOffset(0);
    if (changeAuxDicInstance(offset, dictionaryPath, 1, 1)) {
      slotTable.setSlot(0, offset, 1);
    }
    return state.activate();
  }

  public int getCurrentCandidateIndexEngine() {
    return state.getCurrentCandidateIndex();
  }

  public String[] getEisuKanaCandidatesEngine() {
    return state.getEisuKanaCandidates();
  }

  public boolean appendAtohenkanCandidateEngine(int a_index) {
    return state.appendAtohenkanCandidate(a_index);
  }

  public String[] getExplainEngine(int a_index) {
    return state.getExplain(a_index);
  }

  public boolean undoCommitmentEngine() {
    return state.undoCommitment();
  }

  public InputMode getInputMode() {
    return inputMode;
  }

  public int getFocusTextLength() {
    return state.getFocusTextLength();
  }

  public int getFocusTextTop() {
    return state.getFocusTextTop();
  }

  public ConversionState getConversionState() {
    return state.getConversionState();
  }

  public void updatePredictionsEngine() {
    state.updatePredictions();
  }

  public void updateSettingsEngine(boolean word_pred, boolean fuzzy_pred, boolean fuzzy_corr, boolean corr) {
    state.updateSettings(word_pred, fuzzy_pred, fuzzy_corr, corr);
  }

  public int getPredictLimit() {
    // Returns the Java copy kept by OpenState.setPredictLimit, which starts at 400, instead of
    // asking the native side; when closed it throws.
    return state.getPredictLimit();
  }

  public Language getLanguage() {
    return language;
  }

  public boolean beginGenreDarMergeEngine() {
    return state.beginGenreDarMerge();
  }

  public boolean beginGenreDicMergeEngine() {
    return state.beginGenreDicMerge();
  }

  public boolean cancelAllConversionEngine() {
    return state.cancelAllConversion();
  }

  public boolean cancelConversionEngine() {
    return state.cancelConversion();
  }

  public String[] getYoureiCommentEngine(int a_index) {
    return state.getYoureiComment(a_index);
  }

  public boolean initOperatorEngine(int a_number) {
    return state.initOperator(a_number);
  }

  /**
   * 入力前の状態でのみオペレータを切り替え、学習データを保存する
   */
  public boolean changeOperatorEngine(int a_index, boolean a_flag) {
    // The operator change, then the learning save, then the user-word save run only in
    // BEFORE_INPUT. false means either that the state was different or that the native change
    // failed. When closed, getConversionState throws before anything happens.
    if (getConversionState() == ConversionState.BEFORE_INPUT && state.changeOperator(a_index, a_flag)) {
      saveLearning();
      saveUserData();
      return true;
    }
    return false;
  }

  public boolean setLanguage(Language a_language) {
    // Handled by conversion state. Before input, the language is switched directly. With
    // unconverted input, the text is read, cleared, the language switched and the text entered
    // again, so it is processed under the new language. In any other state nothing changes and
    // false is returned. The result reflects only the switch, not the re-entry.
    if (getConversionState()== ConversionState.BEFORE_INPUT) {
      language = a_language;
      return state.setLanguage(a_language);
    }else if (getConversionState()==ConversionState.BEFORE_CONVERT) {
      // The text is captured before deleteAllEngine clears it. inputString later checks it with
      // SjisConverter and notifies listeners like any other input.
      String input = getInputedText(false);
      deleteAllEngine();
      language = a_language;
      boolean result = state.setLanguage(a_language);
      inputString(input);
      return result;
    }else {
      return false;
    }
  }

  public boolean inputString(String a_input) {
    return state.inputString(a_input);
  }

  public void clearLearningData() {
    // Calls the native directly, bypassing state, so it is not blocked while the engine is closed.
    nativeClearLearningData();
  }

  public boolean isPredictionDeletableEngine(int a_index) {
    return state.isPredictionDeletable(a_index);
  }

  public boolean isSpaceNeededEngine() {
    return state.isSpaceNeeded();
  }

  public boolean commitAll(boolean a_learning, boolean a_keepLearningMode) {
    return state.commitAll(a_learning, a_keepLearningMode);
  }

  public boolean makeTangoFileOfUserDicWords(File a_dir) {
    return state.makeTangoFileOfUserDicWords(a_dir);
  }

  public boolean commitEisuKanaCandidateEngine(int a_index) {
    return state.commitEisuKanaCandidate(a_index);
  }

  public boolean mergeGenreDarEngine(String a_filepath, boolean a_flag) {
    return state.mergeGenreDar(a_filepath, a_flag);
  }

  public boolean mergeGenreDicEngine(String a_filepath, boolean a_flag) {
    return state.mergeGenreDic(a_filepath, a_flag);
  }

  public boolean commitPartly(boolean a_learning, boolean a_keepLearningMode) {
    return state.commitPartly(a_learning, a_keepLearningMode);
  }

  public boolean modifyCharacter(KanaModifier a_modifier) {
    return state.modifyCharacter(a_modifier);
  }

  /**
   * ダウンロード辞書を補助辞書スロットに反映する
   */
  protected void updateDownloadDic(Context context) {
    boolean updated = true;
    // Work is done only when slot 3 is unset or the stored download-updated preference is true;
    // otherwise the method returns at once. If there is neither an old nor a new dictionary, it
    // also returns without touching the preference.
    boolean isChangeDic = !slotTable.isSlotSet(3);
    if(isChangeDic || context.getApplicationContext().getSharedPreferences(context.getString(R.string.prefname_eternal),Context.MODE_PRIVATE).
            getBoolean(context.getString(R.string.pref_dic_download_updated),false)) {
      int i;
      List newDics = DictionaryIndex.readIndex(context);
      String dicDirPath = DictionaryIndex.getDictionaryDir(context) + File.separator;
      int newNum = newDics.size();
      int oldNum = downloadedDics.size();
      if(oldNum==0 && newNum==0) {
        return;
      }
      // Downloaded dictionary i uses native id offset + i. Example: slots 0 and 1 set at ids 0 and
      // 1 with length 1 and slot 3 unset give offset 2, so three dictionaries take ids 2, 3 and 4.
      int offset = slotTable.getOffset(3);
      // Entries beyond the new count are deleted from the highest id down, and slot 3 and above
      // are cleared. Example: 4 old and 2 new entries delete offset+3, then offset+2. A failure is
      // logged and the loop goes on.
      for(i=oldNum-1; i>=newNum; i--) {
        int slot = offset + i;
        try {
          deleteAuxDic(slot);
          slotTable.clearFrom(3);
        } catch(Exception e) {
          LogHelper.logDebugMessage("Failure delete download dic[" + i + "] : " + downloadedDics.get(i));
        }
      }
      // Entry i is loaded when slot 3 was unset, when no old entry exists at i, or when the old
      // entry's file name or versionCode differs; otherwise its id is kept. Example: old [a v1, b
      // v1] and new [a v1, b v2] reload only id offset+1.
      int slot = offset;
      try {
        for(i=0; i<newNum; i++) {
          String path = ((DictionaryEntry)newDics.get(i)).fileName;
          if(isChangeDic || !(i<oldNum && (downloadedDics.get(i)!=null && ((DictionaryEntry)downloadedDics.get(i)).fileName.equals(path) &&
              ((DictionaryEntry)downloadedDics.get(i)).versionCode == ((DictionaryEntry)newDics.get(i)).versionCode))) {
            // The slot counter advances whether or not the load succeeds, so every dictionary
            // keeps the id that matches its position.
            if(changeAuxDicInstance(slot++, dicDirPath.concat(path), 0, 0)) {
              // slot - offset is the number of ids used so far. setSlot records it only while slot
              // 3 is unset, because a set slot ignores further calls.
              slotTable.setSlot(3, offset, slot - offset);
            } else {
              // One failed load keeps the preference true, so a later call runs again; the
              // remaining entries are still processed.
              updated = false;
            }
          } else {
            slot++;
          }
        }
      } catch(Exception e) {
        LogHelper.logErrorTagged("AtokEngine#updateDownloadDic(Context)", e.getLocalizedMessage());
        // An exception ends the method before downloadedDics is replaced, so the next call
        // compares against the previous list again.
        return;
      }
      // The new list becomes the baseline for the next comparison even if some loads failed.
      downloadedDics = newDics;
      if(updated) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(context.getString(R.string.prefname_eternal),Context.MODE_PRIVATE);
        // Editor.commit writes synchronously. The flag is cleared only when every entry that was
        // loaded in this run loaded successfully.
        pref.edit().putBoolean(context.getString(R.string.pref_dic_download_updated),false).commit();
      }
    }
  }

  /**
   * 一時ファイルの方が新しければ置き換える
   */
  private boolean replaceIfNewer(String a_destinationPath,String a_srcFile){
    // Returns false when the source is missing. Otherwise it replaces the destination when the
    // destination is missing or the source's lastModified is later, returning true. Example: a
    // temp file written after the main file causes the main file to be deleted and the temp file
    // renamed to take its place.
    File src = new File(a_srcFile);
    File dest = new File(a_destinationPath);
    if(!src.exists())return false;
    boolean updated = false;
    if(dest.exists()){
      if(src.lastModified() > dest.lastModified()){
        dest.delete();
        updated = true;
      }
    }else{
      updated = true;
    }
    if(updated){
      src.renameTo(dest);
    }
    return updated;
  }

  /**
   * 補助辞書をスロットに設定する
   */
  public boolean changeAuxDic(int a_slot,String a_filepath,String a_learningPath,int a_type, int value){
    // Acts only before input; in any other state it returns false and no files change. The newer
    // source file first replaces a_filepath. Then a slot that is set and unchanged returns true,
    // and otherwise the file must exist and pass checkAuxDic before it is loaded at the slot's id.
    if (getConversionState() != AtokEngine.ConversionState.BEFORE_INPUT) return false;
    boolean isSetSlot = slotTable.isSlotSet(a_slot);
    boolean isUpDated = replaceIfNewer(a_filepath, a_learningPath);
    // Example: a set slot with no newer source returns true without reloading. A newer source
    // forces a reload at the same id, while setSlot keeps the record it already has.
    if( isSetSlot && !isUpDated) return true;
    File learning = new File(a_filepath);
    if (!learning.exists()) return false;
    int offset = slotTable.getOffset(a_slot);
    if (checkAuxDic(a_slot, offset, learning, a_type, value)) {
      LogHelper.logDebugMessage("change Aux Dic : " + a_filepath);
      if (changeAuxDicInstance(offset, a_filepath, a_type,  value)) {
        slotTable.setSlot(a_slot, offset, 1);
        return true;
      } else {
        return false;
      }
    } else {
      // checkAuxDic has already moved the failed file to .bak. Its id is dropped, and this slot
      // and every higher one are cleared so that later registrations compute their ids again.
      deleteAuxDic(offset);
      slotTable.clearFrom(a_slot);
    }
    return false;
  }

  /**
   * 補助辞書が壊れていれば .bak に退避する
   */
  private static boolean checkAuxDic(int a_id, int a_op, File a_learningFile, int a_type, int a_autoload) {
    // Only the path, type and autoload values are checked. On failure, an older .bak is deleted
    // and the file is renamed to .bak, so one backup is kept at most.
    if (nativeCheckAuxDictionaryInfo(a_learningFile.getPath(), a_type, a_autoload)) return true;
    LogHelper.logDebugMessage("WARNING:AuxDic is broken");
    File erace = new File(a_learningFile.getPath() + ".bak");
    if (erace.exists()){
      erace.delete();
    }
    a_learningFile.renameTo(erace);
    return false;
  }

  public void initAuxDics(Context context) {
    // The order matters because each getOffset depends on the lower slots: slot 0 with its .tmp
    // source first, then slot 1 with the feed temp file, then the downloads at slot 3. The two
    // changeAuxDic calls do nothing outside BEFORE_INPUT, while updateDownloadDic has no such
    // check.
    changeAuxDic(0, dictionaryPath, tempDictionaryPath, 1, 1);
    changeAuxDic(1, FeedFiles.encryptedFeedFile(context).getAbsolutePath(),FeedFiles.encryptedFeedTempFile(context).getAbsolutePath(), 0, 0);
    updateDownloadDic(context);
  }

  // 未オープン状態
  private final class ClosedState implements  EngineState {

    /**
     * Apart from openFiles, close, updateSettings and setCustomConfig, every method of this state
     * throws IllegalStateException, so public calls fail fast until open succeeds.
     */
    @Override
    public String[] getPredictions(int a_number, long a_except) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean setRomanKanaType(RomanKanaType a_type) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean setUnfitCharacterFilter(int a_filterMode) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public int getCurrentCandidateIndex() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public String getReadingOfFocusCls(boolean a_from) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean setKeyboardLayout(KeyboardLayout a_type) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean mergeGenreDic(String a_filepath, boolean a_flag) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean beginGenreDarMerge() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean focusEndClause() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public void setCapitalizeMode(CapitalizeMode a_capitalizeModeValue) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean focusTopClause() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public int commitPrediction(int a_index) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean endGenreDicMerge() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public int getFocusTextTop() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean convertForward() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean commitAll(boolean a_learning, boolean a_keepLearningMode) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean moveCursorLeft() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean resetRelation() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean appendAtohenkanCandidate(int a_index) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean reflectSynchronizedWords(File a_server, File a_user) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean setDisplayCharacterType(KanaConversion a_type) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean cancelAllConversion() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean setDialect(Dialect a_value) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public String getCommitted() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean setEmojiConvertList(String[] a_list) {
        throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean initOperator(int a_number) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public void updateSettings(boolean word_pred, boolean fuzzy_pred, boolean fuzzy_corr, boolean corr) {
      // Forwarded to native code even while closed, so this call and setCustomConfig do not throw
      // before open.
      AtokEngine.updateSettings(word_pred, fuzzy_pred, fuzzy_corr, corr);
    }

    @Override
    public boolean activate() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean commitEisuKanaCandidate(int a_index) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean openFiles(Context context, DictionaryConfig a_configuration, CharsetType a_charsetType) {
      // Rejects a missing configuration, then initializes the native side before any configuration
      // call or file path is set.
      if (a_configuration == null) {
        throw new NullPointerException("a_configuration is null.");
      }
      initialize();

      File directory = context.getFilesDir();
      if(!directory.exists()) {
        directory.mkdir();
      }
      String directoryPath = directory.getAbsolutePath() + File.separator;
      File dictionaryFile = new File(directoryPath + a_configuration.getSystemDictionary());
      // A leftover system dictionary file in the files directory is deleted; the system dictionary
      // is read through the packaged resource descriptor instead.
      if (dictionaryFile.exists()) dictionaryFile.delete();
      File learningFile = new File(directoryPath + a_configuration.getLearningFile());
      // The learning file path is set before loadLearningData reads it. If loading throws, the
      // file is renamed to .bak, replacing any older backup.
      setConfiguration(2, learningFile.getAbsolutePath());
      boolean isLoadLearningFile = false;
      if (learningFile.exists()) {
        try {
          loadLearningData();
          isLoadLearningFile = true;
        }
        catch (Throwable t) {
        }
        if (!isLoadLearningFile) {
          try {
            File erace = new File(learningFile.getPath() + ".bak");
            if (erace.exists()) {
              erace.delete();
            }
            learningFile.renameTo(erace);
          }
          catch (SecurityException e) {
            LogHelper.logWarningWithCause(this, "rename learning.dat", e);
          }
        }
      }
      // The learning sizes are set only when no learning file was loaded, that is, when it was
      // missing or has just been moved aside.
      if (!isLoadLearningFile) {
        setConfiguration(3, a_configuration.getLearning1Size());
        setConfiguration(4, a_configuration.getLearning2Size());
        setConfiguration(5, a_configuration.getAiLearningSize());
        setConfiguration(6, a_configuration.getApLearningSize());
        setConfiguration(7, a_configuration.getEpLearningSize());
      }
      String userwordFile = directoryPath + a_configuration.getUserWordFile();
      setConfiguration(8, userwordFile);
      // If setting the user word size throws, the user word file is moved to .bak and the setting
      // is tried once more. A second failure propagates out of openFiles and open, leaving the
      // count at 0.
      try {
        setConfiguration(9, a_configuration.getUserWordSize());
      }
      catch (Throwable t) {
        try {
          File userwordFile2 = new File(userwordFile);
          if (userwordFile2.exists()) {
            File erace = new File(userwordFile + ".bak");
            if (erace.exists()) {
              erace.delete();
            }
            userwordFile2.renameTo(erace);
          }
        }
        catch (SecurityException e) {
          LogHelper.logWarningWithCause(this, "rename userword.dat", e);
        }
        setConfiguration(9, a_configuration.getUserWordSize());
      }
      setConfiguration(10, 13);

      // - load local AUX dic
      slotTable.clearFrom(3);
      // Slots 3 and up were cleared just before, so downloaded dictionaries must be registered
      // again later. Slot 0 gets the id getOffset(0) reports, which is 0 unless slot 0 is already
      // recorded.
      int i = slotTable.getOffset(0);
      // The open path replaces any sync dictionary path that getDictionary derived, using the
      // configuration passed to open.
      setDictionaryPath(directoryPath + a_configuration.getSyncDictionaryFile());
      setTempDictionaryPath(getDictionaryPath() + ".tmp");
      File file = new File(getDictionaryPath());
      if (file.exists()) {
        try {
          // Auxiliary dictionaries are registered before nativeOpen. A failure or exception is
          // logged, and opening continues without that dictionary.
          if (changeAuxDicOf(AtokEngine.this, i, getDictionaryPath(), 1, 1)) {
            getSlotTable(AtokEngine.this).setSlot(0, i, 1);
          }
        }
        catch (Throwable e) {
          LogHelper.logWarningWithCause(this, "error in setAuxDictionaryInfo()", e);
        }
      }
      // Computed after slot 0 is settled, so the feed file follows the sync dictionary's ids, or
      // starts at 0 if that dictionary was not registered.
      i = slotTable.getOffset(1);
      file = FeedFiles.encryptedFeedFile(context);
      String localPath = file.getAbsolutePath();
      if(file.exists()) {
        try {
          if (changeAuxDicOf(AtokEngine.this, i, localPath, 0, 0)) {
            getSlotTable(AtokEngine.this).setSlot(1, i, 1);
          }
        } catch (Throwable e) {
          LogHelper.logWarningWithCause(this, "error in setAuxDictionaryInfo()", e);
        }
      }
      // - open system dic
      FileDescriptor[] fds = new FileDescriptor[1];
      int[] dictionaryResources = new int[]{
        R.raw.atokp
      };
      // The descriptor covers a region of the package file, so its start offset and length travel
      // with it to nativeOpen.
      AssetFileDescriptor afd = context.getResources().openRawResourceFd(dictionaryResources[0]);
      fds[0] = afd.getFileDescriptor();

      // The files directory is passed as both the system-dictionary and the learning path, the
      // cache directory as the user-word path, and the charset as its ordinal.
      boolean result = openNative(1, fds, new long[]{afd.getStartOffset()}, new long[]{afd.getLength()},
          directoryPath, directoryPath, context.getCacheDir().getAbsolutePath(), a_charsetType.ordinal());
      // On success, the descriptor stays open in systemDictionaryFd until OpenState.close and the
      // state becomes OpenState. On failure, it is closed at once and the state stays ClosedState,
      // so open returns 0.
      if (result) {
        systemDictionaryFd = afd;
        setState(AtokEngine.this, new OpenState());
      } else {
        try {
          afd.close();
        } catch (IOException e) {
          LogHelper.logWarningWithCause(this, "close system dictionary", e);
        }
      }
      return result;
    }

    @Override
    public boolean moveBoundaryLeft() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean focusRightClause() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean endGenreDarMerge() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean setPriorityMode(PriorityMode a_mode) {
        throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean moveBoundaryRight() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean deletePrediction(int a_index) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean flush(boolean a_flag) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean undoCommitment() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean transferRegWordsToNewUserDic(File a_userdicFile) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public void saveLearningData() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean setLearningMode(boolean a_flag) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public int getFocusTextLength() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean convertToHalfwidth() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean commitOutsidePrediction(Word a_word, boolean a_flag, boolean a_predict) {
      throw new IllegalStateException("already closed.");
    }

    /**
     * Does nothing, so a surplus close has no effect on native resources.
     */
    @Override
    public void close() {

    }

    @Override
    public boolean isSpaceNeeded() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public OpenStateData getOpenStateData() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean deactivate() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean cancelConversion() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean selectCandidate(int a_index) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean deleteAll() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean convertBackward() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public String getPreedit() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean setFixedInputMode(InputMode a_mode) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public void saveUserwordData() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean convertToHiragana() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public RecommendGenre[] getRecommendGenres(String a_yomi, long a_exceptGenreNo) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean inputChar(char a_char) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean modifyCharacter(KanaModifier a_modifier) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean setLayoutType(LayoutType a_type) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean inputString(String a_input) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean commitPartly(boolean a_learning, boolean a_keepLearningMode) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public String[] getEisuKanaCandidates() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public String[] getYoureiComment(int a_index) {
      throw new IllegalStateException("already closed");
    }

    @Override
    public boolean convertToKatakana() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean mergeGenreDar(String a_filepath, boolean a_flagt) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public void setCustomConfig(int a_type, int a_value) {
      AtokEngine.setCustomConfig(a_type, a_value);
    }

    @Override
    public ConversionState getConversionState() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public void updatePredictions() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean deleteRight() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean makeTangoFileOfUserDicWords(File a_userdicFile) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean focusLeftClause() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public int getPredictLimit() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean deleteLeft() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean setLanguage(Language a_language) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean convertToRawInput() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public String getInputed(boolean a_from) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean beginGenreDicMerge() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public String[] getExplain(int a_index) {
      throw new IllegalStateException("already closed");
    }

    @Override
    public boolean setPredictLimit(int a_limit) {
        throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean isPredictionDeletable(int a_index) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean restrictKanaeisuCand(boolean a_flag) {
      throw new IllegalStateException("already closed");
    }

    @Override
    public boolean moveCursorRight() {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public boolean changeOperator(int a_current, boolean a_flag) {
      throw new IllegalStateException("already closed.");
    }

    @Override
    public String getCommittedReading(){
      throw new IllegalStateException("already closed.");
    }

  };

  // オープン状態
  private final class OpenState implements  EngineState {
    /**
     * Becomes the state only after nativeOpen succeeds. It checks arguments, converts text with
     * SjisConverter, notifies listeners before input and edits, and copies accepted settings into
     * AtokEngine fields.
     */
    OpenState(){
    }

    @Override
    public String[] getPredictions(int a_number, long a_except) {
      LogHelper.logDebugMessage("OpenState#getPredictions:" + a_except);
      if(a_number<1) {
        throw new IllegalArgumentException("a_number is illegal value.");
      }
      return SjisConverter.decodeArray(AtokEngine.getPredictions(a_number, a_except));
    }

    @Override
    public boolean setRomanKanaType(RomanKanaType a_type) {
      return AtokEngine.setKanjiMode(a_type.ordinal());
    }

    @Override
    public boolean setUnfitCharacterFilter(int a_filterMode) {
      return AtokEngine.setUnfitCharacterFilter(a_filterMode);
    }

    @Override
    public int getCurrentCandidateIndex() {
      return AtokEngine.getCurrentCandidateIndex();
    }

    @Override
    public String getReadingOfFocusCls(boolean a_from) {
      return AtokEngine.getReadingOfFocusCls(a_from);
    }

    @Override
    public boolean setKeyboardLayout(KeyboardLayout a_type) {
      return AtokEngine.setKeyboardType(a_type.code);
    }

    @Override
    public boolean mergeGenreDic(String a_filepath,boolean a_flag){
      return AtokEngine.mergeGenreDic(a_filepath,a_flag);
    }

    @Override
    public boolean beginGenreDarMerge() {
      return AtokEngine.beginGenreDarMerge();
    }

    @Override
    public boolean focusEndClause() {
      return AtokEngine.focusEndClause();
    }

    @Override
    public void setCapitalizeMode(CapitalizeMode a_capitalizeModeValue) {
        AtokEngine.setCapitalizeMode(a_capitalizeModeValue.ordinal());
    }

    @Override
    public boolean focusTopClause() {
      return AtokEngine.focusTopClause();
    }

    @Override
    public int commitPrediction(int a_index) {
      if (a_index < 0) {
        throw new IllegalArgumentException("a_index is illegal value.");
      }

      // Negative indices are rejected before the native call; no upper bound is checked in Java.
      return  AtokEngine.commitPrediction(a_index);
    }

    @Override
    public boolean endGenreDicMerge() {
      return AtokEngine.endGenreDicMerge();
    }

    @Override
    public int getFocusTextTop() {
      // Native focus positions index the undecoded preedit, so the prefix up to the focus start is
      // decoded and its length returned. Example: if the focus starts at 4 and those four units
      // decode to two characters, the result is 2. A null preedit gives 0.
      String preedit = AtokEngine.getPreedit();
      if(preedit==null)
        return 0;
      preedit = preedit.substring(0, AtokEngine.getFocusTop());
      return SjisConverter.decode(preedit).length();
    }

    @Override
    public boolean convertForward() {
      return AtokEngine.convertForward();
    }

    @Override
    public boolean commitAll(boolean a_learning, boolean a_keepLearningMode) {
      // Without a_keepLearningMode, learning is switched off for the commit and set to a_learning
      // in finally, even if the commit throws. With it, the learning mode is left alone and
      // a_learning has no effect.
      if (!a_keepLearningMode) {
        setLearningMode(false);
      }
      try {
        return AtokEngine.commitAll();
      } finally {
        if (!a_keepLearningMode) {
          setLearningMode(a_learning);
        }
      }
    }

    @Override
    public boolean moveCursorLeft() {
      return AtokEngine.moveCursorLeft();
    }

    @Override
    public boolean resetRelation() {
      return AtokEngine.resetRelation();
    }

    @Override
    public boolean appendAtohenkanCandidate(int a_index) {
      return AtokEngine.appendAtohenkanCandidate(a_index);
    }

    @Override
    public boolean reflectSynchronizedWords(File a_server, File a_user) {
      return AtokEngine.reflectSynchronizedWords(a_server.getAbsolutePath(),a_user.getAbsolutePath());
    }

    @Override
    public boolean setDisplayCharacterType(KanaConversion a_type) {
      return AtokEngine.setDisplayCharacterType(a_type.ordinal());
    }

    @Override
    public boolean cancelAllConversion() {
      return AtokEngine.cancelAllConversion();
    }

    @Override
    public boolean setDialect(Dialect a_value) {
      boolean result = AtokEngine.setExpressionMode(a_value.ordinal());
      if (result) {
        AtokEngine.setDialect(AtokEngine.this, a_value);
      }
      return result;
    }

    @Override
    public String getCommitted() {
      return SjisConverter.decode(AtokEngine.getCommitted());
    }

    @Override
    public boolean setEmojiConvertList(String[] a_list) {
        return AtokEngine.setEmojiConvertList(a_list);
    }

    @Override
    public boolean initOperator(int a_number) {
      return AtokEngine.initOperator(a_number);
    }

    @Override
    public void updateSettings(boolean word_pred, boolean fuzzy_pred, boolean fuzzy_corr, boolean training_pred){
      AtokEngine.updateSettings(word_pred, fuzzy_pred, fuzzy_corr, training_pred);
    }

    @Override
    public boolean activate() {
      return AtokEngine.activate();
    }

    @Override
    public boolean commitEisuKanaCandidate(int a_index) {
      return AtokEngine.commitEisuKanaCandidate(a_index);
    }

    @Override
    public boolean openFiles(Context context, DictionaryConfig a_configuration, CharsetType a_charsetType) {
      return true;
    }

    @Override
    public boolean moveBoundaryLeft() {
      return AtokEngine.moveBoundaryLeft();
    }

    @Override
    public boolean focusRightClause() {
      return AtokEngine.focusRightClause();
    }

    @Override
    public boolean endGenreDarMerge() {
      return AtokEngine.endGenreDarMerge();
    }

    @Override
    public boolean setPriorityMode(PriorityMode a_mode) {
      boolean result = AtokEngine.setPriorityMode(a_mode.ordinal());
      if (result) {
        AtokEngine.setPriorityMode(AtokEngine.this, a_mode);
      }
      return result;
    }

    @Override
    public boolean moveBoundaryRight() {
      return AtokEngine.moveBoundaryRight();
    }

    @Override
    public boolean deletePrediction(int a_index) {
      if (a_index < 0) {
        throw new IllegalArgumentException("a_index is illegal value.");
      }
      // Listeners are told the suggestions are invalid, with a null trigger, before the deletion
      // runs.
      AtokEngine.this.notifySuggestionInvalidated(null);
      return AtokEngine.deletePrediction(a_index);
    }

    @Override
    public boolean flush(boolean a_flag) {
      return AtokEngine.flush(a_flag);
    }

    @Override
    public boolean undoCommitment() {
      AtokEngine.this.notifySuggestionInvalidated(null);
      return AtokEngine.undoCommitment();
    }

    @Override
    public boolean transferRegWordsToNewUserDic(File a_userdicFile) {
      return AtokEngine.transferRegWordsToNewUserDic(a_userdicFile.getAbsolutePath());
    }

    @Override
    public void saveLearningData() {
      AtokEngine.saveLearningData();
    }

    // 入力をSJISに変換してエンジンに渡す
    public boolean inputText(String a_input) {
      // Not part of EngineState; inputChar and inputString reach it after their checks. Listeners
      // receive the plain input text as the trigger before the encoded bytes go to the native
      // side.
      AtokEngine.this.notifySuggestionInvalidated(a_input);
      return AtokEngine.inputString(SjisConverter.encode(a_input));
    }

    @Override
    public boolean setLearningMode(boolean a_flag) {
      return AtokEngine.setLearningMode(a_flag);
    }

    @Override
    public int getFocusTextLength() {
      String preedit = AtokEngine.getPreedit();
      if(preedit==null)
        return 0;
      int index = AtokEngine.getFocusTop();
      // Decodes the focused span [top, top + length) of the native preedit and counts its
      // characters. Example: top 2 and length 4 take units 2 to 5; if those decode to two
      // characters, the result is 2.
      return SjisConverter.decode(preedit.substring(index, AtokEngine.getFocusLength() + index)).length();
    }

    @Override
    public boolean convertToHalfwidth() {
      return AtokEngine.convertToHalfwidth();
    }

    @Override
    public boolean commitOutsidePrediction(Word a_word, boolean a_flag, boolean a_predict) {
      if (a_word == null) {
        throw new IllegalArgumentException("a_word is null.");
      }
      if (!a_predict) {
        return true;
      }
      return AtokEngine.commitOutsidePrediction(SjisConverter.encode(a_word.getNotation()), a_word.getReading(), a_word.getPartOfSpeech());
    }

    @Override
    public void close() {
      // The native close runs first, then the system dictionary descriptor is released.
      // systemDictionaryFd is cleared and the state reset to ClosedState even if closing the
      // descriptor threw.
      AtokEngine.closeNative();
      try {
        if (systemDictionaryFd != null) systemDictionaryFd.close();
      } catch (IOException e) {
        LogHelper.logWarningWithCause(this, "close system dictionary", e);
      }
      systemDictionaryFd = null;
      setState(AtokEngine.this, new ClosedState());
    }

    @Override
    public boolean isSpaceNeeded() {
      return AtokEngine.isSpaceNeeded();
    }

    @Override
    public OpenStateData getOpenStateData() {
      // The prepare and clear calls bracket the three reads, and clear runs before the null check,
      // so the suffix candidates are released on both return paths. A null reading, candidate
      // array or offset array makes the result null.
      AtokEngine.prepareCandidatesWithSuffix();
      String reading = AtokEngine.getReading();
      String[] candidates = AtokEngine.getCandidates2();
      int[] offsets = AtokEngine.getSuffixOffsets();
      AtokEngine.clearCandidatesWithSuffix();
      if (reading != null && candidates != null && offsets != null) {
        return new OpenStateData(reading, candidates, offsets);
      }
      return null;
    }

    @Override
    public boolean deactivate() {
      return  AtokEngine.deactivate();
    }

    @Override
    public boolean cancelConversion() {
      return AtokEngine.cancelConversion();
    }

    @Override
    public boolean selectCandidate(int a_index) {
      return AtokEngine.selectCandidate(a_index);
    }

    @Override
    public boolean deleteAll() {
      return AtokEngine.deleteAll();
    }

    @Override
    public boolean convertBackward() {
      return AtokEngine.convertBackward();
    }

    @Override
    public String getPreedit() {
      return SjisConverter.decode(AtokEngine.getPreedit());
    }

    @Override
    public boolean setFixedInputMode(InputMode a_mode) {
      return AtokEngine.setFixedInputMode(a_mode.ordinal());
    }

    @Override
    public void saveUserwordData() {
      AtokEngine.saveUserwordData();
    }

    @Override
    public boolean convertToHiragana() {
      return AtokEngine.convertToHiragana();
    }

    @Override
    public RecommendGenre[] getRecommendGenres(String a_yomi, long a_exceptGenreNo) {
      return AtokEngine.getRecommendGenres(a_yomi, a_exceptGenreNo);
    }

    @Override
    public boolean inputChar(char a_char) {
      // Characters that SjisConverter rejects throw IllegalArgumentException before listeners are
      // notified.
      if(!SjisConverter.isSjisChar(a_char)) {
        throw new IllegalArgumentException("a_char dosen't convert SJIS char.");
      }
      return inputText(Character.toString(a_char));
    }

    @Override
    public boolean modifyCharacter(KanaModifier a_modifier) {
      AtokEngine.this.notifySuggestionInvalidated(null);
      return AtokEngine.modifyCharacter(a_modifier.ordinal());
    }

    @Override
    public boolean setLayoutType(LayoutType a_type) {
      boolean result = AtokEngine.setKutoMode(a_type.ordinal());
      if (result) {
        AtokEngine.setLayoutType(AtokEngine.this, a_type);
      }
      return result;
    }

    @Override
    public boolean inputString(String a_input) {
      if(a_input==null){
        // A null input throws NullPointerException first, then text SjisConverter rejects throws
        // IllegalArgumentException, both before listeners are notified. setLanguage's re-entry
        // goes through the same checks.
        throw new NullPointerException("a_input is null.");
      }
      if(!SjisConverter.isSjisString(a_input)) {
        throw new IllegalArgumentException("a_input dosen't convert SJIS string.");
      }
      return inputText(a_input);
    }

    @Override
    public boolean commitPartly(boolean a_learning, boolean a_keepLearningMode) {
      // Uses the same learning-mode bracket as commitAll, so the learning setting is restored in
      // finally.
      if (!a_keepLearningMode) {
        setLearningMode(false);
      }
      try {
        return AtokEngine.commitPartly();
      } finally {
        if (!a_keepLearningMode) {
          setLearningMode(a_learning);
        }
      }
    }

    @Override
    public String[] getEisuKanaCandidates() {
      return AtokEngine.getEisuKanaCandidates();
    }

    @Override
    public String[] getYoureiComment(int a_index) {
      return AtokEngine.getYoureiComment(a_index);
    }

    @Override
    public boolean convertToKatakana() {
      return AtokEngine.convertToKatakana();
    }

    @Override
    public boolean mergeGenreDar(String a_filepath, boolean a_flagt){
      return AtokEngine.mergeGenreDar(a_filepath, a_flagt);
    }

    @Override
    public void setCustomConfig(int a_type, int a_value) {
      AtokEngine.setCustomConfig(a_type, a_value);
    }

    @Override
    public ConversionState getConversionState(){
      int inputState = AtokEngine.getInputState();
      // Native values out of range, negative ones included, yield null. Callers comparing with ==
      // then find no match; setLanguage and changeAuxDic return false in that case.
      if (inputState >= 0 && inputState < ConversionState.getCachedValues().length) {
        return ConversionState.getCachedValues()[inputState];
      }
      return null;
    }

    @Override
    public void updatePredictions(){
      AtokEngine.updatePredictions();
    }

    @Override
    public boolean deleteRight() {
      AtokEngine.this.notifySuggestionInvalidated(null);
      return AtokEngine.deleteRight();
    }

    @Override
    public boolean makeTangoFileOfUserDicWords(File a_userdicFile) {
      return AtokEngine.makeTangoFileOfUserDicWords(a_userdicFile.getAbsolutePath());
    }

    @Override
    public boolean focusLeftClause() {
      return AtokEngine.focusLeftClause();
    }

    @Override
    public int getPredictLimit() {
      return AtokEngine.getPredictLimit(AtokEngine.this);
    }

    @Override
    public boolean deleteLeft() {
      AtokEngine.this.notifySuggestionInvalidated(null);
      return AtokEngine.deleteLeft();
    }

    @Override
    public boolean setLanguage(Language a_language) {
      // The native result is returned, but the stored priority mode is sent again whether or not
      // the language change succeeded.
      boolean result = AtokEngine.changePredictMode(a_language.ordinal());
      AtokEngine.setPriorityMode(AtokEngine.getPriorityMode(AtokEngine.this).ordinal());
      return result;
    }

    @Override
    public boolean convertToRawInput() {
      return AtokEngine.convertToRawInput();
    }

    @Override
    public String getInputed(boolean a_from){
      return SjisConverter.decode(AtokEngine.getInputed(a_from));
    }

    @Override
    public boolean beginGenreDicMerge() {
      return  AtokEngine.beginGenreDicMerge();
    }

    @Override
    public String[] getExplain(int a_index) {
      return AtokEngine.getExplain(a_index);
    }

    @Override
    public boolean setPredictLimit(int a_limit) {
      boolean result = AtokEngine.setPredictLimit(a_limit);
      if(result){
        AtokEngine.setPredictLimit(AtokEngine.this, a_limit);
      }
      return result;
    }

    @Override
    public boolean isPredictionDeletable(int a_index) {
      if (a_index < 0) {
        throw new IllegalArgumentException("a_index is illegal value.");
      }
      return AtokEngine.isPredictionDeletable(a_index);
    }

    @Override
    public boolean restrictKanaeisuCand(boolean a_flag) {
      return AtokEngine.restrictKanaeisuCand(a_flag);
    }

    @Override
    public boolean moveCursorRight() {
      return AtokEngine.moveCursorRight();
    }

    @Override
    public boolean changeOperator(int a_current,boolean a_flag) {
      return AtokEngine.changeOperator(a_current,a_flag);
    }

    @Override
    public String getCommittedReading(){
      return SjisConverter.decode(AtokEngine.getCommittedReading());
    }
  } // class OpenState implements AtokEngine.EngineState

}
