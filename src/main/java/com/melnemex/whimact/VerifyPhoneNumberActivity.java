/*
 * Drives the second step of phone verification: the user types a six-digit code that is sent to a
 * Parse cloud function, or, once the code's five-minute window has lapsed, asks for a new SMS or
 * goes back to change the number. The time a code was last sent is kept in shared preferences
 * under "lastVerifyTime", and checkVerificationExpiration compares it with the clock to decide
 * whether the countdown runs and which controls are enabled. onCreate and resendVerificationCode
 * both refresh the current user in the background through one shared callback, which reruns that
 * check and closes the progress dialog. onResume reruns the check too, and onStop cancels the
 * timer.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class VerifyPhoneNumberActivity extends Activity {

    /**
     * Length of the window after a code is sent, 300,000 ms; both the expiry check and the timer
     * length derive from it.
     */
    private final static int EXPIRATION_IN_MILLIS = 5 * 60 * 1000;

    /**
     * Template text from resources holding the placeholder %%REMAINING_TIME%%, which each tick
     * replaces with the formatted remaining time.
     */
    private String CODE_WILL_EXPIRE_IN;

    private ProgressBarDialog mProgressBarDialog;

    private ParseUser mCurrentUser;

    /**
     * Shared by the initial load and the resend path, so both end by re-evaluating expiry and
     * dismissing the progress dialog.
     */
    private GetCallback<ParseUser> mFetchCurrentUserCallback;

    /**
     * Formats a millisecond count as minutes and seconds; this reads correctly only for spans
     * under an hour, which holds because the window is five minutes.
     */
    private final SimpleDateFormat mRemainingTimeFormatter = new SimpleDateFormat("mm:ss");

    private CountDownTimer mCountDownTimer;

    private TextView mExpirationTextView;
    private EditText mVerificationCodeField;

    private Button mSubmitButton;
    private Button mResendButton;
    private Button mEditButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_phone_number);

        CODE_WILL_EXPIRE_IN = getString(R.string.phone_number_verification_code_will_expire_in);

        // The remaining time is a duration, so format it without a local time zone offset
        mRemainingTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        mProgressBarDialog = new ProgressBarDialog(this);

        mExpirationTextView = (TextView) findViewById(R.id.expirationTextView);
        mVerificationCodeField = (EditText) findViewById(R.id.verificationCodeField);
        mSubmitButton = (Button) findViewById(R.id.submitVerificationCodeButton);
        mResendButton = (Button) findViewById(R.id.resendButton);
        mEditButton = (Button) findViewById(R.id.editButton);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitVerificationNumber();
            }
        });

        mResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendVerificationCode();
            }
        });

        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The pending number is cleared and saved eventually, so the save can wait for
                // connectivity while the user moves on at once.
                mCurrentUser.put("pendingPhoneNumber", "");
                mCurrentUser.saveEventually();

                navigateToActivity(SetPhoneNumberActivity.class);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        mVerificationCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the keyboard's Done action submits; other actions return false so their
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitVerificationNumber();
                    return true;
                }
                return false;
            }

        });

        mFetchCurrentUserCallback = new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser currentUser, com.parse.ParseException e) {
                // On a fetch error the previously cached user is kept, and the expiry check and
                // dialog dismissal still happen, so the screen is not left behind the progress
                // dialog.
                if (e == null) {
                    mCurrentUser = currentUser;
                }
                checkVerificationExpiration();
                getActionBar().setDisplayHomeAsUpEnabled(!isTaskRoot());
                mProgressBarDialog.dismiss();
            }
        };

        // The cached user is assigned straight away, so the edit button has a user object even
        // before the fetch returns.
        mCurrentUser = ParseUser.getCurrentUser();
        mCurrentUser.fetchInBackground(mFetchCurrentUserCallback);

        mProgressBarDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkVerificationExpiration();
    }

    private void checkVerificationExpiration() {
        SharedPreferences sharedPref = getSharedPreferences(
                "whimactSharedPref", Context.MODE_PRIVATE);

        // A missing key yields 0, which makes diff equal the whole epoch time, so no countdown
        // starts and the controls keep their layout state.
        long lastVerifyTime = sharedPref.getLong("lastVerifyTime", 0);

        Date now = new Date();
        long diff = now.getTime() - lastVerifyTime;

        // Example: a code sent 90,000 ms ago gives diff 90,000, under 300,000, so editing and
        // resending are disabled, submission is allowed and a 210,000 ms countdown starts.
        if (diff < EXPIRATION_IN_MILLIS) {

            mEditButton.setEnabled(false);
            mResendButton.setEnabled(false);
            mSubmitButton.setEnabled(true);
            mVerificationCodeField.setEnabled(true);

            // A running countdown is replaced, not left ticking beside the new one.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = getCountDownTimer(diff);
            mCountDownTimer.start();
        }
    }

    private CountDownTimer getCountDownTimer(final long currentTimeDiff) {
        // Counts down the rest of the window, ticking each second. With currentTimeDiff 90,000 the
        // first tick gets about 210,000 ms, formatted in UTC as 03:30.
        return new CountDownTimer(EXPIRATION_IN_MILLIS - currentTimeDiff, 1000) {
            @Override
            public void onTick(long remainingInMillis) {
                Date remainingTime = new Date(remainingInMillis);
                final String formattedRemainingTime = mRemainingTimeFormatter.format(remainingTime);
                mExpirationTextView.setText(CODE_WILL_EXPIRE_IN.replace("%%REMAINING_TIME%%", formattedRemainingTime));
            }

            @Override
            public void onFinish() {
                // Cleared so onStop and the next expiry check see no live timer.
                mCountDownTimer = null;

                mExpirationTextView.setText(R.string.phone_number_verification_code_expired);

                // Once expired, the code can no longer be submitted; the user must resend or edit
                // the number.
                mEditButton.setEnabled(true);
                mResendButton.setEnabled(true);
                mSubmitButton.setEnabled(false);
                mVerificationCodeField.setEnabled(false);
            }
        };
    }

    @Override
    protected void onStop() {
        // Stopping the timer while hidden avoids updating views off screen; onResume rebuilds it
        // from the stored send time, so the remaining time stays accurate.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is shown only when this activity is not the task root, and it simply closes
                // this screen.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitVerificationNumber() {
        final String verificationCode = mVerificationCodeField.getText().toString();

        // TODO- doesn't actually verify if this is a real number.
        // Do we need to?
        boolean verificationCodeFormatIsOK = verificationCode.matches("\\d{6}");

        // Only strings of exactly six digits pass; anything else shows a hint and makes no network
        // call.
        if (!verificationCodeFormatIsOK) {
            Toast.makeText(VerifyPhoneNumberActivity.this,
                    "The verification code is a 6-digit number",
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            mProgressBarDialog.show();

            Map<String, String> params = new HashMap<String, String>();
            params.put("verificationCode", verificationCode);

            ParseCloud.callFunctionInBackground("verifyPhoneNumber", params, new FunctionCallback<String>() {
                @Override
                public void done(String verificationCode, ParseException e) {

                    mProgressBarDialog.dismiss();

                    // The server's error message is shown as it comes; the dialog was already
                    // dismissed above.
                    if (e != null) {
                        Toast toast = Toast.makeText(VerifyPhoneNumberActivity.this,
                                e.getMessage(),
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                    } else {
                        // Success is signalled only by the absence of an exception; the returned
                        // string is not read.
                        navigateToActivity(AddFollowingsByContactActivity.class);
                    }
                }
            });
        }
    }

    private void navigateToActivity(Class targetActivityClass) {
        Intent intent = new Intent(VerifyPhoneNumberActivity.this, targetActivityClass);
        // Together these flags start the target as the root of a fresh task, so Back cannot return
        // to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void resendVerificationCode() {

        mProgressBarDialog.show();

        // The cloud function is called with an empty parameter map.
        Map<String, String> params = new HashMap<String, String>();

        ParseCloud.callFunctionInBackground("sendVerificationSms", params, new FunctionCallback<String>() {
            @Override
            public void done(String verificationCode, ParseException e) {

                Log.i("sendVerificationSms", verificationCode, e);

                if (e == null) {
                    SharedPreferences sharedPref = getSharedPreferences(
                            "whimactSharedPref", Context.MODE_PRIVATE);

                    Date now = new Date();
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Recording the send time here starts a new five-minute window, which the
                    // refetch below picks up through checkVerificationExpiration.
                    editor.putLong("lastVerifyTime", now.getTime());
                    editor.commit();
                } else {
                    // On success the dialog stays open until the refetch callback dismisses it.
                    mProgressBarDialog.dismiss();

                    Toast toast = Toast.makeText(VerifyPhoneNumberActivity.this,
                            e.getMessage(),
                            Toast.LENGTH_LONG
                    );
                    toast.show();
                }

                // Runs on both outcomes, so expiry is rechecked and the dialog closed after every
                // resend attempt.
                mCurrentUser.fetchInBackground(mFetchCurrentUserCallback);
            }
        });
    }

}
