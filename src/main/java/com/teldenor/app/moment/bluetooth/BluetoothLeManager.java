/*
 * Acts as the central BLE entry point. It checks BLE support at construction and owns one scanner
 * and a bounded set of connectors, one per device. Scan results travel from BluetoothLeScan into
 * onScanRsp, which records the device and fans the result out to every registered listener.
 * Connector events arrive through the same listener methods and are fanned out the same way.
 * Device-addressed operations look up that device's connector; with no connector they return false
 * or null, or do nothing. Devices that were seen earlier but neither appear in the current scan
 * nor are connected get pruned when stopLeScan runs.
 */
package com.teldenor.app.moment.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class BluetoothLeManager implements BluetoothLeListener {
	private static final String TAG = "BluetoothLeManager";
	
 	/**
 	 * Holds at most 8 connectors, and connectDevice returns false when it is full; an entry is
 	 * removed only on a disconnected status.
 	 */
 	protected ArrayBlockingQueue<BluetoothLeConnector> connectQueue = new ArrayBlockingQueue<BluetoothLeConnector>(8,true);
 	private Context context = null;
 	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothLeScan bluetoothLeScan = null;
 	/**
 	 * Up to 32 listeners receive every event in registration order; the queue is fair, which only
 	 * affects blocked producers and consumers.
 	 */
 	private ArrayBlockingQueue<BluetoothLeListener> listenerQueue = new ArrayBlockingQueue<BluetoothLeListener>(32,true);
 	/**
 	 * Every device seen by any scan since it was last pruned; offer silently drops new devices
 	 * beyond 64.
 	 */
 	private ArrayBlockingQueue<BluetoothDevice> deviceQueue = new ArrayBlockingQueue<BluetoothDevice>(64,true);
 	/**
 	 * Cleared at each startLeScan, so it holds only devices seen in the current scan.
 	 */
 	private ArrayBlockingQueue<BluetoothDevice> scanQueue = new ArrayBlockingQueue<BluetoothDevice>(64,true);
 	
 	/**
 	 * Failures throw ExceptionInInitializerError, which is an Error, so a caller catching
 	 * Exception will not catch it.
 	 */
 	protected BluetoothLeManager(Context context){
 		this.context = context;
 		
 		// Use this check to determine whether BLE is supported on the device.  Then you can
		// selectively disable BLE-related features.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			throw new ExceptionInInitializerError("no support bluetooth le.");
		}
		
		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager == null){
        	throw new ExceptionInInitializerError("Unable to initialize BluetoothManager.");
        }
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
        	throw new ExceptionInInitializerError("Unable to obtain BluetoothAdapter.");
        }
       bluetoothLeScan = new BluetoothLeScan(bluetoothAdapter, this);
 	}
 	
 	// Find from device queue.
 	private BluetoothDevice findFromDevice(BluetoothDevice deviceToFind){
 		BluetoothDevice deviceResult = null;
 		
 		if(deviceToFind != null){
 	 		for(BluetoothDevice device : deviceQueue){
 	 			if(device == deviceToFind || deviceToFind.equals(device)){
 	 				deviceResult = device;
 	 				break;
 	 			}
 	 		}
 		}
 		
 		return deviceResult;
 	}
 	/**
 	 * getName can be null and then never matches; among several devices with the same name, the
 	 * first one queued wins.
 	 */
 	protected BluetoothDevice findFromDevice(String deviceNameToFind){
 		BluetoothDevice deviceResult = null;
 		
 		if(deviceNameToFind != null){
 	 		for(BluetoothDevice device : deviceQueue){
 	 			if(deviceNameToFind.equals(device.getName())){
 	 				deviceResult = device;
 	 				break;
 	 			}
 	 		}
 		}
 		
 		return deviceResult;
 	}	
 	
 	// Find from connect queue.
 	private BluetoothLeConnector findFromConnect(BluetoothDevice deviceToFind){
		BluetoothLeConnector bleConnectResult = null;
 		
 		if(deviceToFind != null){
 	 		for(BluetoothLeConnector bluetoothLeConnector : connectQueue){
 	 			if(deviceToFind == bluetoothLeConnector.getBluetoothDevice() || deviceToFind.equals(bluetoothLeConnector.getBluetoothDevice())){
 	 				bleConnectResult = bluetoothLeConnector;
 	 				break;
 	 			}
 	 		}
 		}
 		
 		return bleConnectResult;
 	}
 	
 	/**
 	 * A listener that is already registered counts as success without a second entry; returns
 	 * false for null or when 32 are registered.
 	 */
 	protected boolean registerListener(BluetoothLeListener bluetoothLeListener){
		boolean bResult = false;
		if(bluetoothLeListener != null){
			if(listenerQueue.contains(bluetoothLeListener) || listenerQueue.offer(bluetoothLeListener)){
				bResult = true;
			}
		}
		
		return bResult;
 	}
	protected boolean unregisterListener(BluetoothLeListener bluetoothLeListener){
		boolean bResult = false;
		if(bluetoothLeListener != null && listenerQueue.contains(bluetoothLeListener)){ 
			if(listenerQueue.remove(bluetoothLeListener)){
				bResult = true;
			}
		}
		
		return bResult;
 	}

	protected boolean isLeScan(){
		return bluetoothLeScan.isScanning();
	}
	
	/**
	 * enable() returns before the adapter is on, so the scan started right after can fail and
	 * return false on a first attempt.
	 */
	protected boolean startLeScan(){
		if(!bluetoothAdapter.isEnabled()){
			bluetoothAdapter.enable();
		}
		// Clearing here is what lets clearInvalidDevice tell which known devices were missed by
		// this scan.
		scanQueue.clear();
		return bluetoothLeScan.startScanLe();
	}

	/**
	 * Prunes before stopping, while scanQueue still holds this scan's results.
	 */
	protected boolean stopLeScan(){
		boolean bResult;
		
		clearInvalidDevice();
		bResult = bluetoothLeScan.stopScanLe();
		
		return bResult;
	}	

	private void clearInvalidDevice(){
		BluetoothLeConnector bleConnector;
		
 		// Removing during the loop is allowed because ArrayBlockingQueue iterators are weakly
 		// consistent and never throw ConcurrentModificationException.
 		for(BluetoothDevice deviceItem : deviceQueue){
 			bleConnector = findFromConnect(deviceItem);
 			// The device which is not in connect queue and not in scan queue is exit. 
 			if(bleConnector == null && !isInScanQueue(deviceItem)){
 				deviceQueue.remove(deviceItem);
 				onStatusChanged(deviceItem, BluetoothLeStatus.BLUETOOTH_STATUS_NOT_SCAN, null);
 			}
 		}
	}

	/**
	 * The argument must be non-null, because equals is called on it.
	 */
	private boolean isInScanQueue(BluetoothDevice deviceItemToFind){
		boolean bResult = false;

 		for(BluetoothDevice deviceItem : scanQueue){
 			if(deviceItem == deviceItemToFind || deviceItemToFind.equals(deviceItem)){
 				bResult = true;
 				break;
 			}
		}
 		
		return bResult;
	}	
	
	/**
	 * An existing connector is reused, so a repeat call reconnects after connect() closes the old
	 * client. A new connector is built on the calling thread, and its handler delivers events
	 * there.
	 */
	protected boolean connectDevice(BluetoothDevice device){
		BluetoothLeConnector bluetoothLeConnector = findFromConnect(device);
		if(bluetoothLeConnector == null){
			bluetoothLeConnector = new BluetoothLeConnector(context, bluetoothAdapter, device, this);
			if(!connectQueue.offer(bluetoothLeConnector)){
				return false;
			}
		}
		
		return bluetoothLeConnector.connect();
	}
	
	/**
	 * These device-addressed operations return false or null when the device has no connector.
	 */
	protected boolean readCharacteristic(BluetoothDevice device, BluetoothGattCharacteristic characteristic){
		boolean bResult = false;
		BluetoothLeConnector bluetoothLeConnector = findFromConnect(device);

		if(bluetoothLeConnector != null){
			bResult = bluetoothLeConnector.readCharacteristic(characteristic);
		}
		
		return bResult;
	}
	
	protected boolean setCharacteristicNotification(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean enabled){
		boolean bResult = false;
		BluetoothLeConnector bluetoothLeConnector = findFromConnect(device);
		
		if(bluetoothLeConnector != null){
			bResult = bluetoothLeConnector.setCharacteristicNotification(characteristic, enabled);
		}
		
		return bResult;
	}
	
	protected boolean writeCharacteristic(BluetoothDevice device, BluetoothGattCharacteristic characteristic){
		boolean bResult = false;
		BluetoothLeConnector bluetoothLeConnector = findFromConnect(device);
		
		if(bluetoothLeConnector != null){
			bResult = bluetoothLeConnector.writeCharacteristic(characteristic);
		}
		
		return bResult;
	}	
	
	protected List<BluetoothGattService> getGattServices(BluetoothDevice device){
		BluetoothLeConnector bluetoothLeConnector = findFromConnect(device);
		
		if(bluetoothLeConnector != null){
			return bluetoothLeConnector.getGattServices();
		}
		
		return null;
	}
	
	protected void disconnect(BluetoothDevice device){
		BluetoothLeConnector bluetoothLeConnector = findFromConnect(device);
		
		if(bluetoothLeConnector != null){
			bluetoothLeConnector.disconnect();
		}
	}
	
	protected void close(BluetoothDevice device) {
		BluetoothLeConnector bluetoothLeConnector = findFromConnect(device);
		
		if(bluetoothLeConnector != null){
			bluetoothLeConnector.close();
		}
	}	
	
	// CALL BACK
	@Override
	public void onScanRsp(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// New device
		if(!isInScanQueue(device)){
			scanQueue.offer(device);
		}
		// Not in device queue?
		BluetoothDevice deviceQueueItem = findFromDevice(device);
		if(deviceQueueItem == null){
 			deviceQueue.offer(device);
		}
		
		// Listeners receive every advertisement, including repeats from devices already known.
		for(BluetoothLeListener listenerItem : listenerQueue){
			listenerItem.onScanRsp(device, rssi, scanRecord);
		}
	}
	
	@Override
	public void onStatusChanged(BluetoothDevice device, BluetoothLeStatus status, Bundle data) {
		// device must be non-null; getName may be null, which only affects this log text.
		Log.i(TAG, "onStatusChanged device name: " + device.getName() + ", status: " + status + ".");
		switch(status){
			case BLUETOOTH_STATUS_DISCONNECTED:
				//if device disconnect, we should remove it from the tables.
				disconnect(device);
				close(device);
				
				BluetoothLeConnector connector = findFromConnect(device);
				connectQueue.remove(connector);
				break;
		}
		
		// Listeners are notified after cleanup, so they may call connectDevice again from inside
		// this callback.
		for(BluetoothLeListener listenerItem : listenerQueue){
			listenerItem.onStatusChanged(device, status, data);
		}
	}
	
	@Override
	public void onReadRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {
		// Read, write and notification results are forwarded unchanged to every listener.
		for(BluetoothLeListener listenerItem : listenerQueue){
			listenerItem.onReadRsp(device, characteristic, status);
		}
	}
	
	@Override
	public void onWriteRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {
		for(BluetoothLeListener listenerItem : listenerQueue){
			listenerItem.onWriteRsp(device, characteristic, status);
		}
	}
	
	@Override
	public void onNotifyRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
		for(BluetoothLeListener listenerItem : listenerQueue){
			listenerItem.onNotifyRsp(device, characteristic);
		}
	}
}
