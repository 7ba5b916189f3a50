package com.teldenor.app.moment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.teldenor.app.moment.bluetooth.led.LedManager;
import com.teldenor.app.moment.service.CoreService;
import com.teldenor.app.moment.ui.MainActivity;
import com.teldenor.app.moment.util.MyConfig;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.Phone;
import standin.Strip;

/** Test helper: the stand-in phone, one strip near, and the app started as the system starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Strip strip;
    protected CoreService service;

    @Before
    public void setUpPhone() {
        Phone.setUp();
        // the manager is a process-wide singleton: each test is a new process
        ReflectionHelpers.setStaticField(LedManager.class, "instance", null);
        strip = new Strip("Triones-A1", "00:11:22:33:44:A1");
    }

    /** MainActivity on a phone where the guide was seen, after a second; a saved strip is connected then. */
    protected ActivityController<MainActivity> startMain(boolean stripSaved) {
        MyConfig.setFirstLoading(RuntimeEnvironment.getApplication(), false);
        if (stripSaved) {
            MyConfig.addDevice(RuntimeEnvironment.getApplication(), "Triones-A1");
        }
        service = Phone.startCoreService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.show(controller.get(), Duration.ofSeconds(1));
        return controller;
    }

    /** Detaches and attaches a fragment, as a pager does with a page it keeps: its view is built again. */
    protected static Fragment rebuildView(FragmentActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        show(activity, 300);
        return fragment;
    }

    protected static void show(Activity activity, long ms) {
        Phone.show(activity, Duration.ofMillis(ms));
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static String hex(byte[] frame) {
        StringBuilder sb = new StringBuilder();
        for (byte b : frame) {
            sb.append(String.format("%02x ", b & 0xff));
        }
        return sb.toString().trim();
    }

    protected String lastFrame() {
        return strip.frames.isEmpty() ? "" : hex(strip.frames.get(strip.frames.size() - 1));
    }
}
