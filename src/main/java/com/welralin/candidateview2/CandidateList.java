/*
 * Keeps one reusable list of candidates in parallel arrays, all indexed by position, with size
 * counting the live entries. setCandidates and setPredictions first drop the old entries and set
 * the mode, then parse tab-separated lines. An eight-field line fills every array and builds a
 * styled display string; any other line keeps only its first field. add appends one line the same
 * way, and ensureCapacity grows all arrays together. In CANDIDATE mode each item also has an
 * offset into sourceText, and getFullText appends that text's tail, cached per offset in
 * suffixCache.
 */
package com.welralin.candidateview2;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

/**
 * 候補リスト。
 */
public final class CandidateList {

    /**
     * 候補処理モード。
     */
    public enum ListMode {
        // あなたのためのリコメンド処理モード。
        PREDICTION,

        // 変換候補表示処理モード。
        CANDIDATE,

        // 英数カナ処理モード。
        EISUKANA,
    }

    // 変換対象文字列。
    private String sourceText;

    /**
     * 候補リストモード　初期値はあなたのためのリコメンド。
     */
    private ListMode mode = ListMode.PREDICTION;

    // 候補文字列配列。
    private String[] texts;

    // ルビ文字列配列。
    private String[] readings;

    // 右下表示文字列配列。
    private String[] notes;

    // 矢印表示判定文字列(0 or 1)配列。
    private String[] arrowFlags;

    // 拡張文字列(新語登録対象の「読み」など)配列。
    private String[] extras;

    // ハイライト表示判定配列。
    private boolean[] highlighted;

    // 変換対象候補文字列のカーソルから見たオフセット配列。
    private int[] offsets;

    /**
     * One string slot per item. It is nulled on every parse and add, and ensureCapacity carries it
     * over only in EISUKANA mode.
     */
    private String[] cachedStrings;

    // 候補種別コード(トークン4)配列。
    private String[] kinds;

    // 表示用文字列配列。
    private CharSequence[] displayTexts;

    // 予測入力・予測変換マーカー表示判定配列。
    private boolean[] marked;

    /**
     * 配列要素数。
     */
    private int size;

    /**
     * One span instance at 0.6 scale, applied by buildDisplay to every note.
     */
    private final RelativeSizeSpan smallSpan;

    /**
     * 文字列派生データキャッシュ。
     */
    private String[] suffixCache;

    /**
     * Starts with room for 10 items; more are made on demand by ensureCapacity.
     */
    CandidateList() {
        this(10);
    }

    /**
     * Every array gets the same capacity. ensureCapacity checks only texts.length, so they must
     * stay the same length.
     */
    CandidateList(final int capacity) {
        this.texts = new String[capacity];
        this.readings = new String[capacity];
        this.notes = new String[capacity];
        this.arrowFlags = new String[capacity];
        this.extras = new String[capacity];
        this.highlighted = new boolean[capacity];
        this.offsets = new int[capacity];
        this.cachedStrings = new String[capacity];
        this.kinds = new String[capacity];
        this.displayTexts = new CharSequence[capacity];
        this.marked = new boolean[capacity];
        this.size = 0;

        // 候補処理モード用右下表示テキスト用スタイル。
        this.smallSpan = new RelativeSizeSpan(0.6F);
    }

