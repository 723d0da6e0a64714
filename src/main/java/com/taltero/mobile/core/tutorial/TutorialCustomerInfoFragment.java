/*
 * Runs the customer-info step of the tutorial. It inflates the form and fills two spinners, each
 * starting with a placeholder item. It turns the birthday field into a tap-to-open year/month/day
 * picker, and it refills the form from the activity's pending record when there is one.
 * collectInput reads the form back into a PurchaseRecord. Validation results come in through
 * showErrors (a field-to-message map) or showServerErrors (an error code mapped to fields); each
 * marks fields through showFieldError and ends with one dialog, and clearErrorMessages undoes
 * those markings. The picker, collectInput and fillInputFields all use the same year/month/day
 * text format.
 */
package com.taltero.mobile.core.tutorial;

import app.purchase.ApiClient;
import app.purchase.BillingApi;
import app.purchase.CarrierResolver;
import app.purchase.SubscriptionMessages;
import app.tutorial.TutorialFragment;
import dialogs.AlertDialogBuilder;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Abstract base for the customer-info tutorial page; subclasses reach the activity, the ApiClient
 * singleton and the context through the public getters below, all of which are only set once
 * onCreateView has run.
 */
public abstract class TutorialCustomerInfoFragment extends TutorialFragment {

    private Context context;
    /**
     * Writes numbers without zero padding, e.g. 1985, 3, 7 becomes "1985/3/7", which
     * birthdayPattern accepts because month and day may have one or two digits.
     */
    private String dateFormat = "%d/%d/%d";
    private ApiClient settings;
    private TutorialActivity tutorialActivity;
    /**
     * Requires a four-digit year and one- or two-digit month and day separated by slashes, so any
     * text that matches splits on "/" into exactly three numeric parts.
     */
    private String birthdayPattern = "^(\\d{4})/(\\d{1,2})/(\\d{1,2})$";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_input_customer_info, container, false);
        // Must be assigned before setupSpinners, which builds its adapters on this activity.
        tutorialActivity = (TutorialActivity)getActivity();
        setupLinkMovement(view);
        setupSpinners(view);
        setupBirthdayField(view);


        // Assigned after setupBirthdayField, which is fine because the click listener reads the
        // field only when tapped, but it must come before fillInputFields, which calls
        // context.getString.
        context = getContext();
        settings = ApiClient.getInstance();

        // Filling runs after setupSpinners so that selectSpinnerItem finds the adapter items it
        // matches against.
        if (tutorialActivity.getPendingData() != null) {
            fillInputFields(view, tutorialActivity.getPendingData());
        }
        return view;
    }

    /* 誕生日はキーボード入力させず、タップでピッカーのダイアログを開く */
    private void setupBirthdayField(View view) {
        final EditText birthday = view.findViewById(R.id.birthday);
        // With no raw input type and no focus, the soft keyboard never opens, so the birthday can
        // be set only through the picker dialog below or through fillInputFields.
        birthday.setRawInputType(InputType.TYPE_NULL);
        birthday.setFocusable(false);
        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                // A fresh picker view is inflated on every tap, so each dialog starts from the
                // current text of the field rather than from an earlier dialog's state.
                final View dialogView = layoutInflater.inflate(R.layout.number_picker, null);
                initDatePickers(dialogView, birthday);

                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button writes the chosen values back; cancelling leaves the
                        // field text as it was.
                        updateBirthdayText(dialogView, birthday);
                    }
                };
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.Theme_AlertDialog)
                        .setView(dialogView)
                        .setNegativeButton(R.string.cancel, negativeListener)
                        .setPositiveButton(R.string.ok, positiveListener);
                alertDialogBuilder.show();
            }
        });
    }

    /**
     * Seeds the three pickers with today's date, then replaces that with the date already in the
     * field when its text matches birthdayPattern.
     */
    private void initDatePickers(View dialogView, EditText birthday) {
        NumberPicker year = dialogView.findViewById(R.id.year);
        NumberPicker day = dialogView.findViewById(R.id.day);
        NumberPicker month = dialogView.findViewById(R.id.month);

        int currentYear, currentMonth, currentDay;
        final Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);
        // Calendar months are zero-based, so one is added to match the 1 to 12 range of the month
        // picker.
        currentMonth = c.get(Calendar.MONTH) + 1;
        currentDay = c.get(Calendar.DATE);

        // If the field is empty or holds non-matching text, these stay at today's date; for
        // example, an empty field opens the pickers on the current year, month and day.
        int inYear = currentYear, inMonth = currentMonth, inDay = currentDay;
        String pos = birthday.getText().toString();
        if (pos.length() != 0 && pos.matches(birthdayPattern)) {
            String[] values;
            values = pos.split("/");

            try {
                if (values.length == 3) {
                    inYear = Integer.parseInt(values[0]);
                    inMonth = Integer.parseInt(values[1]);
                    inDay = Integer.parseInt(values[2]);
                }
            } catch (NumberFormatException ignored) { }
        }

        // The year range runs from 1900 to the current year, and the day picker always allows 31
        // whatever month is chosen.
        year.setMinValue( 1900 );
        year.setMaxValue( currentYear );
        month.setMinValue( 1 );
        month.setMaxValue( 12 );
        day.setMinValue( 1 );
        day.setMaxValue( 31 );

        year.setValue( inYear );
        month.setValue( inMonth );
        day.setValue( inDay );
    }

    private void setupLinkMovement(View view) {
        final TextView rule = view.findViewById(R.id.account_rules_link);
        rule.setMovementMethod(LinkMovementMethod.getInstance());
        final TextView privacy = view.findViewById(R.id.privacy_link);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Both adapters put a placeholder string at index 0 ahead of the real entries, so a spinner
     * left untouched reports that placeholder as its selected item.
     */
    private void setupSpinners(View view) {
        final Spinner question = view.findViewById(R.id.security_question);
        ArrayAdapter<String> qa = new ArrayAdapter<>(tutorialActivity, android.R.layout.simple_spinner_item);
        qa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Question texts are added in the order getTextIds returns, each looked up from its string
        // resource id.
        ArrayList<Integer> questionIds = CarrierResolver.RemindQuestion.getTextIds();
        qa.add(getString(R.string.remind_question_initial));
        for (Integer qid : questionIds) { qa.add(getString(qid)); }

        question.setAdapter(qa);

        final Spinner sex = view.findViewById(R.id.sex);
        ArrayAdapter<String> sa = new ArrayAdapter<>(tutorialActivity, android.R.layout.simple_spinner_item);
        sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayList<String> sexes = CarrierResolver.Gender.getLabels();
        sa.add(getString(R.string.sex_initial));
        for (String s: sexes) { sa.add(s); }

        sex.setAdapter(sa);
    }

    /**
     * Scans the adapter from the start and selects the first item equal to value; if nothing
     * matches, including when value is null, the current selection is left unchanged.
     */
    private void selectSpinnerItem(Spinner sp, String value) {
        Adapter ar = sp.getAdapter();
        int n = ar.getCount();
        for (int i = 0; i < n; i++) {
            Object item = ar.getItem(i);
            if (item.equals(value)) {
                sp.setSelection(i);
                return;
            }
        }
    }

    /* 画面の入力情報をオブジェクトに変換 */
    public PurchaseRecord collectInput(View view) {
        String cid = ((EditText)view.findViewById(R.id.mail_address)).getText().toString();
        String pas = ((EditText)view.findViewById(R.id.password)).getText().toString();
        String cpa = ((EditText)view.findViewById(R.id.check_password)).getText().toString();
        String qid;
        String qtk = ((EditText)view.findViewById(R.id.security_question_answer)).getText().toString();
        String nam = ((EditText)view.findViewById(R.id.name)).getText().toString();
        String knm = CarrierResolver.toKatakana(((EditText)view.findViewById(R.id.name_kana)).getText().toString());
        String bir = ((EditText)view.findViewById(R.id.birthday)).getText().toString();
        PurchaseRecord.YearMonthDay birthday = null;

        Spinner spin = view.findViewById(R.id.security_question);
        String qq = (String)spin.getSelectedItem();
        // The selected question text, which may be the placeholder, is mapped back to a code
        // through findCodeByText, so codes depend on the displayed strings matching the resource
        // texts.
        qid = CarrierResolver.RemindQuestion.findCodeByText(context, qq);

        // The birthday stays null unless the text matches the pattern; for example "1985/3/7"
        // becomes YearMonthDay(1985, 3, 7), while an empty field yields null.
        if (bir.length() != 0 && bir.matches(birthdayPattern)) {
            String[] values = bir.split("/");
            try {
                if (values.length == 3) {
                    birthday = new PurchaseRecord.YearMonthDay(Integer.parseInt(values[0]),
                            Integer.parseInt(values[1]), Integer.parseInt(values[2]));
                }
            } catch (NumberFormatException ignored) { }
        }

        Spinner s = view.findViewById(R.id.sex);
        String ss = (String)s.getSelectedItem();
        // The selected label, possibly the placeholder, is converted to a code by labelToCode.
        String sx = CarrierResolver.Gender.labelToCode(ss);

        return new PurchaseRecord(cid, pas, cpa, qid, qtk, nam, knm, birthday, sx);
    }

    public TutorialActivity getTutorialActivity() { return tutorialActivity; }
    public ApiClient getSettings() { return settings; }
    public Context getAppContext() { return context; }

    /**
     * Formats the three picker values with dateFormat, e.g. year 2001, month 12, day 5 gives
     * "2001/12/5", which initDatePickers can parse again on the next tap.
     */
    public void updateBirthdayText(View dialogView, EditText birthday) {
        NumberPicker year = dialogView.findViewById(R.id.year);
        NumberPicker day = dialogView.findViewById(R.id.day);
        NumberPicker month = dialogView.findViewById(R.id.month);
        birthday.setText(String.format(dateFormat, year.getValue(), month.getValue(), day.getValue()));
    }

    /* バリデーションメッセージ一括クリア */
    public void clearErrorMessages() {
        // Does nothing once the fragment has no view. Otherwise it resets all nine inputs to the
        // normal border and hides all nine error texts, undoing every marking showFieldError can
        // apply.
        View view = getView();
        if (view != null) {
            ((EditText) view.findViewById(R.id.mail_address)).setBackgroundResource(R.drawable.tutorial_input_field_border);
            ((EditText) view.findViewById(R.id.password)).setBackgroundResource(R.drawable.tutorial_input_field_border);
            ((EditText) view.findViewById(R.id.check_password)).setBackgroundResource(R.drawable.tutorial_input_field_border);
            ((EditText) view.findViewById(R.id.name)).setBackgroundResource(R.drawable.tutorial_input_field_border);
            ((EditText) view.findViewById(R.id.birthday)).setBackgroundResource(R.drawable.tutorial_input_field_border);
            ((EditText) view.findViewById(R.id.name_kana)).setBackgroundResource(R.drawable.tutorial_input_field_border);
            ((EditText) view.findViewById(R.id.security_question_answer)).setBackgroundResource(R.drawable.tutorial_input_field_border);
            ((Spinner) view.findViewById(R.id.security_question)).setBackgroundResource(R.drawable.tutorial_input_field_border);
            ((Spinner) view.findViewById(R.id.sex)).setBackgroundResource(R.drawable.tutorial_input_field_border);

            ((TextView) view.findViewById(R.id.error_message_mail)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.error_message_password)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.error_message_check_password)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.error_message_question)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.error_message_answer)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.error_message_name)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.error_message_kana)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.error_message_birthday)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.error_message_sex)).setVisibility(View.GONE);
        }
    }

    /* バリデーションの処理 */
    public void showFieldError(String fieldName, String error) {
        // Matches the field name against fixed keys and, for the matching field, shows the message
        // under it and gives its input the attention border. Names with no case are ignored
        // silently, and nothing happens when the fragment has no view.
        View view = getView();
        if (view != null) {
            switch (fieldName) {
                case "password": {
                    TextView errorTextView = view.findViewById(R.id.error_message_password);
                    errorTextView.setText(error);
                    errorTextView.setVisibility(View.VISIBLE);
                    EditText input = view.findViewById(R.id.password);
                    input.setBackgroundResource(R.drawable.tutorial_input_field_attention_border);
                    break;
                }
                case "check_password": {
                    TextView errorTextView = view.findViewById(R.id.error_message_check_password);
                    errorTextView.setText(error);
                    errorTextView.setVisibility(View.VISIBLE);
                    EditText input = view.findViewById(R.id.check_password);
                    input.setBackgroundResource(R.drawable.tutorial_input_field_attention_border);
                    break;
                }
                case "mailaddress": {
                    TextView errorTextView = view.findViewById(R.id.error_message_mail);
                    errorTextView.setText(error);
                    errorTextView.setVisibility(View.VISIBLE);
                    EditText input = view.findViewById(R.id.mail_address);
                    input.setBackgroundResource(R.drawable.tutorial_input_field_attention_border);
                    break;
                }
                case "name": {
                    TextView errorTextView = view.findViewById(R.id.error_message_name);
                    errorTextView.setText(error);
                    errorTextView.setVisibility(View.VISIBLE);
                    EditText input = view.findViewById(R.id.name);
                    input.setBackgroundResource(R.drawable.tutorial_input_field_attention_border);
                    break;
                }
                case "birthday": {
                    TextView errorTextView = view.findViewById(R.id.error_message_birthday);
                    errorTextView.setText(error);
                    errorTextView.setVisibility(View.VISIBLE);
                    EditText input = view.findViewById(R.id.birthday);
                    input.setBackgroundResource(R.drawable.tutorial_input_field_attention_border);
                    break;
                }
                case "kana": {
                    TextView errorTextView = view.findViewById(R.id.error_message_kana);
                    errorTextView.setText(error);
                    errorTextView.setVisibility(View.VISIBLE);
                    EditText input = view.findViewById(R.id.name_kana);
                    input.setBackgroundResource(R.drawable.tutorial_input_field_attention_border);
                    break;
                }
                // Two keys lead to the same answer field, so both naming styles are accepted.
                case "remindAnswer":
                case "answer": {
                    TextView errorTextView = view.findViewById(R.id.error_message_answer);
                    errorTextView.setText(error);
                    errorTextView.setVisibility(View.VISIBLE);
                    EditText input = view.findViewById(R.id.security_question_answer);
                    input.setBackgroundResource(R.drawable.tutorial_input_field_attention_border);
                    break;
                }
                // Likewise, both key spellings mark the security question spinner.
                case "remindQuestion":
                case "question": {
                    TextView errorTextView = view.findViewById(R.id.error_message_question);
                    errorTextView.setText(error);
                    errorTextView.setVisibility(View.VISIBLE);
                    Spinner input = view.findViewById(R.id.security_question);
                    input.setBackgroundResource(R.drawable.tutorial_input_field_attention_border);
                    break;
                }
                case "sex": {
                    TextView errorTextView = view.findViewById(R.id.error_message_sex);
                    errorTextView.setText(error);
                    errorTextView.setVisibility(View.VISIBLE);
                    Spinner input = view.findViewById(R.id.sex);
                    input.setBackgroundResource(R.drawable.tutorial_input_field_attention_border);
                    // Only the sex spinner is also made focusable when marked; the other cases
                    // change only the background and the message.
                    input.setFocusable(true);
                    break;
                }
            }
        }
    }

    /**
     * A null record leaves the form as it is; otherwise each input is filled from the record
     * getter used on the next lines.
     */
    public void fillInputFields(View view, PurchaseRecord fi) {
        if (fi != null) {
            EditText mail = ((EditText)view.findViewById(R.id.mail_address));
            EditText pass = ((EditText)view.findViewById(R.id.password));
            EditText cpas = ((EditText)view.findViewById(R.id.check_password));
            mail.setText(fi.getName());
            pass.setText(fi.getTitle());
            cpas.setText(fi.getDescription());

            EditText name = ((EditText)view.findViewById(R.id.name));
            EditText kana = ((EditText)view.findViewById(R.id.name_kana));
            EditText ans = ((EditText)view.findViewById(R.id.security_question_answer));
            Spinner question = view.findViewById(R.id.security_question);
            Spinner sex = view.findViewById(R.id.sex);

            name.setText(fi.getLabel());
            kana.setText(fi.getNote());
            ans.setText(fi.getToken());
            // The stored question code is turned back into a string resource id; when no id is
            // found, the question spinner keeps its placeholder selection.
            Integer textId = CarrierResolver.RemindQuestion.findTextIdByCode(fi.getUrl());
            if (textId != null) { selectSpinnerItem(question, context.getString(textId)); }
            // The gender code is turned into a label and selected only if a spinner item equals it
            // exactly.
            selectSpinnerItem(sex, CarrierResolver.Gender.codeToLabel(fi.getCode()));

            EditText birthday = ((EditText) view.findViewById(R.id.birthday));
            PurchaseRecord.YearMonthDay ymd = fi.getDate();
            // The birthday text is written only when the record has a date, so a missing date
            // leaves whatever the field already held.
            if (ymd != null) {
                birthday.setText(String.format(dateFormat, ymd.getYear(), ymd.getMonth(), ymd.getDay()));
            }
        }
    }

    /**
     * Marks every field named in the map, then shows the same generic input-error dialog whatever
     * the map holds, even when it is empty.
     */
    public void showErrors(Map<String, String> messages) {
        for (Map.Entry<String, String> error : messages.entrySet()) {
            showFieldError(error.getKey(), error.getValue());
        }
        showErrorDialog(getString(R.string.subscription_error_input_contents));
    }

    /**
     * Shows a titled dialog built on the stored fragment context with a single OK button that just
     * dismisses it.
     */
    public void showErrorDialog(String message) {
        AlertDialogBuilder.newBuilder(context)
                .setTitle(context.getString(R.string.dialog_title))
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /* エラーの種類ごとに該当する各フィールドへエラーを表示し、最後にダイアログを出す（不明な入力エラーのときはダイアログの文言を差し替える） */
    public void showServerErrors(Context context, BillingApi.ValidationResult result) {
        String message = getString(R.string.subscription_error_input_contents);
        // The result arrives grouped as error code to the list of field names that carry it.
        Map<String, ArrayList<String>> messages = result.groupFieldsByKey();
        for (Map.Entry<String, ArrayList<String>> error : messages.entrySet()) {
            // For a known code, each listed field gets a message chosen by both field name and
            // code, so one field can appear under several codes and be marked once for each.
            if (!error.getKey().equals(SubscriptionMessages.InputError.UNKNOWN_INPUT.getCode())){
                for (String field: error.getValue()) {
                    showFieldError(field,
                            SubscriptionMessages.getFieldErrorMessage(context, field, error.getKey()));
                }
            }
            else {
                // An unknown-input code marks no field and instead replaces the dialog text; if
                // several entries exist, every other code still marks its fields.
                message = context.getString(SubscriptionMessages.InputError.UNKNOWN_INPUT.getMessageId());
            }
        }
        // Exactly one dialog is shown per call, with the generic text unless an unknown-input code
        // was found.
        showErrorDialog(message);
    }
}
