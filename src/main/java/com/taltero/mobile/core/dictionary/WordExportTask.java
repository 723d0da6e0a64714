/*
 * Writes dictionary words to a file chosen by Uri as UTF-16LE tab-separated text, in a background
 * task built on DictionaryTaskBase. onPreExecute copies either every stored word or only the
 * selected indexes into a work list and fixes totalCount. doInBackground writes a header and then
 * each word, publishing each one so updateProgress can move the bar and show the current entry.
 * The volatile counters and errorMessage are written in the background and read by the UI
 * callbacks. onPostExecute hands the result to showResult, and onCancelled switches the message to
 * aborted; both turn the button into a close button.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Activity;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ProgressBar;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 単語リストをエクスポートする処理を実行する非同期コンポーネントです。
 *
 */
final class WordExportTask extends DictionaryTaskBase {

	/** Activityから取得した、品詞のリスト */
	private final String[] partOfSpeechNames2;

	/** 転送用の作業領域 */
	private final ArrayList words = new ArrayList();

	/** 処理対象の行のインデックス */
	private final int[] selectedIndexes;

	/** 転送対象の全単語数 */
	private volatile int totalCount;

	/** 転送に成功した単語数 */
	private volatile int successCount;

	/** 処理済みの単語数 */
	private volatile int processedCount;

	/** 転送中にエラーが発生した場合のエラーメッセージ */
	private volatile String errorMessage;

	/**
	 * コンストラクタ
	 *
	 * @param activity このコンポーネントを使う<code>Activity</code>を指定します。
	 * @param selectedIndexes 処理対象のインデックスを指定します。
	 */
	WordExportTask(Activity activity, int[] selectedIndexes) {
		super(activity);
		this.selectedIndexes = selectedIndexes;

		// Indexed by part-of-speech code minus one, so code 1 maps to element 0; formatWord and
		// updateProgress both rely on this.
		partOfSpeechNames2 = resources.getStringArray(R.array.part_of_speech_pc_atok);

		((ProgressBar)findViewById(R.id.Progress)).setProgress(0);
		setTextValue(R.id.Text, "");
		setTextValue(R.id.Reading, "");
		setTextValue(R.id.PartOfSpeech, "");
		setTextValue(R.id.ErrorReport, "");
		setTextValue(R.id.Success, "0");
		setTextResource(R.id.Message, R.string.msg_in_progress);

		getDialogButton().setText(R.string.abort);
	}

	/**
	 * ファイルに書き込みます。
	 *
	 * @param writer 書き込みに用いるWriterを指定します
	 *
	 * @throws IOException 何らかの入出力エラーが発生した場合
	 */
	private void writeWords(Writer writer) throws IOException {
		final int size = words.size();
		for (int index=0; index<size; ++index) {
			// Cancellation is checked before each word, so a cancelled export stops between lines
			// and keeps the lines already written.
			if(isCancelled()) {
				break;
			}
			Word word = (Word)words.get(index);
			boolean okToAdvance = false;

			// A null entry writes nothing and is not counted as a success, but it still counts as
			// processed, so the bar can reach 100.
			if(word != null) {
				writer.write(formatWord(word));
				okToAdvance = true;
			}
			if( okToAdvance )
				++successCount;
			++processedCount;
			publishProgress(new Word[] { word });
		}
	}

	/**
	 * 単語リスト転送中に、例外処理を行います。
	 *
	 * @param e ハンドルした例外を指定します
	 * @param errorMessageId 例外処理メッセージのIDを指定します
	 *
	 * @return 行う処理がない場合、このメソッドはfalseを返します。
	 */
	private boolean handleError(Exception e, int errorMessageId) {
		LogHelper.logDebugTagged(this, e.getLocalizedMessage());
		// A later call replaces the message, so an error while closing in exportToUri's finally
		// block wins over an earlier one. Returning false lets each catch block return the failure
		// result in one line.
		errorMessage = getString(errorMessageId);
		return false;
	}

	/** 読み・表記・品詞をタブ区切りの1行にします。品詞が範囲外の場合は空文字を返します。 */
	private String formatWord(Word word) {
		if((word.getPartOfSpeech() <= partOfSpeechNames2.length) && (word.getPartOfSpeech() >= 1)) {
			StringBuilder sb = new StringBuilder();
			sb.append(word.getReading());
			sb.append('\t');
			sb.append(word.getText());
			sb.append('\t');
			sb.append(partOfSpeechNames2[word.getPartOfSpeech() - 1]);
			// A word gives reading, tab, text, tab, part-of-speech name, then an asterisk and
			// CRLF, matching the CRLF endings of the header lines.
			sb.append("*\r\n");
			return sb.toString();
		}
		return "";
	}

