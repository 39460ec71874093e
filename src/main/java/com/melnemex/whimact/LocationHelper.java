/*
 * Wraps LocationManager to get one location fix from the network and GPS providers and hand it to
 * a LocationUpdateCallback. listenToLocationUpdate checks device features and enabled providers,
 * then registers the callback with each enabled provider and starts two Handler timers. After 3 s,
 * a fix within the minimum accuracy may be returned; after 10 s, the callback's timeout reports
 * the best fix so far or a NoAcceptableLocationAvailableException. The callback keeps the best fix
 * and a returned flag, so at most one successful result goes out per listening session.
 * stopListenToLocationUpdate cancels both timers and removes the listener.
 */
package com.melnemex.whimact;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

public class LocationHelper {

    /**
     * Delays in milliseconds: after 3000 ms any fix within the minimum accuracy may be returned,
     * and after 10000 ms the timeout fires.
     */
    private static final int MIN_LOCATION_LISTENING_DURATION = 3000;
    private static final int MAX_LOCATION_LISTENING_DURATION = 10000;

    /**
     * Minimum time in milliseconds between updates, and the minimum distance used for GPS updates.
     */
    public static final int MIN_LOCATION_UPDATE_INTERVAL = 1000;
    public static final float MIN_LOCATION_UPDATE_DISTANCE = 10;

    /**
     * Static, so the flag is shared by all helper instances; listenToLocationUpdate sets it to
     * false and the 3 s timer sets it to true.
     */
    private static boolean mCanReturnAcceptableLocation = false;

    /**
     * Read once from the PackageManager in the constructor; the Enabled methods combine them with
     * each provider's current on or off state.
     */
    public final boolean hasLocationFeature;
    public final boolean hasNetworkLocationFeature;
    public final boolean hasGpsLocationFeature;
    private LocationManager mLocationManager;
    private LocationUpdateCallback mLocationUpdateCallback;

    private Handler mStopListeningHandler;
    private Runnable mStopListeningRunnable;

    private Handler mAllowReturnAcceptableLocationHandler;
    private Runnable mAllowReturnAcceptableLocationRunnable;

    /**
     * True once updates were requested from at least one provider; it guards removeUpdates and the
     * restart in listenToLocationUpdate.
     */
    private boolean isListeningToLocationUpdate = false;

    public LocationHelper(Context context, LocationUpdateCallback locationUpdateCallback) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mLocationUpdateCallback = locationUpdateCallback;

        PackageManager pm = context.getPackageManager();
        hasLocationFeature = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
        hasNetworkLocationFeature = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
        hasGpsLocationFeature = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the timeout runs on that thread.
     */
    private void setStopListeningTimer() {
        mStopListeningHandler = new Handler();
        mStopListeningRunnable = new Runnable() {
            @Override
            public void run() {
                mLocationUpdateCallback.timeoutLocationUpdate();
            }
        };
        mStopListeningHandler.postDelayed(mStopListeningRunnable, MAX_LOCATION_LISTENING_DURATION);
    }
    /**
     * The null checks make removal a no-op when no timer is pending, so stopping twice does
     * nothing more.
     */
    private void removeStopListeningTimer() {
        if(null != mStopListeningHandler && null != mStopListeningRunnable) {
            mStopListeningHandler.removeCallbacks(mStopListeningRunnable);
            mStopListeningRunnable = null;
            mStopListeningHandler = null;
        }
    }

    /**
     * After 3 s this allows acceptable fixes and returns the best one already held, if any, and if
     * nothing was returned yet; acceptable fixes that arrive later go out from onLocationChanged.
     */
    private void setAllowReturnAcceptableLocationTimer() {
        mAllowReturnAcceptableLocationHandler = new Handler();
        mAllowReturnAcceptableLocationRunnable = new Runnable() {
            @Override
            public void run() {
                mCanReturnAcceptableLocation = true;
                Location acceptableLocation = mLocationUpdateCallback.getCurrentBestLocation();
                if(null != acceptableLocation && !mLocationUpdateCallback.mIsResultReturned) {
                    mLocationUpdateCallback.mIsResultReturned = true;
                    mLocationUpdateCallback.onResult(acceptableLocation, null);
                }
            }
        };
        mAllowReturnAcceptableLocationHandler.postDelayed(mAllowReturnAcceptableLocationRunnable,
                MIN_LOCATION_LISTENING_DURATION);
    }

    private void removeAllowReturnAcceptableLocationRunnableTimer() {
        if(null != mAllowReturnAcceptableLocationHandler
                && null != mAllowReturnAcceptableLocationRunnable) {
            mAllowReturnAcceptableLocationHandler.removeCallbacks(
                    mAllowReturnAcceptableLocationRunnable);

            mAllowReturnAcceptableLocationHandler = null;
            mAllowReturnAcceptableLocationRunnable = null;
        }
    }

