/*
 * Manages one GATT client connection to a single remote device on behalf of a listener, normally
 * BluetoothLeManager. The platform calls gattCallback on a Bluetooth binder thread, and each
 * callback copies its arguments into a Message posted to MyHandler. MyHandler then updates
 * isConnected, starts service discovery once connected, and forwards results through this class's
 * own listener methods to bluetoothLeListener. Callers must call connect() first and wait for the
 * services-discovered status before reading or writing characteristics. To end the connection,
 * call disconnect() and then close().
 */
package com.teldenor.app.moment.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

public class BluetoothLeConnector implements BluetoothLeListener {
	private static final String TAG = "BluetoothLeConnector";
	
	private Context context;
	private BluetoothDevice bluetoothDevice = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothGatt bluetoothGatt = null;
	private BluetoothLeListener bluetoothLeListener;
	/**
	 * Written only by MyHandler from state-change messages; connect() resets it to false before
	 * opening a new connection.
	 */
	private boolean isConnected = false;
	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds this
	 * connector, so every event is delivered on that thread; building a connector on a thread
	 * without a Looper throws a RuntimeException.
	 */
	private MyHandler myHandler = new MyHandler(this);
	/**
	 * Message codes; they only need to be distinct within MyHandler.
	 */
	private static final int MSG_STATE_CHANGE = 1;
	private static final int MSG_SERVICES_DISCOVERED = 2;
	private static final int MSG_CHARACTERISTIC_READ = 3;
	private static final int MSG_CHARACTERISTIC_CHANGED = 4;
	private static final int MSG_CHARACTERISTIC_WRITE = 5;
	/**
	 * Static and holding only a WeakReference, so queued messages do not keep the connector alive;
	 * once the connector is collected, pending messages are dropped at the null check below.
	 */
	private static class MyHandler extends Handler{
		private final WeakReference<BluetoothLeConnector> connectorReference;
		MyHandler(BluetoothLeConnector bluetoothLeConnector) {
			connectorReference = new WeakReference<BluetoothLeConnector>(bluetoothLeConnector);
		}
		 
	    @Override
	    public void handleMessage(Message msg) {
	    	BluetoothLeConnector bluetoothLeConnector = connectorReference.get();
	    	if(bluetoothLeConnector == null)return;
	    	
	    	switch (msg.what)
	    	{
	    		case MSG_STATE_CHANGE:
	    			// arg1 holds newState, not the GATT status; connecting and disconnecting
	    			// states match neither branch and are ignored.
	    			if(msg.arg1 == BluetoothProfile.STATE_CONNECTED){
	    				bluetoothLeConnector.isConnected = true;
	    				bluetoothLeConnector.onStatusChanged(bluetoothLeConnector.bluetoothDevice, BluetoothLeStatus.BLUETOOTH_STATUS_CONNECTED, null);
	    				
	    				//连接成功，搜索服务
	    				if(bluetoothLeConnector.bluetoothGatt != null){
	    					// Discovery starts only after the connected state reaches this thread;
	    					// its result returns through onServicesDiscovered as
	    					// MSG_SERVICES_DISCOVERED.
	    					bluetoothLeConnector.bluetoothGatt.discoverServices();
	    				}
	    			} else if(msg.arg1 == BluetoothProfile.STATE_DISCONNECTED){
	    				bluetoothLeConnector.isConnected = false;
	    				bluetoothLeConnector.onStatusChanged(bluetoothLeConnector.bluetoothDevice, BluetoothLeStatus.BLUETOOTH_STATUS_DISCONNECTED, null);
	    			}
	    			break;
	    		case MSG_SERVICES_DISCOVERED:
	    			// A non-success discovery status produces no callback, so the listener waits
	    			// without being told.
	    			if(msg.arg1 == BluetoothGatt.GATT_SUCCESS){
	    				bluetoothLeConnector.onStatusChanged(bluetoothLeConnector.bluetoothDevice, BluetoothLeStatus.BLUETOOTH_STATUS_SERVICES_DISCOVERED, null);
	    			}
	    			break;
	    		case MSG_CHARACTERISTIC_READ:
	    			// arg1 is the GATT status, and obj is the characteristic whose value holds the
	    			// bytes that were read.
	    			bluetoothLeConnector.onReadRsp(bluetoothLeConnector.bluetoothDevice, (BluetoothGattCharacteristic)msg.obj, msg.arg1);
	    			break;
	    		case MSG_CHARACTERISTIC_CHANGED:
	    			bluetoothLeConnector.onNotifyRsp(bluetoothLeConnector.bluetoothDevice, (BluetoothGattCharacteristic)msg.obj);
	    			break;
	    		case MSG_CHARACTERISTIC_WRITE:
	    			bluetoothLeConnector.onWriteRsp(bluetoothLeConnector.bluetoothDevice, (BluetoothGattCharacteristic)msg.obj, msg.arg1);
	    			break;
	    	}
	    }
	}
	
