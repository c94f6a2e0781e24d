package com.dalnevel.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.dalnevel.ble.BleService;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the M1 sensor, which is not rebuilt here. It sits on Robolectric's Bluetooth
 * socket or GATT shadow and does only what ../shared/m1-protocol.md says the device does: device
 * info (0xC6) and set accelerometer (0xC1) answer one acc-information frame (0xCE) with its
 * threshold, acquisition mode 3 (0xC2 03) streams one raw-data frame (0xCB) per sample it is
 * given, stop (0xC3) ends the stream. It runs on the caller's thread: pump or serveUntil.
 */
public class M1Device {
	private final byte mThreshold;
	private final List<byte[]> mReceived = new ArrayList<byte[]>();
	private boolean mStreaming = false;
	private BluetoothSocket mSocket = null;
	private BluetoothGatt mGatt = null;
	private BluetoothGattCharacteristic mNotify = null;
	private BluetoothGattCallback mAppCallback = null;

	public M1Device(int threshold) {
		mThreshold = (byte) threshold;
	}

	/** Robolectric hands every RFCOMM connect the same socket: this one. */
	public static BluetoothSocket rfcommSocket() throws IOException {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	public M1Device serve(BluetoothSocket socket) {
		mSocket = socket;
		return this;
	}

	/**
	 * Offers the custom service on gatt and answers what the app writes to it, by notifications.
	 */
	public M1Device serve(BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(BleService.UUID_IVT_CUSTOM_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mNotify = new BluetoothGattCharacteristic(BleService.UUID_IVT_CUSTOM_CHARACTERISTIC_VALUE_READ,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		service.addCharacteristic(mNotify);
		service.addCharacteristic(new BluetoothGattCharacteristic(BleService.UUID_IVT_CUSTOM_CHARACTERISTIC_VALUE_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		mGatt = gatt;
		mAppCallback = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(mNotify);
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				mAppCallback.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				mAppCallback.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				mAppCallback.onCharacteristicWrite(g, c, status);
				handle(c.getValue().clone());
			}
		});
		return this;
	}

	/** Every frame the app has written, in order. */
	public List<byte[]> received() {
		return mReceived;
	}

	/** Handles the whole frames the app has written to the socket so far. */
	public void pump() throws IOException {
		InputStream sink = shadowOf(mSocket).getOutputStreamSink();
		while (sink.available() >= 10) {
			byte[] frame = new byte[10];
			int pos = 0;
			while (pos < frame.length) {
				pos += sink.read(frame, pos, frame.length - pos);
			}
			handle(frame);
		}
	}

	/**
	 * Pumps the device and runs the app's main looper, 100 ms of its clock a round, until done
	 * says so or timeoutMs of real time pass. Returns done's last answer.
	 */
	public boolean serveUntil(BooleanSupplier done, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (mSocket != null) {
				pump();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
		return true;
	}

	/** One accelerometer sample, sent only while the device streams. */
	public void sendSample(int x, int y, int z) throws IOException {
		if (mStreaming) {
			send(rawFrame(0, x, y, z));
		}
	}

	/** Bytes to the app: down the socket, or as one notification. */
	public void send(byte[] bytes) throws IOException {
		if (mGatt != null) {
			mNotify.setValue(bytes);
			mAppCallback.onCharacteristicChanged(mGatt, mNotify);
		} else {
			shadowOf(mSocket).getInputStreamFeeder().write(bytes);
			shadowOf(mSocket).getInputStreamFeeder().flush();
		}
	}

	/** A raw-data frame: ECG on channel 0 and the three axes on channels 1 to 3, each 0..1023. */
	public static byte[] rawFrame(int ecg, int x, int y, int z) {
		int[] values = {ecg, x, y, z};
		byte[] frame = new byte[10];
		frame[0] = (byte) 0xCB;
		for (int channel = 0; channel < values.length; channel++) {
			frame[1 + 2 * channel] = (byte) (0x08 | (channel << 4) | (values[channel] >> 7));
			frame[2 + 2 * channel] = (byte) (0x80 | (values[channel] & 0x7F));
		}
		return frame;
	}

	private void handle(byte[] frame) {
		mReceived.add(frame);
		try {
			switch (frame[0] & 0xFF) {
				case 0xC6:
				case 0xC1:
					send(new byte[] {(byte) 0xCE, mThreshold, 0, 0, 0, 0, 0, 0, 0, 0});
					break;
				case 0xC2:
					if (frame[1] == 0x03)
						mStreaming = true;
					break;
				case 0xC3:
					mStreaming = false;
					break;
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
