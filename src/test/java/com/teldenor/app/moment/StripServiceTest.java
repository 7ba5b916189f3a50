/*
 * Checks how the drawer's device list and CoreService follow the strip. A scanned strip is listed,
 * and a tap allows and connects it. A saved strip connects by itself, and a tap forbids it. A
 * strip out of range leaves the list, and its notifications are logged in hex.
 */
package com.teldenor.app.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teldenor.app.moment.ui.MainActivity;
import com.teldenor.app.moment.ui.model.DeviceInfo;
import com.teldenor.app.moment.util.MyConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class StripServiceTest extends AppTest {

    /**
     * Opens the drawer with its button and lets a second of app time pass, and callers expect the
     * list to hold the scanned strip by then.
     */
    private ListView openDrawer(MainActivity main) {
        main.findViewById(R.id.home_drawer_btn).performClick();
        show(main, 1000);
        return main.findViewById(R.id.drawer_my_device_list);
    }

    @Test
    public void scannedStripIsListedAndATapAllowsIt() {
        MainActivity main = startMain(false).get();
        ListView list = openDrawer(main);
        assertEquals(1, list.getAdapter().getCount());
        // The list's height follows its rows: one strip gives one item's height, and
        // stripNoLongerSeenLeavesTheList expects 0 when there are no rows.
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.drawer_item_height), list.getLayoutParams().height);
        View row = list.getChildAt(0);
        assertEquals("Triones-A1", ((TextView) row.findViewById(R.id.device_list_item_name)).getText().toString());
        assertFalse(strip.isConnected());

        // Tapping a strip that is not yet saved must save its name, connect it and show the row's
        // state view.
        list.performItemClick(row, 0, 0);
        show(main, 500);
        assertTrue(MyConfig.inDevices(RuntimeEnvironment.getApplication(), "Triones-A1"));
        assertTrue(strip.isConnected());
        assertEquals(DeviceInfo.State.STATE_CONNECTED, service.getDevicesInfo().get(0).getState());
        assertEquals(View.VISIBLE, row.findViewById(R.id.device_list_item_state).getVisibility());

        main.findViewById(R.id.home_color_03).performClick();
        // The colour button's command goes to the connected strip and is checked byte for byte as
        // the last frame it received.
        assertEquals("78 ff 1f 00 00 f0 ee", lastFrame());
    }

    @Test
    public void savedStripConnectsByItselfAndATapForbidsIt() {
        MainActivity main = startMain(true).get();
        assertTrue(strip.isConnected());
        ListView list = openDrawer(main);
        View row = list.getChildAt(0);

        // On a saved strip the same tap works the other way, removing the name and disconnecting
        // the strip.
        list.performItemClick(row, 0, 0);
        show(main, 500);
        assertFalse(MyConfig.inDevices(RuntimeEnvironment.getApplication(), "Triones-A1"));
        assertFalse(strip.isConnected());
        assertEquals(DeviceInfo.State.STATE_FORBID_CONNECT, service.getDevicesInfo().get(0).getState());
        assertEquals(main.getResources().getColor(R.color.drawerForbidDeviceName),
                ((TextView) row.findViewById(R.id.device_list_item_name)).getCurrentTextColor());

        // forbidden, it stays so when scanned again
        show(main, 11000);
        assertFalse(strip.isConnected());
        assertEquals(DeviceInfo.State.STATE_FORBID_CONNECT, service.getDevicesInfo().get(0).getState());
    }

    @Test
    public void stripNoLongerSeenLeavesTheList() {
        MainActivity main = startMain(false).get();
        ListView list = openDrawer(main);
        assertEquals(1, list.getAdapter().getCount());

        strip.setInRange(false);
        // The strip stays out of range for 15 seconds of app time, after which the service's list,
        // the adapter and the list's height are all empty.
        show(main, 15000);
        assertTrue(service.getDevicesInfo().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, list.getLayoutParams().height);
    }

    @Test
    public void notificationsFromTheStripAreLoggedInHex() {
        MainActivity main = startMain(true).get();
        // Asks the strip for its state through the manager, and MainActivity must log the reply
        // under its tag as lowercase hex separated by spaces, the form hex produces.
        service.getLedManager().queryState("Triones-A1");
        show(main, 100);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            logged |= item.msg.equals("66 01 23 41 20 01 00 00 00 00 01 99");
        }
        assertTrue(logged);
    }
}
