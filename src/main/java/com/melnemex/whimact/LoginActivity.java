/*
 * Lets a user sign in to Parse with an email and password, and offers sign-up and password-reset
 * screens that receive the email already typed. The login button and the keyboard Done action on
 * the password field both go through logIn. logIn checks the input locally, shows a progress
 * dialog and logs in in the background. On success it writes the user's object id to the current
 * ParseInstallation and waits for that save. Only then does it dismiss the dialog and route the
 * user to the profile, phone number or main screen, depending on which profile fields are filled.
 * The email field is refilled from an "email" extra in onCreate and on every resume.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class LoginActivity extends Activity {

    private EditText mEmailField;
    private EditText mPasswordField;
    /**
     * Shown when a login request starts and dismissed by whichever callback ends the flow, so it
     * stays visible through both the login call and the installation save.
     */
    private ProgressBarDialog mProgressBarDialog;

    private View.OnClickListener mLoginButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logIn();
        }
    };

    /**
     * The sign-up and reset-password listeners each pass only the trimmed email as the "email"
     * extra, so the next screen starts with what the user typed; the password is not passed on.
     */
    private View.OnClickListener mSignUpButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = mEmailField.getText().toString().trim();

            Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
            intent.putExtra("email", email);
            startActivity(intent);
        }
    };

    private View.OnClickListener mResetPasswordLinkOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = mEmailField.getText().toString().trim();

            Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
            intent.putExtra("email", email);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mEmailField = (EditText) findViewById(R.id.emailField);
        mPasswordField = (EditText) findViewById(R.id.passwordField);
        mProgressBarDialog = new ProgressBarDialog(this);

        // Done on the soft keyboard runs the same login as the button. Returning false leaves the
        // action unconsumed, so the editor's default handling of it still runs.
        mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Other editor actions, such as Next, do nothing here.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    logIn();
                }
                return false;
            }
        });

        Button loginButton = (Button) findViewById(R.id.loginButton);
        Button registerButton = (Button) findViewById(R.id.signupButton);
        loginButton.setOnClickListener(mLoginButtonOnClickListener);
        registerButton.setOnClickListener(mSignUpButtonOnClickListener);
        TextView resetPasswordLink = (TextView) findViewById(R.id.forgotPassword);
        resetPasswordLink.setOnClickListener(mResetPasswordLinkOnClickListener);

        // Also called from onResume, so each time the activity returns to the foreground the field
        // is reset to the extra, replacing anything typed since.
        loadEmailFormIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadEmailFormIntent();
    }

    private boolean isAuthInputsValid(String email, String password) {
        boolean isInputValid = false;

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, getText(R.string.auth_empty_input_message), Toast.LENGTH_LONG)
                    .show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, getText(R.string.email_format_incorrect), Toast.LENGTH_LONG)
                    .show();
        } else if (password.length() < 8) {
            Toast.makeText(this, getText(R.string.password_too_short), Toast.LENGTH_LONG).show();
        } else {
            isInputValid = true;
        }

        return isInputValid;
    }

    private void logIn() {
        String email = mEmailField.getText().toString();
        String password = mPasswordField.getText().toString();
        // Only the email is trimmed; spaces around the password are kept, count toward the
        // 8-character minimum and are sent as typed.
        email = email.trim();

        if (isAuthInputsValid(email, password)) {
            // The dialog is shown only after validation passes, so rejected input never leaves it
            // on screen.
            mProgressBarDialog.show();
            ParseUser.logInInBackground(email, password, new LogInCallback() {
                @Override
                public void done(final ParseUser user, ParseException e) {
                    if (e != null) {
                        // The dialog is dismissed before the toast on every login error, because
                        // no installation save follows in this branch.
                        mProgressBarDialog.dismiss();
                        // CONNECTION_FAILED and TIMEOUT share the network message,
                        // OBJECT_NOT_FOUND shows the login-failed message, and any other code
                        // falls through to the generic error message.
                        switch (e.getCode()) {
                            case ParseException.CONNECTION_FAILED:
                            case ParseException.TIMEOUT:
                                Toast.makeText(LoginActivity.this,
                                        getText(R.string.check_network_connection_message),
                                        Toast.LENGTH_LONG).show();
                                break;
                            case ParseException.OBJECT_NOT_FOUND:
                                Toast.makeText(LoginActivity.this,
                                        getText(R.string.login_fail_message),
                                        Toast.LENGTH_LONG).show();
                                break;
                            case ParseException.COMMAND_UNAVAILABLE:
                                Toast.makeText(LoginActivity.this,
                                        getText(R.string.network_unstable_message),
                                        Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(LoginActivity.this,
                                        getText(R.string.unknown_error_message),
                                        Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Stores the user's object id under "userId" on this device's
                        // installation. Navigation waits for this save, so if the save fails the
                        // user stays on the login screen with a toast even though the login itself
                        // succeeded.
                        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
                        parseInstallation.put("userId", user.getObjectId());
                        parseInstallation.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                mProgressBarDialog.dismiss();

                                if (e != null) {
                                    // Uses the same code-to-message mapping as the login failure
                                    // above.
                                    switch (e.getCode()) {
                                        case ParseException.CONNECTION_FAILED:
                                        case ParseException.TIMEOUT:
                                            Toast.makeText(LoginActivity.this,
                                                    getText(R.string.check_network_connection_message),
                                                    Toast.LENGTH_LONG).show();
                                            break;
                                        case ParseException.OBJECT_NOT_FOUND:
                                            Toast.makeText(LoginActivity.this,
                                                    getText(R.string.login_fail_message),
                                                    Toast.LENGTH_LONG).show();
                                            break;
                                        case ParseException.COMMAND_UNAVAILABLE:
                                            Toast.makeText(LoginActivity.this,
                                                    getText(R.string.network_unstable_message),
                                                    Toast.LENGTH_LONG).show();
                                            break;
                                        default:
                                            Toast.makeText(LoginActivity.this,
                                                    getText(R.string.unknown_error_message),
                                                    Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // The fields come from the user object the login returned. The
                                    // names are checked for null and empty, the avatar only for
                                    // null. For example, a user with both names and a phone number
                                    // but no avatar goes to the profile screen, while a user with
                                    // names and avatar but an empty phone number goes to the phone
                                    // number screen.
                                    String firstName = user.getString("firstName");
                                    String lastName = user.getString("lastName");
                                    String phoneNumber = user.getString("phoneNumber");
                                    ParseFile profilePic = user.getParseFile("avatar");

                                    // Incomplete profiles go to the profile screen,
                                    // a missing phone number to the phone number screen
                                    if (firstName == null
                                            || lastName == null
                                            || profilePic == null
                                            || firstName.isEmpty()
                                            || lastName.isEmpty()) {
                                        navigateToSetting();
                                    } else if (phoneNumber == null || phoneNumber.isEmpty()) {
                                        navigateToSetPhoneNumber();
                                    } else {
                                        navigateToMain();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void loadEmailFormIntent() {
        Bundle intentExtras = getIntent().getExtras();

        if (intentExtras != null) {
            // If extras exist but hold no "email" key, getString returns null and the field is
            // cleared.
            String email = intentExtras.getString("email");
            mEmailField.setText(email);
        }
    }

    /**
     * Unlike the other two navigation methods, this one sets no fade transition, so the default
     * animation is used.
     */
    private void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);

        /* Makes sure the Activity stack is set to the default state
           User will not be able to return to LoginActivity when Back button is pressed */
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK, which
        // is why both flags are added.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    private void navigateToSetting() {
        Intent intent = new Intent(this, ProfileActivity.class);

        /* Makes sure the Activity stack is set to the default state
           User will not be able to return to LoginActivity when Back button is pressed */
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        // Called right after startActivity, so that launch uses a fade instead of the default
        // transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void navigateToSetPhoneNumber() {
        Intent intent = new Intent(this, SetPhoneNumberActivity.class);

        /* Makes sure the Activity stack is set to the default state
           User will not be able to return to LoginActivity when Back button is pressed */
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
