/*
 * Callbacks BTManager drives for connection events and shakes, plus a request to open the device
 * search screen.
 */
package com.dalnevel.hammerswing.bluetooth;

public interface BluetoothEvent {
	public abstract void connectComplete();
	public abstract void connectLost();
	public abstract void reconnect(int reconnectCount);
	public abstract void connectFail();
	public abstract void shakeHand(int power);
	public abstract void showFindDeviceActivity();
}
