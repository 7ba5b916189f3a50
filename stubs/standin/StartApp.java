/*
 * The start: runs the app on the stand-in phone with one stand-in strip, Triones-A1, near. It
 * launches the manifest's launcher activity as a fresh install, follows the activities the app
 * opens and closes, runs the main looper for the seconds given (-Dseconds), then does the user's
 * taps (-Dtaps, separated by spaces), one a second: a view id name taps that view; "id:N" taps row
 * N of a list, or swipes a pager to page N. At the end it saves a screenshot of the screen shown
 * (target/screen.png, or -Dscreen) and prints the activity shown and the strip's state. It only
 * does the phone's and the user's part: the app's own classes do the rest.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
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

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.setUp();
        Strip strip = new Strip("Triones-A1", "00:11:22:33:44:A1");
        Phone.startCoreService();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        open(launch.setClassName(app, launcher.activityInfo.name));
        run(Duration.ofMillis((long) (Double.parseDouble(System.getProperty("seconds", "3")) * 1000)));

        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (!tap.isEmpty()) {
                tap(top(), tap);
                run(Duration.ofSeconds(1));
            }
        }

        Activity activity = top();
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        String file = System.getProperty("screen", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Activity shown: " + activity.getClass().getName());
        System.out.println("Strip: " + strip);
        System.out.println("Screenshot: " + file);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        shown.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private Activity top() {
        return shown.get(shown.size() - 1).get();
    }

    /** Runs the main looper, opening the activities the app starts and closing those it finishes. */
    private void run(Duration duration) throws ClassNotFoundException {
        long end = SystemClock.uptimeMillis() + duration.toMillis();
        while (SystemClock.uptimeMillis() < end) {
            Phone.show(top(), Duration.ofMillis(50));
            for (int i = 0; i < shown.size(); i++) {
                Intent next = shadowOf(shown.get(i).get()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    open(next);
                }
            }
            for (int i = shown.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = shown.get(i);
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    shown.remove(i);
                } else if (i == shown.size() - 1) {
                    controller.resume();
                }
            }
        }
    }

    private void tap(Activity activity, String tap) {
        String[] parts = tap.split(":");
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
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }
}
