/*
 * Defines the callback contract shared by scanner, connector and manager: scan results, status
 * changes, and read, write and notification results, each tagged with its device.
 */
package com.teldenor.app.moment.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;

public interface BluetoothLeListener {
	public void onScanRsp(BluetoothDevice device, int rssi, byte[] scanRecord);
	public void onStatusChanged(BluetoothDevice device, BluetoothLeStatus status, Bundle data);
	public void onReadRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status);
	public void onWriteRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status);
	public void onNotifyRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic);
}