    /**
     * A null or empty array returns before size is touched, so callers that ran clear first end up
     * with an empty list. ensureCapacity runs before size is set, so it copies only the entries
     * that were live before the parse (none after clear).
     */
    private void parseCandidates(final String[] candidates) {

        // 引数チェック。
        if (null == candidates || candidates.length == 0) {

            // 何もしない。
            return;
        }

        // 配列サイズを確保する。
        this.ensureCapacity(candidates.length);

        // 要素数を設定。
        this.size = candidates.length;

        // An eight-field line is laid out as 0 text, 1 note, 2 reading, 3 marker flag, 4 kind, 5
        // arrow flag, 6 extra, 7 highlight flag. String.split drops trailing empty fields, so a
        // line whose last fields are empty splits into fewer than 8 tokens and takes the short
        // branch. A null entry still counts toward size: for example, {"a", null} gives size 2
        // with getText(1) null.
        for (int i = 0; i < candidates.length; i++) {

            // 1行の候補データを取得。
            final String candidate = candidates[i];

            // 引数チェック
            if (null != candidate) {

                // タブを分割文字とする。
                final String[] tokens = candidate.split("\t");

                // 候補数文のトークンデータが存在するかどうか判定。
                if (tokens.length == 8) {

                    // 表示用候補文字列。
                    this.texts[i] = tokens[0];

                    // ルビ。
                    this.readings[i] = tokens[2];

                    // 右下表示文字列。
                    this.notes[i] = tokens[1];

                    // 矢印表示判定文字列( 1や0で返る)。
                    this.arrowFlags[i] = tokens[5];

                    // 拡張文字列。
                    this.extras[i] = tokens[6];
                    // Token 4 is stored as is and read back by getPangeaKind.
                    this.kinds[i] = tokens[4];

                    // ハイライト表示判定。
                    this.highlighted[i] = tokens[7].equals("1");

                    // 候補表示用文字列情報を生成。
                    this.displayTexts[i] = this.buildDisplay(this.texts[i], this.arrowFlags[i], this.notes[i]);

                    // 予測マーカー表示判定。
                    this.marked[i] = tokens[3].equals("1");
                } else {

                    // リコメンド処理モード用文字列情報を設定。
                    this.texts[i] = tokens[0];
                    // The fields missing from a short line are set to "" and false rather than
                    // null, so the getters return empty values here. The display is the bare text
                    // with no styling.
                    this.readings[i] = "";
                    this.notes[i] = "";
                    this.arrowFlags[i] = "";
                    this.extras[i] = "";
                    this.kinds[i] = "";
                    this.highlighted[i] = false;
                    this.displayTexts[i] = this.texts[i];
                    this.marked[i] = false;
                }
            } else {

                // 初期化。
                this.texts[i] = null;
                // A null line leaves every field null except kinds, which is "". So getPangeaKind
                // returns "" while getReading returns null.
                this.readings[i] = null;
                this.notes[i] = null;
                this.arrowFlags[i] = null;
                this.extras[i] = null;
                this.kinds[i] = "";
                this.highlighted[i] = false;
                this.displayTexts[i] = null;
                this.marked[i] = false;
            }
            // 文字列派生データキャッシュをクリアする。
            this.cachedStrings[i] = null;
        }
    }

    /**
     * Grows to whichever is larger, the request or twice the old capacity. From 10, a request for
     * 11 gives 20 and a request for 25 gives 25. Only the first size entries are copied; slots
     * beyond them start empty.
     */
    private void ensureCapacity(final int newSize) {

        // 配列サイズが要素数以上判定。
        if (newSize <= this.texts.length) {

            // 何もしない。
            return;
        }
        // 配列サイズを拡張する。
        final int length = Math.max(newSize, (this.texts.length << 1));

        // 表示用候補文字列の配列サイズ再生成。
        final String[] texts = new String[length];
        // Copying stops at size, not capacity, because entries past size are leftovers from an
        // earlier fill.
        System.arraycopy(this.texts, 0, texts, 0, this.size);
        this.texts = texts;

        // ふりがなの配列サイズ再生成。
        final String[] readings = new String[length];
        System.arraycopy(this.readings, 0, readings, 0, this.size);
        this.readings = readings;

        // 右下文字列の配列サイズ再生成。
        final String[] notes = new String[length];
        System.arraycopy(this.notes, 0, notes, 0, this.size);
        this.notes = notes;

        // 矢印表示判定文字列(0 or 1)の配列サイズ再生成。
        final String[] arrowFlags = new String[length];
        System.arraycopy(this.arrowFlags, 0, arrowFlags, 0, this.size);
        this.arrowFlags = arrowFlags;

        // 拡張文字列の配列サイズ再生成。
        final String[] extras = new String[length];
        System.arraycopy(this.extras, 0, extras, 0, this.size);
        this.extras = extras;

        // ハイライト表示判定の配列サイズ再生成。
        final boolean[] highlighted = new boolean[length];
        System.arraycopy(this.highlighted, 0, highlighted, 0, this.size);
        this.highlighted = highlighted;

        // 表示用文字列情報の配列サイズ再生成。
        final CharSequence[] displayTexts = new CharSequence[length];
        System.arraycopy(this.displayTexts, 0, displayTexts, 0, this.size);
        this.displayTexts = displayTexts;

        // 予測入力・予測変換マーカー表示判定の配列サイズ再生成。
        final boolean[] marked = new boolean[length];
        System.arraycopy(this.marked, 0, marked, 0, this.size);
        this.marked = marked;

        // The kind codes are copied the same way as the other per-item text arrays.
        final String[] kinds = new String[length];
        System.arraycopy(this.kinds, 0, kinds, 0, this.size);
        this.kinds = kinds;

        // 文字列派生データキャッシュの配列サイズ再生成。
        final String[] cachedStrings = new String[length];

        // 候補リスト処理モードが英数カナ変換判定。
        if (this.mode == ListMode.EISUKANA) {

            // 文字列派生データキャッシュの配列コピー。
            System.arraycopy(this.cachedStrings, 0, cachedStrings, 0, this.size);
        }
        // In any mode other than EISUKANA, the grown cache starts all null.
        this.cachedStrings = cachedStrings;

        // 変換対象候補文字列のカーソルから見たオフセット配列の配列サイズ再生成。
        final int[] offsets = new int[length];

        // 候補リスト処理モードが変換候補あるいは英数カナ変換判定。
        if (this.mode == ListMode.CANDIDATE || this.mode == ListMode.EISUKANA) {

            // 変換対象候補文字列のカーソルから見たオフセットの配列のコピー。
            System.arraycopy(this.offsets, 0, offsets, 0, this.size);
        }
        // In PREDICTION mode the grown offsets start at zero, and getSuffix treats zero as having
        // no suffix.
        this.offsets = offsets;
    }

