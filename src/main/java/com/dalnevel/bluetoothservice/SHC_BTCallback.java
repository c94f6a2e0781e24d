package com.dalnevel.bluetoothservice;

import com.dalnevel.protocol.rev5.SHC_M1;

/**
 * Connection events and parsed device data, reported per device ID.
 */
public interface SHC_BTCallback {
	public void connected(int deviceID);
	public void connectFail(int deviceID);
	public void connectionLost(int deviceID);
	public void reconnect(int deviceID, int reconnectCount);
	public void receiveData(int deviceID, SHC_M1.SHC_Data data);
}
