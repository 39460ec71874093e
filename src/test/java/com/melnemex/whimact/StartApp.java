/*
 * Starts the launcher against the backend and prints which screen it opens and the texts shown
 * there. The splash activity is built and run through its lifecycle, then the intent it fired is
 * used to build and run the next activity. That activity's view tree is walked depth first,
 * gathering each visible label into one string.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Not a test (surefire leaves it out): `mvn test -Dtest=StartApp` starts the launcher activity
 * against the backend and prints the screen it opens, with the texts on it.
 */
public class StartApp extends BackendTest {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Only the intent the splash itself started is followed, so one screen past the splash is
        // opened.
        Intent next = nextStarted(splash);
        // The target class comes from the intent's component by name; asSubclass fails fast if
        // that class is not an Activity.
        Class<? extends Activity> screenClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the intent along gives the screen the same extras it would get on a device.
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();

        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Opened " + screenClass.getSimpleName() + ":" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Only the TextView's own visibility is checked, and group visibility is not, so labels
        // inside a hidden layout are still gathered.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView textView = (TextView) view;
            // An empty field falls back to its hint, so a blank input with a hint still prints
            // that hint.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.append("\n  [").append(text).append(']');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