    /**
     * 候補処理モード用右下表示判定。
     *
     * @param text             表示用候補文字列
     * @param arrow            矢印表示判定文字列
     * @param additionalString 右下表示文字列
     * @return 候補表示用文字列情報
     */
    private CharSequence buildDisplay(final String text, final String arrow, final String additionalString) {

        // 矢印表示判定文字列(0 or 1)→矢印表示判定。
        final boolean showArrow = arrow.equals("1");

        // 右下表示文字列の有無判定。
        final boolean isExistSmall = !TextUtils.isEmpty(additionalString);

        // 表示文字列要素存在判定。
        if (showArrow || isExistSmall) {

            // 表示文字列生成。
            final SpannableStringBuilder ssb = new SpannableStringBuilder();

            // A "1" arrow flag prefixes the arrow character; any other value, including "", means
            // no arrow.
            if (showArrow) {

                // 矢印表示の場合、「→」を連結する。
                ssb.append("→");
            }

            // 変換候補を連結する。
            ssb.append(text);

            // A non-empty note is appended after a space, inside the two bracket characters, and
            // the shared 0.6 span covers that whole tail.
            if (isExistSmall) {

                // 右下表示用文字列生成。
                final SpannableString sub = new SpannableString(" \u300A" + additionalString + "\u300B");

                // 右下表示スタイルを適用。
                sub.setSpan(this.smallSpan, 0, sub.length(), 0);

                // 表示用文字列に連結。
                ssb.append(sub);
            }

            // 候補表示用文字列情報を返す。
            return ssb;
        } else {
            // With no arrow and no note, the plain String is returned and no spannable builder is
            // made.
            return text;
        }
    }

