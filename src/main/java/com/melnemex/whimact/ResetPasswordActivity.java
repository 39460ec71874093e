/*
 * Validates the email locally, then requests a password reset through Parse while the modal
 * spinner is up. Only success shows a confirmation and closes the screen. Failures keep it open
 * with a message so the user can retry.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

/**
 * Asks the backend to mail a password reset link to the given address, then closes.
 */
public class ResetPasswordActivity extends Activity {

    private EditText mEmailField;
    private ProgressBarDialog mProgressBarDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        mEmailField = (EditText) findViewById(R.id.emailField);
        mProgressBarDialog = new ProgressBarDialog(this);

        // Prefilled from the "email" extra, as on the registration screen.
        mEmailField.setText(getIntent().getStringExtra("email"));

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reset_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_reset_password:
                resetPassword();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void resetPassword() {
        String email = mEmailField.getText().toString().trim();

        // An empty field and a malformed address get separate messages, and neither sends a
        // request.
        if (email.isEmpty()) {
            Toast.makeText(this, R.string.empty_email_message, Toast.LENGTH_LONG).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, R.string.email_format_incorrect, Toast.LENGTH_LONG).show();
        } else {
            mProgressBarDialog.show();
            ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                @Override
                public void done(ParseException e) {
                    // The dialog is closed before any branch, so every outcome leaves the screen
                    // usable.
                    mProgressBarDialog.dismiss();
                    if (e == null) {
                        Toast.makeText(ResetPasswordActivity.this,
                                R.string.password_reset_request_sent_successfully_message,
                                Toast.LENGTH_LONG).show();
                        finish();
                    } else if (e.getCode() == ParseException.CONNECTION_FAILED
                            || e.getCode() == ParseException.TIMEOUT) {
                        Toast.makeText(ResetPasswordActivity.this,
                                R.string.check_network_connection_message, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ResetPasswordActivity.this,
                                R.string.unknown_error_message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
