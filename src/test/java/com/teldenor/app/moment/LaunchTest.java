/*
 * Drives the app's launch paths under Robolectric: the guide pager on first launch and its end
 * button, the timed splash on later launches, and MainActivity's back key, swipe and return
 * buttons across its vertical and horizontal pagers. Each test starts from a fresh application, so
 * the first-loading flag is cleared only where a test sets it.
 */
package com.teldenor.app.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.teldenor.app.moment.ui.GuideActivity;
import com.teldenor.app.moment.ui.MainActivity;
import com.teldenor.app.moment.ui.fragment.Guide1Fragment;
import com.teldenor.app.moment.ui.fragment.GuideEndFragment;
import com.teldenor.app.moment.util.MyConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTest {

    @Test
    public void theManifestsApplicationStarts() {
        // Robolectric builds the application class named in the manifest, so this fails if the
        // manifest names another class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
    }

    @Test
    public void firstLaunchShowsTheGuideWhoseEndOpensMainAndIsRecorded() {
        // With the first-loading flag untouched, GuideActivity must show its pager rather than the
        // splash.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        show(guide, 100);
        ViewPager pages = guide.findViewById(R.id.guide_pages);
        assertEquals(View.VISIBLE, pages.getVisibility());
        // The tag follows FragmentPagerAdapter's naming, which is the string
        // VerticalPagerAdapter.makeFragmentName builds from a view id and a position.
        assertTrue(guide.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.guide_pages + ":0") instanceof Guide1Fragment);

        pages.setCurrentItem(1);
        show(guide, 100);
        assertTrue(guide.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.guide_pages + ":1") instanceof GuideEndFragment);
        guide.findViewById(R.id.guide_end_btn).performClick();

        // The click must start MainActivity, finish the guide and store the flag as false.
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
        assertFalse(MyConfig.isFirstLoading(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void laterLaunchShowsTheSplashOneSecondThenMainAndCloses() {
        // Clearing the flag first sends GuideActivity down the splash path, with the pager hidden.
        MyConfig.setFirstLoading(RuntimeEnvironment.getApplication(), false);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertEquals(View.GONE, guide.findViewById(R.id.guide_pages).getVisibility());

        // At 900 ms nothing has started yet, and by 1100 ms MainActivity has, so the splash's
        // start falls between the two; the guide is finishing only after another 1000 ms, at 2100
        // ms.
        idle(900);
        assertNull(shadowOf(guide).getNextStartedActivity());
        idle(200);
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertFalse(guide.isFinishing());
        idle(1000);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void backKeyReturnsToTheMiddlePagesThenWarnsAndExits() {
        MainActivity main = startMain(false).get();
        ViewPager vertical = main.findViewById(R.id.vertical_pager);
        ViewPager horizontal = main.findViewById(R.id.horizontal_pager);
        assertEquals(1, vertical.getCurrentItem());
        assertEquals(1, horizontal.getCurrentItem());

        vertical.setCurrentItem(0);
        // Back from vertical page 0 returns the vertical pager to 1 without leaving the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, vertical.getCurrentItem());

        horizontal.setCurrentItem(2);
        // Back from horizontal page 2 likewise returns the horizontal pager to page 1.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, horizontal.getCurrentItem());

        // At the middle pages the first back press only shows the exit hint; a second press 500 ms
        // later is soon enough to count and finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.exit_app_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        idle(500);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /**
     * Sends one gesture straight up the view's centre line: down at 80% of the height, ten moves
     * of 6% each 10 ms apart, then up at 20% after 110 ms. On a 1000 px view that runs from 800 to
     * 200.
     */
    private static void swipeUp(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() * 0.8f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * view.getHeight() * 0.06f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - view.getHeight() * 0.6f, 0));
    }

    @Test
    public void verticalSwipePagesOnlyFromHome() {
        MainActivity main = startMain(false).get();
        ViewPager vertical = main.findViewById(R.id.vertical_pager);
        ViewPager horizontal = main.findViewById(R.id.horizontal_pager);
        // With horizontal page 0 showing, the same swipe must leave the vertical pager at 1; only
        // from the middle horizontal page does it reach vertical page 2.
        horizontal.setCurrentItem(0);
        swipeUp(vertical);
        show(main, 500);
        assertEquals(1, vertical.getCurrentItem());

        horizontal.setCurrentItem(1);
        swipeUp(vertical);
        show(main, 500);
        assertEquals(2, vertical.getCurrentItem());
    }

    @Test
    public void eachPagesReturnButtonGoesBackToTheMiddle() {
        MainActivity main = startMain(false).get();
        ViewPager vertical = main.findViewById(R.id.vertical_pager);
        ViewPager horizontal = main.findViewById(R.id.horizontal_pager);
        // Each row is vertical page, horizontal page, then that page's return button, and every
        // button must bring both pagers back to 1.
        int[][] pages = {{0, 1, R.id.micro_return_btn}, {2, 1, R.id.scene_return_btn},
                {1, 0, R.id.music_return_btn}, {1, 2, R.id.sport_return_btn}};
        for (int[] page : pages) {
            vertical.setCurrentItem(page[0]);
            horizontal.setCurrentItem(page[1]);
            main.findViewById(page[2]).performClick();
            assertEquals(1, vertical.getCurrentItem());
            assertEquals(1, horizontal.getCurrentItem());
        }
    }
}
