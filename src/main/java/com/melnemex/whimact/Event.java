/*
 * Holds the fields of an event being created and checks them before it is saved. The
 * Resources-based constructor starts from the reset defaults, and callers then fill the fields.
 * isValid then reports whether they pass and leaves the reason in validationMessage for display.
 */
package com.melnemex.whimact;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Event {

    // MVC data class
    Resources res;
    Boolean privacy = true;
    String name;
    String description;
    ArrayList<String> userIds;
    Date date;
    String location;
    /**
     * Set by isValid to the text of the first rule that failed. It is not cleared on success, so
     * read it only after isValid returns false.
     */
    String validationMessage = "";

    public Event(Resources res) {
        this.res = res;
        privacy = true;
        reset();
    }

    public Event(String name, String description, Date date, String location, Boolean privacy) {
        this.name = name;
        this.description = description;
        this.date = date;
        this.location = location;
        this.privacy = privacy;
    }

    public void reset() {
        name = "";
        description = "";
        userIds = new ArrayList<String>();
        location = "";
        date = null;
        privacy = true;
    }

    public Boolean isValid() {
        if (name.length() == 0) {
            validationMessage = res.getString(R.string.event_create_missing_name);
            return false;
        }
        else if (userIds.size() == 0 && privacy) {
            validationMessage = res.getString(R.string.event_create_missing_invitees);
            return false;
        }
        else if (date == null) {
            validationMessage = res.getString(R.string.event_create_missing_date_time);
            return false;
        }

        // current date
        Calendar dateEventCanBeChosen = Calendar.getInstance();
        dateEventCanBeChosen.setTime(new Date());
        // How long before the event can be created
        int wait = res.getInteger(R.integer.event_create_at_least_minute_later);
        // event must be at least wait from now
        dateEventCanBeChosen.add(Calendar.MINUTE,
                wait);

        // date given
        Calendar userGivenDate = Calendar.getInstance();
        userGivenDate.setTime(date);

        // The event must be strictly later than now plus the configured minutes. If that value
        // were 30 and it is 10:00, a date of 10:30 fails and 10:31 passes.
        if (!dateEventCanBeChosen.before(userGivenDate)) {
            validationMessage = res.getString(R.string.event_create_incorrect_date_time);
            return false;
        }

        return true;
    }
}
