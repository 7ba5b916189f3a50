/*
 * Wraps the adapter's LeScanCallback-based scan. A flag makes repeated start or stop calls
 * harmless, and each advertisement the platform reports is passed to the one listener through
 * onScanRsp. The remaining listener methods are intentionally empty.
 */
package com.teldenor.app.moment.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.util.Log;

class BluetoothLeScan implements BluetoothAdapter.LeScanCallback, BluetoothLeListener {
	private final String TAG = "BluetoothLeScan";
	
	private BluetoothAdapter bluetoothAdapter = null;
	private boolean isScanning = false;
	
	private BluetoothLeListener listener = null; 
	
	BluetoothLeScan(BluetoothAdapter bluetoothAdapter, BluetoothLeListener listener){
		this.bluetoothAdapter = bluetoothAdapter;
		this.listener = listener;
	}
	
	/**
	 * Returns true when a scan is already running; returns false, leaving the flag unset, when
	 * there is no adapter or it refuses to start.
	 */
	boolean startScanLe() {
		boolean result = true;
		
		if(!isScanning){
			if(bluetoothAdapter != null && bluetoothAdapter.startLeScan(this)){
				isScanning = true;
			}else {
	        	Log.i(TAG, "startScanLe isScanning: " + isScanning);
				result = false;
			}
		}
		return result;
	}
	
	boolean isScanning(){
		return isScanning;
	}
	/**
	 * Always returns true, even when no scan was running.
	 */
	boolean stopScanLe(){
		if(bluetoothAdapter != null && isScanning){
			isScanning = false;
			bluetoothAdapter.stopLeScan(this);
		}
		return true;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		onScanRsp(device, rssi, scanRecord);
	}

	@Override
	public void onScanRsp(BluetoothDevice device, int rssi, byte[] scanRecord) {	 
		if(listener != null){
			listener.onScanRsp(device, rssi, scanRecord);
		}
	}
	
	@Override
	public void onStatusChanged(BluetoothDevice device, BluetoothLeStatus status, Bundle data) {
	}
	@Override
	public void onReadRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {
	}
	@Override
	public void onWriteRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {
	}
	@Override
	public void onNotifyRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
	}
}