    /**
     * Parses one line exactly as parseCandidates does, writing it at index size and then raising
     * size by one.
     */
    public void add(final String candidate) {

        // 配列要素数チェック。
        final int length = this.size;
        // Capacity is secured before any write, so index length is always in range.
        this.ensureCapacity(length + 1);

        // 引数チェック。
        if (null != candidate) {

            // 要素分割。
            final String[] tokens = candidate.split("\t");

            // 変換対象解析データの存在チェック。
            if (tokens.length == 8) {
                // 表示用候補文字列。
                this.texts[length] = tokens[0];

                // ルビ。
                this.readings[length] = tokens[2];

                // 右下文字列。
                this.notes[length] = tokens[1];

                // 矢印判定(0 or 1)。
                this.arrowFlags[length] = tokens[5];

                // 拡張文字列。
                this.extras[length] = tokens[6];
                this.kinds[length] = tokens[4];

                // ハイライト表示判定(0 or 1)。
                this.highlighted[length] = tokens[7].equals("1");

                // 候補表示用文字列情報を生成。
                this.displayTexts[length] = this.buildDisplay(this.texts[length], this.arrowFlags[length], this.notes[length]);

                // 予測入力・予測変換マーカー表示判定(0 or 1)。
                this.marked[length] = tokens[3].equals("1");
            } else {

                // あなたのためのリコメンド用文字列情報を設定。
                this.texts[length] = tokens[0];
                this.readings[length] = "";
                this.notes[length] = "";
                this.arrowFlags[length] = "";
                this.extras[length] = "";
                this.kinds[length] = "";
                this.highlighted[length] = false;
                this.displayTexts[length] = this.texts[length];
                this.marked[length] = false;
            }
        } else {

            // 初期化。
            this.texts[length] = null;
            this.readings[length] = null;
            this.notes[length] = null;
            this.arrowFlags[length] = null;
            this.extras[length] = null;
            this.kinds[length] = "";
            this.highlighted[length] = false;
            this.displayTexts[length] = null;
            this.marked[length] = false;
        }

        // 文字列派生データキャッシュをクリアする。
        this.cachedStrings[this.size] = null;

        // オフセット配列に格納先がある場合。
        if (this.offsets.length > length) {

            // オフセットを初期化する。
            this.offsets[length] = 0;
        }
        // 要素数を一つ上げる。
        this.size += 1;
    }

    /**
     * Only size is reset. Array contents remain and are overwritten by the next fill.
     */
    void clear() {

        // オブジェクトを再利用するので要素数をリセット。
        this.size = 0;
    }

    /**
     * 引数文字列がリストに含まれるか判定する。
     *
     * @param text 判定テキスト
     * @return 判定結果 true:含む false:含まない
     */
    public boolean contains(final String text) {
        // text must not be null, because equals is called on it. In CANDIDATE mode the match is
        // against the full text with its suffix, not the bare text.
        final int size = this.size;

        // 要素数分繰り返す。
        for (int i = 0; i < size; i++) {

            // 文字列比較判定
            if (text.equals(this.getFullText(i))) {

                // trueを返す。
                return true;
            }
        }

        // falseを返す。
        return false;
    }

    /**
     * Returns null outside 0..size-1, so an index left over from a longer list yields null instead
     * of stale data.
     */
    String getText(final int position) {

        // 指定された要素が範囲内の場合。
        if (position >= 0 && position < this.size) {

            // 表示用文字列を返す
            return this.texts[position];
        } else {

            // nullを返す。
            return null;
        }
    }

    public String getFullText(final int position) {

        // 表示用文字列を取得。
        final String text = this.getText(position);

        // Only CANDIDATE mode appends the suffix. For example, with sourceText "abcdef", offset 3
        // and text "X", the result is "Xdef".
        if (this.mode == ListMode.CANDIDATE) {

            // カーソル位置以降の文字列を取得。
            final String suffix = this.getSuffix(position);

            // カーソル位置以降の文字列を使用する。
            if (suffix != null && text != null) {
                return text + suffix;
            }
            // カーソル位置以降の文字列を使用しない。
            else {
                return text;
            }
        } else {
            return text;
        }
    }

    /**
     * Unlike getText, there is no range check against size. An index past size but within capacity
     * reads entries left from an earlier fill, and an index past capacity throws.
     */
    CharSequence getDisplay(final int position) {

        // 表示用文字列情報を返す。
        return this.displayTexts[position];
    }

    /**
     * 表示用候補文字列を範囲チェックなしで返す。
     *
     * @param position 要素位置
     * @return 表示用候補文字列
     */
    /** The kind code of the candidate (token 4 of its line; "" when the line has none). */
    public String getPangeaKind(final int position) {
        return this.kinds[position];
    }

    /** The text as shown, with its arrow and note. */
    public CharSequence getFullWithPangeaSubstAndComment(final int position) {
        return this.getDisplay(position);
    }

    /**
     * Same unchecked access as getDisplay, but returns the bare candidate text.
     */
    public String getRawText(final int position) {
        return this.texts[position];
    }

    public String getExtra(final int position) {

        // 拡張文字列を基本は返す。
        return this.extras[position];
    }

