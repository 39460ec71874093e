/*
 * Settings screen whose text links each open another screen on top of it, and whose sign-out
 * button ends the Parse session. Each link starts its target with a plain intent, so Back returns
 * here. Signing out asks for confirmation, removes the installation's "userId" entry and saves it
 * in the background. Only in that save callback does it log out and start LoginActivity as a fresh
 * task.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        TextView profileTextView = (TextView) findViewById(R.id.profileTextLink);
        final TextView changePhoneNumberTextView = (TextView) findViewById(R.id.changePhoneNumberTextLink);
        TextView editStatusTextView = (TextView) findViewById(R.id.editStatusTextLink);
        TextView importContactsTextView = (TextView) findViewById(R.id.followUserByPhoneNumberTextLink);
        TextView findFriendsTextView = (TextView) findViewById(R.id.followUserBySearchTextLink);
        TextView termsAndConditionsTextView = (TextView) findViewById(R.id.termsAndConditionsTextLink);
        TextView privacyPolicyTextView = (TextView) findViewById(R.id.privacyPolicyTextLink);
        Button signOutButton = (Button) findViewById(R.id.signOutButton);

        // Each link handler below differs only in the target class passed to navigateToActivity.
        profileTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToActivity(ProfileActivity.class);
            }
        });

        changePhoneNumberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToActivity(SetPhoneNumberActivity.class);
            }
        });

        editStatusTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToActivity(EditStatusActivity.class);
            }
        });

        importContactsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToActivity(AddFollowingsByContactActivity.class);
            }
        });

        findFriendsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToActivity(AddFollowingsBySearchActivity.class);
            }
        });

        termsAndConditionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToActivity(TermsAndConditionsActivity.class);
            }
        });

        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToActivity(PrivacyPolicyActivity.class);
            }
        });

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });

        // The Up arrow is always shown here; onOptionsItemSelected handles it by finishing.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Nothing changes until the user confirms; cancel passes a null listener, which just closes
     * the dialog.
     */
    private void signOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.logout_dialog_message))
                .setTitle(getString(R.string.logout_dialog_title))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // A new progress dialog is created for each confirmation and is dismissed
                        // in the save callback before navigating.
                        final ProgressBarDialog progressBarDialog = new ProgressBarDialog(SettingsActivity.this);
                        progressBarDialog.show();

                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                        // The installation's "userId" key is removed, and the change is saved
                        // before logout runs.
                        installation.remove("userId");
                        installation.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // Runs whatever e holds, so a failed save still dismisses the
                                // dialog and signs the user out.
                                progressBarDialog.dismiss();
                                // Logging out before starting LoginActivity means the login screen
                                // opens with no current user.
                                ParseUser.logOut();
                                // NEW_TASK with CLEAR_TASK removes every existing activity, so
                                // Back cannot return into the signed-out session.
                                Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        });
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * No flags are added, so the target goes on top of this activity and Back returns here.
     */
    private void navigateToActivity(Class targetActivityClass) {
        Intent intent = new Intent(this, targetActivityClass);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean returnValue = true;

        switch (id) {
            // Up finishes this screen instead of navigating to a declared parent, returning to
            // whichever screen opened settings.
            case android.R.id.home:
                finish();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }
}
