/*
 * Builds one list row per invitation, showing the event's creator, name, time, place, description
 * and participant count, with a join button. Each item in values is an invitation object that
 * points to its "event", which in turn points to its "createdBy" user. getView inflates the row
 * and finds its views into shared fields; setFont, setText and setButtonListener then fill and
 * wire those views. Tapping the join button asks for confirmation, flips the invitation's "join"
 * flag, saves it and adjusts the shown count. Other taps open the event's detail or participant
 * screens.
 */
package com.melnemex.whimact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class EventArrayAdapter extends ArrayAdapter<ParseObject> {

	private final Context context;
	private final List<ParseObject> values;
	
	/**
	 * These view fields are overwritten on every getView call, so they refer to the row built
	 * last. Code that runs later, such as click listeners, must look its views up from its own row
	 * instead.
	 */
	private ImageView mAvatar;
	private TextView mCreatorName;
	private TextView mEventName;
	private TextView mTime;
	private TextView mLocation;
	private TextView mCounter;
	private LinearLayout mDetailContainer;
	private TextView mDescription;
	private Button mJoinButton;
	private final SimpleDateFormat dateTimeFormat;
	private final SimpleDateFormat timeFormat;
	
	public EventArrayAdapter(Context context, List<ParseObject> values) {
		super(context, R.layout.home_event_list_row, values);
		this.context = context;
		this.values = values;
		// Formatting uses English month abbreviations whatever the device locale, with a 24-hour
		// clock.
		dateTimeFormat = new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.ENGLISH);
		timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;

		// Each call inflates a fresh row, so its views start from the layout's defaults and
		// nothing carries over from a previously shown invitation.
		rowView = inflater.inflate(R.layout.home_event_list_row, parent, false);

		mAvatar = (ImageView) rowView.findViewById(R.id.avatar);
		mCreatorName = (TextView) rowView.findViewById(R.id.creatorName);
		mEventName = (TextView) rowView.findViewById(R.id.eventName);
		mTime = (TextView) rowView.findViewById(R.id.time);
		mCounter = (TextView) rowView.findViewById(R.id.counter);
		mLocation = (TextView) rowView.findViewById(R.id.location);
		mDetailContainer = (LinearLayout) rowView.findViewById(R.id.detailContainer);
		mDescription = (TextView) rowView.findViewById(R.id.description);
		mJoinButton = (Button) rowView.findViewById(R.id.joinButton);

		// These three must run here, right after the lookups, because they act on the fields that
		// now point at this row.
		setFont();
		setText(position);
		setButtonListener(rowView, position);

		return rowView;
	}

	private void setButtonListener(final View rowView, final int position) {

		mJoinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress bar is found beside the clicked button and the counter through this
                // row's view, because by click time the shared fields may point at another row.
                RelativeLayout parentView = (RelativeLayout) view.getParent();
                Button joinButton = (Button) view;
                ProgressBar joinProgressBar = (ProgressBar) parentView.findViewById(R.id.joinProgressBar);
                TextView counter = (TextView) rowView.findViewById(R.id.counter);
                showJoinConfirmDialog(joinButton, joinProgressBar, counter, position);
            }
		});
		
		// The counter's grandparent layout is the tap target for the participant list.
		RelativeLayout counterLayout = (RelativeLayout) mCounter.getParent().getParent();
		counterLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ParseObject event = values.get(position).getParseObject("event");

				String eventId = event.getObjectId();
				Intent intent = new Intent(getContext(), ParticipantsActivity.class);
				intent.putExtra("eventId", eventId);
				// This flag lets the activity start even when the adapter's context is not an
				// Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
		});
		
	}
	
	private void setJoined(Button joinButton) {
		joinButton.setBackgroundResource(R.drawable.ic_joined);
	}
	
	private void setPassed() {
		mJoinButton.setEnabled(false);
		mJoinButton.setBackgroundResource(R.drawable.ic_join_disabled);		
	}

	private void setFont() {
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto.ttf");
		mCreatorName.setTypeface(font);
		mEventName.setTypeface(font);
	}
	
	private void setText(final int position) {
		ParseObject invitation = values.get(position);
		final ParseObject event = invitation.getParseObject("event");
		
		ParseUser creator = event.getParseUser("createdBy");
		
		// show avatar and creator name
		ParseFile profilePicImage = creator.getParseFile("avatar");
		CircleTransform circleTransform = new CircleTransform();
		
		// Without an avatar file the placeholder itself is loaded, still cropped by the circle
		// transform.
		if(profilePicImage != null) {
			String profilePicUrl = profilePicImage.getUrl();			
			
			Picasso.with(getContext())
					.load(profilePicUrl)
					.placeholder(R.drawable.ic_profile_placeholder)
					.transform(circleTransform)
					.into(mAvatar);
		} else {
			Picasso.with(getContext())
			.load(R.drawable.ic_profile_placeholder).transform(circleTransform)
			.into(mAvatar);
		}

        String creatorName;
        // The signed-in user sees "You" instead of their own name.
        if (creator.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
            creatorName = "You";
        } else {
            creatorName = creator.getString("firstName") + " " + creator.getString("lastName");
        }

		mCreatorName.setText(creatorName);
		
		if(event.getBoolean("isPublic"))
			mEventName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_public, 0);
		else
			mEventName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_private, 0);
		
		mEventName.setText(event.getString("name"));
		
		// the top part is clickable to go to event detail
		mDetailContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cast below requires the adapter to be built with an Activity context.
				// MainActivity.EVENT_DETAIL is the request code for the returned result.
				Intent intent = new Intent(getContext(), EventDetailActivity.class);
				intent.putExtra("eventId", event.getObjectId());
				((Activity)getContext()).startActivityForResult(intent, MainActivity.EVENT_DETAIL);
			}
		});
		
		mTime.setText(dateTimeFormat.format(event.getDate("date")));
		mLocation.setText(event.getString("location"));
		
		String description = event.getString("description");
		// A null or empty description hides the view entirely, so the row shrinks.
		if (description == null || description.equals("")) {
			mDescription.setVisibility(View.GONE);
		} else {
			mDescription.setVisibility(View.VISIBLE);
			mDescription.setText(event.getString("description"));
		}
		
		mCounter.setText(Integer.toString(event.getInt("participantsCount")));

        // The creator's own event is always shown as joined. Otherwise the invitation's "join"
        // flag decides, and only an unjoined invitation for a past event is disabled.
        if (event.getParseUser("createdBy").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
            setJoined(mJoinButton);
        } else if (invitation.getBoolean("join")) {
			// the user has already joined
			setJoined(mJoinButton);
		} else {
			Date eventDate = event.getDate("date");
			Date now = new Date();
			if (eventDate.before(now)) {
				// disable joining past events
				setPassed();
			}
		}
		
		RelativeLayout joinButtonLayout = (RelativeLayout) mJoinButton.getParent();
		ProgressBar joinProgressBar = (ProgressBar) joinButtonLayout.findViewById(R.id.joinProgressBar);
		
		// The button is made visible and the spinner hidden last, so a row always starts in its
		// idle state.
		mJoinButton.setVisibility(View.VISIBLE);
		joinProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Picks one of three paths from the invitation. Past events are disabled on the spot, unjoined
	 * ones get a join dialog and joined ones an unjoin dialog.
	 */
	private void showJoinConfirmDialog(final Button joinButton, final ProgressBar joinProgressBar, final TextView counter, final int position) {

		final ParseObject invitation = values.get(position);
		// The time check reads the "date" stored on the invitation itself, not on its event, so
		// invitations need that field set.
		Date eventTime = invitation.getDate("date");
		Date now = new Date();
		
		if (eventTime.before(now)) {
			// time has passed
            joinButton.setEnabled(false);
			joinButton.setBackgroundResource(R.drawable.ic_join_disabled);
			Toast.makeText(getContext(), R.string.event_list_cannot_join_time_past, Toast.LENGTH_LONG).show();
		} else if (!invitation.getBoolean("join")) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		            	// The button is swapped for the spinner while the save is pending, and
		            	// both are restored in the callback whatever the result.
		            	joinButton.setVisibility(View.GONE);
		    			joinProgressBar.setVisibility(View.VISIBLE);
		            	invitation.put("join", true);
		            	invitation.saveEventually(new SaveCallback() {
							
							@Override
							public void done(ParseException e) {
								joinProgressBar.setVisibility(View.GONE);
								joinButton.setVisibility(View.VISIBLE);
								if (e != null) {
									Toast.makeText(getContext(),
											R.string.unknown_error_message,
											Toast.LENGTH_LONG).show();
								} else {
									// The count is updated locally from the shown text rather than
									// reloaded, so "4" becomes "5". This relies on setText having
									// written a plain integer.
									counter.setText(Integer.toString(Integer.parseInt(counter.getText().toString()) + 1));
									setJoined(joinButton);
									Toast.makeText(getContext(),
											R.string.event_list_joined,
											Toast.LENGTH_LONG).show();
								}
							}
						});
		                break;
	
		            case DialogInterface.BUTTON_NEGATIVE:
		            	// don't join; dismiss dialog
		                break;
			        }
			    }
			};
	
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(R.string.join_event_confirm_dialog)
				.setPositiveButton(R.string.join_event_confirm_positive, dialogClickListener)
			    .setNegativeButton(R.string.join_event_confirm_negative, dialogClickListener)
			    .show();
		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		            	joinButton.setVisibility(View.GONE);
		    			joinProgressBar.setVisibility(View.VISIBLE);
		            	invitation.put("join", false);
		            	invitation.saveEventually(new SaveCallback() {
							
							@Override
							public void done(ParseException e) {
								joinProgressBar.setVisibility(View.GONE);
								joinButton.setVisibility(View.VISIBLE);
								if (e != null) {
									Toast.makeText(getContext(),
											R.string.unknown_error_message,
											Toast.LENGTH_LONG).show();
								} else {
									// Here "5" becomes "4", and the button returns to the default
									// join background.
									counter.setText(Integer.toString(Integer.parseInt(counter.getText().toString()) - 1));
									joinButton.setBackgroundResource(R.drawable.join_button);
									Toast.makeText(getContext(),
											R.string.event_list_unjoined,
											Toast.LENGTH_LONG).show();
									// Only a successful unjoin sets MainActivity's
									// refreshCurrentTab flag; a join leaves it untouched.
									MainActivity.refreshCurrentTab = true;
								}
							}
						});
		                break;
	
		            case DialogInterface.BUTTON_NEGATIVE:
		            	// stay joined; dismiss dialog
		                break;
			        }
			    }
			};
	
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(R.string.unjoin_event_confirm_dialog)
				.setPositiveButton(R.string.unjoin_event_confirm_positive, dialogClickListener)
			    .setNegativeButton(R.string.unjoin_event_confirm_negative, dialogClickListener)
			    .show();
		}
	}

}
