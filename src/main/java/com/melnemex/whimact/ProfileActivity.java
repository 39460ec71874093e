/*
 * Shows the signed-in Parse user's names, email and circular avatar, and lets them choose a new
 * photo from the camera or the gallery. A chosen photo goes from onActivityResult, where it is
 * rotated, shrunk and previewed, into mProfilePicBytes. saveProfile validates the input and
 * uploads that photo as a ParseFile when there is one, and then saveUser writes the names. The
 * modal ProgressBarDialog spans both network calls and is dismissed on every exit. After success
 * the screen routes on by phone number and by whether it is the task root, then finishes.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Edits the user's names and photo. A profile needs both names and a photo; once saved, a user
 * with no phone number goes on to set one.
 */
public class ProfileActivity extends Activity {

    /**
     * The request codes tell onActivityResult which source the image came from, and so where to
     * read its Uri.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_PICK_PHOTO = 2;
    /**
     * Side in pixels of the square photo that is uploaded.
     */
    private static final int PROFILE_PIC_MAX_SIZE = 400;

    private ImageView mProfilePic;
    private ProgressBar mProgressBar;
    private EditText mFirstNameField;
    private EditText mLastNameField;
    private ProgressBarDialog mProgressBarDialog;
    private ParseUser mCurrentUser;
    /**
     * Set by takePhoto before the camera starts, and read back in onActivityResult, because the
     * camera writes to this file instead of returning a Uri.
     */
    private Uri mPhotoFileUri;
    /**
     * The newly chosen photo, ready to upload; null while the stored one stays.
     */
    private byte[] mProfilePicBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mProfilePic = (ImageView) findViewById(R.id.profilePic);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mFirstNameField = (EditText) findViewById(R.id.firstNameField);
        mLastNameField = (EditText) findViewById(R.id.lastNameField);
        TextView emailTextView = (TextView) findViewById(R.id.emailTextView);
        mProgressBarDialog = new ProgressBarDialog(this);

        // Used without a null check, so this screen must only be opened while a user is signed in.
        mCurrentUser = ParseUser.getCurrentUser();
        mFirstNameField.setText(mCurrentUser.getString("firstName"));
        mLastNameField.setText(mCurrentUser.getString("lastName"));
        emailTextView.setText(mCurrentUser.getEmail());
        loadProfilePic();

        mProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseProfilePic();
            }
        });

        findViewById(R.id.changePasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProfileActivity.this, ChangePasswordActivity.class));
            }
        });

        // As task root, reached through a task-clearing start, there is nothing to go up to, so
        // the arrow is hidden.
        getActionBar().setDisplayHomeAsUpEnabled(!isTaskRoot());
    }

    private void loadProfilePic() {
        ParseFile avatar = mCurrentUser.getParseFile("avatar");

        // A user without an avatar never starts a load, so the spinner is hidden straight away.
        if (avatar == null) {
            mProgressBar.setVisibility(View.GONE);
            mProfilePic.setImageResource(R.drawable.ic_profile_placeholder);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            // Both callbacks hide the spinner, so a failed download leaves the placeholder visible
            // with no spinner.
            Picasso.with(this).load(avatar.getUrl()).placeholder(R.drawable.ic_profile_placeholder)
                    .transform(new CircleTransform()).into(mProfilePic, new Callback() {
                @Override
                public void onSuccess() {
                    mProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The first choice takes a photo with the camera into a file, the second picks one from the
     * gallery.
     */
    private void chooseProfilePic() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_profile_pic_label)
                .setItems(R.array.profile_pic_choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the camera. Any other index opens the gallery picker.
                        if (which == 0) {
                            takePhoto();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, REQUEST_PICK_PHOTO);
                        }
                    }
                })
                .show();
    }

    private void takePhoto() {
        // The app's own external pictures directory. A null result means external storage is
        // unavailable, and the camera is not started.
        File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (directory == null) {
            Toast.makeText(this, R.string.external_storage_error_message, Toast.LENGTH_LONG).show();
        } else {
            // The same file name is reused, so each photo overwrites the last one.
            mPhotoFileUri = Uri.fromFile(new File(directory, "profile_pic.jpg"));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoFileUri);
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick returns early and leaves any earlier choice in
        // mProfilePicBytes.
        if (resultCode != RESULT_OK) {
            return;
        }

        // For the camera the Uri is the file passed as EXTRA_OUTPUT. For the gallery it comes from
        // the result intent.
        Uri imageUri = requestCode == REQUEST_TAKE_PHOTO ? mPhotoFileUri : data.getData();
        byte[] bytes = ImageHelper.getByteArray(this, imageUri);

        if (bytes == null) {
            Toast.makeText(this, R.string.unknown_error_message, Toast.LENGTH_LONG).show();
        } else {
            // Rotation runs before reduceFileSize, so the stored and previewed bytes are upright.
            // The preview goes through CircleTransform like the downloaded avatar.
            bytes = ImageHelper.rotateImageIfNeeded(this, imageUri, bytes);
            mProfilePicBytes = ImageHelper.reduceFileSize(bytes, PROFILE_PIC_MAX_SIZE);
            mProfilePic.setImageBitmap(new CircleTransform().transform(
                    BitmapFactory.decodeByteArray(mProfilePicBytes, 0, mProfilePicBytes.length)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_save:
                saveProfile();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Both names and a photo are required; only the first missing one shows a toast. A new photo
     * is uploaded before the names are saved.
     */
    private void saveProfile() {
        final String firstName = mFirstNameField.getText().toString().trim();
        final String lastName = mLastNameField.getText().toString().trim();

        if (firstName.isEmpty()) {
            Toast.makeText(this, R.string.update_empty_first_name_message, Toast.LENGTH_LONG).show();
        } else if (lastName.isEmpty()) {
            Toast.makeText(this, R.string.update_empty_last_name_message, Toast.LENGTH_LONG).show();
        } else if (mProfilePicBytes == null && mCurrentUser.getParseFile("avatar") == null) {
            Toast.makeText(this, R.string.update_without_profile_pic_message, Toast.LENGTH_LONG).show();
        } else {
            mProgressBarDialog.show();

            // With no new photo, only the names are saved.
            if (mProfilePicBytes == null) {
                saveUser(firstName, lastName);
            } else {
                // The file is uploaded first so the user row can point at it. On failure the
                // dialog is closed and the user is not saved at all.
                final ParseFile avatar = new ParseFile("avatar.jpg", mProfilePicBytes);
                avatar.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            mProgressBarDialog.dismiss();
                            showErrorToast(e.getCode());
                        } else {
                            mCurrentUser.put("avatar", avatar);
                            saveUser(firstName, lastName);
                        }
                    }
                });
            }
        }
    }

    private void saveUser(String firstName, String lastName) {
        // The names are put just before the save so a single request stores them together with any
        // avatar set above.
        mCurrentUser.put("firstName", firstName);
        mCurrentUser.put("lastName", lastName);
        mCurrentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                mProgressBarDialog.dismiss();

                if (e != null) {
                    showErrorToast(e.getCode());
                    return;
                }

                // Cleared after success so a later save does not upload the same photo again.
                mProfilePicBytes = null;
                String phoneNumber = mCurrentUser.getString("phoneNumber");

                // A missing or empty phone number sends the user on to set one before anything
                // else.
                if (phoneNumber == null || phoneNumber.isEmpty()) {
                    Toast.makeText(ProfileActivity.this,
                            R.string.profile_update_successfully_and_need_to_set_phone_number,
                            Toast.LENGTH_LONG).show();
                    startActivity(new Intent(ProfileActivity.this, SetPhoneNumberActivity.class));
                } else {
                    Toast.makeText(ProfileActivity.this, R.string.profile_update_successfully,
                            Toast.LENGTH_LONG).show();
                    // Opened as the task's root after login, there is nothing to go back to.
                    if (isTaskRoot()) {
                        startActivity(new Intent(ProfileActivity.this, MainActivity.class));
                    }
                }
                // Every successful path finishes, so going back does not return to this form.
                finish();
            }
        });
    }

    /**
     * Network failures and timeouts share one message. Any code not listed falls back to the
     * generic message.
     */
    private void showErrorToast(int errorCode) {
        switch (errorCode) {
            case ParseException.CONNECTION_FAILED:
            case ParseException.TIMEOUT:
                Toast.makeText(this, R.string.check_network_connection_message, Toast.LENGTH_LONG).show();
                break;
            case ParseException.COMMAND_UNAVAILABLE:
                Toast.makeText(this, R.string.network_unstable_message, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(this, R.string.unknown_error_message, Toast.LENGTH_LONG).show();
        }
    }
}