    public String getArrowFlag(final int position) {

        // 矢印判定文字列を基本は返す。
        return this.arrowFlags[position];
    }

    public String getReading(final int position) {

        // ふりがなを基本は返す。
        return this.readings[position];
    }

    /**
     * Non-null only after setCandidates with a non-null text, because setMode clears it for every
     * other mode.
     */
    public String getSourceText() {

        return this.sourceText;
    }

    /**
     * Returns the tail of sourceText starting at the item's offset, or null when the position, the
     * source text or the offset rules out a suffix.
     */
    String getSuffix(final int position) {

        // 引数チェック
        if (position < 0 || position >= this.size) {

            // 無効な値はnull、何もしない。
            return null;
        }

        // 変換対象文字列の有無チェック。
        if (null == this.sourceText) {
            return null;
        }

        // カーソルから見た文字列長。
        final int offset = this.offsets[position];

        // カーソルから見た文字列長チェック。
        if (offset <= 0 || offset >= this.sourceText.length()) {
            // Offset 0 and offsets at or past the end give no suffix. With sourceText "abc", only
            // offsets 1 and 2 yield "bc" and "c". This also keeps the offset inside suffixCache,
            // whose length equals the source text's length.
            return null;
        }

        // キャッシュへの格納済チェック。
        if (this.suffixCache[offset] == null) {

            // 文字列派生データキャッシュ(カーソル位置以降の文字列)をキャッシュに追加。
            this.suffixCache[offset] = this.sourceText.substring(offset);
        }

        // 文字列派生データキャッシュ(カーソル位置以降の文字列)を返す。
        return this.suffixCache[offset];
    }

    public ListMode getMode() {

        // 候補処理モードを返す。
        return this.mode;
    }

    /**
     * Positions outside the live range report false instead of throwing.
     */
    public boolean isMarked(final int position) {

        // 予測変換処理・リコメンド処理時の黄色マーカー表示判定。
        if (position >= 0 && position < this.size) {
            return this.marked[position];
        }
        return false;
    }

    public boolean isEmpty() {

        // 変換候補を保持しているか判定
        return this.size == 0;
    }

    /**
     * Positions outside the live range report false, as in isMarked.
     */
    public boolean isHighlighted(final int position) {

        // 引数チェック。
        if (position >= 0 && position < this.size) {
            return this.highlighted[position];
        }
        return false;
    }

    /**
     * Runs clear, then setMode, then stores text. The order matters because setMode(CANDIDATE)
     * keeps the new sourceText. The suffix cache is reset before parsing, since cached tails
     * belong to the old text.
     */
    void setCandidates(final String text, final String[] candidates, final int[] offsets) {
        this.clear();
        this.setMode(ListMode.CANDIDATE);
        this.sourceText = text;
        if (this.sourceText != null) {
            // An existing cache at least as long as the new text is nulled in place and reused;
            // otherwise a new one sized to the text is made.
            if (this.suffixCache != null && this.suffixCache.length >= this.sourceText.length()) {
                // キャッシュをクリアする。
                for (int i = 0; i < this.suffixCache.length; i++) {
                    this.suffixCache[i] = null;
                }
            } else {
                // キャッシュを生成する。
                this.suffixCache = new String[this.sourceText.length()];
            }
        }

        // パース処理を行う。
        this.parseCandidates(candidates);

        // オフセットをセットする
        if (this.size > 0 && offsets != null && offsets.length == candidates.length) {
            // The size > 0 test short-circuits before candidates.length, so a null candidates
            // array never reaches that check. When the lengths differ, the offsets array is left
            // as it was.
            System.arraycopy(offsets, 0, this.offsets, 0, offsets.length);
        }
    }

    /**
     * The mode is set first, which drops sourceText, so no suffixes apply to predictions.
     */
    void setPredictions(final String[] candidates) {
        this.setMode(ListMode.PREDICTION);
        this.clear();
        this.parseCandidates(candidates);
    }

    void setMode(final ListMode mode) {
        this.mode = mode;
        // Every mode other than CANDIDATE forgets the source text, so getSuffix returns null and
        // getFullText returns the bare text.
        if (mode != ListMode.CANDIDATE) {
            this.sourceText = null;
        }
    }

    public int size() {

        // 要素数を返す。
        return this.size;
    }
}
