package com.dalnevel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dalnevel.bluetoothservice.SHC_BTService;
import com.dalnevel.hammerswing.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the Android host, which is not rebuilt here: under Robolectric it starts the app's
 * launcher activity, MainActivity, as Android would, and prints what the app sends to Unity. Its
 * own part is what Android does for a declared service: a bind reaches the service's real binder.
 * Run it with: mvn -q test -Dtest=HammerSwingHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HammerSwingHost {

	/** Makes a bind to serviceClass reach a created instance's real binder, as Android does. */
	public static <T extends Service> T bindToRealBinder(Class<T> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.setupService(serviceClass);
		Intent intent = new Intent(app, serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), service.onBind(intent));
		return service;
	}

	@Test
	public void run() {
		bindToRealBinder(SHC_BTService.class);
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("Unity: " + item.msg);
		}
		app.pause().stop().destroy();
	}
}
