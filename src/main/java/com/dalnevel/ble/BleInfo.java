/*
 * Holds one BLE device's connection data: a key, a state taken from four constants and starting at
 * STATE_NONE, its GATT handle and a parser thread.
 */
package com.dalnevel.ble;

import android.bluetooth.BluetoothGatt;

public class BleInfo {
	public static final int STATE_NONE = 0x65;

	public static final int STATE_CONNECTING = 0x67;

	public static final int STATE_CONNECTED = 0x68;

	public static final int STATE_DISCONNECTED = 0x6A;

	public int key = 0;

	public int state = STATE_NONE;

	public BluetoothGatt gatt = null;

	public SHCParserThread parserThread = null;

}
