/*
 * Stand-in for one Bluetooth LE LED strip (the hardware, which is not here). It advertises under
 * its name whenever a scan runs while it is in range and not connected, accepts a GATT connection,
 * offers service FFD5 with FFD9 (write without response) and FFD0 with FFD4 (notify), decodes every
 * command written to FFD9 into its state (0x78 colour/warm, 0xbb mode/speed, 0xcc key, 0x99 manual,
 * 0xef query) and answers a query with a 12-byte state on FFD4, in LedState's layout. Its nested
 * shadows put it into Robolectric's adapter (scans) and GATT (notification switch); they are listed
 * in robolectric.properties.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Strip {
    static final List<Strip> NEAR = new CopyOnWriteArrayList<>();
    private static final UUID WRITE_SERVICE = uuid("ffd5"), WRITE_CHARA = uuid("ffd9");
    private static final UUID NOTIFY_SERVICE = uuid("ffd0"), NOTIFY_CHARA = uuid("ffd4");
    private static final int VERSION = 0x01;

    public final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean inRange = true;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyChara;

    /** The state that the commands set, as the strip would report it. */
    public int onOff = 0x23, mode = 0x41, run = 0x20, speed = 1, red, green, blue, warm, changing;
    public final byte[] manualColors = new byte[48];
    /** Every frame written to FFD9, in order. */
    public final List<byte[]> frames = new CopyOnWriteArrayList<>();

    public Strip(String name, String address) {
        device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
        NEAR.add(this);
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** A strip out of range neither advertises nor keeps its connection. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && isConnected()) {
            gattShadow().notifyDisconnection(device.getAddress());
        }
    }

    public boolean isConnected() {
        return gatt != null && gattShadow().isConnected() && !gattShadow().isClosed();
    }

    private Gatt gattShadow() {
        return Shadow.extract(gatt);
    }

    boolean advertises() {
        return inRange && !isConnected();
    }

    byte[] scanRecord() {
        byte[] name = device.getName().getBytes();
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        return record;
    }

    private void accept(BluetoothGatt newGatt) {
        Gatt shadow = Shadow.extract(newGatt);
        BluetoothGattService writeService = new BluetoothGattService(WRITE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeService.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHARA,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService notifyService = new BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic chara = new BluetoothGattCharacteristic(NOTIFY_CHARA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyService.addCharacteristic(chara);
        shadow.addDiscoverableService(writeService);
        shadow.addDiscoverableService(notifyService);
        shadow.allowCharacteristicNotification(chara);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        gatt = newGatt;
        notifyChara = chara;
        if (inRange) {
            handler.post(() -> shadow.notifyConnection(device.getAddress()));
        }
    }

    /** Hands every GATT event on to the app's callback, decoding the writes on the way. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (WRITE_CHARA.equals(c.getUuid())) {
                decode(c.getValue().clone());
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }

    private void decode(byte[] f) {
        frames.add(f);
        int op = f[0] & 0xff;
        if (op == 0x78 && f.length == 7) {
            changing = f[5] & 0xff;
            if (changing != 0x0f) {
                red = f[1] & 0xff;
                green = f[2] & 0xff;
                blue = f[3] & 0xff;
            }
            if (changing != 0xf0) {
                warm = f[4] & 0xff;
            }
            mode = 0x41;
        } else if (op == 0xbb && f.length == 4) {
            mode = f[1] & 0xff;
            speed = f[2] & 0xff;
            run = 0x20;
        } else if (op == 0xcc && f.length == 3) {
            int key = f[1] & 0xff;
            if (key == 0x23 || key == 0x24) {
                onOff = key;
            } else if (key == 0x20 || key == 0x21) {
                run = key;
            }
        } else if (op == 0x99 && f.length == 53) {
            System.arraycopy(f, 1, manualColors, 0, 48);
            speed = f[49] & 0xff;
            changing = f[50] & 0xff;
            mode = 0x39;
        } else if (op == 0xef && f.length == 3) {
            byte[] reply = {0x66, 0x01, (byte) onOff, (byte) mode, (byte) run, (byte) speed,
                    (byte) red, (byte) green, (byte) warm, (byte) blue, VERSION, (byte) 0x99};
            if (gattShadow().notifying.contains(NOTIFY_CHARA)) {
                BluetoothGatt g = gatt;
                handler.post(() -> {
                    notifyChara.setValue(reply);
                    gattShadow().getGattCallback().onCharacteristicChanged(g, notifyChara);
                });
            }
        }
    }

    @Override
    public String toString() {
        return String.format("%s %s, %s, mode %02x %s, speed %d, colour %02x%02x%02x, warm %02x",
                device.getName(), isConnected() ? "connected" : "not connected",
                onOff == 0x23 ? "on" : "off", mode, run == 0x20 ? "running" : "paused", speed,
                red, green, blue, warm);
    }

    /** The adapter: each scan that starts hears the strips that advertise. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
            boolean started = super.startLeScan(callback);
            for (Strip strip : NEAR) {
                if (strip.advertises()) {
                    strip.handler.post(() -> callback.onLeScan(strip.device, -60, strip.scanRecord()));
                }
            }
            return started;
        }
    }

    /** The GATT client: it remembers which characteristics the app asked to be notified of. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        final Set<UUID> notifying = new HashSet<>();

        @Implementation
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
            boolean ok = super.setCharacteristicNotification(c, enable);
            if (ok && enable) {
                notifying.add(c.getUuid());
            } else if (ok) {
                notifying.remove(c.getUuid());
            }
            return ok;
        }
    }
}
