package com.dalnevel.ble;

import com.dalnevel.bluetoothservice.SHC_BTCallback;

public interface SHC_BLECallback extends SHC_BTCallback {

	public void serviceConnected(int deviceID);
	/**
	 * BleService calls this after a device's parser thread has been stopped and joined.
	 */
	public void disconnectCompleted(int deviceID);
}
