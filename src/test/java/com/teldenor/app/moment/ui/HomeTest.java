/*
 * Exercises the home screen's colour, gradient and strobe tabs through real clicks and touches,
 * checking the frames recorded for the light strip after each action. tap sends a down and an up
 * at one point; tapBubble aims that at a bubble's centre, read from the view's private array;
 * touchBar hits a bar at its middle or bottom. Most checks compare lastFrame, the newest frame as
 * hex bytes, with an expected string. One test also checks that each tab's choice survives the
 * activity being destroyed and started again.
 */
package com.teldenor.app.moment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teldenor.app.moment.AppTest;
import com.teldenor.app.moment.R;
import com.teldenor.app.moment.ui.model.BubbleInfo;
import com.teldenor.app.moment.ui.widget.AnnularBubblesView;
import com.teldenor.app.moment.ui.widget.ColorPickerView;
import com.teldenor.app.moment.ui.widget.MusicAFView;
import com.teldenor.app.moment.ui.widget.RandomBubblesView;
import com.teldenor.app.moment.ui.widget.VerticalSeekBar;
import com.teldenor.app.moment.util.MyBitmap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTest {

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down and up share the down time t, and the up comes 50 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps bubble i of a bubble view where it is now. */
    private static void tapBubble(View bubbles, int i) {
        BubbleInfo[] infos = ReflectionHelpers.getField(bubbles, "bubbles");
        // A bubble's x and y are its top-left corner, so half the diameter is added to reach its
        // centre.
        float half = infos[i].getDiameter() / 2;
        tap(bubbles, infos[i].getX() + half, infos[i].getY() + half);
    }

    /** Touches a bar at its middle (half its range), or a vertical bar at its bottom (progress 0). */
    private static void touchBar(View bar, boolean middle) {
        // height - 1 keeps the touch inside the bar on its last pixel row.
        tap(bar, bar.getWidth() / 2f, middle ? bar.getHeight() / 2f : bar.getHeight() - 1);
    }

    @Test
    public void lightSwitchSendsOffThenOnAndTheTabSendsAgain() {
        MainActivity main = startMain(true).get();
        main.findViewById(R.id.home_color_03).performClick();
        // Cleared so the two light presses make frames 0 and 1.
        strip.frames.clear();

        main.findViewById(R.id.home_light_btn).performClick();
        assertEquals("cc 24 33", lastFrame());
        main.findViewById(R.id.home_light_btn).performClick();
        // The second press sends the on frame and then resends the chosen colour, which becomes
        // the last frame.
        assertEquals("cc 23 33", hex(strip.frames.get(1)));
        assertEquals("78 ff 1f 00 00 f0 ee", lastFrame());
        assertEquals(0x23, strip.onOff);
    }

    @Test
    public void colourTabSendsPresetsWheelAndBrightness() throws InterruptedException {
        MainActivity main = startMain(true).get();
        main.findViewById(R.id.home_color_03).performClick();
        assertEquals("78 ff 1f 00 00 f0 ee", lastFrame());
        assertEquals("Red", ((TextView) main.findViewById(R.id.home_color_center_txt)).getText().toString());
        main.findViewById(R.id.home_color_04).performClick(); // white: no saturation
        assertEquals("78 ff ff ff 00 f0 ee", lastFrame());

        touchBar(main.findViewById(R.id.home_color_seek_bar), true); // half brightness
        // Half brightness turns each ff byte into 7f: 255 / 2 = 127 in integer division.
        assertEquals("78 7f 7f 7f 00 f0 ee", lastFrame());

        View wheel = main.findViewById(R.id.home_color_picker);
        // c is the wheel's centre and r is 40% of its width; the three taps land right of, above
        // and left of the centre at that radius.
        float c = wheel.getWidth() / 2f, r = wheel.getWidth() * 0.4f;
        Thread.sleep(150); // the picker takes one colour per 100 ms of the clock
        tap(wheel, c + r, c);
        String right = lastFrame();
        Thread.sleep(150);
        tap(wheel, c, c - r);
        String top = lastFrame();
        Thread.sleep(150);
        tap(wheel, c - r, c); // exactly level with the centre
        String left = lastFrame();
        assertEquals("78 7f 00 00 00 f0 ee", right); // red at the right of the wheel, at half brightness
        assertEquals("78 40 7f 00 00 f0 ee", top); // yellow-green at its top
        assertEquals("78 00 7e 7f 00 f0 ee", left); // cyan at its left
        // Wheel colours have no name, unlike the presets, so the centre text is cleared.
        assertEquals("", ((TextView) main.findViewById(R.id.home_color_center_txt)).getText().toString());
    }

    @Test
    public void homeWidgetsMadeInCodeLayOutDrawAndTakeTouches() {
        Context app = RuntimeEnvironment.getApplication();
        AnnularBubblesView ring = new AnnularBubblesView(app);
        ring.setNormalBitmap(R.drawable.home_gradient_btn);
        ring.setSelectedBitmap(R.drawable.home_gradient_btn_selected);
        View[] views = {ring, new RandomBubblesView(app), new MusicAFView(app), new ColorPickerView(app)};
        // A 300 × 300 bitmap backs the canvas that each view draws into.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        for (View view : views) {
            // EXACTLY specs force each view to 300 × 300 before layout and draw.
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 300);
            view.draw(canvas);
        }
        // Taps the centre of each of the two bubble views.
        tap(views[0], 150, 150);
        tap(views[1], 150, 150);
    }

    @Test
    public void gradientBubblesSendTheirModeAtTheBarSpeedAndTintTheBackground() {
        MainActivity main = startMain(true).get();
        main.findViewById(R.id.home_tab_gradient).performClick();
        // 100 ms of frames lets the tab lay out before bubble positions are read.
        show(main, 100);
        View bubbles = main.findViewById(R.id.home_gradient_bubbles);
        tapBubble(bubbles, 3);
        assertEquals("bb 28 01 44", lastFrame());
        BitmapDrawable bg = (BitmapDrawable) main.findViewById(R.id.home_gradient_root).getBackground();
        // Bubble 3 sets the root background to home_gradient_bg_04; their top-left pixels are
        // compared with the decoded drawable.
        assertEquals(MyBitmap.decode(main, R.drawable.home_gradient_bg_04).getPixel(0, 0), bg.getBitmap().getPixel(0, 0));

        // A bar at progress 0 changes the third byte from 01 to 1f, while the mode byte stays 28.
        touchBar(main.findViewById(R.id.home_gradient_seek_bar), false);
        assertEquals("bb 28 1f 44", lastFrame());
    }

    @Test
    public void strobeBubblesSendTheirCode() {
        MainActivity main = startMain(true).get();
        main.findViewById(R.id.home_tab_strobe).performClick();
        show(main, 100);
        View bubbles = main.findViewById(R.id.home_strobe_bubbles_view);
        tapBubble(bubbles, 4);
        assertEquals("bb 38 01 44", lastFrame());
        tapBubble(bubbles, 5);
        assertEquals("bb 34 01 44", lastFrame());
        touchBar(main.findViewById(R.id.home_strobe_seek_bar), false);
        assertEquals("bb 34 1f 44", lastFrame());

        // rebuildView builds the strobe fragment's view afresh; its preview runnable is then read
        // from the rebuilt fragment.
        Fragment strobe = rebuildView(main, "HomeFragment:2");
        Object preview = ReflectionHelpers.getField(strobe, "runnable");
        // The step count is read before 1000 ms of frames, so the difference counts the steps
        // taken.
        int steps = ReflectionHelpers.getField(preview, "count");
        show(main, 1000);
        assertEquals(steps + 2, (int) ReflectionHelpers.getField(preview, "count")); // a step each 500 ms
    }

    @Test
    public void eachTabRestoresItsChoiceWhenShownAgain() {
        ActivityController<MainActivity> first = startMain(true);
        MainActivity main = first.get();
        main.findViewById(R.id.home_color_05).performClick();
        main.findViewById(R.id.home_tab_gradient).performClick();
        show(main, 100);
        tapBubble(main.findViewById(R.id.home_gradient_bubbles), 6);
        touchBar(main.findViewById(R.id.home_gradient_seek_bar), true);
        main.findViewById(R.id.home_tab_strobe).performClick();
        show(main, 100);
        tapBubble(main.findViewById(R.id.home_strobe_bubbles_view), 8);
        touchBar(main.findViewById(R.id.home_strobe_seek_bar), true);
        // The first activity is torn down completely, so the second one must restore the choices
        // by itself.
        first.pause().stop().destroy();

        main = startMain(true).get();
        // The colour chosen with home_color_05 before the restart shows its name again.
        assertEquals("Blue", ((TextView) main.findViewById(R.id.home_color_center_txt)).getText().toString());
        main.findViewById(R.id.home_tab_gradient).performClick();
        show(main, 100);
        // Two light presses resend the tab's current frame, which carries the restored bubble and
        // bar.
        main.findViewById(R.id.home_light_btn).performClick();
        main.findViewById(R.id.home_light_btn).performClick();
        assertEquals("bb 2b 10 44", lastFrame());
        // The middle touch on the bar left progress 15.
        assertEquals(15, ((VerticalSeekBar) main.findViewById(R.id.home_gradient_seek_bar)).getProgress());
        main.findViewById(R.id.home_tab_strobe).performClick();
        show(main, 100);
        main.findViewById(R.id.home_light_btn).performClick();
        main.findViewById(R.id.home_light_btn).performClick();
        // Strobe bubble 8 is restored, with the same bar byte as the gradient tab.
        assertEquals("bb 37 10 44", lastFrame());
    }
}
