/*
 * Lets the signed-in Parse user view and change the "status" field on their user record. onCreate
 * reads the current user once and prefills the text field. The action bar's save item calls
 * saveStatus, which writes the field and saves it in the background while a progress dialog is
 * shown. The activity closes only after a successful save or when the up arrow is tapped, so a
 * failed save leaves the edited text in place for another try.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class EditStatusActivity extends Activity {

    private EditText mStatusField;
    private ProgressBarDialog mProgressBarDialog;
    private ParseUser mCurrentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_status);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Assumes a user is signed in. The same ParseUser instance is used later by saveStatus, so
        // the put there changes this object.
        mCurrentUser = ParseUser.getCurrentUser();
        String status = mCurrentUser.getString("status");

        mStatusField = (EditText) findViewById(R.id.statusTextField);

        // A null or empty status leaves the field as the layout defines it.
        if (status != null && !status.isEmpty())
            mStatusField.setText(status);

        mProgressBarDialog = new ProgressBarDialog(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_status, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            case R.id.action_save:
                saveStatus();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    private void saveStatus() {

        String newStatus = mStatusField.getText().toString();

        // An empty entry is refused with a short toast and nothing is sent, so a status can be
        // changed here but not cleared.
        if (newStatus.isEmpty()) {
            Toast.makeText(this, R.string.edit_status_empty_message, Toast.LENGTH_SHORT).show();
        } else {
            mProgressBarDialog.show();

            mCurrentUser.put("status", newStatus);
            mCurrentUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // The dialog is dismissed before any branch runs, so it never stays up after
                    // the save ends, whether the save failed or not.
                    mProgressBarDialog.dismiss();
                    if (e != null) {

                        // Connection failure and timeout share one network message. Any other code
                        // falls through to the generic error.
                        switch (e.getCode()) {
                            case ParseException.CONNECTION_FAILED:
                            case ParseException.TIMEOUT:
                                Toast.makeText(EditStatusActivity.this, R.string.check_network_connection_message, Toast.LENGTH_LONG)
                                        .show();
                                break;
                            case ParseException.COMMAND_UNAVAILABLE:
                                Toast.makeText(EditStatusActivity.this, R.string.network_unstable_message, Toast.LENGTH_LONG)
                                        .show();
                                break;
                            default:
                                Toast.makeText(EditStatusActivity.this, R.string.unknown_error_message, Toast.LENGTH_LONG)
                                        .show();
                                break;
                        }
                    } else {
                        Toast.makeText(EditStatusActivity.this, R.string.edit_status_success_message, Toast.LENGTH_LONG)
                                .show();
                        finish();
                    }
                }
            });
        }
    }
}
