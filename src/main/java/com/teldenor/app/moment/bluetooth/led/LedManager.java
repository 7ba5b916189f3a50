/*
 * Implements the LED strip interface on the shared Bluetooth LE base class as a process-wide
 * singleton. Each command method fills a byte template held in a field, then writeBytes resolves
 * the named device, finds write characteristic FFD9 under service FFD5 among its GATT services,
 * and writes the template without a response. When the base reports that services were discovered,
 * notifications are enabled on characteristic FFD4 of service FFD0. The all-devices name makes
 * writes, disconnects and closes repeat over every connector in connectQueue.
 */
package com.teldenor.app.moment.bluetooth.led;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;

import com.teldenor.app.moment.bluetooth.BluetoothLeConnector;
import com.teldenor.app.moment.bluetooth.BluetoothLeListener;
import com.teldenor.app.moment.bluetooth.BluetoothLeManager;
import com.teldenor.app.moment.bluetooth.BluetoothLeStatus;

import java.util.List;
import java.util.UUID;

public class LedManager extends BluetoothLeManager implements ILedManager {
	/**
	 * Holds the single manager; only the Context from the first successful getInstance call is
	 * kept, and later contexts are ignored.
	 */
	private static ILedManager instance = null;
	private final UUID READ_SERVICE_UUID = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    private final UUID READ_SERVICE_CHARA_UUID = UUID.fromString("0000ffd4-0000-1000-8000-00805f9b34fb");
	private final UUID WRITE_SERVICE_UUID = UUID.fromString("0000ffd5-0000-1000-8000-00805f9b34fb");
	private final UUID WRITE_SERVICE_CHARA_UUID = UUID.fromString("0000ffd9-0000-1000-8000-00805f9b34fb");

    /**
     * 查询灯当前状态
     */
    private final byte[] QUERY_CMD = new byte[] { (byte) 0xef, 0x01, 0x77 };
    /**
     * 设置颜色和白光状态
     */
    private byte[] SET_COLOR_WARM_CMD = new byte[]{0x78, 0,0,0,0, 0, (byte) 0xee};
    /**
     * 设置手动模式
     */
    private byte[] SET_MANUAL_CMD = new byte[] { (byte) 0x99, 0,0,0,0,0,
            0,0,0,0,0,0, 0,0,0,0,0,0, 0,0,0,0,0,0, 0,0,0,0,0,0,
            0,0,0,0,0,0, 0,0,0,0,0,0, 0,0,0,0,0,0, 0,0,0, (byte) 0xff, 0x66 };
    /**
     * 设置运行模式
     */
    private byte[] SET_MODE_CMD = new byte[]{ (byte) 0xbb, 0, 0,68};
    /**
     * 按键指令（开关机/运行暂停）
     */
    private byte[] SET_KEY_CMD = new byte[]{ (byte) 0xcc, 0, 0x33};

    private LedManager(Context context) {
		super(context);
	}

	/**
	 * Returns null for a null context. If the constructor throws ExceptionInInitializerError, the
	 * error is printed, instance stays null and null is returned, so the next call tries again.
	 */
	public static ILedManager getInstance(Context context) {
		if(context == null) {
			return null;
		} else {
			if (instance == null) {
				synchronized(LedManager.class) {
					if(instance == null) {
						try {
							instance = new LedManager(context);
						} catch(ExceptionInInitializerError e) {
							e.printStackTrace();
						}
					}
				}
			}
			return instance;
		}
    }

	@Override
	public boolean isScanning() {
		return isLeScan();
	}

	@Override
	public boolean startScan() {
		return startLeScan();
	}

	@Override
	public boolean stopScan() {
		return stopLeScan();
	}

	@Override
	public boolean addListener(BluetoothLeListener listener) {
		return registerListener(listener);
	}

	@Override
	public boolean deleteListener(BluetoothLeListener listener) {
		return unregisterListener(listener);
	}

	@Override
	public boolean connectDevice(String name) {
		// An unknown name returns false without attempting a connection.
		BluetoothDevice device = findFromDevice(name);
		if(device != null) {
			return connectDevice(device);
		}
		return false;
	}

