/*
 * Supplies the rows for an event's message wall. For each load, a query factory builds a query for
 * EventWallMessage objects that point at the given event, oldest first, with the posting user
 * included so rows can read names and avatars without another fetch. getItemView fills a reused or
 * newly inflated row with the user's circular avatar, full name, relative post time and message.
 * getNextPageView supplies the row shown while the next page loads.
 */
package com.melnemex.whimact;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class EventWallQueryAdapter extends ParseQueryAdapter<ParseObject> {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.ENGLISH);
    private TextView mCreatorNameTextView;

    public EventWallQueryAdapter(Context context, Resources resources, final ParseObject event) {
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            @Override
            public ParseQuery create() {
                ParseQuery query = new ParseQuery("EventWallMessage");
                // Including the user lets getItemView read its fields directly.
                query.include("user");
                query.whereEqualTo("event", event);
                // Oldest first, so the newest message ends up at the bottom, where the activity
                // scrolls after each load.
                query.orderByAscending("createdAt");
                return query;
            }
        });
    }

    @Override
    public View getItemView(ParseObject eventWall, View v, ViewGroup parent) {
        // A recycled row is reused; a new one is inflated only when none is passed in.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.event_wall_row, null);
        }

        super.getItemView(eventWall, v, parent);
        ParseObject creator = eventWall.getParseObject("user");

        ImageView avatarImageView = (ImageView) v.findViewById(R.id.avatar);
        // Users without an avatar file get the placeholder drawable, cropped to a circle in the
        // same way.
        ParseFile profilePicImage = creator.getParseFile("avatar");
        CircleTransform circleTransform = new CircleTransform();

        if (profilePicImage != null) {
            String profilePicUrl = profilePicImage.getUrl();
            Picasso.with(getContext()).load(profilePicUrl)
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .transform(circleTransform)
                    .into(avatarImageView);
        } else {
            Picasso.with(getContext()).load(R.drawable.ic_profile_placeholder)
                    .transform(circleTransform)
                    .into(avatarImageView);
        }

        mCreatorNameTextView = (TextView) v.findViewById(R.id.creatorName);
        mCreatorNameTextView.setText(creator.getString("firstName") + " " + creator.getString("lastName"));

        TextView timeTextView = (TextView) v.findViewById(R.id.time);
        // Shows times such as "5 minutes ago" down to seconds; posts older than a week show a date
        // and time instead.
        timeTextView.setText(DateUtils.getRelativeDateTimeString(getContext(),
                eventWall.getCreatedAt().getTime(), DateUtils.SECOND_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0));

        TextView messageTextView = (TextView) v.findViewById(R.id.message);
        messageTextView.setText(eventWall.getString("message"));

        // setFont reads mCreatorNameTextView, so it must run after that field is set for this row;
        // the typeface is loaded from assets for each row.
        setFont();

        return v;
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent) {
        // As in getItemView, a recycled loading row is reused.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.list_loading_item, null);
        }
        return v;
    }

    private void setFont() {
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto.ttf");
        mCreatorNameTextView.setTypeface(font);
    }
}
