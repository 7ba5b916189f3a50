/*
 * The start: runs the app on the stand-in phone with the stand-in strips named by -Dstrips near
 * (default Triones-A1). It launches the manifest's launcher activity as a fresh install, follows
 * the activities the app opens and finishes with the lifecycle a phone gives them (the one below
 * is paused and stopped; it is restarted and resumed once when the top one finishes), runs the
 * main looper for the seconds given (-Dseconds), then does the user's taps (-Dtaps, separated by
 * spaces), one a second: a view id name taps that view's middle; "id@X,Y" touches it at X,Y px
 * from its top-left; "id:N" taps row N of a list, or swipes a pager to page N; "back" is the back
 * key; "launch" is a tap on the app's icon. -Dgps=KMH gives the phone's GPS a fix a second at that
 * speed, -Dgps=off switches it off; -Dloudness=DB is what its microphone hears. At the end it saves
 * a screenshot of the screen shown (target/screen.png, or -Dscreen) and prints the activity shown
 * and each strip's state. It only does the phone's and the user's part: the app's own classes do
 * the rest.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private Intent launch;
    private String gps;
    private long nextFix;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.setUp();
        List<Strip> strips = new ArrayList<>();
        String[] names = System.getProperty("strips", "Triones-A1").split(",");
        for (int i = 0; i < names.length; i++) {
            strips.add(new Strip(names[i].trim(), String.format("00:11:22:33:44:%02X", 0xA1 + i)));
        }
        gps = System.getProperty("gps");
        if (gps != null) {
            Phone.setGps(!gps.equals("off"));
        }
        Phone.setLoudness(Double.parseDouble(System.getProperty("loudness", "0")));
        Phone.startCoreService();

        launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        open(launch);
        run(Duration.ofMillis((long) (Double.parseDouble(System.getProperty("seconds", "3")) * 1000)));

        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (!tap.isEmpty()) {
                tap(tap);
                run(Duration.ofSeconds(1));
            }
        }

        if (shown.isEmpty()) {
            System.out.println("Activity shown: none");
        } else {
            Activity activity = top();
            Phone.show(activity, Duration.ofMillis(16)); // a frame, for one that has just opened
            View decor = activity.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(screen));
            String file = System.getProperty("screen", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Activity shown: " + activity.getClass().getName());
            System.out.println("Screenshot: " + file);
        }
        for (Strip strip : strips) {
            System.out.println("Strip: " + strip);
        }
    }

    /** Opens an activity over the one shown, which is paused and then stopped. */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        if (below != null) {
            below.pause();
        }
        shown.add(Robolectric.buildActivity(cls, new Intent(intent)).setup());
        if (below != null) {
            below.stop();
        }
    }

    private Activity top() {
        return shown.get(shown.size() - 1).get();
    }

    /**
     * Runs the main looper, giving the GPS its fixes, opening the activities the app starts and
     * closing those it finishes; when the top one finishes, the one below is restarted and resumed.
     */
    private void run(Duration duration) throws ClassNotFoundException {
        long end = SystemClock.uptimeMillis() + duration.toMillis();
        while (SystemClock.uptimeMillis() < end) {
            if (gps != null && !gps.equals("off") && SystemClock.uptimeMillis() >= nextFix) {
                nextFix = SystemClock.uptimeMillis() + 1000;
                Phone.gpsFix(Float.parseFloat(gps) / 3.6f, 5);
            }
            if (shown.isEmpty()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                continue;
            }
            Phone.show(top(), Duration.ofMillis(50));
            for (int i = 0; i < shown.size(); i++) {
                Intent next = shadowOf(shown.get(i).get()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    open(next);
                }
            }
            ActivityController<? extends Activity> wasTop = shown.get(shown.size() - 1);
            for (int i = shown.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = shown.get(i);
                if (controller.get().isFinishing()) {
                    if (controller == wasTop) {
                        controller.pause().stop();
                    }
                    controller.destroy();
                    shown.remove(i);
                }
            }
            if (!shown.isEmpty() && !shown.contains(wasTop)) {
                shown.get(shown.size() - 1).restart().resume();
            }
        }
    }

    private void tap(String tap) throws ClassNotFoundException {
        if (tap.equals("launch")) {
            open(launch);
            return;
        }
        Activity activity = top();
        if (tap.equals("back")) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        String[] at = tap.split("@");
        String[] parts = at[0].split(":");
        int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + parts[0] + " on " + activity.getClass().getSimpleName());
        }
        if (parts.length > 1 && view instanceof ViewPager) {
            ((ViewPager) view).setCurrentItem(Integer.parseInt(parts[1]));
        } else if (parts.length > 1 && view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            int row = Integer.parseInt(parts[1]);
            View child = list.getChildAt(row - list.getFirstVisiblePosition());
            list.performItemClick(child, row, list.getAdapter().getItemId(row));
        } else {
            long now = SystemClock.uptimeMillis();
            float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
            if (at.length > 1) {
                String[] xy = at[1].split(",");
                x = Float.parseFloat(xy[0]);
                y = Float.parseFloat(xy[1]);
            }
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }
}
