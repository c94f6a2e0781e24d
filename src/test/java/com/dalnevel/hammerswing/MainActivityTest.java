/*
 * Robolectric tests of MainActivity against the logging UnityPlayer. Each test binds SHC_BTService
 * first, then builds and sets up the activity, and the @After step tears it down. Assertions read
 * the "Unity" log, which records messages sent to the game and the activity's calls into the
 * player. The tests cover the saved options sent at start, the loading dialog tied to the
 * activity's life, the font a base fragment applies, and the forwarding of input and lifecycle
 * events.
 */
package com.dalnevel.hammerswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnevel.bluetoothservice.SHC_BTService;
import com.dalnevel.hammerswing.custom.CustomDialogs;
import com.dalnevel.hammerswingplugin.DalnevelPlugin;
import com.dalnevel.host.HammerSwingHost;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Start, options, the app's look and the Unity player's share of the activity's life. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * UnityPlayer logs each UnitySendMessage as "object.method(argument)" and each lifecycle call
	 * by name under this tag, so a test's view of the game is this list.
	 */
	static List<String> unityLog() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private ActivityController<MainActivity> mController = null;

	@Before
	public void bindService() {
		// This runs before each start, because the activity binds the service during setup; the
		// first test counts that binding.
		HammerSwingHost.bindToRealBinder(SHC_BTService.class);
	}

	private MainActivity start() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs what setup posted to the main looper before a test looks at the log or views.
		shadowOf(Looper.getMainLooper()).idle();
		return mController.get();
	}

	@After
	public void destroy() {
		if (mController != null) {
			// Destroy is where the player quits: the last test expects "pause" and then "quit"
			// from this chain.
			mController.pause().stop().destroy();
			mController = null;
		}
	}

	@Test
	public void startSendsTheSavedOptionsSwitchesBluetoothOnAndBindsTheService() {
		MainActivity first = start();
		// On a first start, all three saved options are sent as true.
		assertTrue(unityLog().containsAll(List.of("playground.SetEffectSound(true)",
				"playground.SetBackgroundMusic(true)", "playground.SetDeviceOn(true)")));
		FrameLayout unityFrame = (FrameLayout) first.findViewById(R.id.fl_unity);
		assertEquals("UnityPlayer", unityFrame.getChildAt(0).getClass().getSimpleName());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

		// Options set through the plugin are saved, and the next activity sends them at start. The
		// log is cleared first so the check below cannot match the first start's messages.
		DalnevelPlugin.setEffectSound(false);
		DalnevelPlugin.setBackgroundMusic(false);
		DalnevelPlugin.setDeviceOn(false);
		destroy();
		ShadowLog.clear();

		start();
		assertTrue(unityLog().containsAll(List.of("playground.SetEffectSound(false)",
				"playground.SetBackgroundMusic(false)", "playground.SetDeviceOn(false)")));
	}

	@Test
	public void loadingDialogShowsItsMessageOnTheWheelInTheAppFontAndFinishTellsItsCallback() {
		MainActivity activity = start();
		// An array so that the anonymous callback can set it.
		final boolean[] finished = {false};
		CustomDialogs.LoadingProgress loading = new CustomDialogs.LoadingProgress();
		loading.setTextTypeface("NANUMGOTHICBOLD.TTF");
		loading.setMsg("Connecting");
		loading.registerLoadingProgressCallback(new CustomDialogs.LoadingProgressCallback() {
			public void finish() { finished[0] = true; }
			public void cancel() { }
		});
		loading.show(activity.getSupportFragmentManager(), "");
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		ProgressWheel wheel = (ProgressWheel) dialog.findViewById(R.id.progressWheelMeasure);
		assertEquals("Connecting", wheel.getText().toString());
		// A typeface other than the default shows that setTextTypeface loaded the named asset.
		assertNotEquals(Typeface.DEFAULT, wheel.getTypeface());
		assertTrue(loading.getIsRunnging());
		// getIsRunnging follows the activity: it is false after stop and true again after start
		// and resume.
		mController.pause().stop();
		assertFalse(loading.getIsRunnging());
		mController.start().resume();
		assertTrue(loading.getIsRunnging());

		// finish dismisses the dialog through the main looper, hence the idle, and calls the
		// callback's finish.
		loading.finish();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(finished[0]);
	}

	@Test
	public void aBaseFragmentPutsTheAppFontOnEveryTextViewOfItsActivity() {
		MainActivity activity = start();
		// The TextView sits two view groups deep inside fl_unity, to show that the fragment walks
		// nested groups.
		FrameLayout inner = new FrameLayout(activity);
		TextView text = new TextView(activity);
		inner.addView(text);
		((FrameLayout) activity.findViewById(R.id.fl_unity)).addView(inner);

		DalnevelBaseFragment fragment = new DalnevelBaseFragment();
		// The fragment is added without a container, and executePendingTransactions runs the
		// commit now so that its lifecycle has run before the asserts.
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "font").commit();
		activity.getSupportFragmentManager().executePendingTransactions();

		assertNotNull(fragment.typeface);
		assertSame(fragment.typeface, text.getTypeface());
	}

	@Test
	public void theActivitysLifeEventsKeysAndTouchesReachTheUnityPlayer() {
		MainActivity activity = start();
		// Each call is forwarded to the player; "resume" comes from setup, and destroy adds
		// "pause" and "quit".
		activity.onWindowFocusChanged(true);
		activity.onConfigurationChanged(new Configuration());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		destroy();

		List<String> log = unityLog();
		// containsAll rather than equality, since the log holds other entries such as "init"; the
		// whole log is the failure message.
		assertTrue(log.toString(), log.containsAll(List.of("resume", "windowFocusChanged(true)",
				"configurationChanged", "injectEvent(KeyEvent)", "injectEvent(MotionEvent)", "pause", "quit")));
	}
}
