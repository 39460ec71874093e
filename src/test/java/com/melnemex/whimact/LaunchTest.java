/*
 * Tests where the splash screen sends the user in each state, from signed out, through incomplete
 * profiles, to a full profile with a phone number. Each launch builds a fresh splash screen,
 * checks that it opens the next screen in a new, cleared task, and returns that screen's class.
 */
package com.melnemex.whimact;

import android.content.Intent;

import com.parse.ParseTestReset;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class LaunchTest extends BackendTest {

    private String launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        // Masking with both flags requires both to be set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        return next.getComponent().getClassName();
    }

    @Test
    public void routesBySignInAndProfile() throws Exception {
        assertEquals(LoginActivity.class.getName(), launch());

        signUp(null, null, null);
        assertEquals(ProfileActivity.class.getName(), launch());

        // An empty last name still counts as an unfinished profile.
        signUp("Ada", "", null);
        assertEquals(ProfileActivity.class.getName(), launch());

        signUp("Ada", "Lovelace", null);
        assertEquals(SetPhoneNumberActivity.class.getName(), launch());

        signUp("Ada", "Lovelace", "+41791234567");
        assertEquals(MainActivity.class.getName(), launch());
    }

    @Test
    public void routesOnTheCachedUserWhenTheRefreshFails() throws Exception {
        signUp("Ada", "Lovelace", null);
        // The user refresh fails. Routing then goes by the user already held, who has no phone
        // number.
        ParseTestReset.failRequestsTo("/classes/_User/");
        assertEquals(SetPhoneNumberActivity.class.getName(), launch());
    }
}
