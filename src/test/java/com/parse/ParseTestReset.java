package com.parse;

/**
 * Parse keeps static state across Robolectric's per-test applications; this clears it so that
 * the next test's application can initialize Parse again.
 */
public final class ParseTestReset {
    public static void reset() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        Parse.eventuallyQueue = null;
    }
}