    public boolean isLocationFeatureEnabled() {
        return isNetworkLocationFeatureEnabled() || isGpsLocationFeatureEnabled();
    }

    public boolean isNetworkLocationFeatureEnabled() {
        return hasNetworkLocationFeature && mLocationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
        );
    }

    public boolean isGpsLocationFeatureEnabled() {
        return hasGpsLocationFeature && mLocationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER
        );
    }

    /**
     * Feature and provider problems are reported through onResult at once, with no timers started.
     */
    public void listenToLocationUpdate() {
        if (!hasLocationFeature) {
            mLocationUpdateCallback.onResult(null, new NoLocationFeatureAvailableException());
        } else if (!isLocationFeatureEnabled()) {
            mLocationUpdateCallback.onResult(null, new NoLocationProviderEnabledException());
        } else {
            // A second call restarts listening from scratch, including both timers, the 3 s wait
            // and the callback's result so far.
            if (isListeningToLocationUpdate) {
                stopListenToLocationUpdate();
            }
            mCanReturnAcceptableLocation = false;
            mLocationUpdateCallback.mIsResultReturned = false;
            mLocationUpdateCallback.mBestLocation = null;
            if (isNetworkLocationFeatureEnabled()) {
                // Network updates use a fixed 1000 m distance, while GPS uses
                // MIN_LOCATION_UPDATE_DISTANCE.
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_LOCATION_UPDATE_INTERVAL,
                        1000.0F,
                        mLocationUpdateCallback
                );
                isListeningToLocationUpdate = true;
            }
            if (isGpsLocationFeatureEnabled()) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_LOCATION_UPDATE_INTERVAL,
                        MIN_LOCATION_UPDATE_DISTANCE,
                        mLocationUpdateCallback
                );
                isListeningToLocationUpdate = true;
            }
            setAllowReturnAcceptableLocationTimer();
            setStopListeningTimer();
        }
    }

    public void stopListenToLocationUpdate() {
        removeAllowReturnAcceptableLocationRunnableTimer();
        removeStopListeningTimer();

        if (isListeningToLocationUpdate) {
            mLocationManager.removeUpdates(mLocationUpdateCallback);
            isListeningToLocationUpdate = false;
        }
    }

    /**
     * Subclasses implement onResult; as a nested class, the helper reads and resets its private
     * fields directly.
     */
    public static abstract class LocationUpdateCallback implements LocationListener {
        public final float mMinAccuracy;
        public final float mPreferAccuracy;

        private boolean mIsResultReturned = false;

        private Location mBestLocation = null;

        public LocationUpdateCallback(float minAccuracy, float preferAccuracy) {
            this.mMinAccuracy = minAccuracy;
            this.mPreferAccuracy = preferAccuracy;
        }

        public abstract void onResult(Location location, LocationException e);

        @Override
        public void onLocationChanged(Location location) {
            // Fixes worse than mMinAccuracy are dropped. With 1000 and 100, a 300 m fix is kept as
            // best but returned only once the 3 s flag is set, while a 60 m fix is returned at
            // once.
            float currentAccuracy = location.getAccuracy();
            if (currentAccuracy <= mMinAccuracy) {
                // A smaller accuracy value is a tighter radius, so the best fix is the one with
                // the smallest value seen.
                if (null == mBestLocation  || mBestLocation.getAccuracy() > currentAccuracy) {
                    mBestLocation = location;
                }
                // onResult gets mBestLocation, which can be an earlier, more accurate fix rather
                // than the one just received.
                if (!mIsResultReturned && (currentAccuracy <= mPreferAccuracy
                        || mCanReturnAcceptableLocation)) {
                    mIsResultReturned = true;
                    onResult(mBestLocation, null);
                }
            }
        }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {}
        @Override
        public void onProviderEnabled(String s) {}
        @Override
        public void onProviderDisabled(String s) {}

        /**
         * returns the result so far after timeout
         *
         * if callback has no result to return, then it will return
         * {@link com.melnemex.whimact.LocationHelper.NoAcceptableLocationAvailableException}
         */
        public void timeoutLocationUpdate() {
            // The error path does not set mIsResultReturned, so a fix arriving later can still
            // reach onResult.
            if(!mIsResultReturned) {
                if(null == mBestLocation) {
                    onResult(null, new NoAcceptableLocationAvailableException());
                } else {
                    mIsResultReturned = true;
                    onResult(mBestLocation, null);
                }
            }
        }

        public Location getCurrentBestLocation() {
            return mBestLocation;
        }
    }

    public static class LocationException extends Exception {}
    public static class NoLocationFeatureAvailableException extends LocationException {}
    public static class NoLocationProviderEnabledException extends  LocationException {}
    public static class GpsProviderDisabledException extends LocationException {}
    public static class NoAcceptableLocationAvailableException extends LocationException {}

}
