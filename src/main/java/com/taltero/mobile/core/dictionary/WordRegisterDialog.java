/*
 * Shows a dialog fragment in which the user types a reading and a word, picks a part of speech,
 * and either adds the word to the user dictionary or replaces the entry at a given index. Factory
 * methods put the mode and initial values into the fragment arguments, and onCreateDialog builds
 * the views from them. The positive-button listener is installed only when the dialog is shown, so
 * a failed registerWord leaves the dialog open. Errors, success and dismissal reach the host
 * activity only through Callback, and a checked send box uploads the word on a background thread
 * after success.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.RawResourceReader;
import com.taltero.mobile.core.common.EmojiSupport;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;
import app.text.codec.WordUploader;

import java.io.IOException;

/**
 * 単語の登録・修正を行うダイアログ
 */
public class WordRegisterDialog extends DialogFragment {
    public static final String TAG = "j";

    /**
     * 自身からの通知を受け取るコールバックのためのインターフェース
     */
    interface Callback {
        /**
         * Receives a string resource id to display; reportError uses it for registration failures,
         * dictionary I/O errors and the cooperation request text.
         */
        void showError(int stringId);

        /**
         * Called once a registration or modification has been committed, before the optional
         * upload and before the dialog is dismissed.
         */
        void onRegisterConfirmed();

        /**
         * Called from onDismiss, so it fires after Cancel as well as after a successful
         * registration.
         */
        void onDialogDismissed();
    }

    /**
     * The widgets are looked up in onCreateDialog, and the methods that read them are reached only
     * from listeners set up there, after the views exist.
     */
    private EditText readingEdit;
    private EditText wordEdit;
    private Spinner posSpinner;
    /**
     * Converts in both directions between spinner positions and part-of-speech codes; it is
     * created at the start of onCreateDialog.
     */
    private PartOfSpeechDisplayOrder partOfSpeechMapper;
    private CheckBox sendCheckBox;
    /**
     * Index of the entry being modified, or a negative value for a new registration;
     * onCreateDialog replaces this default with the argument value.
     */
    private int modifyIndex = -1;

    /**
     * 協力依頼の説明文を表示するビューを生成する
     */
    public static View createCooperationView(@NonNull Context context) {
        ScrollView scroll = new ScrollView(context);

        TextView text = new TextView(context);

        final float density = context.getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels, rounded to the nearest pixel: density 2.0 gives 10.5, which
        // truncates to 10 px, and density 1.5 gives 8 px.
        int p = (int) (5 * density + 0.5f);
        text.setPadding(p, p, p, p);

        CharSequence text_string = RawResourceReader.readText(
                context, R.raw.atok_request_for_cooperation);

        text.setText(text_string);

        // Wrapping the text in a ScrollView lets a long raw-resource text be scrolled inside a
        // small dialog.
        scroll.addView(text);

        return scroll;
    }

