/*
 * Shared string keys and numeric codes: preference names, notification types, intent extras, Cloud
 * Code function and parameter names, Parse class and field names, the user page size and list
 * state codes. The field and class strings are used directly as keys in Parse queries and objects,
 * so each must equal the name stored on the backend.
 */
package com.melnemex.whimact;

public class Constants {
    public static final String WHIMACT_SHARED_PREF = "whimactSharedPref";

    // Shared Preference key
    public static final String PREF_LAST_PHONE_VERIFICATION_TIME = "lastVerifyTime";

    // Notification type
    public static final String NOTIFICATION_TYPE_NEW_EVENT_WALL_MESSAGE = "newEventWallMessage";
    public static final String NOTIFICATION_TYPE_NEW_PARTICIPANT = "newParticipant";
    public static final String NOTIFICATION_TYPE_EVENT_REMINDER = "eventReminder";

    // Intent/bundle extras keys
    public static final String EXTRA_SELECTED_USER_IDS = "selectedUserIds";
    public static final String EXTRA_EVENT_ID = "eventId";
    public static final String EXTRA_INVITED_USER_IDS = "invitedUserIds";

    // Cloud Code parameters and functions
    public static final String PARAM_PHONE_NUMBER = "phoneNumber";
    public static final String PARAM_VERIFICATION_CODE = "verificationCode";
    public static final String CLOUD_METHOD_SEND_VERIFICATION_SMS = "sendVerificationSms";
    public static final String CLOUD_METHOD_VERIFY_PHONE_NUMBER = "verifyPhoneNumber";

    // User and installation fields
    public static final String PARSE_USER_REGISTRATION_INSTALLATION = "registrationInstallation";
    public static final String PARSE_USER_REGISTRATION_CODE = "registrationCode";
    public static final String PARSE_USER_PHONE_NUMBER = "phoneNumber";
    /**
     * A number waiting for verification, kept apart from the confirmed number in phoneNumber.
     */
    public static final String PARSE_USER_PENDING_PHONE_NUMBER = "pendingPhoneNumber";
    public static final String PARSE_USER_LAST_VERIFICATION_DATE = "lastVerificationDate";
    public static final String PARSE_USER_FIRST_NAME = "firstName";
    public static final String PARSE_USER_LAST_NAME = "lastName";
    public static final String PARSE_USER_EMAIL = "email";
    public static final String PARSE_USER_FOLLOWING_RELATION = "followings";
    public static final String PARSE_USER_STATUS = "status";
    public static final String PARSE_USER_AVATAR = "avatar";
    /**
     * The value "location" appears on both the user and Event classes, and "date" appears on both
     * Event and Invitation. Each constant applies only to its own class.
     */
    public static final String PARSE_USER_LOCATION = "location";
    public static final String PARSE_INSTALLATION_USER_ID = "userId";

    // Parse class names and common fields
    public static final String PARSE_EVENT = "Event";
    public static final String PARSE_INVITATION = "Invitation";
    public static final String PARSE_EVENT_WALL_MESSAGE = "EventWallMessage";
    /**
     * Parse's built-in id field. The user search compares it to leave out the current user.
     */
    public static final String PARSE_OBJECT_ID = "objectId";
    public static final String PARSE_CREATED_AT = "createAt";

    // Event fields
    public static final String PARSE_EVENT_PARTICIPANTS_COUNT = "participantsCount";
    public static final String PARSE_EVENT_WALL_MESSAGES_COUNT = "wallMessagesCount";
    public static final String PARSE_EVENT_CREATED_BY = "createdBy";
    public static final String PARSE_EVENT_DESCRIPTION = "description";
    public static final String PARSE_EVENT_LOCATION = "location";
    public static final String PARSE_EVENT_DATE = "date";
    public static final String PARSE_EVENT_NAME = "name";
    public static final String PARSE_EVENT_IS_PUBLIC = "isPublic";

    // Invitation fields
    public static final String PARSE_INVITATION_DATE = "date";
    public static final String PARSE_INVITATION_USER = "user";
    public static final String PARSE_INVITATION_EVENT = "event";
    public static final String PARSE_INVITATION_IS_JOINING = "join";
    public static final String PARSE_INVITATION_HIDDEN_FROM_LIST = "hiddenFromList";

    // EventWallMessage fields
    public static final String PARSE_EVENT_WALL_MESSAGE_MESSAGE = "message";
    public static final String PARSE_EVENT_WALL_MESSAGE_EVENT = "event";
    public static final String PARSE_EVENT_WALL_MESSAGE_USER = "user";


    // User
    public static final int USER_PER_PAGE = 20;

    // States
    public static final int STATE_LOAD_INVITED = 0;
    public static final int STATE_LOAD_PRESELECTED = 1;
    public static final int STATE_FIRST_LOAD = 2;
    public static final int STATE_LOAD_MORE = 3;
    public static final int STATE_NO_MORE = 4;
    public static final int STATE_ERROR = 5;
}
