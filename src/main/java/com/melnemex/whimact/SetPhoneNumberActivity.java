/*
 * Lets the signed-in user enter a phone number and request a verification SMS for it. onCreate
 * fills in the country calling code from the SIM's country and fetches the Parse user in the
 * background. The shared fetch callback then either forwards to VerifyPhoneNumberActivity, when a
 * pending number exists, or shows the current number. Submitting, from the keyboard's Done key or
 * the verify menu item, runs a fixed chain: digits are extracted, isAbleToSendSms applies the
 * empty and wait-time checks, the number is built and validated, and a confirmation dialog is
 * shown. Only that dialog's positive button calls the sendVerificationSms cloud function.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class SetPhoneNumberActivity extends Activity {

    /**
     * Shown while a user fetch or the SMS request runs, and dismissed in their callbacks.
     */
    private ProgressBarDialog mProgressBarDialog;

    private EditText mCountryCodeField;
    private EditText mNationalNumberField;
    private LinearLayout mCurrentPhoneNumberWrapper;
    private TextView mCurrentPhoneNumberTextView;

    private InputMethodManager inputMethodManager;

    /**
     * libphonenumber's shared instance, used here for the region lookup, parsing, formatting and
     * validation.
     */
    private PhoneNumberUtil mPhoneUtil = PhoneNumberUtil.getInstance();

    /**
     * Starts as the cached Parse user and is replaced by each successfully fetched copy. The
     * wait-time checks and the displayed number all read its phoneNumber, pendingPhoneNumber and
     * lastVerificationDate fields.
     */
    private ParseUser mCurrentUser;

    /**
     * Shared by onCreate and by a failed SMS request. Both therefore refresh the screen through
     * updateCurrentPhoneNumber, even when the fetch itself fails.
     */
    private GetCallback<ParseUser> mFetchCurrentUserCallback = new GetCallback<ParseUser>() {
        @Override
        public void done(ParseUser user, ParseException e) {
            // On a fetch error the cached user is kept.
            if (e == null) {
                mCurrentUser = user;
            }
            updateCurrentPhoneNumber();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_phone_number);

        inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mCountryCodeField = (EditText) findViewById(R.id.phoneNumberCountryCodeField);
        mNationalNumberField = (EditText) findViewById(R.id.phoneNumberField);
        mCurrentPhoneNumberWrapper = (LinearLayout) findViewById(R.id.currentPhoneNumberWrapper);
        mCurrentPhoneNumberTextView = (TextView) findViewById(R.id.currentPhoneNumberTextView);

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // libphonenumber region codes are uppercase, so a SIM country of "us" becomes "US", which
        // getCountryCodeForRegion maps to 1 for the country field.
        String regionCodeFromSim = manager.getSimCountryIso().toUpperCase(Locale.ROOT);
        // With no SIM country, the country field keeps its layout default and focus is not moved.
        if (!regionCodeFromSim.isEmpty()) {
            int countryCode = mPhoneUtil.getCountryCodeForRegion(regionCodeFromSim);
            mCountryCodeField.setText(Integer.toString(countryCode));
            // Focus moves to the national number because the country part is already filled in.
            mNationalNumberField.requestFocus();
        }

        mNationalNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPhoneNumber();
                }
                // Returning false leaves the framework's default handling of the action in place
                // after submitting.
                return false;
            }
        });

        mCurrentUser  = ParseUser.getCurrentUser();
        // The callback dismisses the progress dialog shown below, through
        // updateCurrentPhoneNumber.
        mCurrentUser.fetchInBackground(mFetchCurrentUserCallback);

        mProgressBarDialog = new ProgressBarDialog(this);
        mProgressBarDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.set_phone_number, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean returnValue = true;

        switch (id) {
            // The verify menu item submits the same way as the keyboard's Done action.
            case R.id.action_verify:
                submitPhoneNumber();
                break;
            // Up simply finishes this activity, returning to whatever started it.
            case android.R.id.home:
                finish();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    private void updateCurrentPhoneNumber() {
        // hide up button if this is task root
        getActionBar().setDisplayHomeAsUpEnabled(!isTaskRoot());

        mProgressBarDialog.dismiss();

        // A non-empty pendingPhoneNumber means a code was already requested, so this screen closes
        // and the verification screen opens instead.
        String pendingNumber = mCurrentUser.getString("pendingPhoneNumber");
        if ((pendingNumber != null) && !pendingNumber.isEmpty()) {
            finish();
            navigateToActivityWithFadeInAndOut(VerifyPhoneNumberActivity.class);
        } else {
            try {
                String e164PhoneNumber = mCurrentUser.getString("phoneNumber");
                String internationalFormattedPhoneNumber = null;

                if ((e164PhoneNumber != null) && !e164PhoneNumber.isEmpty()) {
                    try {
                        // Parsing with an empty default region succeeds only when the stored value
                        // starts with "+" and the country code. Otherwise NumberParseException is
                        // ignored and the current-number row stays hidden. Example: "+16502530000"
                        // formats as "+1 650-253-0000".
                        Phonenumber.PhoneNumber phoneNumber = mPhoneUtil.parse(e164PhoneNumber, "");
                        internationalFormattedPhoneNumber = mPhoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    } catch (NumberParseException ignore) {
                    }
                }

                if ((internationalFormattedPhoneNumber != null) && !internationalFormattedPhoneNumber.isEmpty()) {
                    mCurrentPhoneNumberTextView.setText(internationalFormattedPhoneNumber);
                    mCurrentPhoneNumberWrapper.setVisibility(View.VISIBLE);
                } else {
                    mCurrentPhoneNumberTextView.setText("");
                    mCurrentPhoneNumberWrapper.setVisibility(View.GONE);
                }
            } catch (Exception ignore) {
            }
        }
    }

    private void submitPhoneNumber() {
        // Both fields are reduced to digits first, so "+1" and "(650) 253-0000" give "1" and
        // "6502530000".
        String countryCode = extractNumber(mCountryCodeField.getText().toString());
        String nationalNumber = extractNumber(mNationalNumberField.getText().toString());

        // The empty and wait-time checks run before parsing, so empty fields get their own message
        // rather than the generic invalid-number toast.
        if (isAbleToSendSms(countryCode, nationalNumber)) {
            try {
                Phonenumber.PhoneNumber phoneNumber = getPhoneNumber(countryCode, nationalNumber);

                if (isPhoneNumberValid(phoneNumber)) {
                    showConfirmDialog(phoneNumber);
                }
            } catch (NumberFormatException e) {
                // Too many digits for any phone number.
                Toast.makeText(this, R.string.verify_number_invalid_number, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns false and shows one toast in three cases: either field is empty, the entry equals
     * the verified number, or the user is inside a wait period measured from lastVerificationDate.
     * Only the first matching case's message is used.
     */
    private boolean isAbleToSendSms(String countryCode, String nationalNumber) {
        boolean returnValue = true;
        String errorMessage = null;

        // Built in the same "+digits" form as the stored number, so the equality check below is a
        // plain string match, e.g. "+1" + "6502530000" against "+16502530000".
        String newPhoneNumber = "+" + countryCode + nationalNumber;
        String oldPhoneNumber = mCurrentUser.getString("phoneNumber");
        Date lastVerificationDate = mCurrentUser.getDate("lastVerificationDate");

        if (!countryCode.isEmpty() && !nationalNumber.isEmpty()) {
            if ((oldPhoneNumber != null) && !oldPhoneNumber.isEmpty() &&
                    newPhoneNumber.equals(oldPhoneNumber)) {
                returnValue = false;
                errorMessage = getString(R.string.verify_error_already_verified);
            } else if (lastVerificationDate != null) {
                String pendingNumber = mCurrentUser.getString("pendingPhoneNumber");
                Date now = new Date();
                // Example: a code requested three minutes ago with a number pending gives 180000,
                // under 300000, so the user must wait. At ten minutes, with a number verified two
                // days ago, the pending check fails but the one-week check blocks.
                long timeDiff = (now.getTime() - lastVerificationDate.getTime());

                // 5 minutes while a verification is pending, 1 week after a number was verified
                if ((pendingNumber != null) && !pendingNumber.isEmpty() &&
                        timeDiff < 300000L) {
                    returnValue = false;
                    errorMessage = getString(R.string.verify_error_please_wait_5_minutes);
                } else if ((oldPhoneNumber != null) && !oldPhoneNumber.isEmpty() && (timeDiff < DateUtils.WEEK_IN_MILLIS)){
                    returnValue = false;
                    errorMessage = getString(R.string.verify_error_please_wait_1_week);
                }
            }
        } else {
            returnValue = false;
            errorMessage = getString(R.string.verify_error_country_code_national_number_empty);
        }

        // On refusal the national number is focused and selected and the keyboard is raised, so
        // the user can retype it directly.
        if (!returnValue) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            mNationalNumberField.requestFocus();
            mNationalNumberField.selectAll();
            inputMethodManager.showSoftInput(mNationalNumberField, inputMethodManager.SHOW_IMPLICIT);
        }

        return returnValue;
    }

    /**
     * Integer.parseInt and Long.parseLong throw NumberFormatException for digit strings too long
     * for int or long, and submitPhoneNumber turns that into the invalid-number toast. Leading
     * zeros are dropped, so "0791234567" becomes 791234567.
     */
    private Phonenumber.PhoneNumber getPhoneNumber(String countryCode, String nationalNumber) {
        Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();

        phoneNumber.setCountryCode(Integer.parseInt(countryCode));
        phoneNumber.setNationalNumber(Long.parseLong(nationalNumber));

        return phoneNumber;
    }

    private String extractNumber(String str) {
        // Removes every run of non-digit characters, so an input without digits becomes the empty
        // string.
        return str.replaceAll("[^\\d]+", "");
    }

    private void showConfirmDialog(final Phonenumber.PhoneNumber phoneNumber) {
        // Example: country code 1 with national number 6502530000 appears as "+1 650-253-0000" in
        // the message.
        String formattedPhoneNumber = mPhoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.verify_number_confirm_title);

        // The token is replaced with String.replace, so the resource text needs no format
        // specifiers.
        String message = getString(R.string.verify_number_confirm_message)
                .replace("%%FORMATTED_PHONE_NUMBER%%", formattedPhoneNumber);

        builder.setMessage(message);
        // Cancel closes the dialog and reselects the national number so it can be corrected.
        builder.setNegativeButton(R.string.verify_number_confirm_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mNationalNumberField.selectAll();
                inputMethodManager.showSoftInput(mNationalNumberField, inputMethodManager.SHOW_IMPLICIT);
            }
        });
        builder.setPositiveButton(R.string.verify_number_confirm_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Only this button sends the request; the number object has already passed
                // isPhoneNumberValid.
                sendVerificationSms(phoneNumber);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void sendVerificationSms(Phonenumber.PhoneNumber phoneNumber) {
        mProgressBarDialog.show();

        HashMap<String, String> params = new HashMap<String, String>();
        // Rebuilt from the parsed parts, so any leading zero removed by Long.parseLong is absent
        // from the number sent.
        String formattedPhoneNumber =
                "+" + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
        params.put("phoneNumber", formattedPhoneNumber);

        ParseCloud.callFunctionInBackground("sendVerificationSms", params, new FunctionCallback<String>() {
            @Override
            public void done(String s, ParseException e) {
                // The exception is passed as the throwable argument; on success it is null and
                // only the message is logged.
                Log.i("sendVerificationSms", "verification SMS requested", e);
                mProgressBarDialog.dismiss();

                if (e != null) {
                    // If there is an error toast it
                    mCurrentUser.fetchInBackground(mFetchCurrentUserCallback);
                    Toast.makeText(SetPhoneNumberActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    SharedPreferences sharedPref =
                            getSharedPreferences("whimactSharedPref", Context.MODE_PRIVATE);

                    Date now = new Date();

                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The request time in milliseconds is kept in the app-private preference file
                    // under "lastVerifyTime".
                    editor.putLong("lastVerifyTime", now.getTime());
                    editor.apply();

                    // This activity is not finished here, so unless it was the task root it stays
                    // beneath the verification screen.
                    navigateToActivityWithFadeInAndOut(VerifyPhoneNumberActivity.class);
                }
            }
        });

    }

    private void navigateToActivityWithFadeInAndOut(Class targetActivityClass) {
        Intent intent = new Intent(this, targetActivityClass);

        // When this activity is the task root, the target replaces the whole task and becomes its
        // new root. Otherwise it is pushed on top of the existing stack.
        if (isTaskRoot()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(intent);
        // Replaces the default transition with a cross-fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private boolean isPhoneNumberValid(Phonenumber.PhoneNumber phoneNumber) {
        boolean isValid = true;

        // isValidNumber checks the number against libphonenumber's metadata for that country code,
        // such as allowed lengths and prefixes, not just its digit count.
        if (!mPhoneUtil.isValidNumber(phoneNumber)) {
            isValid = false;
            Toast.makeText(this, R.string.verify_number_invalid_number, Toast.LENGTH_SHORT).show();
            mNationalNumberField.requestFocus();
            mNationalNumberField.selectAll();
            inputMethodManager.showSoftInput(mNationalNumberField, inputMethodManager.SHOW_IMPLICIT);
        }
        return isValid;
    }
}
