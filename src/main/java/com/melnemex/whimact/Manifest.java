/*
 * Declares the app's own permission name as a string constant.
 */
package com.melnemex.whimact;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.melnemex.whimact.permission.C2D_MESSAGE";
    }
}
