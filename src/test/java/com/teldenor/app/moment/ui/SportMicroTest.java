/*
 * Checks the sport page's GPS hint, speed readout and strip colour, and the microphone page's
 * loudness colour. Phone sets the GPS state, fixes, loudness and a busy microphone for these
 * tests. Both the GPS and the microphone must stop taking input once their page is left.
 */
package com.teldenor.app.moment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.teldenor.app.moment.AppTest;
import com.teldenor.app.moment.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;

public class SportMicroTest extends AppTest {

    @Test
    public void gpsOffShowsTheHintWhoseButtonOpensLocationSettings() {
        Phone.setGps(false);
        MainActivity main = startMain(true).get();
        main.setCurrentHPager(2);
        show(main, 500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sport_gps_state).getVisibility());
        // With GPS off the hint shows, and its button opens the location settings.
        assertEquals(main.getString(R.string.not_gps_hint), ((TextView) main.findViewById(R.id.sport_gps_state_txt)).getText().toString());
        main.findViewById(R.id.sport_gps_open_btn).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        Phone.setGps(true);
        show(main, 500);
        // Turning GPS on hides the hint within 500 ms with no further action.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.sport_gps_state).getVisibility());
    }

    @Test
    public void gpsSpeedMovesTheNeedleTextAndStripColour() {
        Phone.setGps(true);
        MainActivity main = startMain(true).get();
        main.setCurrentHPager(2);
        show(main, 500);
        Phone.gpsFix(10, 5);
        show(main, 500);
        // 10 m/s × 3.6 = 36 km/h.
        assertEquals("36 km/h", ((TextView) main.findViewById(R.id.sport_speed)).getText().toString());
        float degree = ReflectionHelpers.getField(main.findViewById(R.id.sport_plate), "degree");
        // The needle turns 0.2795 degrees per km/h, so 36 km/h gives about 10.06 degrees.
        assertEquals(0.2795 * 36, degree, 0.01);
        assertEquals("78 00 26 0e 00 f0 ee", lastFrame()); // hue 142 at 6 of 40 km/h into its band

        // leaving the page stops the GPS: a later fix no longer reaches it
        main.setCurrentHPager(1);
        show(main, 1000);
        Phone.gpsFix(30, 5);
        show(main, 500);
        // The later 30 m/s fix is not taken, so the speed stays at 10 m/s.
        assertEquals(10, main.getGps().getSpeed(), 0);
    }

    @Test
    public void microphoneLoudnessSetsTheStripUntilThePageIsLeft() throws InterruptedException {
        MainActivity main = startMain(true).get();
        Phone.setMicrophoneBusy(true); // another app holds the microphone at first
        main.setCurrentVPager(0);
        // After 1100 ms on the microphone page, the recorder is running even though the microphone
        // was busy at first.
        show(main, 1100);
        assertTrue(main.microRunning());
        // Frames arrive without the looper being idled, so real time is waited.
        Thread.sleep(200);
        // A busy microphone leaves the strip black.
        assertEquals("78 00 00 00 00 f0 ee", lastFrame());

        Phone.setMicrophoneBusy(false);
        // Phone's microphone works out an amplitude of 10^(95/20), about 56 234, and caps it at 32
        // 767, the loudest it gives; the strip shows full red.
        Phone.setLoudness(95);
        Thread.sleep(200);
        assertEquals("78 ff 00 00 00 f0 ee", lastFrame());

        Phone.setLoudness(60); // half way: the current hue, 60, at half brightness
        Thread.sleep(200);
        assertEquals("78 7f 7f 00 00 f0 ee", lastFrame());

        main.findViewById(R.id.micro_return_btn).performClick();
        show(main, 100);
        assertFalse(main.microRunning());
        Thread.sleep(100);
        // After 100 ms to settle the frame count is taken, and no frame may follow in the next 200
        // ms.
        int sent = strip.frames.size();
        Thread.sleep(200);
        assertEquals(sent, strip.frames.size());
    }
}
