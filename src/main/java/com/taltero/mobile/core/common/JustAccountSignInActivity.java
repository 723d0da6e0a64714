/*
 * Provides a sign-in screen with user ID and password fields, and leaves validation, the sign-in
 * itself and the remembered user ID to subclasses. onCreate inflates the layout, and bindViews
 * wires the listeners. Both the sign-in button and the keyboard Go action read the two fields and
 * call attemptSignIn, which runs performSignIn only after validateCredentials returns true. The
 * sign-in button is recomputed on every edit and stays disabled until both fields hold text.
 * Subclasses show and dismiss a single progress dialog kept in one field, and can ask through
 * hasBeenDestroyed whether onDestroy has run.
 */
package com.taltero.mobile.core.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.welralin.atokmobile2.pv.service.R;

/**
 * Base activity for signing in with a user ID and a password.
 */
public abstract class JustAccountSignInActivity extends ThemedActivity {

    /**
     * Set false in onCreate and true in onDestroy; subclasses read it through hasBeenDestroyed.
     */
    private boolean destroyed;

    private EditText usernameField;

    private EditText passwordField;

    /**
     * Null while no dialog is showing; showProgress replaces any existing dialog and
     * dismissProgress clears the field, so at most one is held.
     */
    private ProgressDialog progressDialog;

    private Button signInButton;

    /**
     * Reads both fields at click time, so the text submitted is whatever is on screen at that
     * moment.
     */
    private final View.OnClickListener signInClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final String usernameText = usernameField.getText().toString();
                    final String passwordText = passwordField.getText().toString();
                    attemptSignIn(usernameText, passwordText);
                }
            };

    /**
     * One watcher is attached to both fields; only afterTextChanged acts, so an edit in either
     * field re-evaluates the button.
     */
    private final TextWatcher credentialsWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            updateSignInButtonState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    private final CompoundButton.OnCheckedChangeListener passwordVisibilityListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // The selection is saved because setText below resets the caret; restoring it
                    // keeps, for example, a caret at offset 3 in "secret" at 3 after toggling.
                    final int startSelect = passwordField.getSelectionStart();
                    final int endSelect = passwordField.getSelectionEnd();
                    passwordField.setText(passwordField.getText().toString());
                    // Checked gives TEXT plus VISIBLE_PASSWORD so characters show; unchecked gives
                    // TEXT plus PASSWORD so they are masked.
                    final int inputType = InputType.TYPE_CLASS_TEXT | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordField.setInputType(inputType);
                    passwordField.setSelection(startSelect, endSelect);
                }
            };

    private final TextView.OnEditorActionListener editorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        final String usernameText = usernameField.getText().toString();
                        final String passwordText = passwordField.getText().toString();
                        attemptSignIn(usernameText, passwordText);
                    }
                    // Returning false leaves the action unconsumed, so the default handling still
                    // runs after attemptSignIn.
                    return false;
                }
            };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        setContentView(R.layout.js_signin);
        bindViews();
        // Needed for the initial state because no text change fires when there is no saved ID,
        // which leaves the button disabled.
        updateSignInButtonState();
        final Toolbar toolBar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolBar);
    }

    private void bindViews() {
        usernameField = findViewById(R.id.usrid);
        passwordField = findViewById(R.id.password);
        signInButton = findViewById(R.id.signin);
        usernameField.addTextChangedListener(credentialsWatcher);
        passwordField.addTextChangedListener(credentialsWatcher);
        passwordField.setOnEditorActionListener(editorActionListener);
        final CompoundButton passwordVisibility = (CheckBox) findViewById(R.id.passVisibility);
        signInButton.setOnClickListener(signInClickListener);
        final Button cancelButton = findViewById(R.id.cancel);
        passwordVisibility.setOnCheckedChangeListener(passwordVisibilityListener);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                cancelSignIn();
            }
        });
        // getSavedUserId must not return null, since length() is called on it; an empty string
        // leaves both fields blank.
        final String userId = getSavedUserId();
        if (userId.length() > 0) {
            usernameField.setText(userId);
            // With the ID prefilled, focus moves to the password field so it is the next thing
            // typed.
            passwordField.requestFocus();
        }
    }

    private void updateSignInButtonState() {
        // Checks only length, so whitespace counts: a single space in each field enables the
        // button.
        signInButton.setEnabled(usernameField.length() > 0 && passwordField.length() > 0);
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the dialog is dismissed, and dismissing here keeps the dialog
        // from outliving the activity.
        destroyed = true;
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Called when the cancel button is clicked.
     */
    protected void cancelSignIn() {
        // The caller receives RESULT_CANCELED and no credentials.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Called when the sign-in button is clicked.
     * <p>
     * Calls {@link JustAccountSignInActivity#validateCredentials} and, if it succeeds,
     * {@link JustAccountSignInActivity#performSignIn}.
     *
     * @param username the username entered.
     * @param password the password entered.
     */
    protected final void attemptSignIn(final String username, final String password) {
        // A false result from validateCredentials does nothing here, so any error feedback belongs
        // to the subclass.
        if (validateCredentials(username, password)) performSignIn(username, password);
    }

    /**
     * Validates the specified credentials.
     *
     * @return {@code true} if valid; {@code false} if invalid.
     */
    protected abstract boolean validateCredentials(String username, String password);

    /**
     * Completes the sign-in process.
     */
    protected abstract void performSignIn(String username, String password);

    /**
     * Hides the progress UI.
     */
    protected final void dismissProgress() {
        // Does nothing when no dialog is held, so repeated calls, including the one in onDestroy,
        // are harmless.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns the default user ID to be entered.
     *
     * @return the default user ID
     */
    protected abstract String getSavedUserId();

    protected final String getPasswordText() {
        return passwordField.getText().toString();
    }

    protected final String getUserIdText() {
        return usernameField.getText().toString();
    }

    /**
     * Lets subclass code check whether onDestroy has run before touching the UI.
     */
    protected final boolean hasBeenDestroyed() {
        return destroyed;
    }

    /**
     * Shows the progress UI.
     */
    protected final void showProgress(final String message) {
        // The old dialog is dismissed first so only one is on screen; the new one has an empty
        // title and cannot be cancelled by the user, so it remains until dismissProgress or
        // onDestroy.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, "", message, false, false);
    }
}
