/*
 * Tests the profile screens against the backend: picking an avatar from the gallery or the camera,
 * saving names, editing the status, and changing the password. Photos are generated PNGs fed
 * through a registered content stream or written to the camera's output file. A test media-store
 * provider answers the orientation query. Results are checked on the server: the stored names, the
 * uploaded avatar's decoded size, the status, and that the new password logs in.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.parse.ParseFile;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends BackendTest {

    /** The phone's media store: the picked photo is stored unrotated. */
    public static class MediaStoreOrientation extends QueryProvider {
        /**
         * Static because Robolectric creates the provider instance, so the test can only reach the
         * cursor it handed out through this field.
         */
        static MatrixCursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            last = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.ORIENTATION});
            // Orientation 0 means no rotation, so the avatar's size depends only on how the picked
            // image is resized.
            last.addRow(new Object[]{0});
            return last;
        }
    }

    /**
     * Builds a solid-colour PNG of the given size. PNG is lossless, so the quality argument of 100
     * has no effect on the bytes.
     */
    private static byte[] image(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Taps the photo and picks the given choice of profile_pic_choices; returns the request. */
    private static Intent choosePhoto(ProfileActivity activity, int choice) {
        activity.findViewById(R.id.profilePic).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The choice index follows the tests' own checks: 0 opens ACTION_IMAGE_CAPTURE and 1 opens
        // ACTION_PICK.
        shadowOf(dialog).clickOnItem(choice);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void completeProfileWithGalleryPhotoThenSetPhoneNumber() throws Exception {
        signUp(null, null, null);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        Intent pick = choosePhoto(activity, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The activity reads the picked photo through its content resolver, which now returns a
        // 900×600 image for this uri.
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(image(900, 600)));
        // Must be registered before the result is delivered, since handling the result queries the
        // media store for the orientation.
        Robolectric.setupContentProvider(MediaStoreOrientation.class, MediaStore.AUTHORITY);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Confirms the screen closes the orientation cursor it was given, not just that it read
        // it.
        assertTrue("the orientation cursor is closed", MediaStoreOrientation.last.isClosed());

        // The spaces are trimmed on save; the server later holds "Ada".
        type(activity, R.id.firstNameField, " Ada ");
        type(activity, R.id.lastNameField, "Lovelace");
        shadowOf(activity).clickMenuItem(R.id.action_save);

        Intent next = nextStarted(activity);
        assertEquals(SetPhoneNumberActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.getString(R.string.profile_update_successfully_and_need_to_set_phone_number),
                ShadowToast.getTextOfLatestToast());

        ParseUser user = ParseUser.getCurrentUser();
        user.fetch();
        assertEquals("Ada", user.getString("firstName"));
        assertEquals("Lovelace", user.getString("lastName"));
        byte[] uploaded = user.getParseFile("avatar").getData();
        Bitmap avatar = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // A 900×600 gallery photo comes back as a 400×400 square.
        assertEquals(400, avatar.getWidth());
        assertEquals(400, avatar.getHeight());
    }

    @Test
    public void cameraPhotoAndSaveWithPhoneNumberGoesToMain() throws Exception {
        signUp("Ada", "Lovelace", "+41791234567");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Ada", ((EditText) activity.findViewById(R.id.firstNameField)).getText().toString());

        // For the camera the activity supplies the output uri. The test writes the photo to that
        // file itself, as a camera app would, and returns no data intent.
        Intent capture = choosePhoto(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), image(300, 500));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        shadowOf(activity).clickMenuItem(R.id.action_save);
        Intent next = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.getString(R.string.profile_update_successfully), ShadowToast.getTextOfLatestToast());

        ParseFile avatar = ParseUser.getCurrentUser().getParseFile("avatar");
        byte[] uploaded = avatar.getData();
        // A 300-wide camera photo keeps a width of 300, unlike the 900-wide gallery photo, which
        // came out at 400.
        assertEquals(300, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
    }

    @Test
    public void saveNeedsBothNamesAndAPhoto() throws Exception {
        signUp(null, null, null);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Each row holds a first name, a last name and the expected toast. The third row has both
        // names but fails because no photo was chosen.
        String[][] cases = {
                {" ", "Lovelace", activity.getString(R.string.update_empty_first_name_message)},
                {"Ada", "", activity.getString(R.string.update_empty_last_name_message)},
                {"Ada", "Lovelace", activity.getString(R.string.update_without_profile_pic_message)},
        };
        for (String[] c : cases) {
            type(activity, R.id.firstNameField, c[0]);
            type(activity, R.id.lastNameField, c[1]);
            shadowOf(activity).clickMenuItem(R.id.action_save);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertNull("nothing is sent", ShadowDialog.getLatestDialog());

        // Change password is a plain navigation that needs no valid form.
        activity.findViewById(R.id.changePasswordButton).performClick();
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editStatus() throws Exception {
        signUp("Ada", "Lovelace", null);
        EditStatusActivity activity = Robolectric.buildActivity(EditStatusActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(activity.getString(R.string.edit_status_empty_message), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.statusTextField, "Up for a hike");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The save finishes the activity only after the server answers, so isFinishing is polled.
        waitFor(activity::isFinishing);

        // Queried from the server so the check does not rest on the locally cached user.
        ParseUser stored = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
        assertEquals("Up for a hike", stored.getString("status"));
    }

    /**
     * Opens a fresh screen, fills all three fields and taps save. The activity is returned for
     * reading its toasts and next intent.
     */
    private static ChangePasswordActivity changePassword(String old, String password, String confirm) {
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(activity, R.id.oldPasswordField, old);
        type(activity, R.id.newPasswordField, password);
        type(activity, R.id.newPasswordConfirmField, confirm);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        return activity;
    }

    @Test
    public void changePasswordChecksTheOldOneThenSignsOut() throws Exception {
        String email = signUp("Ada", "Lovelace", null).getEmail();

        // Length and match are checked on the phone, so their toasts are asserted at once.
        ChangePasswordActivity activity = changePassword(PASSWORD, "short", "short");
        assertEquals(activity.getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        changePassword(PASSWORD, "newPassword9", "newPassword8");
        assertEquals(activity.getString(R.string.password_reenter_not_match_message),
                ShadowToast.getTextOfLatestToast());
        // A wrong old password is only found by the server, so this toast is waited for.
        changePassword("wrongPassword", "newPassword9", "newPassword9");
        waitFor(() -> activity.getString(R.string.current_password_incorrect_message)
                .equals(ShadowToast.getTextOfLatestToast()));

        ChangePasswordActivity done = changePassword(PASSWORD, "newPassword9", "newPassword9");
        // A successful change sends the user to login and signs them out. The password given at
        // sign-up no longer applies, and the new one logs in.
        assertEquals(LoginActivity.class.getName(), nextStarted(done).getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
        assertNotNull(ParseUser.logIn(email, "newPassword9"));
    }
}
