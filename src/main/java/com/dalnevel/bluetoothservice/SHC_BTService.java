package com.dalnevel.bluetoothservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.dalnevel.commands.SHCM1command;
import com.dalnevel.protocol.rev5.DataAnalysis;
import com.dalnevel.protocol.rev5.SHC_M1;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;

/**
 * Bound service that keeps one classic Bluetooth (RFCOMM, serial port profile) connection per
 * caller-chosen device ID. Commands go out through an SHCM1command; 10-byte replies come back
 * through DataAnalysis. Every callback runs on the main thread.
 */
public class SHC_BTService extends Service {
	private static final String TAG = SHC_BTService.class.getSimpleName();
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final long READ_POLL_MS = 10;

	public static final int STATE_NONE = 100;
	public static final int STATE_CONNECTING = 101;
	public static final int STATE_CONNECTED = 102;

	private final IBinder mBinder = new SHC_BTServiceBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final HashMap<Integer, Connection> mConnections = new HashMap<Integer, Connection>();
	private final SHCM1command mCommand = new SHCM1command();
	private SHC_BTCallback mCallback = null;

	public class SHC_BTServiceBinder extends Binder {
		public SHC_BTService getService() {
			return SHC_BTService.this;
		}
	}

	/**
	 * One device's socket, state and parser. A connection that has been replaced or closed no
	 * longer reports anything.
	 */
	private class Connection extends Thread {
		final int deviceID;
		final String address;
		final DataAnalysis analysis = new DataAnalysis();
		volatile int state = STATE_CONNECTING;
		volatile BluetoothSocket socket = null;

		Connection(int deviceID, String address) {
			this.deviceID = deviceID;
			this.address = address;
		}

		/**
		 * Connects, then reads whole frames until the connection is closed or breaks.
		 */
		@Override
		public void run() {
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				adapter.cancelDiscovery();
				socket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed: " + address, e);
				report(this, STATE_NONE, false);
				return;
			}
			if (!report(this, STATE_CONNECTED, true)) {
				close(); // closed while connecting
				return;
			}
			try {
				InputStream in = socket.getInputStream();
				byte[] frame = new byte[SHC_M1.PACKET_LENGTH];
				int pos = 0;
				while (state == STATE_CONNECTED) {
					if (in.available() == 0) {
						Thread.sleep(READ_POLL_MS);
						continue;
					}
					pos += in.read(frame, pos, frame.length - pos);
					if (pos == frame.length) {
						post(frame.clone());
						pos = 0;
					}
				}
			} catch (IOException e) {
				if (report(this, STATE_NONE, false))
					Log.e(TAG, "connection lost: " + address, e);
			} catch (InterruptedException e) {
				// closed
			}
		}

		private void post(final byte[] frame) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mConnections.get(deviceID) == Connection.this && analysis.checkPacket(frame, frame.length)
							&& mCallback != null) {
						mCallback.receiveData(deviceID, analysis.getSHCData());
					}
				}
			});
		}

		void close() {
			synchronized (SHC_BTService.this) {
				state = STATE_NONE;
			}
			interrupt();
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed: " + address, e);
			}
		}
	}

	/**
	 * Moves c to the new state and tells the callback on the main thread: connected on success,
	 * connectFail when a connect failed, connectionLost when a live link broke. Returns false when
	 * c has already been closed.
	 */
	private synchronized boolean report(final Connection c, int newState, final boolean success) {
		if (c.state == STATE_NONE) {
			return false;
		}
		final boolean wasConnected = c.state == STATE_CONNECTED;
		c.state = newState;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mConnections.get(c.deviceID) != c || mCallback == null)
					return;
				if (success)
					mCallback.connected(c.deviceID);
				else if (wasConnected)
					mCallback.connectionLost(c.deviceID);
				else
					mCallback.connectFail(c.deviceID);
			}
		});
		return true;
	}

	public SHC_BTService() {
		mCommand.regWritableModule(new SHCM1command.WritableModule() {
			@Override
			public void writecommand(int deviceID, byte[] command) {
				Connection c = mConnections.get(deviceID);
				if (c == null || c.state != STATE_CONNECTED)
					return;
				try {
					c.socket.getOutputStream().write(command);
				} catch (IOException e) {
					Log.e(TAG, "write failed: " + c.address, e);
					report(c, STATE_NONE, false);
					c.close();
				}
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void registerBluetoothCallback(SHC_BTCallback callback) {
		mCallback = callback;
	}

	/**
	 * Replaces any connection of this ID. The result arrives later as connected or connectFail.
	 */
	public void connectBluetooth(int deviceID, String address) {
		disconnectBluetooth(deviceID);
		Connection c = new Connection(deviceID, address);
		mConnections.put(deviceID, c);
		c.start();
	}

	public void disconnectBluetooth(int deviceID) {
		Connection c = mConnections.remove(deviceID);
		if (c != null)
			c.close();
	}

	/**
	 * Drops a connect still in progress; it reports nothing.
	 */
	public void connectingCancel(int deviceID) {
		if (getBluetoothState(deviceID) == STATE_CONNECTING)
			disconnectBluetooth(deviceID);
	}

	public int getBluetoothState(int deviceID) {
		Connection c = mConnections.get(deviceID);
		return c == null ? STATE_NONE : c.state;
	}

	public void stopDevice(int deviceID) throws RemoteException {
		mCommand.stopDeviceMode(deviceID);
	}

	public void getDeviceInfo(int deviceID) throws RemoteException {
		mCommand.getDeviceInfo(deviceID);
	}

	public void setAccelerometer(int deviceID, int sensitivity, byte fq) throws RemoteException {
		mCommand.setAccelerometer(deviceID, sensitivity, fq);
	}

	public void setRunTime(int deviceID, int runTime) throws RemoteException {
		mCommand.setRunningTime(deviceID, runTime);
	}

	public void startACCMode(int deviceID) throws RemoteException {
		mCommand.startACCMode(deviceID);
	}
}
