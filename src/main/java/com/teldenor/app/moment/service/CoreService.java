/*
 * A bound service that owns the music player, the GPS object and the Bluetooth LED manager. It
 * hands them to clients through MyBinder and the ICoreService getters, which first ask the
 * attached activity for the permissions each one needs. On creation it starts a Handler loop that
 * turns BLE scanning on and off. It also registers as the LED manager's listener, so scan results
 * and connection changes keep devicesInfo up to date with each named LED device and its connect
 * state. switchDevice records the user's choice to forbid or allow a device, and scans and
 * disconnects preserve that choice. A separate thread can turn microphone volume into LED colors.
 */
package com.teldenor.app.moment.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.teldenor.app.moment.bluetooth.BluetoothLeListener;
import com.teldenor.app.moment.bluetooth.BluetoothLeStatus;
import com.teldenor.app.moment.bluetooth.led.ILedManager;
import com.teldenor.app.moment.bluetooth.led.LedConst;
import com.teldenor.app.moment.bluetooth.led.LedManager;
import com.teldenor.app.moment.gps.IGps;
import com.teldenor.app.moment.gps.MyGps;
import com.teldenor.app.moment.music.IMusicPlayer;
import com.teldenor.app.moment.music.MyMusicPlayer;
import com.teldenor.app.moment.ui.interfaces.IMainActivity;
import com.teldenor.app.moment.ui.model.DeviceInfo;
import com.teldenor.app.moment.util.MyAudioRecord;
import com.teldenor.app.moment.util.MyColor;
import com.teldenor.app.moment.util.MyConfig;

import java.util.ArrayList;
import java.util.List;

public class CoreService extends Service implements ICoreService, BluetoothLeListener {
    private final String TAG = "CoreService";

    /**
     * Returns the service itself, so bound clients in the same process call its methods directly.
     */
    public class MyBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    private MyBinder myBinder = new MyBinder();
    //Led管理对象
    private ILedManager ledManager = null;
    private IMainActivity mainActivity = null;
    /**
     * Target of LED color writes in microphone mode and of disconnect and close at shutdown;
     * nothing in this class changes it.
     */
    private String deviceName = LedConst.DEVICE_ALL;
    private Handler handler = new Handler();
    private boolean coreRunning = false;
    //每5秒交替开始和停止扫描
    private Runnable coreRun = new Runnable() {
        // Even counts start a scan and odd counts stop it; with the 5000 ms repost, count 0 starts
        // at once, count 1 stops at 5 s, and count 2 starts again at 10 s.
        long count = 0;

        @Override
        public void run() {
            // Once coreRunning is false the runnable stops reposting itself, which ends the loop.
            if (coreRunning) {
                if (count % 2 == 0)
                    ledManager.startScan();
                else if (count % 2 == 1)
                    ledManager.stopScan();
                count++;
                handler.postDelayed(coreRun, 5000);
            }
        }
    };

    public CoreService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        musicPlayer = new MyMusicPlayer(this);
        gps = new MyGps(this);
        ledManager = LedManager.getInstance(this);
        // Without an LED manager the service stops itself and the scan loop never starts, though
        // the music player and GPS already exist.
        if (ledManager == null) {
            Toast.makeText(this, "no support ble", Toast.LENGTH_SHORT).show();
            stopSelf();
        } else {
            ledManager.addListener(this);
            coreRunning = true;
            handler.post(coreRun);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy start.");
        super.onDestroy();

        // The scan loop is stopped before ledManager is nulled below, since coreRun calls it
        // without a null check.
        coreRunning = false;
        handler.removeCallbacks(coreRun);

        // The microphone thread is told to stop before the LED manager it writes to is released.
        stopMicroMode();

        if (gps != null) {
            gps.stop();
            gps = null;
        }

        if (ledManager != null) {
            ledManager.stopScan();
            ledManager.deleteListener(this);
            ledManager.disconnect(deviceName);
            ledManager.close(deviceName);
            ledManager = null;
        }

        if (musicPlayer != null) {
            musicPlayer.destroy();
            musicPlayer = null;
        }
        Log.i(TAG, "onDestroy end.");
    }

