/*
 * An end-to-end test of the connection setup. It saves an address, starts MainActivity and lets an
 * M1Device answer on the shared socket. It presses start and waits for the loading dialog and then
 * for GameStart. The app's written frames must be the five-frame setup sequence. A second start
 * while connected must only resend acquisition mode 3. After the link breaks, a new device on a
 * new socket must receive the same five frames again.
 */
package com.dalnevel.hammerswing.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.dalnevel.bluetoothservice.SHC_BTService;
import com.dalnevel.device.M1Device;
import com.dalnevel.hammerswing.MainActivity;
import com.dalnevel.hammerswing.document.SMDocument;
import com.dalnevel.hammerswingplugin.DalnevelPlugin;
import com.dalnevel.host.HammerSwingHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** BTManager's whole setup sequence, on the process's first connection and again on the next. Surefire forks per class. */
@RunWith(RobolectricTestRunner.class)
public class ConnectSetupTest {

	/**
	 * Static so that GameFlowTest can reuse it; it zero-pads to the 10-byte frame size.
	 */
	static byte[] frame(int... bytes) {
		byte[] frame = new byte[10];
		for (int i = 0; i < bytes.length; i++) {
			frame[i] = (byte) bytes[i];
		}
		return frame;
	}

	/**
	 * Counts exact matches only, so tests can wait for the nth GameStart.
	 */
	static int count(String unityMessage) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.equals(unityMessage))
				n++;
		}
		return n;
	}

	@Test
	public void startWithASavedAddressSetsTheDeviceUpThenStartsTheGame() throws Exception {
		HammerSwingHost.bindToRealBinder(SHC_BTService.class);
		// With an address saved, start connects to it instead of opening the device picker.
		SMDocument.getDocument().saveDeviceAddress(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55");
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		final M1Device m1 = new M1Device(0x1E).serve(M1Device.rfcommSocket());
		// It only runs the looper and pumps for about 50 ms, letting setup's posts settle; the
		// false result is expected.
		m1.serveUntil(() -> false, 50);

		DalnevelPlugin.buttonClick(0);
		assertTrue(m1.serveUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());

		assertTrue(m1.serveUntil(() -> count("playground.GameStart()") == 1, 10000));
		assertFalse(loading.isShowing());
		m1.pump();
		// The setup sequence: stop, device info, C4 with bytes 0, 0, the accelerometer with 0x1E,
		// which is the threshold the M1Device was built with, and then acquisition mode 3.
		List<byte[]> expected = List.of(frame(0xC3), frame(0xC6), frame(0xC4, 0, 0), frame(0xC1, 0x1E, 0, 8),
				frame(0xC2, 0x03));
		assertEquals(expected.size(), m1.received().size());
		for (int i = 0; i < expected.size(); i++) {
			assertArrayEquals("frame " + i, expected.get(i), m1.received().get(i));
		}

		// Start while connected: GameStart at once, the accelerometer started again.
		DalnevelPlugin.buttonClick(0);
		// The second GameStart arrives without serving, before any looper run.
		assertEquals(2, count("playground.GameStart()"));
		m1.serveUntil(() -> m1.received().size() == 6, 5000);
		assertArrayEquals(frame(0xC2, 0x03), m1.received().get(5));

		// The link breaks; the next connection, on a new socket, is set up in full again.
		shadowOf(M1Device.rfcommSocket()).getOutputStreamSink().close();
		// Reset before rfcommSocket, so that the next M1Device serves a fresh socket rather than
		// the one whose sink is closed.
		ShadowBluetoothDevice.reset();
		final M1Device next = new M1Device(0x1E).serve(M1Device.rfcommSocket());
		// The stop that gameStop writes fails on the broken link, and the manager then reports
		// itself disconnected.
		DalnevelPlugin.gameStop();
		assertTrue(next.serveUntil(() -> !BTManager.getBTManager().getIsConnected(), 5000));
		DalnevelPlugin.buttonClick(0);
		assertTrue(next.serveUntil(() -> count("playground.GameStart()") == 3, 10000));
		next.pump();
		assertEquals(expected.size(), next.received().size());
		for (int i = 0; i < expected.size(); i++) {
			assertArrayEquals("frame " + i, expected.get(i), next.received().get(i));
		}
		// No @After here, so the activity is torn down at the end of the test.
		app.pause().stop().destroy();
	}
}
