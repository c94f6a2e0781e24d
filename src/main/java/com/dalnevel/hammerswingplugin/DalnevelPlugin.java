/*
 * Singleton that relays static event calls to one registered PluginEvent handler. Each relay does
 * nothing while no handler is registered.
 */
package com.dalnevel.hammerswingplugin;

public class DalnevelPlugin {
	private static final DalnevelPlugin instance = new DalnevelPlugin();
	/**
	 * The field is static, so a handler registered through the instance serves every static relay.
	 * Registering again replaces the earlier handler.
	 */
	private static PluginEvent mHandler = null;
	
	
	public static final DalnevelPlugin getDalnevelPlugin() {
		
		return instance;
	}
	
    private DalnevelPlugin() { }

    public void registerPluginEventHandler(PluginEvent eventHandler) {
    	this.mHandler = eventHandler;
    }
    
	public static void loadGame() {
		if(mHandler != null) {
			mHandler.loadGame();
		}
	}
	
	/**
	 * The what code is passed through unchanged, and its meaning is left to the handler.
	 */
	public static void buttonClick(int what) {
		if(mHandler != null) {
			mHandler.buttonClick(what);
		}
	}
	
	public static void gameStart() {
		if(mHandler != null) {
			mHandler.gameStart();
		}
	}
	
	public static void gameStop() {
		if(mHandler != null) {
			mHandler.gameStop();
		}
	}
	
	public static void setEffectSound(boolean isOn) {
		if(mHandler != null) {
			mHandler.setEffectSound(isOn);
		}
	}
	public static void setBackgroundMusic(boolean isOn) {
		if(mHandler != null) {
			mHandler.setBackgroundMusic(isOn);
		}
		
	}
	
	public static void setDeviceOn(boolean isOn) {
		if(mHandler != null) {
			mHandler.setDeviceOn(isOn);
		}
	}
	
	public static void applicationQuit() {

		if(mHandler != null) {
			mHandler.applicationQuit();
		}
	}
}
