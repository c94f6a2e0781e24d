/*
 * Runs BleCommManager under Robolectric against shadowed Bluetooth. Setup reports LE support,
 * enables the adapter, registers callbacks that turn each event into a text line, and calls
 * initBLE. Tests read those lines one at a time through next, which first runs the main looper's
 * pending work. connect opens a GATT link for device 1 that an M1Device answers, and after each
 * test device 1 is disconnected.
 */
package com.dalnevel.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dalnevel.device.M1Device;
import com.dalnevel.host.HammerSwingHost;
import com.dalnevel.protocol.rev5.SHC_M1;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The BLE library as an app drives it: scan, connect, commands out, data back, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class BleCommManagerTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * A blocking queue lets next wait up to five seconds for an event that has not arrived yet.
	 */
	private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();
	private final List<BluetoothDevice> mFound = new ArrayList<BluetoothDevice>();
	private BluetoothAdapter mAdapter;
	private BleCommManager mManager;

	@Before
	public void start() {
		// The shadow package manager reports Bluetooth LE support before the manager is built.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		HammerSwingHost.bindToRealBinder(BleService.class);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mAdapter.enable();
		mManager = new BleCommManager(Robolectric.buildActivity(Activity.class).setup().get());
		mManager.regBLECallback(new SHC_BLECallback() {
			public void connected(int id) { mEvents.add("connected " + id); }
			public void serviceConnected(int id) { mEvents.add("serviceConnected " + id); }
			public void connectFail(int id) { mEvents.add("connectFail " + id); }
			public void disconnectCompleted(int id) { mEvents.add("disconnectCompleted " + id); }
			public void connectionLost(int id) { mEvents.add("connectionLost " + id); }
			public void reconnect(int id, int count) { mEvents.add("reconnect " + id); }
			public void receiveData(int id, SHC_M1.SHC_Data d) {
				// One line holds the packet type, the threshold and the three axes, so a single
				// string compare checks a whole parse.
				mEvents.add("data " + id + " " + d.packetType + " " + d.accInfo.threshold + " " + d.rawData.Acc.x
						+ " " + d.rawData.Acc.y + " " + d.rawData.Acc.z);
			}
		});
		mManager.regOnLeScanCallback(new BluetoothAdapter.LeScanCallback() {
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) { mFound.add(device); }
		});
		mManager.initBLE();
		// Runs work that setup posted to the main looper, so it is finished before a test starts.
		idle();
	}

	@After
	public void stop() {
		mManager.disconnectBLE(1);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String next() throws InterruptedException {
		idle();
		// After five seconds poll returns null, and the assertion then fails instead of hanging.
		return mEvents.poll(5, TimeUnit.SECONDS);
	}

	/** Connects device 1 and serves it with the M1 stand-in. */
	private BluetoothGatt connect(M1Device m1) throws InterruptedException {
		mManager.connectBLE(1, ADDRESS);
		idle();
		// The shadow records each GATT opened on that device; the first is the one this connect
		// made.
		BluetoothGatt gatt = shadowOf(mAdapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
		m1.serve(gatt);
		// m1 serves the GATT before the connection is signalled, and connected must come before
		// serviceConnected.
		shadowOf(gatt).notifyConnection(ADDRESS);
		assertEquals("connected 1", next());
		assertEquals("serviceConnected 1", next());
		return gatt;
	}

	@Test
	public void aScanReportsFoundDevicesAndStopsAfterTenSecondsItsTimeOrOnRequest() {
		mManager.scanBLEDevice(true);
		assertEquals(1, shadowOf(mAdapter).getLeScanCallbacks().size());
		// The scan callback is fired by hand; the device must reach the LeScanCallback registered
		// in setup.
		shadowOf(mAdapter).getSingleLeScanCallback().onLeScan(mAdapter.getRemoteDevice(ADDRESS), -40, new byte[0]);
		assertEquals(ADDRESS, mFound.get(0).getAddress());
		// At 9.9 s the scan still runs; 0.2 s later, past 10 s, it has stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
		assertEquals(1, shadowOf(mAdapter).getLeScanCallbacks().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0, shadowOf(mAdapter).getLeScanCallbacks().size());

		// A given time replaces the ten seconds: 3000 ms, checked at 3.1 s.
		mManager.scanBLEDevice(3000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(0, shadowOf(mAdapter).getLeScanCallbacks().size());

		// Stopping when no scan runs leaves no callbacks behind.
		mManager.scanBLEDevice(false);
		mManager.scanStopBLE();
		assertEquals(0, shadowOf(mAdapter).getLeScanCallbacks().size());
	}

	@Test
	public void commandsReachTheWriteCharacteristicAndSplitNotificationsComeBackParsed() throws Exception {
		M1Device m1 = new M1Device(0x2A);
		BluetoothGatt gatt = connect(m1);
		// The parser thread exists before the first command, so the reply to it is parsed.
		mManager.createParserThread(1);

		mManager.getDeviceInfo(1);
		assertArrayEquals(SHC_M1.getDeviceInfomation(), shadowOf(gatt).getLatestWrittenBytes());
		// The device was built with 0x2A, so the reply arrives as packet type 206 with threshold
		// 42.
		assertEquals("data 1 206 42 0 0 0", next());

		// The frame is sent as 4 + 6 bytes and must be rejoined into one 10-byte frame. Threshold
		// 42 still shows because DataAnalysis keeps one SHC_Data and a raw frame does not touch
		// accInfo.
		byte[] raw = M1Device.rawFrame(0, 7, 512, 1000);
		m1.send(Arrays.copyOfRange(raw, 0, 4));
		m1.send(Arrays.copyOfRange(raw, 4, 10));
		assertEquals("data 1 203 42 7 512 1000", next());
	}

	@Test
	public void aRestartedServiceReportsEachEventOnce() throws Exception {
		// A stop and start before connecting must not lead to a second report of any event.
		mManager.stopService();
		mManager.startService();
		idle();
		connect(new M1Device(0x2A));
		// Without a timeout poll returns null at once, so no duplicate event may be waiting.
		assertEquals(null, mEvents.poll());
	}

	@Test
	public void aLostOrFailedLinkIsNotReportedConnected() throws Exception {
		BluetoothGatt gatt = connect(new M1Device(0x2A));
		mManager.createParserThread(1);
		assertEquals(BleInfo.STATE_CONNECTED, mManager.getBluetoothState(1));

		// The drop is reported as disconnectCompleted then connectFail, and the state reads
		// DISCONNECTED before next runs the main looper.
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		assertEquals(BleInfo.STATE_DISCONNECTED, mManager.getBluetoothState(1));
		assertEquals("disconnectCompleted 1", next());
		assertEquals("connectFail 1", next());

		// A connected state that comes with a non-zero status must count as a failure.
		shadowOf(mAdapter.getRemoteDevice(ADDRESS)).simulateGattConnectionChange(133, BluetoothProfile.STATE_CONNECTED);
		assertEquals("connectFail 1", next());
		assertTrue(mManager.getBluetoothState(1) != BleInfo.STATE_CONNECTED);
	}
}
