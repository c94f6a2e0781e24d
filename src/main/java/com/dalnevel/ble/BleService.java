/*
 * Bound Android service that keeps one GATT connection per caller-chosen integer device ID and
 * reports connection events and characteristic values as broadcast intents carrying that ID.
 * Callers bind through LocalBinder, call initialize, then connect; the shared gatt callback
 * follows the link from connect through service discovery. Once services are found, callers can
 * enable notifications, write to the custom service's write characteristic and create a parser
 * thread. Notified bytes from the custom read characteristic are passed to that device's parser
 * thread, which reports decoded packets to the registered SHC_BLECallback. Each per-device record
 * lives in one map, added by connect and removed by close.
 */
package com.dalnevel.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class BleService extends Service {
	private final static String TAG = BleService.class.getSimpleName();
	
	public final static String ACTION_GATT_CONNECTED = "com.dalnevel.ble.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.dalnevel.ble.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.dalnevel.ble.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.dalnevel.ble.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.dalnevel.ble.EXTRA_DATA";
	
	public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(GattAttributes.HEART_RATE_MEASUREMENT);
	public final static UUID UUID_START_OF_SIMPLE_KEYS_SERVICE = UUID.fromString(GattAttributes.UUID_START_OF_SIMPLE_KEYS_SERVICE);
	public final static UUID UUID_KEY_PRESS_STATE_CHARACTERISTIC_VALUE = UUID.fromString(GattAttributes.UUID_KEY_PRESS_STATE_CHARACTERISTIC_VALUE);
	
	public final static UUID UUID_IVT_CUSTOM_SERVICE = UUID.fromString(GattAttributes.UUID_IVT_CUSTOM_SERVICE);
	public final static UUID UUID_IVT_CUSTOM_CHARACTERISTIC_VALUE_READ = UUID.fromString(GattAttributes.UUID_IVT_CUSTOM_CHARACTERISTIC_VALUE_READ);
	public final static UUID UUID_IVT_CUSTOM_CHARACTERISTIC_VALUE_WRITE = UUID.fromString(GattAttributes.UUID_IVT_CUSTOM_CHARACTERISTIC_VALUE_WRITE);
	
	private final IBinder mBinder = new LocalBinder();
	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Keyed by the ID passed to connect; each BleInfo holds that device's gatt, last known state
	 * and optional parser thread.
	 */
	private HashMap<Integer, BleInfo> mBleInfoCollection = new HashMap<Integer, BleInfo>();
	
	/**
	 * Read when stopping a parser and when creating one; a parser keeps the callback it was given,
	 * so registering a new one later does not reach running parsers.
	 */
	private SHC_BLECallback mBleCallback = null; 
	
	public void regBLECallback(SHC_BLECallback callback)
	{
		mBleCallback = callback; 
	}
	
	/**
	 * Stops and joins the device's parser so no packet is delivered after it returns, then reports
	 * disconnectCompleted; nothing is reported if the device has no parser.
	 */
	private void stopParsingThread(int deviceID)
	{
		if ( mBleInfoCollection.containsKey(deviceID) ) {
			BleInfo info = mBleInfoCollection.get(deviceID);
			if ( info.parserThread != null ) {
				info.parserThread.stopThread();
				try {
					info.parserThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				info.parserThread = null;
				if ( mBleCallback != null ) {
					mBleCallback.disconnectCompleted(deviceID);
				}
			}
		}
	}
	
	/**
	 * Reverse lookup from a gatt object to its device ID by linear scan of the map; callers catch
	 * the exception when the gatt belongs to no stored entry.
	 */
	private int findDeviceIDByGatt(BluetoothGatt gatt) throws Exception
	{
		int deviceID = -1;
		Iterator<Integer> iter = mBleInfoCollection.keySet().iterator();
		while( iter.hasNext() ) {
			int key = iter.next();
			BluetoothGatt bleGatt = mBleInfoCollection.get(key).gatt;
			if ( bleGatt.equals(gatt) ) {
				deviceID = key;
				break;
			}
		}
		if ( deviceID == -1 ) {
			throw new Exception("BluetoothGatt the input is not kept in the collection");
		}
		return deviceID;
	}
	
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			
	        // Only the custom read characteristic feeds the parser; any exception here, such as an
	        // unknown gatt, is printed, and the value is still broadcast below.
	        if ( characteristic.getUuid().equals(UUID_IVT_CUSTOM_CHARACTERISTIC_VALUE_READ)) {
	        	
	        	try {
	        		int deviceID = findDeviceIDByGatt(gatt);
		        	SHCParserThread parser = mBleInfoCollection.get(deviceID).parserThread;
					parser.inputStream(characteristic.getValue());
	        	} catch ( Exception e) {
	        		e.printStackTrace();
	        	}
			}
	        // Every changed characteristic, custom or not, is broadcast as ACTION_DATA_AVAILABLE.
	        broadcastUpdate(ACTION_DATA_AVAILABLE,characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, 
				BluetoothGattCharacteristic characteristic, int status) {
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			try {
				int deviceID = findDeviceIDByGatt(gatt);
				if (mBleInfoCollection.containsKey(deviceID) ) {
					BleInfo info = mBleInfoCollection.get(deviceID);
					// A disconnect, or a connect reported with a non-success status, is broadcast as
					// a disconnect and its parser is stopped.
					if ( newState == BluetoothProfile.STATE_CONNECTED ) {
						if ( status != BluetoothGatt.GATT_SUCCESS ) {
							info.state = 105;
							broadcastUpdate(ACTION_GATT_DISCONNECTED, deviceID);
							stopParsingThread(deviceID);
						} else {
							info.state = BleInfo.STATE_CONNECTED;
							broadcastUpdate(ACTION_GATT_CONNECTED, deviceID);
							// Discovery completes asynchronously in onServicesDiscovered, which is
							// what makes the write and notify methods usable.
							mBleInfoCollection.get(deviceID).gatt.discoverServices();
						}
					} else if ( newState == BluetoothProfile.STATE_DISCONNECTED ) {
						info.state = BleInfo.STATE_DISCONNECTED;
						broadcastUpdate(ACTION_GATT_DISCONNECTED, deviceID);
						stopParsingThread(deviceID);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends no broadcast, so listeners waiting for
			// ACTION_GATT_SERVICES_DISCOVERED get nothing.
			if ( status == BluetoothGatt.GATT_SUCCESS ) {
				try {
					int deviceID = findDeviceIDByGatt(gatt);
					broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, deviceID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} 
	};
	
	private void broadcastUpdate(final String action, final int deviceID) {
		
		final Intent intent = new Intent(action);
		// Receivers read the device ID from the "id" extra.
		intent.putExtra("id", deviceID);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		
		final Intent intent = new Intent(action);
		
		if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			// Bit 0 of the value's flags byte tells a 16-bit heart rate from an 8-bit one.
			int flag = characteristic.getValue()[0];
			int format = -1;
			if ( (flag&0x01) != 0 ) {
				format = BluetoothGattCharacteristic.FORMAT_UINT16;
			} else {
				format = BluetoothGattCharacteristic.FORMAT_UINT8;
			}
			final int heartRate = characteristic.getIntValue(format, 1);
			intent.putExtra(EXTRA_DATA, String.valueOf(heartRate));
		} else {
			final byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				StringBuilder sb = new StringBuilder(data.length);
				for ( byte byteChar : data ) {
					sb.append(String.format("%02X ", byteChar));
				}
				// The extra holds the bytes decoded as text with the default charset, a newline,
				// then a hex dump, so bytes 0x48 0x69 give "Hi\n48 69 ".
				intent.putExtra(EXTRA_DATA, new String(data) + "\n" + sb.toString());
			}
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Hands in-process clients the service instance itself so they can call its public methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		// Unbinding closes every device, so bound clients lose all connections and parsers.
		closeAll();
		return super.onUnbind(intent);
	}

	private void closeAll() {
		// iterate over a copy, close() removes entries from the collection
		Iterator<Integer> iter = new ArrayList<Integer>(mBleInfoCollection.keySet()).iterator();
		while ( iter.hasNext() ) {
			Integer key = iter.next();
			close(key);
		}
	}
	
	/**
	 * Must succeed before connect, because connect returns false while the adapter is null; each
	 * failure shows a toast and returns false.
	 */
	public boolean initialize() {
		if ( !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ) {
			Toast.makeText(this, "BLE is not supported", Toast.LENGTH_SHORT).show();
			return false;
		}
		if ( mBluetoothManager == null ) {
			mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			if ( mBluetoothManager == null ) {
				Toast.makeText(this, "Unable to initialize BluetoothManager.", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if ( mBluetoothAdapter == null ) {
			Toast.makeText(this, "Bluetooth not supported.", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true once connectGatt has been started, not when the link is up; the outcome arrives
	 * later as a connection broadcast. An existing entry under the same ID is closed first, so its
	 * parser is stopped and its gatt released before being replaced.
	 */
	public boolean connect(int deviceID, String address) {
		
		boolean returnValue = false;
		if ( mBluetoothAdapter != null && !address.isEmpty() ) {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if ( device != null ) {
				if ( mBleInfoCollection.containsKey(deviceID) ) {
					close(deviceID);
				}
				BleInfo info = new BleInfo();
				info.key = deviceID;
				info.state = BleInfo.STATE_CONNECTING;
				// autoConnect is false, so this is a direct connection attempt.
				info.gatt = device.connectGatt(this, false, mGattCallback);
				mBleInfoCollection.put(Integer.valueOf(deviceID), info);
				
				returnValue = true;
			}
		}
		return returnValue;
	}
	
	/**
	 * Only requests disconnection; the entry stays in the map until close, and the gatt callback
	 * marks it disconnected and stops its parser.
	 */
	public void disconnect(int deviceID) {
		if ( mBluetoothAdapter != null ) {
			if ( mBleInfoCollection.containsKey(deviceID) ) {
				mBleInfoCollection.get(deviceID).gatt.disconnect();
			}
		}
	}
	
	/**
	 * Full teardown in this order: disconnect and close the gatt, stop and join the parser, then
	 * drop the entry so the ID reads as STATE_NONE.
	 */
	public void close(int deviceID) {
		if ( mBleInfoCollection.containsKey(deviceID) ) {
			BleInfo info = mBleInfoCollection.get(deviceID);
			info.gatt.disconnect();
			info.gatt.close();
			stopParsingThread(deviceID);
			mBleInfoCollection.remove(deviceID);
		}
	}
	
	public boolean writeCharacteristic(int deviceID, BluetoothGattCharacteristic characteristic) {
		
		boolean returnValue = false;
		// Like the byte-array overload, this returns false until services have been discovered and
		// the custom service and its write characteristic exist.
		if ( mBleInfoCollection.containsKey(deviceID) ) {
			BleInfo info = mBleInfoCollection.get(deviceID);
			BluetoothGattService simpleKeysService = info.gatt.getService(UUID_IVT_CUSTOM_SERVICE);
			if ( simpleKeysService == null ) {
				return returnValue;
			}
			BluetoothGattCharacteristic characteristictemp = simpleKeysService.getCharacteristic(UUID_IVT_CUSTOM_CHARACTERISTIC_VALUE_WRITE);
			if ( characteristictemp == null ) {
				return returnValue;
			}
			byte[] byteCharacteristic = new byte[]{0x31,0x32};
			characteristic.setValue(byteCharacteristic);
			returnValue = info.gatt.writeCharacteristic(characteristic);
		}
		return returnValue;
	}
	
	/**
	 * Sends writeBuffer through the custom service's write characteristic; true means the write
	 * was queued, and its completion comes to onCharacteristicWrite.
	 */
	public boolean writeCharacteristic(int deviceID, byte[] writeBuffer) {
		
		boolean returnValue = false;
		if ( mBleInfoCollection.containsKey(deviceID) ) {
			BleInfo info = mBleInfoCollection.get(deviceID);
			BluetoothGattService simpleKeysService = info.gatt.getService(UUID_IVT_CUSTOM_SERVICE);
			if ( simpleKeysService == null ) {
				return returnValue;
			}
			BluetoothGattCharacteristic characteristictemp = simpleKeysService.getCharacteristic(UUID_IVT_CUSTOM_CHARACTERISTIC_VALUE_WRITE);
			if ( characteristictemp == null ) {
				return returnValue;
			}
			characteristictemp.setValue(writeBuffer);
			returnValue = info.gatt.writeCharacteristic(characteristictemp);
		}
		return returnValue;
	}
	
	/**
	 * Enables notifications for the custom read characteristic, whose changes then reach the
	 * parser via onCharacteristicChanged; returns false before discovery or if the characteristic
	 * is absent.
	 */
	public boolean setStartofSimpleKeysServiceNotify(int deviceID) {
		
		boolean returnValue = false;
		if ( mBleInfoCollection.containsKey(deviceID) ) {
			BleInfo info = mBleInfoCollection.get(deviceID);
			
			BluetoothGattService simpleKeysService = info.gatt.getService(UUID_IVT_CUSTOM_SERVICE);
			if ( simpleKeysService == null ) {
				return returnValue;
			}
			
			BluetoothGattCharacteristic characteristic = simpleKeysService.getCharacteristic(UUID_IVT_CUSTOM_CHARACTERISTIC_VALUE_READ);
			if ( characteristic == null ) {
				return returnValue;
			}
			setCharacteristicNotification(info.gatt, characteristic,true);
			returnValue = true;
		}
		return returnValue;
	}
		
	/**
	 * Turns on local notification delivery; the client configuration descriptor is written only
	 * when the characteristic is the heart rate measurement.
	 */
	public void setCharacteristicNotification( BluetoothGatt gatt, 
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		
		if ( mBluetoothAdapter == null || gatt == null ) {
			return;
		}
		gatt.setCharacteristicNotification(characteristic, enabled);
		if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
					UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	}
	
	/**
	 * Unknown IDs return STATE_NONE; otherwise returns the last state stored for the device.
	 */
	public int getBluetoothState(int deviceID) {
		
		int returnStatus = BleInfo.STATE_NONE;
		if ( mBleInfoCollection.containsKey(deviceID) ) {
			returnStatus = mBleInfoCollection.get(deviceID).state;
		}
		return returnStatus;
	}
	
	/**
	 * Call after connect, since unknown IDs are ignored; the new thread is running before the
	 * callback is attached, and it replaces the BleInfo's reference without stopping any earlier
	 * parser.
	 */
	public void createParserThread(int deviceID) {
		
		if ( mBleInfoCollection.containsKey(deviceID) ) {
			BleInfo info = mBleInfoCollection.get(deviceID);
			SHCParserThread parser = new SHCParserThread(deviceID,String.valueOf(deviceID));
			parser.start();
			parser.setResistBLECallback(mBleCallback);
			info.parserThread = parser;
		}
	}
	
	public static interface OnSerialListener {
		public void OnReceivedValues(byte[] values);
	}
}
