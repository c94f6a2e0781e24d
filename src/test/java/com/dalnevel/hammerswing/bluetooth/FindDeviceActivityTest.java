/*
 * Robolectric tests of FindDeviceActivity. Found and renamed devices are delivered as broadcasts,
 * and the tests read the rows of tl_device, the result code and intent, the title, and toasts. The
 * @Before step enables the adapter and sets up a fresh picker. The second test calls it again to
 * get a second picker.
 */
package com.dalnevel.hammerswing.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnevel.hammerswing.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The device picker: discovery, renaming, choosing, cancelling and scanning again. */
@RunWith(RobolectricTestRunner.class)
public class FindDeviceActivityTest {
	private FindDeviceActivity mPicker;

	@Before
	public void start() {
		// The adapter is enabled before setup, so the picker starts in its searching state (title
		// searchDevice).
		BluetoothAdapter.getDefaultAdapter().enable();
		mPicker = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
	}

	/**
	 * It idles the main looper after sending, so that the picker's receiver has run before the
	 * caller reads the rows.
	 */
	private void broadcast(String action, String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Rows follow the order in which devices were found; each row's first child holds the shown
	 * text.
	 */
	private TableRow row(int index) {
		return (TableRow) ((TableLayout) mPicker.findViewById(R.id.tl_device)).getChildAt(index);
	}

	private String rowText(int index) {
		return ((TextView) row(index).getChildAt(0)).getText().toString();
	}

	@Test
	public void foundDevicesAreListedRenamedAndATapReturnsTheAddress() {
		broadcast(BluetoothDevice.ACTION_FOUND, "00:11:22:33:44:55", "M1");
		// Two devices sharing a name still give two rows, which makes the null-named device the
		// third row, index 2.
		broadcast(BluetoothDevice.ACTION_FOUND, "00:11:22:33:44:56", "M1"); // a second one of that name
		// With no name, the row shows the device's address.
		broadcast(BluetoothDevice.ACTION_FOUND, "66:77:88:99:AA:BB", null);
		assertEquals("M1", rowText(0));
		assertEquals("66:77:88:99:AA:BB", rowText(2));

		// A name change updates the existing row in place rather than adding one.
		broadcast(BluetoothDevice.ACTION_NAME_CHANGED, "66:77:88:99:AA:BB", "M1-B");
		assertEquals("M1-B", rowText(2));

		// Tapping a named row returns RESULT_OK with the address under "device_address" and
		// finishes the picker.
		row(2).performClick();
		assertEquals(FindDeviceActivity.RESULT_OK, shadowOf(mPicker).getResultCode());
		assertEquals("66:77:88:99:AA:BB", shadowOf(mPicker).getResultIntent().getStringExtra("device_address"));
		assertEquals(true, mPicker.isFinishing());
	}

	@Test
	public void backOrAnEmptyRowCancelsAndTheTimerRetitlesTheList() {
		assertEquals(mPicker.getString(R.string.searchDevice), ((TextView) mPicker.findViewById(R.id.title_new_devices)).getText());
		// Twenty-one seconds of looper clock are enough for the search timer to retitle the list
		// to searchedDevice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertEquals(mPicker.getString(R.string.searchedDevice), ((TextView) mPicker.findViewById(R.id.title_new_devices)).getText());

		mPicker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(FindDeviceActivity.RESULT_CANCEL, shadowOf(mPicker).getResultCode());

		// A second picker; a row whose name is empty returns RESULT_CANCEL when tapped, not the
		// address.
		start();
		broadcast(BluetoothDevice.ACTION_FOUND, "00:11:22:33:44:55", "");
		row(0).performClick();
		assertEquals(FindDeviceActivity.RESULT_CANCEL, shadowOf(mPicker).getResultCode());
	}

	@Test
	public void scanningAgainClearsTheListOrAsksForBluetooth() {
		broadcast(BluetoothDevice.ACTION_FOUND, "00:11:22:33:44:55", "M1");
		// With Bluetooth on, scan clears the list of rows.
		mPicker.findViewById(R.id.button_scan).performClick();
		assertEquals(0, ((TableLayout) mPicker.findViewById(R.id.tl_device)).getChildCount());

		// With the adapter off, scan shows the tryBTActive toast instead.
		BluetoothAdapter.getDefaultAdapter().disable();
		mPicker.findViewById(R.id.button_scan).performClick();
		assertEquals(mPicker.getString(R.string.tryBTActive), ShadowToast.getTextOfLatestToast());
	}
}
