/*
 * A test of the service's error path. It connects device 0 to an M1Device answering on the shared
 * RFCOMM socket and waits for the connected callback. It then closes the stream the device reads
 * the app's writes from and asks the service to stop the device. The callback must report the link
 * lost, and the service's state must fall back to STATE_NONE.
 */
package com.dalnevel.bluetoothservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalnevel.device.M1Device;
import com.dalnevel.protocol.rev5.SHC_M1;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The service's own error path: a link that breaks under a write. */
@RunWith(RobolectricTestRunner.class)
public class SHC_BTServiceTest {

	@Test
	public void aWriteOnABrokenLinkReportsItLost() throws Exception {
		// Each callback is recorded as "name id", so the exact-list assertion at the end also
		// shows that neither connectFail nor reconnect fired.
		final List<String> events = new ArrayList<String>();
		SHC_BTService service = Robolectric.setupService(SHC_BTService.class);
		service.registerBluetoothCallback(new SHC_BTCallback() {
			public void connected(int id) { events.add("connected " + id); }
			public void connectFail(int id) { events.add("connectFail " + id); }
			public void connectionLost(int id) { events.add("connectionLost " + id); }
			public void reconnect(int id, int count) { events.add("reconnect " + id); }
			public void receiveData(int id, SHC_M1.SHC_Data data) { }
		});
		// The device must serve the socket before connectBluetooth, because the service's connect
		// gets this same RFCOMM socket.
		M1Device m1 = new M1Device(0x1E).serve(M1Device.rfcommSocket());
		service.connectBluetooth(0, "00:11:22:33:44:55");
		// Callbacks need the main looper to run, so the test waits through serveUntil rather than
		// asserting at once.
		assertTrue(m1.serveUntil(() -> events.size() == 1, 5000));

		// With this sink closed, the service's next write on the socket fails.
		shadowOf(M1Device.rfcommSocket()).getOutputStreamSink().close();
		service.stopDevice(0);
		// The result is ignored here; the list assertion below reports a missing second event.
		m1.serveUntil(() -> events.size() == 2, 1000);
		assertEquals(List.of("connected 0", "connectionLost 0"), events);
		assertEquals(SHC_BTService.STATE_NONE, service.getBluetoothState(0));
	}
}