	/**
	 * The status argument of onConnectionStateChange is only logged; the handler sees newState
	 * alone. Characteristic objects are passed by reference, so the handler reads their value
	 * later than the callback did.
	 */
	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
	    @Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
	    	Log.i(TAG, "onConnectionStateChange status: " + status + ", newState: " + newState);
	    	Message msg = new Message();
	    	msg.what = MSG_STATE_CHANGE;
	    	msg.arg1 = newState;
	    	myHandler.sendMessage(msg);
	    }

	    @Override
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	    	Message msg = new Message();
	    	msg.what = MSG_SERVICES_DISCOVERED;
	    	msg.arg1 = status;
	    	myHandler.sendMessage(msg);
	    }

	    @Override
	    public void onCharacteristicRead(BluetoothGatt gatt,
	                                     BluetoothGattCharacteristic characteristic,
	                                     int status) {
	    	Message msg = new Message();
	    	msg.what = MSG_CHARACTERISTIC_READ;
	    	msg.arg1 = status;
	    	msg.obj = characteristic;
	    	myHandler.sendMessage(msg);
	    }

	    @Override
	    public void onCharacteristicWrite(BluetoothGatt gatt,
	                                      BluetoothGattCharacteristic characteristic,
	                                      int status) {
	    	Message msg = new Message();
	    	msg.what = MSG_CHARACTERISTIC_WRITE;
	    	msg.arg1 = status;
	    	msg.obj = characteristic;
	    	myHandler.sendMessage(msg);
	    }

	    @Override
	    public void onCharacteristicChanged(BluetoothGatt gatt,
	                                        BluetoothGattCharacteristic characteristic) {
	    	Message msg = new Message();
	    	msg.what = MSG_CHARACTERISTIC_CHANGED;
	    	msg.obj = characteristic;
	    	myHandler.sendMessage(msg);
	    }
	 };
	
	/**
	 * Package-private, so connectors are created inside this package, such as by
	 * BluetoothLeManager.connectDevice.
	 */
	BluetoothLeConnector(Context context, BluetoothAdapter bluetoothAdapter, BluetoothDevice device, BluetoothLeListener listener){
		this.context = context;
		this.bluetoothAdapter = bluetoothAdapter;
		this.bluetoothDevice = device;
		bluetoothLeListener = listener;
	}
	
	/**
	 * Scan results are not handled at connection level.
	 */
	@Override
	public void onScanRsp(BluetoothDevice device, int rssi, byte[] scanRecord) {
	}
	
	@Override
	public void onStatusChanged(BluetoothDevice device, BluetoothLeStatus status, Bundle data) {
		if(bluetoothLeListener != null){
			bluetoothLeListener.onStatusChanged(device, status, data);
		}
	}
	
	@Override
	public void onReadRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {
		Log.i(TAG, "onReadRsp");
		if(bluetoothLeListener != null){
			bluetoothLeListener.onReadRsp(device, characteristic, status);
		}
	}
	
	@Override
	public void onWriteRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {
		Log.i(TAG, "onWriteRsp");
		if(bluetoothLeListener != null){
			bluetoothLeListener.onWriteRsp(device, characteristic, status);
		}
	}
	
	@Override
	public void onNotifyRsp(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
		Log.i(TAG, "onNotifyRsp");
		if(bluetoothLeListener != null){
			bluetoothLeListener.onNotifyRsp(device, characteristic);
		}
	}
	
	/**
	 * Returns true once connectGatt has been issued, not when the link is up; the outcome arrives
	 * later as MSG_STATE_CHANGE. Any earlier client is disconnected and closed first, so a
	 * connector holds at most one BluetoothGatt.
	 */
	boolean connect(){
		boolean bResult = false;
		
		if(bluetoothAdapter != null && bluetoothDevice != null){
	        if (bluetoothGatt != null) {
	        	Log.i(TAG, "connect bluetoothGatt != null");
		    	bluetoothGatt.disconnect();
        	    bluetoothGatt.close();
        	    bluetoothGatt = null;
	        }
	        
			isConnected = false;
			
	        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
	        // returning null.
	        if (bluetoothAdapter.getRemoteDevice(bluetoothDevice.getAddress()) != null) {
	        	// autoConnect false requests a direct connection attempt instead of waiting in the
	        	// background for the device.
	        	bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
	        	bResult = true;
	        }
		}
		return bResult;
	}
	
	/**
	 * Keeps the client so the disconnected state can still be reported; close() releases it.
	 */
	void disconnect(){
		Log.i(TAG, "disconnect.");
		if (bluetoothGatt != null){
			Log.i(TAG, "disconnect bluetoothGatt.");
        	bluetoothGatt.disconnect();
		}
	}
	
	/**
	 * After close no further callbacks arrive, and the nulled client makes read, write and
	 * notification calls return false.
	 */
	void close() {
		Log.i(TAG, "close.");
	    if (bluetoothGatt != null) {
	    	Log.i(TAG, "close bluetoothGatt.");
    	    bluetoothGatt.close();
    	    bluetoothGatt = null;
	    }
	}
	
	/**
	 * True only means the request was queued; the value arrives through onReadRsp, and the
	 * platform refuses a new request while another GATT operation is pending.
	 */
	boolean readCharacteristic(BluetoothGattCharacteristic characteristic){
		boolean bResult = false;
		
		if(bluetoothGatt != null){
			bResult = bluetoothGatt.readCharacteristic(characteristic);
		}
		
		return bResult;
	}
	
	/**
	 * Only enables local delivery of onCharacteristicChanged; no descriptor is written to the
	 * device here.
	 */
	boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled){
		boolean bResult = false;
		
		if(bluetoothGatt != null){
			bResult = bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		}
		
		return bResult;
	}
	
	/**
	 * The value to send must already be set on the characteristic; completion is reported through
	 * onWriteRsp.
	 */
	boolean writeCharacteristic(BluetoothGattCharacteristic characteristic){
		boolean bResult = false;
		
		if(bluetoothGatt != null){
			bResult = bluetoothGatt.writeCharacteristic(characteristic);
		}
		
		return bResult;
	}
	
	/**
	 * Returns null without a client, and an empty list until service discovery has completed.
	 */
	List<BluetoothGattService> getGattServices() {
	    if (bluetoothGatt != null) {
		    return bluetoothGatt.getServices();
	    }
	    
	    return null;
    }

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}
}
