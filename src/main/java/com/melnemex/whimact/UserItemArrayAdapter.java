/*
 * Turns a list of UserItem entries into rows of three kinds: a title header, a user row, and a
 * user row whose enabled state comes from the item. getView picks the layout from the item's
 * runtime type and fills in the name and status. It loads the profile picture through Picasso with
 * a circular transform, and a progress bar shows until loading ends.
 */
package com.melnemex.whimact;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

public class UserItemArrayAdapter extends ArrayAdapter<UserItem> {

    public UserItemArrayAdapter(Context context, int resource, List<UserItem> userItemList) {
        super(context, resource, userItemList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        UserItem userItem = getItem(position);

        if (userItem != null) {
            // The instanceof checks run in this order, and the first match decides the layout.
            if (userItem instanceof UserItemTitle) {
                convertView = inflater.inflate(R.layout.user_item_title, parent, false);

                TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                titleTextView.setText(((UserItemTitle) userItem).getTitle());
            }
            else if (userItem instanceof NonCheckableUserItem) {
                convertView = inflater.inflate(R.layout.non_checkabled_user_item, parent, false);

                NonCheckableUserItem user = (NonCheckableUserItem) userItem;

                // The font asset is loaded anew for each row built.
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto.ttf");
                TextView displayNameTextView = (TextView) convertView.findViewById(R.id.displayNameTextView);
                displayNameTextView.setTypeface(typeface);
                TextView statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
                final ImageView profileImageView = (ImageView) convertView.findViewById(R.id.profileImageView);
                final ProgressBar imageLoadingProgressBar = (ProgressBar) convertView.findViewById(R.id.imageLoadingProgressBar);

                // The spinner stays visible until Picasso reports success or failure. INVISIBLE,
                // unlike GONE, keeps the spinner's space in the row.
                imageLoadingProgressBar.setVisibility(View.VISIBLE);

                displayNameTextView.setText(user.getDisplayName());
                statusTextView.setText(user.getStatus());

                Transformation circleTransform = new CircleTransform();
                Callback profileImageOnLoadCallback = new Callback() {
                    @Override
                    public void onSuccess() {
                        imageLoadingProgressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError() {
                        imageLoadingProgressBar.setVisibility(View.INVISIBLE);
                    }
                };

                String profilePicUrl = user.getProfilePicUrl();

                // With no URL, the placeholder drawable itself is loaded through Picasso, so it
                // gets the same circle transform and the callback still hides the spinner.
                if (profilePicUrl != null) {
                    // The placeholder shows while the remote image loads.
                    Picasso.with(getContext())
                            .load(profilePicUrl)
                            .placeholder(R.drawable.ic_profile_placeholder)
                            .transform(circleTransform)
                            .into(profileImageView, profileImageOnLoadCallback);
                } else {
                    Picasso.with(getContext())
                            .load(R.drawable.ic_profile_placeholder)
                            .transform(circleTransform)
                            .into(profileImageView, profileImageOnLoadCallback);
                }
            }
            else if (userItem instanceof CheckableUserItem) {
                // Same binding as the non-checkable row, plus the enabled state set below.
                convertView = inflater.inflate(R.layout.checkable_user_item, parent, false);

                CheckableUserItem user = (CheckableUserItem) userItem;

                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto.ttf");
                TextView displayNameTextView = (TextView) convertView.findViewById(R.id.displayNameTextView);
                displayNameTextView.setTypeface(typeface);
                TextView statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
                final ImageView profileImageView = (ImageView) convertView.findViewById(R.id.profileImageView);
                final ProgressBar imageLoadingProgressBar = (ProgressBar) convertView.findViewById(R.id.imageLoadingProgressBar);

                imageLoadingProgressBar.setVisibility(View.VISIBLE);

                displayNameTextView.setText(user.getDisplayName());
                statusTextView.setText(user.getStatus());

                Transformation circleTransform = new CircleTransform();
                Callback profileImageOnLoadCallback = new Callback() {
                    @Override
                    public void onSuccess() {
                        imageLoadingProgressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError() {
                        imageLoadingProgressBar.setVisibility(View.INVISIBLE);
                    }
                };

                String profilePicUrl = user.getProfilePicUrl();

                if (profilePicUrl != null) {
                    Picasso.with(getContext())
                            .load(profilePicUrl)
                            .placeholder(R.drawable.ic_profile_placeholder)
                            .transform(circleTransform)
                            .into(profileImageView, profileImageOnLoadCallback);
                } else {
                    Picasso.with(getContext())
                            .load(R.drawable.ic_profile_placeholder)
                            .transform(circleTransform)
                            .into(profileImageView, profileImageOnLoadCallback);
                }

                // The row's enabled state mirrors the item's isEnabled.
                convertView.setEnabled(user.isEnabled());
            }
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        UserItem userItem = getItem(position);
        return userItem.hashCode();
    }

}
