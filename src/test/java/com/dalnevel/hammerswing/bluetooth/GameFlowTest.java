/*
 * Robolectric tests of the game's jobs. Each test binds SHC_BTService, sets up MainActivity and
 * lets an M1Device serve the shared socket. The tests drive the app through the DalnevelPlugin
 * calls Unity would make and read the Unity log, the device's received frames and the service's
 * state. connect() brings a test to the point just after the first GameStart. The tests then cover
 * picking a device, swing detection, a refused connection, stopping the game and quitting.
 */
package com.dalnevel.hammerswing.bluetooth;

import static com.dalnevel.hammerswing.bluetooth.ConnectSetupTest.count;
import static com.dalnevel.hammerswing.bluetooth.ConnectSetupTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.dalnevel.bluetoothservice.SHC_BTService;
import com.dalnevel.device.M1Device;
import com.dalnevel.hammerswing.MainActivity;
import com.dalnevel.hammerswing.document.SMDocument;
import com.dalnevel.hammerswingplugin.DalnevelPlugin;
import com.dalnevel.host.HammerSwingHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The game's jobs from Unity's calls through BTManager and SHC_BTService to the M1 and back. */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {
	/**
	 * It is the same address that M1Device.rfcommSocket connects to.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";
	private ActivityController<MainActivity> mApp;
	private SHC_BTService mService;
	private M1Device mM1;

	@Before
	public void start() throws Exception {
		// The bound service instance is kept so that tests can read getBluetoothState.
		mService = HammerSwingHost.bindToRealBinder(SHC_BTService.class);
		mApp = Robolectric.buildActivity(MainActivity.class).setup();
		mM1 = new M1Device(0x1E).serve(M1Device.rfcommSocket());
		mM1.serveUntil(() -> false, 50);
	}

	@After
	public void destroy() {
		if (mApp != null)
			mApp.pause().stop().destroy();
	}

	private void connect() throws Exception {
		SMDocument.getDocument().saveDeviceAddress(RuntimeEnvironment.getApplication(), ADDRESS);
		DalnevelPlugin.buttonClick(0);
		assertTrue(mM1.serveUntil(() -> count("playground.GameStart()") == 1, 10000));
		// A final pump, so that all the setup frames are in received before a test counts them.
		mM1.pump();
	}

	@Test
	public void startWithoutAnAddressOpensThePickerAndItsChoiceIsSavedAndConnected() throws Exception {
		// With no saved address, start opens FindDeviceActivity for a result instead of
		// connecting.
		DalnevelPlugin.buttonClick(0);
		ShadowActivity.IntentForResult picker = shadowOf(mApp.get()).getNextStartedActivityForResult();
		assertEquals(FindDeviceActivity.class.getName(), picker.intent.getComponent().getClassName());

		// Feeding the picker's result back saves the address and starts the connection.
		shadowOf(mApp.get()).receiveResult(picker.intent, FindDeviceActivity.RESULT_OK,
				new Intent().putExtra("device_address", ADDRESS));
		assertEquals(ADDRESS, SMDocument.getDocument().loadDeviceAddress(RuntimeEnvironment.getApplication()));
		assertTrue(mM1.serveUntil(() -> count("playground.GameStart()") == 1, 10000));
	}

	@Test
	public void aShakingStreamSwingsAndAStillOneDoesNot() throws Exception {
		connect();
		// Streaming is on after connect (its last frame is 0xC2 03). Thirty identical samples give
		// no Swing within 500 ms.
		for (int i = 0; i < 30; i++) {
			mM1.sendSample(500, 500, 500);
		}
		mM1.serveUntil(() -> false, 500);
		assertEquals(0, count("playground.Swing()"));

		// Eleven samples alternating x between 100 and 400 must give exactly one Swing.
		for (int i = 0; i < 11; i++) {
			mM1.sendSample(i % 2 == 0 ? 100 : 400, 500, 500);
		}
		assertTrue(mM1.serveUntil(() -> count("playground.Swing()") == 1, 5000));
	}

	@Test
	public void aRefusedConnectionHidesTheDialogAndOpensThePicker() throws Exception {
		BluetoothSocket socket = M1Device.rfcommSocket();
		// Connect on this socket waits until the socket is closed and then fails, which gives the
		// test time to see the dialog.
		shadowOf(socket).blockConnect();
		SMDocument.getDocument().saveDeviceAddress(RuntimeEnvironment.getApplication(), ADDRESS);
		DalnevelPlugin.buttonClick(0);
		assertTrue(mM1.serveUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing(), 5000));

		socket.close();
		assertTrue(mM1.serveUntil(() -> shadowOf(mApp.get()).peekNextStartedActivityForResult() != null, 5000));
		assertEquals(FindDeviceActivity.class.getName(),
				shadowOf(mApp.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void gameStopStopsTheDeviceAndQuitReleasesBluetooth() throws Exception {
		connect();
		// The index of the first frame written after setup.
		int sent = mM1.received().size();
		// gameStop writes a stop frame but keeps the link connected.
		DalnevelPlugin.gameStop();
		mM1.pump();
		assertArrayEquals(frame(0xC3), mM1.received().get(sent));
		assertEquals(SHC_BTService.STATE_CONNECTED, mService.getBluetoothState(0));

		// Button 3 quits: it writes a second stop, drops the service to STATE_NONE, unbinds it and
		// tells Unity OnApplicationQuit.
		DalnevelPlugin.buttonClick(3);
		mM1.pump();
		assertArrayEquals(frame(0xC3), mM1.received().get(sent + 1));
		assertEquals(SHC_BTService.STATE_NONE, mService.getBluetoothState(0));
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		assertEquals(1, count("playground.OnApplicationQuit()"));

		// loadGame binds the service again.
		DalnevelPlugin.loadGame();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}
}
