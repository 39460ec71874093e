/*
 * Drives the phone-number screens end to end against the backend: setting a number, reading the
 * texted code from the server's SMS outbox, verifying it, resending it, letting it expire, and the
 * rules that refuse a number. The helpers build on each other: openSetPhoneNumber gives a Swiss
 * SIM, submit fills the national number and taps verify, and sendCode chains both through the
 * confirmation dialog. Each test starts from a user made by signUp. The server-side fields are
 * checked on a fetched user or a fresh query, not on the cached one.
 */
package com.melnemex.whimact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneTest extends BackendTest {
    /**
     * The E.164 form of the national number the tests type: country code 41, then "079 123 45 67"
     * without its leading 0, gives +41791234567.
     */
    private static final String NUMBER = "+41791234567";

    /** Opens SetPhoneNumberActivity on a phone whose SIM is Swiss and waits for the user fetch. */
    private static SetPhoneNumberActivity openSetPhoneNumber() {
        Context app = RuntimeEnvironment.getApplication();
        // The SIM country "ch" is what makes the screen prefill the country code field with "41",
        // as sendCode asserts.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ch");
        SetPhoneNumberActivity activity = Robolectric.buildActivity(SetPhoneNumberActivity.class).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private static void submit(SetPhoneNumberActivity activity, String nationalNumber) {
        ((EditText) activity.findViewById(R.id.phoneNumberField)).setText(nationalNumber);
        shadowOf(activity).clickMenuItem(R.id.action_verify);
    }

    private static String lastCode(String number) throws Exception {
        JSONObject sms = lastOutboxMessage("sms", number);
        // The word boundaries take only a standalone run of six digits, so a longer digit run in
        // the text, such as a phone number, cannot yield a match.
        Matcher code = Pattern.compile("\\b(\\d{6})\\b").matcher(sms.getString("text"));
        // find must succeed before group can be read; a text without a code fails here rather than
        // with an IllegalStateException.
        assertTrue(code.find());
        return code.group(1);
    }

    /** Sets the number on a fresh user through the app and returns the verification screen. */
    private static VerifyPhoneNumberActivity sendCode() throws Exception {
        signUp("Ada", "Lovelace", null);
        SetPhoneNumberActivity activity = openSetPhoneNumber();
        assertEquals("41", ((EditText) activity.findViewById(R.id.phoneNumberCountryCodeField)).getText().toString());

        // Typed with spaces and the trunk 0, as a user would; the next check shows the screen
        // turns it into "+41 79 123 45 67".
        submit(activity, "079 123 45 67");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("+41 79 123 45 67"));
        // Only confirming the dialog sends the code and moves on; before this click nothing has
        // been texted.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = nextStarted(activity);
        assertEquals(VerifyPhoneNumberActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(VerifyPhoneNumberActivity.class, next).setup().get();
    }

    @Test
    public void setPhoneNumberTextsACodeThatStaysOnTheServer() throws Exception {
        sendCode();
        assertTrue(lastCode(NUMBER).matches("\\d{6}"));

        ParseUser user = ParseUser.getCurrentUser();
        // Reloads the user from the server so the asserts see the stored fields, not what the
        // phone cached.
        user.fetch();
        assertEquals(NUMBER, user.getString("pendingPhoneNumber"));
        // lastVerificationDate must fall within the last 60 000 ms, which ties it to this send and
        // not to an earlier one.
        assertTrue(user.getDate("lastVerificationDate").getTime() > System.currentTimeMillis() - 60000);
        assertNull("the code is not readable", user.get("registrationCode"));
    }

    private static void enterCode(VerifyPhoneNumberActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.verificationCodeField)).setText(code);
        activity.findViewById(R.id.submitVerificationCodeButton).performClick();
    }

    @Test
    public void verifyCodeAfterAWrongOneAndAResend() throws Exception {
        VerifyPhoneNumberActivity activity = sendCode();
        // Verification opens with its own progress dialog; reading the countdown before it closes
        // would race it.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        TextView expiration = activity.findViewById(R.id.expirationTextView);
        // The countdown starts at five minutes. Accepting 04:ss as well as 05:ss allows for a tick
        // before the text is read.
        assertTrue(expiration.getText().toString(), expiration.getText().toString().matches(".*0[45]:\\d\\d"));
        assertFalse(activity.findViewById(R.id.resendButton).isEnabled());

        String first = lastCode(NUMBER);
        String firstSentAt = lastOutboxMessage("sms", NUMBER).getString("sentAt");
        // A code that is surely wrong: 000000, or 111111 in the rare case the real code is 000000.
        enterCode(activity, first.equals("000000") ? "111111" : "000000");
        // The check goes to the server, so the toast is waited for, not asserted at once.
        waitFor(() -> "The verification code is not correct.".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.resendButton).performClick();
        // The resend is done only once the outbox's latest SMS for the number has a sentAt
        // different from the first one. Without that check, lastCode could still read the old
        // code.
        waitFor(() -> {
            try {
                return !firstSentAt.equals(lastOutboxMessage("sms", NUMBER).getString("sentAt"))
                        && !ShadowDialog.getLatestDialog().isShowing();
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so JSON and network errors are
                // rethrown unchecked and still fail the test.
                throw new RuntimeException(e);
            }
        });
        enterCode(activity, lastCode(NUMBER));
        Intent next = nextStarted(activity);
        assertEquals(AddFollowingsByContactActivity.class.getName(), next.getComponent().getClassName());

        ParseUser user = ParseUser.getCurrentUser();
        user.fetch();
        assertEquals(NUMBER, user.getString("phoneNumber"));
        // After verification the pending number is cleared to an empty string, not removed, which
        // is why equality with "" is asserted.
        assertEquals("", user.getString("pendingPhoneNumber"));
    }

    @Test
    public void expiredCountdownLetsTheNumberBeEdited() throws Exception {
        VerifyPhoneNumberActivity activity = sendCode();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Moves the main looper's clock past the five-minute countdown, so the expiry runs without
        // real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(activity.getString(R.string.phone_number_verification_code_expired),
                ((TextView) activity.findViewById(R.id.expirationTextView)).getText().toString());
        assertTrue(activity.findViewById(R.id.editButton).isEnabled());
        assertFalse(activity.findViewById(R.id.submitVerificationCodeButton).isEnabled());

        activity.findViewById(R.id.editButton).performClick();
        assertEquals(SetPhoneNumberActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ParseUser stored = ParseUser.getCurrentUser();
        // Edit clears the pending number on the server asynchronously, so the user is re-queried
        // by objectId until the field reads "".
        waitFor(() -> {
            try {
                return "".equals(ParseUser.getQuery().get(stored.getObjectId()).getString("pendingPhoneNumber"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void setPhoneNumberRules() throws Exception {
        // The user starts with NUMBER already verified, which the later submits run into.
        ParseUser user = signUp("Ada", "Lovelace", NUMBER);
        SetPhoneNumberActivity activity = openSetPhoneNumber();
        assertEquals("+41 79 123 45 67",
                ((TextView) activity.findViewById(R.id.currentPhoneNumberTextView)).getText().toString());
        // Offline, the screen shows the user cached on the phone.
        ParseTestReset.failRequestsTo("/classes/_User/");
        SetPhoneNumberActivity offline = openSetPhoneNumber();
        assertEquals("+41 79 123 45 67",
                ((TextView) offline.findViewById(R.id.currentPhoneNumberTextView)).getText().toString());
        ParseTestReset.failRequestsTo(null);

        // An empty national number is refused on the phone with a toast before any dialog.
        submit(activity, "");
        assertEquals(activity.getString(R.string.verify_error_country_code_national_number_empty),
                ShadowToast.getTextOfLatestToast());
        // The same number as NUMBER without the trunk 0, so it counts as the number already
        // verified.
        submit(activity, "791234567");
        assertEquals(activity.getString(R.string.verify_error_already_verified), ShadowToast.getTextOfLatestToast());

        // 24 * 3600 * 1000 = 86 400 000 ms, one day back. A different number submitted one day
        // after a verification gets the one-week message.
        user.put("lastVerificationDate", new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        user.save();
        // Reopened so the screen reloads the user just saved rather than keeping the old one.
        activity = openSetPhoneNumber();
        submit(activity, "791234568");
        assertEquals(activity.getString(R.string.verify_error_please_wait_1_week), ShadowToast.getTextOfLatestToast());

        user.remove("phoneNumber");
        user.put("pendingPhoneNumber", "+41791234568");
        // A pending number texted 60 s ago, with no verified number, puts the user in the middle
        // of a verification.
        user.put("lastVerificationDate", new Date(System.currentTimeMillis() - 60 * 1000L));
        user.save();
        activity = openSetPhoneNumber();
        // A pending number sends the screen on to verification.
        assertEquals(VerifyPhoneNumberActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A third number during that pending verification is refused with the five-minute wait.
        submit(activity, "791234569");
        assertEquals(activity.getString(R.string.verify_error_please_wait_5_minutes),
                ShadowToast.getTextOfLatestToast());

        user.remove("pendingPhoneNumber");
        user.remove("lastVerificationDate");
        user.save();
        activity = openSetPhoneNumber();
        // With no history left, only the number's own validity is checked; "12" is too short to be
        // a Swiss number. No confirmation dialog is shown for it.
        submit(activity, "12");
        assertEquals(activity.getString(R.string.verify_number_invalid_number), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
