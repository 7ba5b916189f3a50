/*
 * Hosts the main UI: a three-page vertical pager of micro, pages and scene fragments opening on
 * the middle one, plus a left drawer listing devices. UI requests are forwarded to a bound
 * CoreService. onCreate builds the views, binds the service and asks for bluetooth, location and
 * audio permissions. When onServiceConnected delivers the service, the activity registers itself
 * with it. The LED listener is added by whichever of onResume or onServiceConnected runs while
 * resumed, and removed in onPause. Bluetooth scan and status events refresh the drawer's list only
 * while the drawer is open.
 */
package com.teldenor.app.moment.ui;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.bluetooth.BluetoothLeListener;
import com.teldenor.app.moment.bluetooth.BluetoothLeStatus;
import com.teldenor.app.moment.bluetooth.led.ILedManager;
import com.teldenor.app.moment.bluetooth.led.LedConst;
import com.teldenor.app.moment.gps.IGps;
import com.teldenor.app.moment.music.IMusicPlayer;
import com.teldenor.app.moment.service.CoreService;
import com.teldenor.app.moment.service.ICoreService;
import com.teldenor.app.moment.ui.adapter.VerticalPagerAdapter;
import com.teldenor.app.moment.ui.fragment.BaseFragment;
import com.teldenor.app.moment.ui.fragment.DrawerFragment;
import com.teldenor.app.moment.ui.fragment.FragmentFactory;
import com.teldenor.app.moment.ui.interfaces.IMainActivity;
import com.teldenor.app.moment.ui.widget.VerticalViewPager;
import com.teldenor.app.moment.util.LitterUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements VerticalViewPager.OnPageChangeListener,
        BluetoothLeListener, IMainActivity, ICoreService {
    private final String TAG = "MainActivity";
    private VerticalViewPager vViewPager = null;
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. Every use below
     * checks it, and meanwhile the ICoreService getters return null or false.
     */
    private CoreService coreService = null;
    /**
     * Records the lifecycle callback that ran last. It is read only in onServiceConnected, to
     * decide whether to add the LED listener right away.
     */
    private static enum MyState {
        INVALID, CREATE, START, RESUME, PAUSE, STOP, DESTROY
    }

    private MyState myState = MyState.INVALID;
    private DrawerLayout drawerLayout = null;
    private RelativeLayout leftDrawerLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myState = MyState.CREATE;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_main);

        initView();

        Intent intent = new Intent(this, CoreService.class);
        // Binding is asynchronous, so coreService is still null for the rest of onCreate.
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        // 蓝牙访问权限
        reqPermission(Manifest.permission.BLUETOOTH, PERMISSION_REQUEST_BLUETOOTH);
        // Each permission goes through its own call with its own request code.
        reqPermission(Manifest.permission.BLUETOOTH_ADMIN, PERMISSION_REQUEST_BLUETOOTH_ADMIN);
        // gps定位权限
        reqPermission(Manifest.permission.ACCESS_COARSE_LOCATION, PERMISSION_REQUEST_ACCESS_COARSE_LOCATION);
        reqPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        // microphone音频权限
        reqPermission(Manifest.permission.RECORD_AUDIO, PERMISSION_REQUEST_RECORD_AUDIO);
    }

    @Override
    protected void onStart() {
        super.onStart();
        myState = MyState.START;
    }

    @Override
    protected void onResume() {
        super.onResume();
        myState = MyState.RESUME;
        // If the service connected earlier, the listener is registered here. If it connects later,
        // onServiceConnected registers it, because myState is RESUME by then.
        if (coreService != null) {
            ILedManager ledManager = coreService.getLedManager();
            if (ledManager != null) {
                ledManager.addListener(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        myState = MyState.PAUSE;
        // Removing the listener while paused means scan and status callbacks reach this activity
        // only while it is in the foreground.
        if (coreService != null) {
            ILedManager ledManager = coreService.getLedManager();
            if (ledManager != null) {
                ledManager.deleteListener(this);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        myState = MyState.STOP;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myState = MyState.DESTROY;
        if (coreService != null) {
            // Microphone mode is stopped before unbinding, while the service reference is still
            // valid.
            coreService.stopMicroMode();
        }
        // Unbinding is unconditional, matching the bindService call that onCreate always makes.
        unbindService(serviceConnection);
        System.gc();
    }

    @Override
    public void onScanRsp(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        // Only devices whose name starts with the LED prefix refresh the list. Devices reporting
        // no name give null and are skipped.
        if (name != null && name.startsWith(LedConst.DEVICE_PREFIX)) {
            notifyDeviceListUpdate();
        }
    }

    @Override
    public void onStatusChanged(BluetoothDevice device, BluetoothLeStatus status, Bundle info) {
        String name = device.getName();
        if (name != null && name.startsWith(LedConst.DEVICE_PREFIX)) {
            notifyDeviceListUpdate();
        }
    }

    @Override
    public void onReadRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onWriteRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onNotifyRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        Log.i(TAG, "onNotifyRsp name: " + device.getName());
        // The notified value is only logged as hex; nothing else reacts to it.
        byte[] val = characteristic.getValue();
        if (val != null) {
            LitterUtil.printHex(TAG, val, val.length);
        }
    }

    private void initView() {
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // The drawer starts locked closed, so it cannot be swiped open. switchLeftDrawer opens it
        // from code, onDrawerOpened unlocks it so it can be swiped shut, and onDrawerClosed locks
        // it again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.mipmap.ic_launcher, R.string.open_left_drawer, R.string.close_left_drawer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Refreshes as soon as the drawer opens, because notifyDeviceListUpdate dropped
                // any events that arrived while it was closed.
                notifyDeviceListUpdate();

                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        };
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        leftDrawerLayout = (RelativeLayout)findViewById(R.id.left_drawer_layout);

        vViewPager = (VerticalViewPager)findViewById(R.id.vertical_pager);

        // Each page looks for a fragment by the adapter's name first, so fragments restored after
        // recreation are reused. Position in the list is the page index: 0 micro, 1 pages, 2
        // scene. getCurrentHPager and setCurrentHPager rely on index 1.
        String tag = VerticalPagerAdapter.makeFragmentName(R.id.vertical_pager, 0);
        Fragment fragment = FragmentFactory.getFragmentByTag(getSupportFragmentManager(), tag);
        if (fragment == null) {
            fragment = FragmentFactory.getInstance(FragmentFactory.Tag.MicroFragment);
        }

        fragments.add(fragment);

        tag = VerticalPagerAdapter.makeFragmentName(R.id.vertical_pager, 1);
        fragment = FragmentFactory.getFragmentByTag(getSupportFragmentManager(), tag);
        if (fragment == null) {
            fragment = FragmentFactory.getInstance(FragmentFactory.Tag.PagesFragment);
        }
        fragments.add(fragment);

        tag = VerticalPagerAdapter.makeFragmentName(R.id.vertical_pager, 2);
        fragment = FragmentFactory.getFragmentByTag(getSupportFragmentManager(), tag);
        if (fragment == null) {
            fragment = FragmentFactory.getInstance(FragmentFactory.Tag.SceneFragment);
        }
        fragments.add(fragment);

        VerticalPagerAdapter adapter = new VerticalPagerAdapter(getSupportFragmentManager(), fragments);
        vViewPager.setAdapter(adapter);
        // A limit of 2 around the middle page keeps all three fragments alive, so switching pages
        // does not destroy them.
        vViewPager.setOffscreenPageLimit(2);
        vViewPager.setOnPageChangeListener(this);
        vViewPager.setCurrentItem(1); // default select the middle fragment

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            drawerFragment = (DrawerFragment)fragmentManager.findFragmentById(R.id.drawer_fragment);
        }
    }

    private void notifyDeviceListUpdate() {
        // Updates only when the drawer is open and the service is bound. Otherwise the call is
        // skipped, and the next drawer opening refreshes the list.
        if (drawerLayout.isDrawerOpen(leftDrawerLayout) && coreService != null) {
            drawerFragment.notifyDeviceListUpdate(coreService.getDevicesInfo());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void canScrollVPager(boolean isCanScroll) {
        vViewPager.setScroll(isCanScroll);
    }

    @Override
    public void setCurrentVPager(int position) {
        vViewPager.setCurrentItem(position);
    }

    /**
     * Opening from code works even while the drawer is locked closed, since the lock mode only
     * blocks user swipes.
     */
    @Override
    public void switchLeftDrawer() {
        if (drawerLayout.isDrawerOpen(leftDrawerLayout)) {
            drawerLayout.closeDrawer(leftDrawerLayout);
        } else {
            drawerLayout.openDrawer(leftDrawerLayout);
        }
    }

    @Override
    public void switchDevice(String address, boolean isConnect) {
        if (coreService != null) {
            coreService.switchDevice(address, isConnect);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.i(TAG, "onPageSelected position: " + position);
        // The cast requires every fragment to be a BaseFragment. The selected page gets entry and
        // all others get exit, so moving to page 2 calls exit on 0 and 1 and entry on 2.
        for(int i = 0; i < fragments.size(); i++) {
            BaseFragment fragment = (BaseFragment)fragments.get(i);
            if (fragment != null) {
                if ( i == position) {
                    fragment.entry();
                } else {
                    fragment.exit();
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void reqPermission(String permission, int reqCode) {
        // Below API 23 permissions are granted at install, so nothing is requested. At API 23 and
        // above, only a permission not yet granted is asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 当系统版本大于等于6.0
            int check = checkSelfPermission(permission);
            if (check != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, reqCode);
            }
        }
    }

    @Override
    public boolean microRunning() {
        // Reports false while no service is bound.
        return (coreService != null) ? coreService.microRunning() : false;
    }

    @Override
    public void startMicroMode() {
        if (coreService != null) {
            coreService.startMicroMode();
        }
    }

    @Override
    public void stopMicroMode() {
        if (coreService != null) {
            coreService.stopMicroMode();
        }
    }

    @Override
    public ILedManager getLedManager() {
        // Returns null before binding completes, so callers must handle null; the GPS and music
        // player getters below behave the same.
        return (coreService != null) ? coreService.getLedManager() : null;
    }

    @Override
    public IGps getGps() {
        return (coreService != null) ? coreService.getGps() : null;
    }

    @Override
    public IMusicPlayer getMusicPlayer() {
        return (coreService != null) ? coreService.getMusicPlayer() : null;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to CoreService.MyBinder, which holds for the in-process service
            // bound in onCreate.
            coreService = ((CoreService.MyBinder)iBinder).getService();
            if (coreService != null) {
                coreService.setMainActivity(MainActivity.this);

                ILedManager ledManager = coreService.getLedManager();
                // The listener is added here only if the activity is already resumed; otherwise
                // onResume adds it.
                if (ledManager != null && myState == MyState.RESUME) {
                    ledManager.addListener(MainActivity.this);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field sends later calls to their no-service results.
            coreService = null;
        }
    };

    private int getCurrentHPager() {
        // Stays -1 when there is no pages fragment, which the back handling treats as not being on
        // page 1.
        int pos = -1;
        BaseFragment fragment = (BaseFragment)fragments.get(1); // pages
        if (fragment != null) {
            pos = fragment.getCurrentItem();
        }

        return pos;
    }

    @Override
    public void setCurrentHPager(int position) {
        BaseFragment fragment = (BaseFragment)fragments.get(1); // pages
        if (fragment != null) {
            fragment.setCurrentItem(position);
        }
    }

    /**
     * Found by layout id in initView and used by notifyDeviceListUpdate to push the device list.
     */
    private DrawerFragment drawerFragment = null;

    /**
     * Time of the last back press that showed the exit hint. Starting at 0 means the first press
     * always shows the hint.
     */
    private long keyTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so the default back handling never runs here. On another
        // vertical page it returns to the middle page. On the middle page with a horizontal page
        // other than 1, it moves to horizontal page 1. Only on vertical page 1 with horizontal
        // page 1 does exit run.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && vViewPager != null) {
            if (vViewPager.getCurrentItem() == 1) {
                if (getCurrentHPager() == 1) {
                    exit();
                } else {
                    setCurrentHPager(1);
                }
            } else {
                vViewPager.setCurrentItem(1);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    private void exit() {
        long time = System.currentTimeMillis();
        // Exit needs a double press. For example, with keyTime 0, a press at 10000 ms gives 10000
        // > 2000, so the hint shows and keyTime becomes 10000. A press at 11500 then gives 1500,
        // which is not over 2000, so the activity finishes.
        if ((time - keyTime) > (2 * 1000)) {
            keyTime = time;
            Toast.makeText(this,
                    getString(R.string.exit_app_hint),
                    Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }
}
