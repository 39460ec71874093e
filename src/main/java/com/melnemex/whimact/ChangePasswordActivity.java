/*
 * Changes the signed-in user's password, then logs them out and returns them to the login screen.
 * The save action first checks the fields with isNewPasswordValid, then changePassword chains two
 * background calls: a login with the old password, then a save of the new one. The progress dialog
 * opens when changePassword starts and is closed on every path that ends the chain. showErrorToast
 * maps any failure code to a message.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class ChangePasswordActivity extends Activity {

    private EditText mOldPasswordField;
    private EditText mNewPasswordField;
    private EditText mNewPasswordConfirmField;
    /**
     * A single dialog is reused for every attempt. changePassword shows it and each final callback
     * path dismisses it.
     */
    private ProgressBarDialog mProgressBarDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        mOldPasswordField = (EditText) findViewById(R.id.oldPasswordField);
        mNewPasswordField = (EditText) findViewById(R.id.newPasswordField);
        mNewPasswordConfirmField = (EditText) findViewById(R.id.newPasswordConfirmField);

        //Use the default typeface and mask the password fields
        mOldPasswordField.setTypeface(Typeface.DEFAULT);
        mNewPasswordField.setTypeface(Typeface.DEFAULT);
        mNewPasswordConfirmField.setTypeface(Typeface.DEFAULT);
        mOldPasswordField.setTransformationMethod(new PasswordTransformationMethod());
        mNewPasswordField.setTransformationMethod(new PasswordTransformationMethod());
        mNewPasswordConfirmField.setTransformationMethod(new PasswordTransformationMethod());

        //Initiate Progress dialog
        this.mProgressBarDialog = new ProgressBarDialog(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            //Finish the activity when Home Button is clicked
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            case R.id.action_save:
                // Invalid input has already produced a toast inside isNewPasswordValid, and no
                // request is sent.
                if (isNewPasswordValid()) {
                    changePassword();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void changePassword() {
        mProgressBarDialog.show();
        // Both values are read once here and captured as finals for the callbacks, so edits made
        // while the request runs are ignored.
        final String oldPassword = mOldPasswordField.getText().toString();
        final String newPassword = mNewPasswordField.getText().toString();
        ParseUser currentUser = ParseUser.getCurrentUser();
        // Logging in again with the current username and the old password is how the old password
        // is checked. A wrong password ends here with an error code.
        ParseUser.logInInBackground(currentUser.getUsername(), oldPassword, new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (e != null) {
                    mProgressBarDialog.dismiss();
                    showErrorToast(e.getCode());
                } else {
                    // The new password is set on the user returned by the login, not on the object
                    // read above.
                    parseUser.setPassword(newPassword);
                    parseUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            mProgressBarDialog.dismiss();
                            if (e != null) {
                                showErrorToast(e.getCode());
                            } else {
                                Toast.makeText(
                                        ChangePasswordActivity.this,
                                        R.string.password_updated_message,
                                        Toast.LENGTH_LONG).show();

                                // Log out and restart from the login screen
                                ParseUser.logOut();
                                Intent intent = new Intent(
                                        ChangePasswordActivity.this,
                                        LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps a ParseException code to a toast. Connection failure and timeout share one message, and
     * any unlisted code falls through to the unknown-error text.
     */
    private void showErrorToast(int errorCode) {
        switch (errorCode) {
            case ParseException.CONNECTION_FAILED:
            case ParseException.TIMEOUT:
                // Connection error
                Toast.makeText(
                        ChangePasswordActivity.this,
                        R.string.check_network_connection_message,
                        Toast.LENGTH_LONG).show();
                break;
            case ParseException.COMMAND_UNAVAILABLE:
                Toast.makeText(
                        ChangePasswordActivity.this,
                        R.string.network_unstable_message,
                        Toast.LENGTH_LONG).show();
                break;
            case ParseException.OBJECT_NOT_FOUND:
                // login failed = password not correct
                Toast.makeText(
                        ChangePasswordActivity.this,
                        R.string.current_password_incorrect_message,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                // Unknown error
                Toast.makeText(
                        ChangePasswordActivity.this,
                        R.string.unknown_error_message,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Valid only when both the old and new passwords have at least 8 characters and the
     * confirmation exactly equals the new password, case included. For example, a 7-character new
     * password fails with the too-short toast before the match check runs. Each failure shows its
     * own toast and returns false.
     */
    private boolean isNewPasswordValid() {
        String oldPassword = mOldPasswordField.getText().toString();
        String newPassword = mNewPasswordField.getText().toString();
        String newPasswordConfirm = mNewPasswordConfirmField.getText().toString();

        boolean isValid = false;
        if (oldPassword.length() < 8 ||
                newPassword.length() < 8) {

            Toast.makeText(
                    this,
                    R.string.password_too_short,
                    Toast.LENGTH_LONG).show();
        } else {
            if (!newPassword.equals(newPasswordConfirm)) {
                Toast.makeText(
                        this,
                        R.string.password_reenter_not_match_message,
                        Toast.LENGTH_LONG).show();
            } else {
                isValid = true;
            }
        }
        return isValid;
    }
}
