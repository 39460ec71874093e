/*
 * Collects an email, a password and its confirmation, validates them locally and signs up through
 * Parse. On success the current installation's userId is set to the new user's objectId, and
 * ProfileActivity is started as the root of a fresh task. Local validation stops at the first
 * failing rule with a toast and sends nothing. Server errors are mapped to messages by
 * showErrorToast. The progress dialog covers both network calls.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

/**
 * Signs a new user up with email and password, the email serving as the username too, then sends
 * them to the profile screen.
 */
public class RegistrationActivity extends Activity {

    private EditText mEmailField;
    private EditText mPasswordField;
    private EditText mConfirmPasswordField;
    private ProgressBarDialog mProgressBarDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        mEmailField = (EditText) findViewById(R.id.emailField);
        mPasswordField = (EditText) findViewById(R.id.passwordField);
        mConfirmPasswordField = (EditText) findViewById(R.id.confirmPasswordField);
        mProgressBarDialog = new ProgressBarDialog(this);

        // Prefills the email from the caller's "email" extra, which is null when the caller did
        // not pass one.
        mEmailField.setText(getIntent().getStringExtra("email"));

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.registration, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_signup_button:
                signUp();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The rules of the login screen, then the confirmation must match; only the first failing
     * rule shows a toast.
     */
    private boolean isInputValid(String email, String password, String confirmPassword) {
        // Holds the string resource id of the first failing rule.
        int message;

        if (email.isEmpty() || password.isEmpty()) {
            message = R.string.auth_empty_input_message;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            message = R.string.email_format_incorrect;
        } else if (password.length() < 8) {
            message = R.string.password_too_short;
        } else if (!password.equals(confirmPassword)) {
            message = R.string.password_reenter_not_match_message;
        } else {
            return true;
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return false;
    }

    private void signUp() {
        // The email is trimmed but the password is not, so leading or trailing spaces count as
        // part of the password.
        String email = mEmailField.getText().toString().trim();
        String password = mPasswordField.getText().toString();

        // The confirmation is compared untrimmed and exactly, so differing case or spaces fail the
        // match.
        if (!isInputValid(email, password, mConfirmPasswordField.getText().toString())) {
            return;
        }

        mProgressBarDialog.show();
        final ParseUser user = new ParseUser();
        // The username is set to the same value as the email, which lets the user sign in with
        // their email.
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    // Only the failure path dismisses here. On success the dialog stays up through
                    // the installation save below.
                    mProgressBarDialog.dismiss();
                    showErrorToast(e.getCode());
                    return;
                }

                // As at login, the installation is tied to the user before moving on.
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                // The installation save starts only after sign-up succeeds, because the objectId
                // exists only then.
                installation.put("userId", user.getObjectId());
                installation.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Dismissed before either outcome, so the spinner closes whether the
                        // installation save failed or not.
                        mProgressBarDialog.dismiss();
                        if (e != null) {
                            showErrorToast(e.getCode());
                        } else {
                            Toast.makeText(RegistrationActivity.this,
                                    R.string.registration_success_message, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(RegistrationActivity.this, ProfileActivity.class);
                            // NEW_TASK with CLEAR_TASK removes this screen and everything beneath
                            // it. ProfileActivity therefore becomes the task root, which its
                            // isTaskRoot checks rely on.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });
            }
        });
    }

    private void showErrorToast(int errorCode) {
        int message;

        switch (errorCode) {
            // The username and the email are the same value, so both conflicts get one message.
            case ParseException.USERNAME_TAKEN:
            case ParseException.EMAIL_TAKEN:
                message = R.string.username_taken_message;
                break;
            case ParseException.CONNECTION_FAILED:
            case ParseException.TIMEOUT:
                message = R.string.check_network_connection_message;
                break;
            case ParseException.COMMAND_UNAVAILABLE:
                message = R.string.network_unstable_message;
                break;
            default:
                message = R.string.unknown_error_message;
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
