/*
 * Checks how MyGps chooses which location fix to keep. Fixes go straight into its private GPS
 * listener, and each fix carries its own speed, so getSpeed shows which fix won. The test also
 * checks how provider status and on/off events move its GpsState.
 */
package com.teldenor.app.moment.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;

import com.teldenor.app.moment.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;

public class MyGpsTest extends AppTest {
    /**
     * Base fix time in milliseconds; every other fix is placed relative to it.
     */
    private static final long T = 1_000_000_000L;

    private static Location fix(String provider, long time, float accuracy, float speed) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        return location;
    }

    @Test
    public void keepsTheBetterFix() {
        Phone.setGps(true);
        MyGps gps = new MyGps(RuntimeEnvironment.getApplication());
        gps.start();
        assertEquals(GpsState.STATE_ENABLED, gps.getGpsState());
        // The listener is read by reflection so fixes reach MyGps without going through the
        // location manager.
        LocationListener listener = ReflectionHelpers.getField(gps, "gpsListener");
        String GPS = LocationManager.GPS_PROVIDER;

        listener.onLocationChanged(fix(GPS, T, 20, 1));
        assertEquals(GpsState.STATE_AVAILABLE, gps.getGpsState());
        listener.onLocationChanged(fix(GPS, T + 10_000, 20, 2)); // newer, as accurate
        assertEquals(2, gps.getSpeed(), 0);
        listener.onLocationChanged(fix(GPS, T + 5_000, 5, 3)); // older but more accurate
        assertEquals(3, gps.getSpeed(), 0);
        // This fix is 185 s older than the kept fix at T + 5 000, so it loses despite its 1 m
        // accuracy.
        listener.onLocationChanged(fix(GPS, T - 180_000, 1, 4)); // over two minutes older
        assertEquals(3, gps.getSpeed(), 0);
        listener.onLocationChanged(fix(GPS, T + 20_000, 150, 5)); // newer, worse by 145 m, same provider
        assertEquals(5, gps.getSpeed(), 0);
        listener.onLocationChanged(fix(GPS, T + 30_000, 400, 6)); // worse by 250 m
        assertEquals(5, gps.getSpeed(), 0);
        // The kept fix has 150 m accuracy, so this one is only 10 m worse, yet it still loses
        // because it comes from another provider.
        listener.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, T + 40_000, 160, 7)); // worse, other provider
        assertEquals(5, gps.getSpeed(), 0);
        // This fix is 180 s newer than the kept fix at T + 20 000, so it wins despite its 900 m
        // accuracy.
        listener.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, T + 200_000, 900, 8)); // over two minutes newer
        assertEquals(8, gps.getSpeed(), 0);

        listener.onStatusChanged(GPS, LocationProvider.OUT_OF_SERVICE, null);
        assertEquals(GpsState.STATE_OUT_OF_SERVICE, gps.getGpsState());
        listener.onProviderDisabled(GPS);
        assertEquals(GpsState.STATE_DISABLED, gps.getGpsState());
        // Stopping leaves the last kept fix in place, and the listener held here still takes fixes
        // afterwards.
        gps.stop();
        assertEquals(8, gps.getSpeed(), 0);
        assertTrue(gps.isHasSpeed());
        Location still = new Location(GPS); // a fix with no speed
        // Coming 200 s after the kept fix, it is over two minutes newer, so it is taken; its
        // missing speed then clears isHasSpeed.
        still.setTime(T + 400_000);
        listener.onLocationChanged(still);
        assertFalse(gps.isHasSpeed());
    }
}
