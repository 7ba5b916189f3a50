/*
 * Tests LedManager against two strips through ILedManager and a listener that turns each callback
 * into a string in events. Setup scans and connects both strips. Each test then checks the frames
 * a strip received, which names are accepted, how a strip missing from a scan is dropped, or how a
 * state reply fills LedState.
 */
package com.teldenor.app.moment.bluetooth.led;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;

import com.teldenor.app.moment.AppTest;
import com.teldenor.app.moment.bluetooth.BluetoothLeListener;
import com.teldenor.app.moment.bluetooth.BluetoothLeStatus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Strip;

public class LedManagerTest extends AppTest {
    /**
     * Each callback appends its kind followed by the device name, and the write status for writes,
     * so tests check membership without depending on order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the value of the last notification, which stateReplyReadsIntoLedState reads.
     */
    private byte[] notified;
    private ILedManager manager;
    private Strip other;

    private final BluetoothLeListener listener = new BluetoothLeListener() {
        @Override
        public void onScanRsp(BluetoothDevice device, int rssi, byte[] scanRecord) {
            events.add("scan " + device.getName());
        }

        @Override
        public void onStatusChanged(BluetoothDevice device, BluetoothLeStatus status, Bundle data) {
            events.add(status + " " + device.getName());
        }

        @Override
        public void onReadRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onWriteRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {
            events.add("written " + device.getName() + " " + status);
        }

        @Override
        public void onNotifyRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
            notified = characteristic.getValue();
        }
    };

    @Before
    public void connectTwoStrips() {
        other = new Strip("Triones-B2", "00:11:22:33:44:B2");
        manager = LedManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(manager.addListener(listener));
        assertTrue(manager.startScan());
        idle(100);
        assertTrue(manager.isScanning());
        // 100 ms of main-looper time must be enough for both strips' scan responses to arrive.
        assertTrue(events.containsAll(Arrays.asList("scan Triones-A1", "scan Triones-B2")));
        assertTrue(manager.connectDevice("Triones-A1"));
        assertTrue(manager.connectDevice("Triones-B2"));
        idle(100);
        assertTrue(events.contains("BLUETOOTH_STATUS_SERVICES_DISCOVERED Triones-B2"));
    }

    @Test
    public void eachCommandWritesItsFrame() {
        assertTrue(manager.setColorAndWarm("Triones-A1", (byte) 0xff, (byte) 0, (byte) 0, (byte) 0, LedConst.CHANGING_GRADUAL));
        // lastFrame is the strip's most recent frame in hex, so each assertion checks the call
        // just before it.
        assertEquals("78 ff 00 00 00 3a ee", lastFrame());
        idle(10);
        assertTrue(events.contains("written Triones-A1 0")); // the write's result reaches the listeners
        assertTrue(manager.setMode("Triones-A1", LedConst.MODE_STROBE[4], (byte) 7));
        assertEquals("bb 38 07 44", lastFrame());
        assertTrue(manager.setKey("Triones-A1", LedConst.KEY_LED_OFF));
        assertEquals("cc 24 33", lastFrame());
        // Beyond the frame, the strip's own onOff must change, so the key reached the strip's
        // state.
        assertEquals(0x24, strip.onOff);
        assertTrue(manager.queryState("Triones-A1"));
        assertEquals("ef 01 77", lastFrame());

        byte[] twelve = new byte[12];
        Arrays.fill(twelve, (byte) 0x11);
        // After the two setManual calls, the last frame must be 53 bytes long and carry the six
        // new bytes followed by six 0x11 bytes from the twelve-byte call.
        manager.setManual("Triones-A1", twelve, (byte) 5, LedConst.CHANGING_JUMP);
        manager.setManual("Triones-A1", new byte[] {1, 2, 3, 4, 5, 6}, (byte) 9, LedConst.CHANGING_FLASH);
        byte[] frame = strip.frames.get(strip.frames.size() - 1);
        assertEquals(53, frame.length);
        assertEquals("99 01 02 03 04 05 06 11 11 11 11 11 11 00", hex(Arrays.copyOf(frame, 14)));
        assertEquals("09 3c ff 66", hex(Arrays.copyOfRange(frame, 49, 53)));
    }

    @Test
    public void allReachesEveryConnectedStripAndAnUnknownNameIsRefused() {
        // One call with DEVICE_ALL must reach both connected strips.
        manager.setKey(LedConst.DEVICE_ALL, LedConst.KEY_LED_OFF);
        assertEquals(0x24, strip.onOff);
        assertEquals(0x24, other.onOff);

        // A name never seen in a scan, or null, is refused by both connect and command calls,
        // which return false.
        assertFalse(manager.connectDevice("Triones-ZZ"));
        assertFalse(manager.setKey("Triones-ZZ", LedConst.KEY_LED_ON));
        assertFalse(manager.setKey(null, LedConst.KEY_LED_ON));

        manager.disconnect(LedConst.DEVICE_ALL);
        idle(100);
        assertFalse(strip.isConnected());
        assertFalse(other.isConnected());
        assertTrue(events.contains("BLUETOOTH_STATUS_DISCONNECTED Triones-B2"));
        // Once disconnected, a known name is refused as well.
        assertFalse(manager.setKey("Triones-A1", LedConst.KEY_LED_ON));
    }

    @Test
    public void stripNotSeenInAScanIsDropped() {
        // B2 is disconnected and taken out of range before a fresh scan, while the first strip
        // stays connected and in range.
        manager.disconnect("Triones-B2");
        idle(100);
        other.setInRange(false);
        manager.stopScan();
        manager.startScan();
        idle(100);
        manager.stopScan();
        assertFalse(manager.isScanning());
        // The scan that misses B2 must report NOT_SCAN for B2 alone and forget it, so a later
        // connect by that name fails.
        assertTrue(events.contains("BLUETOOTH_STATUS_NOT_SCAN Triones-B2"));
        assertFalse(events.contains("BLUETOOTH_STATUS_NOT_SCAN Triones-A1"));
        assertFalse(manager.connectDevice("Triones-B2"));
    }

    @Test
    public void stateReplyReadsIntoLedState() {
        // The mode, speed and pause are set before the query, and after 100 ms the notified reply
        // read through LedState.set must return those values.
        manager.setMode("Triones-A1", LedConst.MODE_GRADIENT[2], (byte) 12);
        manager.setKey("Triones-A1", LedConst.KEY_LED_PAUSE);
        manager.queryState("Triones-A1");
        idle(100);
        assertNotNull(notified);
        LedState state = new LedState();
        state.set(notified);
        assertEquals(0x23, state.getOnOff());
        assertEquals(0x27, state.getMode());
        assertEquals(0x21, state.getIsRun());
        assertEquals(12, state.getSpeed());

        // A second 12-byte reply replaces the values, so warm and blue come back as 30 and 40.
        state.set(new byte[] {0x66, 1, 0x24, 0x41, 0x20, 1, 10, 20, 30, 40, 2, (byte) 0x99});
        assertEquals(30, state.getWarm());
        assertEquals(40, state.getBlue());
        // An 11-byte array leaves blue at 40 from the previous reply, so a short array does not
        // overwrite it.
        state.set(new byte[11]);
        assertEquals(40, state.getBlue());
        assertArrayEquals(new byte[] {0x66, (byte) 0x99}, new byte[] {state.getHead(), state.getEnd()});
    }
}