    @Override
    public synchronized boolean microRunning() {
        // True only while a thread is referenced and its loop flag is set; the thread clears the
        // flag itself when it exits.
        return parseVolumeThread != null && parseVolumeThread.isRunning;
    }

    @Override
    public synchronized void startMicroMode() {
        Log.i(TAG, "startMicroMode parseVolumeThread: " + parseVolumeThread);
        // A call while a thread is referenced does nothing. The flag is set before start so the
        // loop condition holds on its first check.
        if (parseVolumeThread == null) {
            parseVolumeThread = new ParseVolumeThread();
            parseVolumeThread.isRunning = true;
            parseVolumeThread.start();
        }
    }

    @Override
    public synchronized void stopMicroMode() {
        // Clearing the flag ends the loop at its next check, and the interrupt cuts short the
        // sleep, which also breaks the loop. The reference is dropped so the next startMicroMode
        // builds a new thread; this method does not wait for the old one to finish.
        if (parseVolumeThread != null) {
            if (parseVolumeThread.isRunning)
                parseVolumeThread.isRunning = false;
            if (parseVolumeThread.isAlive())
                parseVolumeThread.interrupt();
            parseVolumeThread = null;
        }
    }

    private class ParseVolumeThread extends Thread {
        /**
         * Both values are milliseconds: the sleep between passes and how long each hue lasts.
         */
        private final int PERIOD = 10;
        private final int HUE_PERIOD = 6000;
        private long lastTime = 0;
        private int hue = 0;
        private float[] rgb = new float[3];
        private MyAudioRecord myAudioRecord = new MyAudioRecord();
        private boolean isRunning = false;

        @Override
        public void run() {
            try {
                while (isRunning) {
                    long ct = System.currentTimeMillis();
                    // lastTime starts at 0, so the very first pass already clears the 6000 ms test
                    // and moves hue from 0 to 60. After that hue steps through 120, 180, 240 and
                    // 300 and back to 0, changing once more than six seconds have passed.
                    if (ct - lastTime > HUE_PERIOD) {
                        hue += 60;
                        if (hue >= 360)
                            hue = 0;
                        lastTime = ct;
                    }
                    // From API 23 the record permission is checked on every pass; while it is
                    // missing, the activity is asked again on each pass and no volume is read.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            if (mainActivity != null)
                                mainActivity.reqPermission(Manifest.permission.RECORD_AUDIO, IMainActivity.PERMISSION_REQUEST_RECORD_AUDIO);
                        } else {
                            myAudioRecord.startRecord();
                            double volume = myAudioRecord.parseVolume();
                            setLedRgb(volume);
                        }
                    } else {
                        myAudioRecord.startRecord();
                        double volume = myAudioRecord.parseVolume();
                        setLedRgb(volume);
                    }
                    try {
                        Thread.sleep(PERIOD);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after a normal exit, an interrupt or an exception, so recording stops and
            // microRunning then reports false.
            myAudioRecord.stopRecord();
            isRunning = false;
        }

        private void setLedRgb(double volume) {
            // Volume below 30 turns the LEDs off, and 90 or more gives full red whatever the hue.
            // In between, brightness grows linearly at the current hue: 60 gives (60 - 30) / 60 =
            // 0.5, and 45 gives 0.25. The fourth byte is 0 in every branch.
            if (volume < 30)
                ledManager.setColorAndWarm(deviceName, (byte) 0, (byte) 0, (byte) 0, (byte) 0, LedConst.SET_RGB_FLAG);
            else if (volume >= 90)
                ledManager.setColorAndWarm(deviceName, (byte) 0xff, (byte) 0, (byte) 0, (byte) 0x00, LedConst.SET_RGB_FLAG);
            else {
                // hsb2rgb fills the thread's reused float array, whose values are then cast to
                // bytes.
                MyColor.hsb2rgb(hue, 1.0f, (float) ((volume - 30) / 60), rgb);
                ledManager.setColorAndWarm(deviceName, (byte) rgb[0], (byte) rgb[1], (byte) rgb[2], (byte) 0x00, LedConst.SET_RGB_FLAG);
            }
        }
    }

