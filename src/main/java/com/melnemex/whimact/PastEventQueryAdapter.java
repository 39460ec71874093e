/*
 * Feeds the past events list from Parse. The query factory selects the current user's joined,
 * non-hidden Invitation rows dated at least event_display_hour_after_start hours ago, newest
 * first, with the event and its creator included. getItemView fills a past_event_list_row from the
 * invitation's event. A tap opens EventDetailActivity, the creator's avatar is drawn in a circle
 * by Picasso, name, time and location are shown, and the recreate button opens
 * EventCreateActivity. getNextPageView supplies the loading row shown for the next page.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PastEventQueryAdapter extends ParseQueryAdapter<ParseObject> {

    /**
     * English month names keep the output the same on every device locale. The format gives short
     * month, day, year and 24-hour time.
     */
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.ENGLISH);
    private Typeface font;

    public PastEventQueryAdapter(final Context context,
                                 final Resources resources,
                                 final Typeface font) {
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            @Override
            public ParseQuery create() {
                // The factory builds a new query on each load, so the time cutoff and the current
                // user are read again every time.
                ParseQuery query = new ParseQuery("Invitation");

                // Example: with the integer at 3 and the clock at 18:00, the cutoff is 15:00.
                // Invitations dated at or before 15:00 match.
                Calendar startDateConstraint = Calendar.getInstance();
                startDateConstraint.add(Calendar.HOUR_OF_DAY, -resources.getInteger
                        (R.integer.event_display_hour_after_start));
                query.whereLessThanOrEqualTo("date", startDateConstraint.getTime());
                query.whereEqualTo("user", ParseUser.getCurrentUser());
                query.whereEqualTo("join", true);
                query.whereNotEqualTo("hiddenFromList", true);
                query.orderByDescending("date");
                // Including these makes getParseObject("event") and getParseUser("createdBy") in
                // getItemView return fetched objects.
                query.include("event");
                query.include("event.createdBy");
                return query;
            }
        });
        this.font = font;
    }

    @Override
    public View getItemView(final ParseObject invitation,
                            View v, final ViewGroup parent) {
        // A recycled row is reused, and only a missing one is inflated.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.past_event_list_row, null);
        }

        super.getItemView(invitation, v, parent);
        final ParseObject event = invitation.getParseObject("event");
        ParseUser createdBy = event.getParseUser("createdBy");

        RelativeLayout detailContainer = (RelativeLayout) v.findViewById(R.id.detailContainer);
        detailContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final android.content.Intent detailIntent =
                        new android.content.Intent(getContext(), EventDetailActivity.class);
                // The cast requires the adapter's context to be an Activity. The result comes back
                // to that activity with request code MainActivity.EVENT_DETAIL.
                detailIntent.putExtra("eventId", event.getObjectId());
                ((Activity) getContext()).startActivityForResult(detailIntent,
                        MainActivity.EVENT_DETAIL);
            }
        });

        ParseFile profilePicImage = createdBy.getParseFile("avatar");

        ImageView profilePictureImageView = (ImageView) v.findViewById(R.id.avatar);
        if (profilePictureImageView != null) {
            // The same placeholder shows while the avatar loads, and is the only image when the
            // creator has no avatar file.
            final CircleTransform circleTransform = new CircleTransform();
            if (profilePicImage != null) {
                final String profilePicUrl = profilePicImage.getUrl();
                Picasso
                        .with(getContext())
                        .load(profilePicUrl)
                        .placeholder(R.drawable.ic_profile_placeholder)
                        .transform(circleTransform)
                        .into(profilePictureImageView);
            } else {
                Picasso
                        .with(getContext())
                        .load(R.drawable.ic_profile_placeholder)
                        .transform(circleTransform)
                        .into(profilePictureImageView);
            }
        }

        TextView eventNameTextView = (TextView) v.findViewById(R.id.eventName);
        eventNameTextView.setText(event.getString("name"));
        setFont(eventNameTextView);
        TextView timeTextView = (TextView) v.findViewById(R.id.time);
        // Formats the event's own date, not the invitation's.
        timeTextView.setText(dateFormat.format(event.getDate("date")));

        TextView locationTextView = (TextView) v.findViewById(R.id.location);
        locationTextView.setText(event.getString("location"));

        ImageButton recreateButton = (ImageButton) v.findViewById(R.id.recreateButton);
        recreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                recreate(event.getObjectId(), event.getBoolean("isPublic"));

            }
        });

        return v;
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent) {
        // The loading row is inflated only when no recycled view is passed in.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.list_loading_item, null);
        }

        return v;
    }

    /**
     * Opens EventCreateActivity with this event's id. It also asks MainActivity to switch to the
     * event list tab and refresh it.
     */
    private void recreate(String eventId, Boolean isPublic) {
        Intent intent = new Intent(getContext(), EventCreateActivity.class);
        intent.putExtra("eventId", eventId);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run even when the adapter's context is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These static flags are set before the activity starts, so MainActivity can switch to and
        // reload the event list tab.
        MainActivity.changeCurrentTab = MainActivity.TAB_EVENT_LIST;
        MainActivity.refreshCurrentTab = true;
        getContext().startActivity(intent);
    }

    private void setFont(final TextView eventName) {
        eventName.setTypeface(this.font);
    }
}
