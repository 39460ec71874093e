/*
 * Declares empty shadows for TabHost and its TabSpec. Robolectric binds these in place of its own,
 * so every call falls through to the real framework code.
 */
package com.melnemex.whimact;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list of its own and never adds their views to
 * the TabWidget; this one, with its TabSpec shadow, lets the real TabHost run, as on a phone.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
