/*
 * Robolectric tests that drive the login, registration, reset-password and settings screens
 * against a real backend through the helpers of BackendTest. Each test fills fields, clicks
 * buttons or menu items, and then checks the latest toast, the next started activity, or the
 * stored user and installation. Asynchronous results are awaited with waitFor or nextStarted.
 * Tests that must send nothing check that no dialog was ever shown, because every screen opens its
 * progress dialog just before a request.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthTest extends BackendTest {

    /**
     * Resolves a string resource so assertions compare against the exact toast text shown.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Signs a user in through the login screen and returns the screen it goes on to. */
    private static String signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The spaces around the email check that the login screen trims the address before using
        // it.
        type(login, R.id.emailField, " " + email + " ");
        type(login, R.id.passwordField, password);
        login.findViewById(R.id.loginButton).performClick();
        // Returns the class name of the activity the login screen started, which shows how it
        // routed the user.
        return nextStarted(login).getComponent().getClassName();
    }

    @Test
    public void signInRoutesByProfileAndStoresUserOnInstallation() throws Exception {
        // The user gets names, a phone number and an uploaded avatar, so the profile is complete
        // and login goes straight to MainActivity.
        ParseUser user = signUp("Ada", "Lovelace", "+41791234567");
        ParseFile avatar = new ParseFile("avatar.jpg", new byte[]{1, 2, 3});
        avatar.save();
        user.put("avatar", avatar);
        user.save();
        ParseUser.logOut();

        assertEquals(MainActivity.class.getName(), signIn(user.getEmail(), PASSWORD));
        // Login must also store the user's objectId on the installation.
        assertEquals(user.getObjectId(), ParseInstallation.getCurrentInstallation().getString("userId"));

        // Removing only the phone number routes the next login to SetPhoneNumberActivity.
        user.remove("phoneNumber");
        user.save();
        ParseUser.logOut();
        assertEquals(SetPhoneNumberActivity.class.getName(), signIn(user.getEmail(), PASSWORD));

        // Names and phone number without a photo still make an incomplete profile.
        ParseUser noPhoto = signUp("Ada", "Lovelace", "+41791234567");
        ParseUser.logOut();
        assertEquals(ProfileActivity.class.getName(), signIn(noPhoto.getEmail(), PASSWORD));
    }

    @Test
    public void signInRulesAndWrongPassword() throws Exception {
        // Each row is email, password and expected toast. Each row fails one rule, checked in the
        // login screen's order: empty input, format, then length, where "1234567" is one character
        // short of 8.
        String[][] cases = {
                {"", PASSWORD, text(R.string.auth_empty_input_message)},
                {"ada@example.com", "", text(R.string.auth_empty_input_message)},
                {"ada@example", PASSWORD, text(R.string.email_format_incorrect)},
                {"ada@example.com", "1234567", text(R.string.password_too_short)},
        };
        for (String[] c : cases) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            type(login, R.id.emailField, c[0]);
            type(login, R.id.passwordField, c[1]);
            login.findViewById(R.id.loginButton).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // No progress dialog means the request was never sent.
            assertNull("nothing is sent", ShadowDialog.getLatestDialog());
        }

        ParseUser user = signUp("Ada", "Lovelace", null);
        ParseUser.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.emailField, user.getEmail());
        type(login, R.id.passwordField, "wrong-password");
        login.findViewById(R.id.loginButton).performClick();
        // A wrong password shows the login failure toast and starts no activity.
        waitFor(() -> text(R.string.login_fail_message).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Builds the registration screen with the email passed as an extra, types both passwords and
     * presses the sign-up menu item.
     */
    private static RegistrationActivity registration(String email, String password, String confirm) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class)
                .putExtra("email", email);
        RegistrationActivity activity =
                Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        // Confirms that the extra prefilled the email field.
        assertEquals(email, ((EditText) activity.findViewById(R.id.emailField)).getText().toString());
        type(activity, R.id.passwordField, password);
        type(activity, R.id.confirmPasswordField, confirm);
        shadowOf(activity).clickMenuItem(R.id.action_signup_button);
        return activity;
    }

    @Test
    public void signUpCreatesUserAndGoesToProfile() throws Exception {
        String email = newEmail();
        RegistrationActivity activity = registration(email, PASSWORD, PASSWORD);
        Intent next = nextStarted(activity);

        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(email, user.getUsername());
        assertEquals(email, user.getEmail());
        // Sign-up must tie the new user to the installation, as login does.
        assertEquals(user.getObjectId(), ParseInstallation.getCurrentInstallation().getString("userId"));

        ParseUser.logOut();
        // Signing up again with the same email must give the taken message.
        registration(email, PASSWORD, PASSWORD);
        waitFor(() -> text(R.string.username_taken_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signUpRules() {
        // Valid email and password isolate the confirmation rule. "ada@" then fails the format
        // rule, and "short" has 5 characters.
        registration("ada@example.com", PASSWORD, PASSWORD + "x");
        assertEquals(text(R.string.password_reenter_not_match_message), ShadowToast.getTextOfLatestToast());
        registration("ada@", PASSWORD, PASSWORD);
        assertEquals(text(R.string.email_format_incorrect), ShadowToast.getTextOfLatestToast());
        registration("ada@example.com", "short", "short");
        assertEquals(text(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        assertNull("nothing is sent", ShadowDialog.getLatestDialog());
    }

    @Test
    public void resetPasswordMailsALinkThatSetsANewPassword() throws Exception {
        ParseUser user = signUp("Ada", "Lovelace", null);
        ParseUser.logOut();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class)
                .putExtra("email", user.getEmail());
        ResetPasswordActivity activity =
                Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_reset_password);
        // The screen finishes only on success, so finishing shows the request went through.
        waitFor(activity::isFinishing);
        assertEquals(text(R.string.password_reset_request_sent_successfully_message),
                ShadowToast.getTextOfLatestToast());

        // A one-element array lets the lambda store the mail it found.
        JSONObject[] mail = new JSONObject[1];
        waitFor(() -> {
            try {
                return (mail[0] = lastOutboxMessage("mail", user.getEmail())) != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Group 1 is the link without its query and group 2 is the token, up to the next ampersand
        // or whitespace.
        Matcher link = Pattern.compile("(http\\S+)\\?token=([^&\\s]+)").matcher(mail[0].getString("text"));
        assertTrue(link.find());

        // What the reset page's form sends.
        HttpURLConnection connection = (HttpURLConnection) new URL(link.group(1)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The form body carries the new password and the mailed token.
            out.write(("new_password=newPassword9&token=" + link.group(2)).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        // Status 200 without this header counts as an accepted reset.
        assertNull(connection.getHeaderField("x-parse-page-param-error"));

        // The new password must work. This user has names but no avatar, so the profile is
        // incomplete and login routes to ProfileActivity.
        assertEquals(ProfileActivity.class.getName(), signIn(user.getEmail(), "newPassword9"));
    }

    @Test
    public void signOutClearsInstallationUserAndOpensLogin() throws Exception {
        signUp("Ada", "Lovelace", "+41791234567");
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // userId is set by hand so the test can see sign-out clear it.
        installation.put("userId", ParseUser.getCurrentUser().getObjectId());
        installation.save();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.signOutButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Sign-out waits for confirmation, so the positive button of the alert has to be pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent login = nextStarted(settings);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Masking keeps only these two flags, so the check needs both to be set and ignores any
        // others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertNull(ParseUser.getCurrentUser());
        assertNull(ParseInstallation.getCurrentInstallation().getString("userId"));
    }
}
