package com.dalnevel.ble;

/**
 * GATT UUIDs used by BleService. Heart rate and the client configuration descriptor are the
 * Bluetooth standard ones; the IVT custom service carries the M1's command and data frames.
 */
public class GattAttributes {
	public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	public static final String UUID_START_OF_SIMPLE_KEYS_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
	public static final String UUID_KEY_PRESS_STATE_CHARACTERISTIC_VALUE = "0000ffe1-0000-1000-8000-00805f9b34fb";
	public static final String UUID_IVT_CUSTOM_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static final String UUID_IVT_CUSTOM_CHARACTERISTIC_VALUE_READ = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static final String UUID_IVT_CUSTOM_CHARACTERISTIC_VALUE_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
}