    /**
     * Makes the cooperation button ask the host to show request_cooperation through the same
     * showError path that errors use.
     */
    private void bindCooperationButton(@NonNull View dialogLayout) {
        Button button =
                (Button) dialogLayout.findViewById(R.id.ButtonRequestCooperation);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportError(R.string.request_cooperation);
            }
        });
    }

    /**
     * Keeps the check box for sendRegisteredWordIfChecked, and shows the cooperation request on
     * the first check while the stored flag is still true.
     */
    private void bindSendCheckBox(@NonNull View dialogLayout) {
        sendCheckBox =
                (CheckBox) dialogLayout.findViewById(R.id.SendResistWordCheck);
        sendCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked) {

                        // Unchecking never triggers the request.
                        if (!isChecked) {
                            return;
                        }

                        // 初回チェック時のみ協力依頼を通知
                        Context context = getActivity();
                        Resources resources = context.getResources();
                        SharedPreferences preferences =
                                PreferenceManager.getDefaultSharedPreferences(context);

                        String keyName = resources.getString(
                                R.string.pref_send_registword_check_first);
                        // A missing key reads as true, so a fresh install counts as the first
                        // check.
                        boolean isFirst = preferences.getBoolean(keyName, true);

                        if (isFirst) {
                            // 二回目以降は通知しない
                            preferences.edit().putBoolean(keyName, false).apply();

                            // The flag is written before reporting, so the request is not repeated
                            // on later checks even when the host is not a Callback and shows
                            // nothing.
                            reportError(R.string.request_cooperation);
                        }
                    }
                });
    }

    static WordRegisterDialog newRegistration() {
        // Index -1 selects registration mode with empty texts; the -1 part of speech is never read
        // back, because onCreateDialog loads it only in modification mode.
        return newInstance(-1, "", "", -1);
    }

    /**
     * Carries the word's text, reading and part-of-speech code into the arguments, so that
     * onCreateDialog can prefill the fields and select the matching spinner entry.
     */
    static WordRegisterDialog newModification(int modifyIndex, @NonNull Word word) {
        return newInstance(modifyIndex, word.getText(), word.getReading(), word.getPartOfSpeech());
    }

    /**
     * Stores all four values in the argument Bundle under the same keys onCreateDialog reads back.
     */
    static WordRegisterDialog newInstance(
            int modifyIndex, String textOfWord, String textOfReading,
            int codeOfPartsOfSpeech) {
        WordRegisterDialog dialog = new WordRegisterDialog();

        Bundle args = new Bundle();
        args.putInt("extra_modify_index", modifyIndex);
        args.putString("extra_text", textOfWord);
        args.putString("extra_reading", textOfReading);
        args.putInt("extra_part_of_speech", codeOfPartsOfSpeech);

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Reads the field values and the spinner position; the position is a display index, which
     * registerWord converts to a part-of-speech code.
     */
    private boolean readInputAndRegister() {
        CharSequence reading = readingEdit.getText();
        CharSequence text = wordEdit.getText();
        int codeId = posSpinner.getSelectedItemPosition();

        return registerWord(reading.toString(), text.toString(), codeId);
    }

    /**
     * Returns true only after a non-negative result has been committed. Negative codes map to
     * error messages and skip the commit, and the finally block closes the store on every path.
     */
    private boolean registerWord(@NonNull String reading, @NonNull String text, int posDisplayIndex) {
        final UserDictionaryStore dictionary = UserDictionaryStore.open(
                getActivity());

        try {
            int code;

            // 登録前に単語テキストを検査し、不可なら無効なテキストとして扱う
            if (DictionaryFiles.hasLoneSurrogate(text)) {
                // A text with a lone surrogate has length at least 1, so code -5 leads below to
                // word_reg_error_invalid_text, and the dictionary is never touched.
                code = -5;
            } else {
                // 品詞変換
                final int posCode = partOfSpeechMapper.getCodeByDisplayIndex(posDisplayIndex);

                Word word = new Word(reading, text, posCode);

                // 修正か登録か
                if (modifyIndex >= 0) {
                    // Modification replaces the entry at modifyIndex, and registration goes
                    // through lookupWord; both result codes are handled the same way.
                    code = dictionary.replaceWord(modifyIndex, word);
                } else {
                    code = dictionary.lookupWord(word);
                }
            }

            // 登録失敗
            if (code < 0) {
                final int messageId;
                switch (code) {
                    case -2:
                        messageId = R.string.word_reg_error_too_long_reading;
                        break;
                    case -4:
                        messageId = R.string.word_reg_error_too_long_text;
                        break;
                    case -3:
                        // An empty reading and an otherwise rejected reading share code -3, so the
                        // length picks the message; code -5 and the text are handled the same way.
                        if (reading.length() == 0) {
                            messageId = R.string.word_reg_error_empty_reading;
                        } else {
                            messageId = R.string.word_reg_error_invalid_reading;
                        }
                        break;
                    case -5:
                        if (text.length() == 0) {
                            messageId = R.string.word_reg_error_empty_text;
                        } else {
                            messageId = R.string.word_reg_error_invalid_text;
                        }
                        break;
                    case -1:
                        messageId = R.string.word_reg_error_no_space;
                        break;
                    case -6:
                        messageId = R.string.word_reg_error_already_exist;
                        break;
                    // Any other negative code gets a generic message worded for the current mode.
                    default:
                        if (modifyIndex >= 0) {
                            messageId = R.string.word_mod_error_generic;
                        } else {
                            messageId = R.string.word_reg_error_generic;
                        }
                        break;
                }

                reportError(messageId);

                return false;
            }
            // The commit is reached only for non-negative codes, so a failed attempt writes
            // nothing.
            dictionary.commit();
        } catch (IllegalStateException e) {
            // 辞書の入出力エラー
            reportError(R.string.user_dic_error_io);
            return false;
        } finally {
            // Closing here covers success, the handled failure codes and the IllegalStateException
            // path alike.
            dictionary.close();
        }
        return true;
    }

    /**
     * Reads the registered values from the widgets on the UI thread, and uploads them on a
     * background thread.
     */
    private void sendRegisteredWordIfChecked() {
        // Called only after registerWord has succeeded; an unchecked box means nothing is sent.
        if (!sendCheckBox.isChecked()) {
            return;
        }

        // Converts the spinner position to a code and then to a display name, the same first
        // conversion registerWord uses.
        int codeId = partOfSpeechMapper.getCodeByDisplayIndex(
                posSpinner.getSelectedItemPosition());

        final String posName = PartOfSpeechMap.getPartOfSpeechName(
                getActivity(), codeId);

        final String reading = readingEdit.getText().toString();
        final String text = wordEdit.getText().toString();

        // Only the three final strings pass into the thread, so the upload doesn't touch the views
        // or the fragment after dismissal.
        new Thread(new Runnable() {

            @Override
            public void run() {
                WordUploader.upload(reading, text, posName);
            }
        }).start();
    }

    private void reportError(int stringId) {
        // The message is dropped when the host is not a Callback, and also when the fragment is
        // detached, because getActivity() is then null and fails the instanceof test.
        if (getActivity() instanceof Callback) {
            ((Callback) getActivity()).showError(stringId);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Created first because the modification branch below needs it to turn the stored code
        // into a spinner position.
        partOfSpeechMapper = new PartOfSpeechDisplayOrder(
                getActivity());

        final AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(getActivity());

        View dialogLayout =
                getActivity().getLayoutInflater().inflate(
                        R.layout.word_register, null, false);

        readingEdit = (EditText) dialogLayout.findViewById(R.id.TextRead);
        // The private IME options let an input method recognise this dialog's reading field.
        readingEdit.setPrivateImeOptions("ATOK_WordRegister_TextRead");

        wordEdit = (EditText) dialogLayout.findViewById(R.id.TextWord);
        // 登録単語には絵文字を許可しない
        if (EmojiSupport.isAvailable()) {
            // getInputExtras(true) creates the extras bundle when it does not yet exist, so the
            // flag is stored for the IME to read.
            Bundle extras = wordEdit.getInputExtras(true);
            extras.putBoolean("notAllowEmoji", true);
        }

        posSpinner = (Spinner) dialogLayout.findViewById(R.id.SpinnerPos);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.part_of_speech_pc_atok_win_display_order,
                R.layout.support_simple_spinner_dropdown_item);

        posSpinner.setAdapter(adapter);
        // Defaults to the first entry; modification mode overrides this selection after the
        // arguments are read.
        posSpinner.setSelection(0);

        // 修正対象のインデックスが指定されていれば修正モード
        modifyIndex =
                getArguments().getInt("extra_modify_index", -1);
        boolean modificationMode = (modifyIndex >= 0);

        builder.setTitle(
                modificationMode ? R.string.word_reg_title_modify : R.string.word_reg_title);

        // A null listener leaves the click handling to the one installed in onShow, which can keep
        // the dialog open on failure instead of letting it dismiss automatically.
        builder.setPositiveButton(
                modificationMode ? R.string.word_reg_modify : R.string.register, null);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        bindSendCheckBox(dialogLayout);

        bindCooperationButton(dialogLayout);

        builder.setView(dialogLayout);

        // Back presses and outside touches do not close the dialog; only Cancel or a successful
        // registration does.
        builder.setCancelable(false);

        // A registration opened from the keyboard starts with the word and reading it hands on.
        String reading = getArguments().getString("extra_reading");
        if (reading == null) reading = "";
        readingEdit.setText(reading);

        String text = getArguments().getString("extra_text");
        if (text == null) text = "";
        wordEdit.setText(text);

        if (modificationMode) {
            // The default 0 applies only when the key is absent; newModification always supplies
            // the key.
            int status = getArguments().getInt("extra_part_of_speech", 0);
            posSpinner.setSelection(partOfSpeechMapper.getDisplayIndexByCode(status));
        }

        final Dialog dialog = builder.create();
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        // getButton belongs to AlertDialog, and the button exists only once the
                        // dialog is shown, so the listener is attached here.
                        if (!(dialog instanceof AlertDialog)) {
                            return;
                        }
                        View buttonPositive =
                                ((AlertDialog) dialog).getButton(
                                        DialogInterface.BUTTON_POSITIVE);

                        if (buttonPositive != null) {
                            buttonPositive.setOnClickListener(
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // A false result means registerWord has already
                                            // reported the error.
                                            if (!readInputAndRegister()) {
                                                // 失敗の場合→閉じない
                                                return;
                                            }

                                            // 呼び出し元に結果をコールバック
                                            if (getActivity() instanceof Callback) {
                                                ((Callback) getActivity()).onRegisterConfirmed();
                                            }

                                            // The host is notified before dismissal; the values
                                            // are read here while attached, and the upload runs
                                            // on a background thread, so it never delays closing.
                                            sendRegisteredWordIfChecked();

                                            // Dismissing leads to onDismiss, so onDialogDismissed
                                            // follows onRegisterConfirmed.
                                            dialog.dismiss();
                                        }
                                    });
                        }
                    }
                });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The host is notified on every dismissal, whether it comes from Cancel or from a
        // successful registration.
        if (getActivity() instanceof Callback) {
            ((Callback) getActivity()).onDialogDismissed();
        }
    }
}
