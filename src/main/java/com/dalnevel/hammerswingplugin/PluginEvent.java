package com.dalnevel.hammerswingplugin;

/**
 * Events that DalnevelPlugin forwards to the registered handler.
 */
public interface PluginEvent {
	public void setDeviceOn(boolean isOn);
	public void setEffectSound(boolean isOn);
	public void setBackgroundMusic(boolean isOn);
	public void buttonClick(int what);
	public void gameStart();
	public void gameStop();
	public void loadGame();
	public void applicationQuit();
}
