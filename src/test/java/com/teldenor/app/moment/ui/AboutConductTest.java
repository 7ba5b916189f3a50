/*
 * Opens the About and Conduct screens from the main screen's drawer and checks their content and
 * return buttons. openFromDrawer clicks the drawer button, lets the drawer's slide run over drawn
 * frames, and clicks a row. It then builds whichever activity that row's intent names.
 */
package com.teldenor.app.moment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldenor.app.moment.AppTest;
import com.teldenor.app.moment.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

public class AboutConductTest extends AppTest {

    private Activity openFromDrawer(int row) {
        MainActivity main = startMain(false).get();
        main.findViewById(R.id.home_drawer_btn).performClick();
        // 1000 ms of drawn frames lets the drawer finish opening before its row is clicked.
        show(main, 1000);
        main.findViewById(row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing class fails the test instead of passing the checked exception on.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aboutShowsTheManifestVersionAndThisYearAndReturnCloses() {
        Activity about = openFromDrawer(R.id.drawer_about);
        assertTrue(about instanceof AboutActivity);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version_txt)).getText().toString());
        // The year is computed at run time, so the check holds in any year.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(((TextView) about.findViewById(R.id.about_company_txt)).getText().toString().contains(year));
        about.findViewById(R.id.about_title_return_btn).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void conductShowsTheInstructionsAsWideAsTheScreen() {
        Activity conduct = openFromDrawer(R.id.drawer_conduct_item);
        assertTrue(conduct instanceof ConductActivity);
        Bitmap image = ((BitmapDrawable) ((ImageView) conduct.findViewById(R.id.conduct_content)).getDrawable()).getBitmap();
        int width = conduct.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, image.getWidth());
        // Height is 160:90 of width; a 480 px wide screen gives 853 px, with 1 px leeway for
        // rounding.
        assertEquals(width * 160 / 90, image.getHeight(), 1);
        conduct.findViewById(R.id.conduct_return_btn).performClick();
        assertTrue(conduct.isFinishing());
    }
}
