/*
 * Tracks the device location through Android's LocationManager and caches the latest accepted fix
 * for polling. start seeds the cache from the best enabled provider's last known location and
 * subscribes the inner listener to GPS updates; stop unsubscribes but keeps the cached values.
 * Each update, or a provider being re-enabled, goes through isBetterLocation against the cached
 * Location. Only a winning fix is copied by set into the flat fields that the getters return,
 * while status callbacks update gpsState on their own.
 */
package com.teldenor.app.moment.gps;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

public class MyGps implements IGps {

    /**
     * 120000 milliseconds, compared against differences between Location.getTime values.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Flat copies of the accepted fix; they read zero or false until the first non-null location
     * reaches set.
     */
    private long time = 0;
    private double latitude = 0;
    private double longitude = 0;
    private boolean hasAltitude = false;
    private double altitude = 0;
    private boolean hasSpeed = false;
    private float speed = 0;
    private boolean hasBearing = false;
    private float bearing = 0;
    private boolean hasAccuracy = false;
    private float accuracy = 0;

    /**
     * Stays STATE_INVALID until start runs or a listener callback fires.
     */
    private GpsState gpsState = GpsState.STATE_INVALID;
    private LocationManager locationManager = null;
    private Location location = null;

    private LocationListener gpsListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Marks the provider available even when the new fix is rejected below.
            gpsState = GpsState.STATE_AVAILABLE;
            if (isBetterLocation(location, MyGps.this.location)) {
                MyGps.this.location = location;
                set(MyGps.this.location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status codes other than the three handled here leave gpsState unchanged.
            switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                gpsState = GpsState.STATE_OUT_OF_SERVICE;
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                gpsState = GpsState.STATE_TEMP_UNAVAILABLE;
                break;
            case LocationProvider.AVAILABLE:
                gpsState = GpsState.STATE_AVAILABLE;
                break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            try {
                gpsState = GpsState.STATE_ENABLED;
                // The last known fix may be null, and isBetterLocation rejects it. A
                // SecurityException from a missing permission is printed, and gpsState stays
                // STATE_ENABLED.
                Location location = locationManager.getLastKnownLocation(provider);
                if (isBetterLocation(location, MyGps.this.location)) {
                    MyGps.this.location = location;
                    set(MyGps.this.location);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            gpsState = GpsState.STATE_DISABLED;
        }

    };

    private Context context = null;

    public MyGps(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        try {
            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            // The seed fix comes from the best enabled provider matching getCriteria. It replaces
            // the cached Location without the isBetterLocation check, even when null, but set
            // ignores null so the flat fields keep their values.
            String provider = locationManager.getBestProvider(getCriteria(), true);
            if (provider != null) {
                this.location = locationManager.getLastKnownLocation(provider);
                set(this.location);
            }

            // Updates always come from GPS_PROVIDER, whichever provider seeded the cache, with a
            // minimum interval of 1000 ms and a minimum distance of 1 m. A SecurityException here
            // skips the state assignment, so gpsState keeps its previous value.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0F, gpsListener);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsState = GpsState.STATE_ENABLED;
            } else {
                gpsState = GpsState.STATE_DISABLED;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(gpsListener);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void set(Location location) {
        // A null location leaves every field as it was; otherwise values are copied even when
        // their has-flag is false.
        if (location != null) {
            this.time = location.getTime();
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();

            this.hasAltitude = location.hasAltitude();
            this.altitude = location.getAltitude();

            this.hasSpeed = location.hasSpeed();
            this.speed = location.getSpeed();

            this.hasBearing = location.hasBearing();
            this.bearing = location.getBearing();

            this.hasAccuracy = location.hasAccuracy();
            this.accuracy = location.getAccuracy();
        }
	}

    private Criteria getCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);
        criteria.setBearingRequired(true);
        criteria.setAltitudeRequired(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    /**
     * A fix more than two minutes newer always wins, and one more than two minutes older always
     * loses. Within that window, a more accurate fix wins, and a newer fix wins unless it is less
     * accurate. A newer but less accurate fix still wins if it comes from the same provider and is
     * worse by at most 200 m. Example: cached 20 m, new 50 m, 30 s newer, same provider gives a
     * delta of 30, so the new fix is accepted.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean result;

        if (location == null) {
            result = false;
        } else if(currentBestLocation == null) {
            result = true;
        } else {
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                result = true;
            } else if (isSignificantlyOlder) {
                result = false;
            } else {
                // The float difference is truncated toward zero, so 20.7 m against 20.2 m gives 0,
                // which counts as neither more nor less accurate.
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                if (isMoreAccurate) {
                    result = true;
                } else if (isNewer && !isLessAccurate) {
                    result = true;
                } else result = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
            }
        }

        return result;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean isHasAltitude() {
        return hasAltitude;
    }

    @Override
    public double getAltitude() {
        return altitude;
    }

    @Override
    public boolean isHasSpeed() {
        return hasSpeed;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public boolean isHasBearing() {
        return hasBearing;
    }

    @Override
    public float getBearing() {
        return bearing;
    }

    @Override
    public boolean isHasAccuracy() {
        return hasAccuracy;
    }

    @Override
    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public GpsState getGpsState() {
        return gpsState;
    }
}
