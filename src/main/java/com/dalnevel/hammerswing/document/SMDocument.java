/*
 * Singleton that persists four settings in private SharedPreferences: a device address and three
 * on/off flags. Each save method writes one key, and each load method reads it back with a
 * default: DEFAULT_ADDRESS for the address and true for each flag. The instance holds no state of
 * its own. Every call needs a Context to reach the preferences, and saves and loads meet only
 * through the stored keys.
 */
package com.dalnevel.hammerswing.document;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dalnevel.hammerswing.R;

public class SMDocument {
	/**
	 * Returned by loadDeviceAddress when no address has been saved, so callers can compare against
	 * it to detect that case.
	 */
	public static final String DEFAULT_ADDRESS = "00:00:00:00:00:00";
	
	
	private static final SMDocument instance = new SMDocument();
	
	private final String  DEVICE_ADDRESS = "device_address";
	private final String  OPTION_EFFECT = "option_effect";
	private final String  OPTION_MUSIC = "option_music";
	private final String  OPTION_DEVICE = "option_device";
	public static final SMDocument getDocument() {
		
		return instance;
	}
	
	private SMDocument() {}
	
	public void saveDeviceAddress(Context context, String address) {

    	// The preferences file is named by the app_name string. Changing that string points every
    	// method at a different file, where earlier saved values are not found.
    	SharedPreferences state = context.getSharedPreferences(context.getString(R.string.app_name), context.MODE_PRIVATE);
    	Editor editor = state.edit();
    	editor.putString(DEVICE_ADDRESS, address);
    	// commit() writes the change before returning, on the calling thread.
    	editor.commit();
    	
	}
	
	public String loadDeviceAddress(Context context) {

    	SharedPreferences state = context.getSharedPreferences(context.getString(R.string.app_name), context.MODE_PRIVATE);
    	String address = state.getString(DEVICE_ADDRESS, DEFAULT_ADDRESS);
    	
    	return address;
	}
	
	public void saveIsEffectPlay(Context context, boolean isPlay) {

    	SharedPreferences state = context.getSharedPreferences(context.getString(R.string.app_name), context.MODE_PRIVATE);
    	Editor editor = state.edit();
    	editor.putBoolean(OPTION_EFFECT, isPlay);
    	editor.commit();
    	
	}
	
	public boolean loadIsEffectPlay(Context context) {

    	SharedPreferences state = context.getSharedPreferences(context.getString(R.string.app_name), context.MODE_PRIVATE);
    	// Defaults to true, so the effect option reads as on until a value is first saved.
    	boolean isPlay = state.getBoolean(OPTION_EFFECT, true);
    	
    	return isPlay;
	}
	
	public void saveIsSoundPlay(Context context, boolean isPlay) {

    	SharedPreferences state = context.getSharedPreferences(context.getString(R.string.app_name), context.MODE_PRIVATE);
    	Editor editor = state.edit();
    	editor.putBoolean(OPTION_MUSIC, isPlay);
    	editor.commit();
    	
	}
	
	public boolean loadIsSoundPlay(Context context) {

    	SharedPreferences state = context.getSharedPreferences(context.getString(R.string.app_name), context.MODE_PRIVATE);
    	boolean isPlay = state.getBoolean(OPTION_MUSIC, true);
    	
    	return isPlay;
	}
	
	public void saveIsDeviceOn(Context context, boolean isOn) {

    	SharedPreferences state = context.getSharedPreferences(context.getString(R.string.app_name), context.MODE_PRIVATE);
    	Editor editor = state.edit();
    	editor.putBoolean(OPTION_DEVICE, isOn);
    	editor.commit();
    	
	}
	
	public boolean loadIsDeviceOn(Context context) {

    	SharedPreferences state = context.getSharedPreferences(context.getString(R.string.app_name), context.MODE_PRIVATE);
    	boolean isOn = state.getBoolean(OPTION_DEVICE, true);
    	
    	return isOn;
	}
	
}