    /**
     * 根据蓝牙名称、服务id、特征id，查找GATT Characteristic
     * @param name 蓝牙名称
     * @param serviceUuid GATT服务id
     * @param charaUuid GATT特征id
     * @return 找到的Characteristic返回，未找到返回null
     */
    private BluetoothGattCharacteristic findCharacteristic(String name, String serviceUuid, String charaUuid) {
        // Services are matched by comparing UUID strings case-insensitively. A matching service
        // that lacks the characteristic does not end the search, so later services are still
        // checked. A matching service with a null characteristic list returns null at once.
        if(name == null || serviceUuid == null || charaUuid == null) return null;

        BluetoothDevice device = findFromDevice(name);
        if(device == null) return null;

        List<BluetoothGattService> services = getGattServices(device);
        if(services != null) {
            for(BluetoothGattService service : services) {
                if(serviceUuid.equalsIgnoreCase(service.getUuid().toString())) {
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    if(characteristics == null) return null;

                    for(BluetoothGattCharacteristic characteristic : characteristics) {
                        if(charaUuid.equalsIgnoreCase(characteristic.getUuid().toString()))
                            return characteristic;
                    }
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public void onStatusChanged(BluetoothDevice device, BluetoothLeStatus status, Bundle bundle) {
        super.onStatusChanged(device, status, bundle);
        // The base class handles the status first. Only then are notifications enabled, and a
        // device without FFD4 is left without them and no error is reported.
        if(status == BluetoothLeStatus.BLUETOOTH_STATUS_SERVICES_DISCOVERED) {
            /* 找到FFD4的Notification，并且设置联系 */
            BluetoothGattCharacteristic characteristic = findCharacteristic(device.getName(),
                    READ_SERVICE_UUID.toString(),
                    READ_SERVICE_CHARA_UUID.toString());
            if(characteristic != null)
                setCharacteristicNotification(device, characteristic, true);
        }
    }

    @Override
    public boolean setColorAndWarm(String name, byte r, byte g, byte b, byte warm, byte changing) {
        // Command templates are shared fields rewritten in place, so any byte a call does not set
        // keeps the previous call's value. Bytes 1 to 5 take r, g, b, warm and changing, between
        // 0x78 and 0xee. For example, r=0xff, g=b=warm=0 with CHANGING_GRADUAL sends 78 ff 00 00
        // 00 3a ee.
        SET_COLOR_WARM_CMD[1] = r;
        SET_COLOR_WARM_CMD[2] = g;
        SET_COLOR_WARM_CMD[3] = b;
        SET_COLOR_WARM_CMD[4] = warm;
        SET_COLOR_WARM_CMD[5] = changing;
        return writeBytes(name, SET_COLOR_WARM_CMD);
    }

    @Override
    public boolean setManual(String name, byte[] colors, byte jumpTime, byte changing) {
        // colors must not be null. The 53-byte template holds color bytes at 1 to 48, jump time at
        // 49 and changing at 50, before 0xff and 0x66. A 6-byte array updates only indices 1 to 6,
        // so 7 to 48 keep the previous call's values, and any bytes beyond 48 are dropped.
        System.arraycopy(colors, 0, SET_MANUAL_CMD, 1, colors.length<48? colors.length: 48);
        SET_MANUAL_CMD[49] = jumpTime;
        SET_MANUAL_CMD[50] = changing;
        return writeBytes(name, SET_MANUAL_CMD);
    }

    @Override
    public boolean setMode(String name, byte hexMode, byte speed) {
        // Mode goes to index 1 and speed to index 2 of the 4-byte template that starts with 0xbb.
        SET_MODE_CMD[1] = hexMode;
        SET_MODE_CMD[2] = speed;
        return writeBytes(name, SET_MODE_CMD);
    }

    @Override
    public boolean setKey(String name, byte key) {
        // The key code fills index 1, between 0xcc and 0x33.
        SET_KEY_CMD[1] = key;
        return writeBytes(name, SET_KEY_CMD);
    }

	@Override
	public boolean queryState(String name) {
        return writeBytes(name, QUERY_CMD);
	}

    private boolean writeBytes(String name, byte[] data) {
        boolean isSuccess = false;
        // A null name or payload returns false without touching any device.
        if(name == null || data == null) return isSuccess;

        // For the all-devices name, each connected device is written through a recursive call by
        // its own name, and the branch returns true when any of them was written. A device
        // whose name is null is skipped by the null check in that call.
        if(LedConst.DEVICE_ALL.equals(name)) {
            for(BluetoothLeConnector connector : connectQueue) {
                String deviceName = connector.getBluetoothDevice().getName();
                if(writeBytes(deviceName, data)) isSuccess = true;
            }
        } else {
            BluetoothDevice device = findFromDevice(name);
            if(device != null) {
                BluetoothGattCharacteristic characteristic = findCharacteristic(name,
                        WRITE_SERVICE_UUID.toString(),
                        WRITE_SERVICE_CHARA_UUID.toString());
                if(characteristic != null) {
                    characteristic.setValue(data);
                    // The strip sends no write acknowledgement, so the result is only what
                    // writeCharacteristic returns.
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    isSuccess = writeCharacteristic(device, characteristic);
                }
            }
        }

        return isSuccess;
    }

    @Override
    public void disconnect(String name) {
        if(name != null) {
            // Same fan-out as writeBytes: each connected device is handled by name, and an unknown
            // name does nothing.
            if(LedConst.DEVICE_ALL.equals(name)) {
                for(BluetoothLeConnector connector : connectQueue) {
                    String deviceName = connector.getBluetoothDevice().getName();
                    disconnect(deviceName);
                }
            } else {
                BluetoothDevice device = findFromDevice(name);
                if(device != null)
                    disconnect(device);
            }
        }
    }

    @Override
    public void close(String name) {
        if(name != null) {
            if(LedConst.DEVICE_ALL.equals(name)) {
                for(BluetoothLeConnector connector : connectQueue) {
                    String deviceName = connector.getBluetoothDevice().getName();
                    close(deviceName);
                }
            } else {
                BluetoothDevice device = findFromDevice(name);
                if(device != null)
                    close(device);
            }
        }
    }

}