    private ParseVolumeThread parseVolumeThread = null;

    private IMusicPlayer musicPlayer = null;
    private IGps gps = null;

    @Override
    public IMusicPlayer getMusicPlayer() {
        // The Visualizer needs RECORD_AUDIO, so on API 23+ the player is returned without one
        // until the permission is granted. Because initVisualizer creates it only once, a later
        // call adds it.
        if (Build.VERSION.SDK_INT >= 23) {//要开音频录制权限了
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (mainActivity != null)
                    mainActivity.reqPermission(Manifest.permission.RECORD_AUDIO, IMainActivity.PERMISSION_REQUEST_RECORD_AUDIO);
            } else
                musicPlayer.initVisualizer();
        } else
            musicPlayer.initVisualizer();
        return musicPlayer;
    }

    @Override
    public ILedManager getLedManager() {
        // Each call asks the activity for the Bluetooth and location permissions; the result is
        // null if onCreate found no LED manager or after onDestroy.
        if (mainActivity != null) {
            mainActivity.reqPermission(Manifest.permission.BLUETOOTH, IMainActivity.PERMISSION_REQUEST_BLUETOOTH);
            mainActivity.reqPermission(Manifest.permission.BLUETOOTH_ADMIN, IMainActivity.PERMISSION_REQUEST_BLUETOOTH_ADMIN);
            //开放|精确定位权限
            mainActivity.reqPermission(Manifest.permission.ACCESS_COARSE_LOCATION, IMainActivity.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION);
            mainActivity.reqPermission(Manifest.permission.ACCESS_FINE_LOCATION, IMainActivity.PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }
        return ledManager;
    }

    @Override
    public IGps getGps() {
        if (mainActivity != null) {
            mainActivity.reqPermission(Manifest.permission.ACCESS_FINE_LOCATION, IMainActivity.PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }
        return gps;
    }

    //设备的信息
    private List<DeviceInfo> devicesInfo = new ArrayList<DeviceInfo>();

    @Override
    public void onScanRsp(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Devices with no name, or a name without the LED prefix, are ignored.
        String name = device.getName();
        if (name != null) {
            if (name.startsWith(LedConst.DEVICE_PREFIX)) {
                Log.i(TAG, "onScanRsp name: " + device.getName());
                int index = indexOfDevices(name);
                // A name seen for the first time is added and connected only if MyConfig lists it;
                // its initial state comes from the DeviceInfo constructor.
                if (index == -1) {
                    devicesInfo.add(new DeviceInfo(name));
                    if (MyConfig.inDevices(CoreService.this, name)) {
                        ledManager.connectDevice(name);
                    }
                } else {
                    DeviceInfo di = devicesInfo.get(index);
                    //如果用户禁止连接而且没有扫描到，再一次扫描到保持禁止连接
                    if (di.getState() == DeviceInfo.State.STATE_FORBID_CONNECT_AND_NOT_SCAN)
                        di.setState(DeviceInfo.State.STATE_FORBID_CONNECT);

                    //连接则什么都不做
                    //禁止连接什么都不做
                    if (di.getState() == DeviceInfo.State.STATE_FORBID_CONNECT || di.getState() == DeviceInfo.State.STATE_CONNECTING
                            || di.getState() == DeviceInfo.State.STATE_CONNECTED) {

                    } else {
                        // The state becomes STATE_CONNECTING before the MyConfig check, so it
                        // changes even when no connect is issued.
                        di.setState(DeviceInfo.State.STATE_CONNECTING);
                        Log.i(TAG, "connectDevice " + name);
                        if (MyConfig.inDevices(CoreService.this, name)) {
                            ledManager.connectDevice(name);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStatusChanged(BluetoothDevice device, BluetoothLeStatus bluetoothLeStatus, Bundle bundle) {
        String name = device.getName();
        if (name != null) {
            if (name.startsWith(LedConst.DEVICE_PREFIX)) {
                Log.i(TAG, "onStatusChanged name: " + device.getName() + ", status: " + bluetoothLeStatus);
                // Devices not in devicesInfo are ignored, as are statuses other than the three
                // handled below.
                int index = indexOfDevices(name);
                if (index != -1) {
                    DeviceInfo di = devicesInfo.get(index);
                    switch (bluetoothLeStatus) {
                        case BLUETOOTH_STATUS_CONNECTED:
                            di.setState(DeviceInfo.State.STATE_CONNECTED);
                            break;
                        // A forbidden device keeps STATE_FORBID_CONNECT when it drops, so
                        // onScanRsp will not reconnect it.
                        case BLUETOOTH_STATUS_DISCONNECTED:
                            //和扫描的一样
                            if (di.getState() != DeviceInfo.State.STATE_FORBID_CONNECT)
                                di.setState(DeviceInfo.State.STATE_DISCONNECTED);
                            break;
                        // Keeping a forbidden device as STATE_FORBID_CONNECT_AND_NOT_SCAN lets the
                        // ban hold if it is scanned again.
                        case BLUETOOTH_STATUS_NOT_SCAN:
                            //用户禁止连接了就不删除掉
                            //不然就删除掉了
                            if (di.getState() != DeviceInfo.State.STATE_FORBID_CONNECT)
                                devicesInfo.remove(index);
                            else
                                di.setState(DeviceInfo.State.STATE_FORBID_CONNECT_AND_NOT_SCAN);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Read, write and notify responses are not acted on by this service.
     */
    @Override
    public void onReadRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onWriteRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onNotifyRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {

    }

    /**
     * All permission requests in this service go to this activity; when none is set, they are
     * skipped.
     */
    public void setMainActivity(IMainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * A linear search for the first exact name match; a null name or no match gives -1.
     */
    private int indexOfDevices(String name) {
        if (name != null) {
            for (int i = 0; i < devicesInfo.size(); i++) {
                DeviceInfo di = devicesInfo.get(i);
                if (name.equals(di.getName()))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Returns the live list, so later scan and status updates show through.
     */
    public List<DeviceInfo> getDevicesInfo() {
        return devicesInfo;
    }

    public void switchDevice(String name, boolean isConnect) {
        int index = indexOfDevices(name);
        DeviceInfo di = null;
        if (index != -1)
            di = devicesInfo.get(index);

        //== false才是禁止
        if (!isConnect) {//不禁止连接才设置为禁止连接，然后断开蓝牙
            // A known device not already forbidden in either form becomes STATE_FORBID_CONNECT;
            // the disconnect is sent for the name even if it is not in the list.
            if (di != null && di.getState() != DeviceInfo.State.STATE_FORBID_CONNECT && di.getState() != DeviceInfo.State.STATE_FORBID_CONNECT_AND_NOT_SCAN)
                di.setState(DeviceInfo.State.STATE_FORBID_CONNECT);

            if (ledManager != null) {
                ledManager.disconnect(name);
            }
        } else {
            // Allowing an unknown name does nothing. A device that was forbidden and out of range
            // is removed, so the next scan adds it as new. Otherwise the device is marked
            // disconnected and connected at once, without the MyConfig check.
            if (di != null) {
                //如果禁止连接且没有扫面，需要删除
                if (di.getState() == DeviceInfo.State.STATE_FORBID_CONNECT_AND_NOT_SCAN)
                    devicesInfo.remove(index);//下次扫描到的人为不禁止
                else {
                    di.setState(DeviceInfo.State.STATE_DISCONNECTED);
                    ledManager.connectDevice(name);
                }
            }
        }
    }
}
