package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, which is not rebuilt here. It draws nothing; it
 * logs each message sent to the game, and each call from the hosting activity, under the tag
 * "Unity".
 */
public class UnityPlayer extends FrameLayout {
	private static final String TAG = "Unity";
	private final Bundle mSettings = new Bundle();

	public UnityPlayer(Context context) {
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String method, String argument) {
		Log.i(TAG, gameObject + "." + method + "(" + argument + ")");
	}

	public Bundle getSettings() {
		return mSettings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.i(TAG, "init");
	}

	public View getView() {
		return this;
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void configurationChanged(Configuration config) {
		Log.i(TAG, "configurationChanged");
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
	}

	public boolean injectEvent(InputEvent event) {
		Log.i(TAG, "injectEvent(" + event.getClass().getSimpleName() + ")");
		return true;
	}
}