	/**
	 * このコンポーネントをバックグラウンドで推進します。
	 * <p>
	 * このメソッドは、引数に@{link Uri}の配列を受け付けます。現在は1件のみ指定可能です。
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		return exportToUri((Uri[])params);
	}

	/**
	 * 単語をファイルにエクスポートします。
	 *
	 * @param uris ファイルのuriを指定します
	 *
	 * @return 処理に成功したかどうかを返します。
	 */
	protected Boolean exportToUri(Uri... uris) {
		OutputStream os = null;
		Writer writer = null;
		// Only the first Uri is used; this read sits outside the try, so an empty array throws to
		// the caller instead of reaching handleError.
		Uri uri = uris[0];

		try {
			ParcelFileDescriptor descriptor = getContext().getContentResolver().openFileDescriptor(uri, "w");
			os = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);

			writer = new BufferedWriter(new OutputStreamWriter(os, Charset.forName("UTF-16LE")));
			// These two bytes go straight to the stream ahead of any text, which works because the
			// buffered writer has not yet produced output.
			os.write(new byte[] { (byte)0xFF, (byte)0xFE });
			writer.write("!!ATOK_TANGO_TEXT_HEADER_1\r\n");
			writer.write("!!\u4e00\u89a7\u51fa\u529b\r\n");
			writer.write("!!\u5358\u8a9e\u7a2e\u985e;\u767b\u9332\u5358\u8a9e(*)\r\n");
			SimpleDateFormat f = new SimpleDateFormat("yy/MM/dd HH:mm");
			// Uses the default locale and time zone with a two-digit year; the date line gets its
			// line end from the blank-line write that follows.
			writer.write("!!\u51fa\u529b\u65e5\u6642;" + f.format(new Date()));
			writer.write("\r\n\r\n");

			writeWords(writer);
			// Also returned after a cancel, because writeWords only stops its loop.
			return true;
		} catch (SecurityException e) {
			return handleError(e, R.string.err_msg_file_output_security);
		} catch (FileNotFoundException e) {
			return handleError(e, R.string.err_msg_file_edit_open);
		} catch (IOException e) {
			return handleError(e, R.string.err_msg_file_output);
		} catch (Exception e) {
			return handleError(e, R.string.msg_aborted);
		} finally {
			// Closing the writer flushes buffered text and closes the stream beneath it; the
			// stream is closed on its own only when the writer was never created.
			if(writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					handleError(e, R.string.err_msg_file_output);
				}
			}
			else if(os != null) {
				try {
					os.close();
				} catch (IOException e) { }
			}
		}
	}

	/**
	 * 転送処理に失敗した際のメッセージを表示します。
	 *
	 * @param result 転送処理が成功したかどうかを指定します
	 *
	 * {@inheritDoc}
	 */
	protected void showResult(Boolean result) {
		// Success is judged by errorMessage, not by result, so a close failure after a true result
		// still shows the error report.
		if (errorMessage == null) {
			((ProgressBar)findViewById(R.id.Progress)).setProgress(100);
			setTextResource(R.id.Message, R.string.msg_end_export);
		} else {
			setTextValue(R.id.ErrorReport, errorMessage);
			setTextResource(R.id.Message, R.string.msg_aborted_by_error);
		}
		getDialogButton().setText(R.string.close);
	}

	/**
	 * 単語転送の進捗状況を表示します。
	 *
	 * <code>com.taltero.mobile.core.Word</code>の配列を受け取る引数です。普通は進捗状況を反映させるために、1つの要素を指定します。
	 * @param values <code>Word</code>の配列を指定します
	 */
	protected void updateProgress(Word... values) {
		ProgressBar progress = (ProgressBar)findViewById(R.id.Progress);
		// With no words, the bar shows 0, or 100 once something was processed; otherwise, for
		// example, 3 of 12 processed gives 100 * 3 / 12 = 25, multiplying first so integer
		// division does not drop to 0.
		if (totalCount <= 0) {
			progress.setProgress(processedCount > 0 ? 100 : 0);
		}else {
			progress.setProgress(100 * processedCount / totalCount);
		}
		setTextValue(R.id.Success, Integer.toString(successCount));
		Word currentIntent = (Word)values[0];
		if(currentIntent != null) {
			setTextValue(R.id.Text, currentIntent.getText());
			setTextValue(R.id.Reading, currentIntent.getReading());
			// As in formatWord, a code outside 1..length shows an empty name.
			int code = currentIntent.getPartOfSpeech();
			setTextValue(R.id.PartOfSpeech, (code >= 1 && code <= partOfSpeechNames2.length) ? partOfSpeechNames2[code - 1] : "");
		}
	}

	/**
	 * 単語転送が中断された際の行う処理です。
	 * <p>
	 * {@inheritDoc}
	 */
	protected void onCancelled() {
		setTextResource(R.id.Message, R.string.msg_aborted);
		getDialogButton().setText(R.string.close);
	}

	/**
	 * 単語転送処理完了時の表示を行います。
	 */
	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean)result);
	}

	/**
	 * 単語転送処理の開始と同時に、情報を取得しておきます。
	 */
	protected void onPreExecute() {
		// Null means every stored word; otherwise only the listed indexes are copied, in the given
		// order and with any repeats.
		if (selectedIndexes == null) {
			int count = store.getCount();
			for (int index=0; index<count; index++) {
				words.add(store.getWord(index));
			}
		} else {
			for (int index : selectedIndexes) {
				final Word word = store.getWord(index);
				words.add(word);
			}
		}
		// Fixed before writing starts, so the progress percentages use a stable denominator.
		totalCount = words.size();
	}

	/**
	 * 単語転送中の進捗状況表示を行います。
	 *{@inheritDoc}
	 */
	protected void onProgressUpdate(Object[] values) {
		updateProgress((Word[])values);
	}
}
