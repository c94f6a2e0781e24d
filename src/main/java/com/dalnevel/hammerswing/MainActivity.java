/*
 * Runs a Unity game inside the main screen and links it to a Bluetooth device. onCreate creates
 * the Unity player and registers the plugin handler, then pushes the saved effect, music and
 * device settings to the Unity object playground. It then registers the Bluetooth handler,
 * initializes the Bluetooth service and reads the launch intent extras. Unity's start button
 * connects to a device or opens FindDeviceActivity; the chosen address is saved and connected in
 * setDeviceAddress, and a completed connection starts the accelerometer and the game.
 */
package com.dalnevel.hammerswing;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dalnevel.hammerswing.bluetooth.BTManager;
import com.dalnevel.hammerswing.bluetooth.BluetoothEvent;
import com.dalnevel.hammerswing.bluetooth.FindDeviceActivity;
import com.dalnevel.hammerswing.document.SMDocument;
import com.dalnevel.hammerswingplugin.PluginEvent;
import com.dalnevel.hammerswingplugin.DalnevelPlugin;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player and bridges Unity plugin events and Bluetooth events. Both sides go
 * through the shared BTManager and DalnevelPlugin instances.
 */
public class MainActivity extends DalnevelBaseFragmentActivity {

	/**
	 * This address acts as the no-device-chosen marker in onStartButtonClick.
	 */
	private final String DEFAULT_DEVICE_ADDRESS = "00:00:00:00:00:00";
	private final String DEFAULT_USER_NAME = "John Silver";
	
	private UnityPlayer mUnityPlayer = null;
	
	private PluginEvent mPluginHandler = null;
	private BluetoothEvent mBTEventHandler = null;
	
	private String mDeviceAddress = DEFAULT_DEVICE_ADDRESS;
	private String mUserName = DEFAULT_USER_NAME;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// initUnity must come before setUnityOption so that the player exists when the settings
		// are sent.
		initUnity();
		
		setUnityOption();
		
		initHandler();
		
		checkBluetooth();
		
		getData();
	}

	
	/**
	 * A missing extra falls back to the default, so an intent without device_address leaves
	 * onStartButtonClick to try the saved address.
	 */
	private void getData() {
		mDeviceAddress = getIntent().getStringExtra("device_address");
		if(mDeviceAddress == null) {
			mDeviceAddress = DEFAULT_DEVICE_ADDRESS;
		}
		
		mUserName = getIntent().getStringExtra("user_name");
		if(mUserName == null) {
			mUserName = DEFAULT_USER_NAME;
		}
	}


	private void checkBluetooth() {
		BTManager bt = BTManager.getBTManager();
		
		bt.checkActivationBluetooth();
		bt.initBluetoothService(getApplicationContext(), getSupportFragmentManager());
	}

	private void initHandler() {
		initBluetoothHandler();
	}

	
	/**
	 * Registered before checkBluetooth calls initBluetoothService, because initHandler runs first
	 * in onCreate.
	 */
	private void initBluetoothHandler() {
		mBTEventHandler = new BluetoothEvent() {
			
			@Override
			public void shakeHand(int power) {
				// Every handshake sends Swing to Unity. The power is ignored.
				UnityPlayer.UnitySendMessage("playground", "Swing", "");
			}
			
			@Override
			public void reconnect(int reconnectCount) {
			}
			
			@Override
			public void connectLost() {
			}
			
			@Override
			public void connectFail() {
				// A failed connection opens the device picker under request code SET_DEVICE_ADDRESS.
				// onActivityResult handles the result.
				Intent onBTStart = new Intent(getApplicationContext(), FindDeviceActivity.class);
				startActivityForResult(onBTStart, FindDeviceActivity.SET_DEVICE_ADDRESS);
			}
			
			@Override
			public void connectComplete() {
				// Starts the accelerometer before telling Unity GameStart; startGame does the same
				// two steps in the opposite order.
				BTManager bt = BTManager.getBTManager();
				bt.startAccelerometer();
				UnityPlayer.UnitySendMessage("playground", "GameStart", "");
			}

			@Override
			public void showFindDeviceActivity() {
				// Shares connectFail's path, so this request also opens the device picker.
				connectFail();
			}
		};
		BTManager bt = BTManager.getBTManager();
		bt.registerBluetoothEventHandler(mBTEventHandler);
	}
	
	private void setUnityOption() {
		// Each saved flag reaches Unity as the string true or false, under the matching method
		// name on playground.
		SMDocument doc = SMDocument.getDocument();
		boolean isEffect = doc.loadIsEffectPlay(getApplicationContext());
		boolean isSound = doc.loadIsSoundPlay(getApplicationContext());
		boolean isDeviceOn = doc.loadIsDeviceOn(getApplicationContext());
		if(isEffect) {
			UnityPlayer.UnitySendMessage("playground", "SetEffectSound", "true");
		} else {
			UnityPlayer.UnitySendMessage("playground", "SetEffectSound", "false");
		}
		
		if(isSound) {
			UnityPlayer.UnitySendMessage("playground", "SetBackgroundMusic", "true");
		} else {
			UnityPlayer.UnitySendMessage("playground", "SetBackgroundMusic", "false");
		}
		
		if(isDeviceOn) {
			UnityPlayer.UnitySendMessage("playground", "SetDeviceOn", "true");
		} else {
			UnityPlayer.UnitySendMessage("playground", "SetDeviceOn", "false");
		}
	}
	
	
	private void initUnity() {
		mUnityPlayer = new UnityPlayer(this);
		
		// gles_mode falls back to 1 when the player settings lack it.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean color8888 = false;
		mUnityPlayer.init(glesMode, color8888);
		
		FrameLayout fl = (FrameLayout)findViewById(R.id.fl_unity);
		// Index 0 puts the Unity view first in the FrameLayout, so later children draw on top of
		// it.
		fl.addView(mUnityPlayer.getView(), 0);
		
		
		
		// initPluginHandler must run first; until it does, mPluginHandler is null and that null
		// would be registered.
		initPluginHandler();
		DalnevelPlugin plugin = DalnevelPlugin.getDalnevelPlugin();
		plugin.registerPluginEventHandler(mPluginHandler);
		
	}
	
	private void initPluginHandler() {

		mPluginHandler = new PluginEvent() {
			
			@Override
			public void buttonClick(int type) {
				// Only types 0 and 3 act; 1, 2 and any other value are ignored.
				switch(type) {
				case  0 :
					onStartButtonClick();
					break;
				case  1 :
					break;
				case  2 :
					break;
				case  3 :
					onFinishButtonClick();
					break;
				}
			}

			@Override
			public void setEffectSound(boolean isEffect) {
				SMDocument doc = SMDocument.getDocument();
				doc.saveIsEffectPlay(getApplicationContext(), isEffect);
			}

			@Override
			public void setBackgroundMusic(boolean isBGM) {
				SMDocument doc = SMDocument.getDocument();
				doc.saveIsSoundPlay(getApplicationContext(), isBGM);
			}

			@Override
			public void loadGame() {
				// Repeats checkBluetooth's two calls when Unity loads the game.
				BTManager bt = BTManager.getBTManager();
				bt.checkActivationBluetooth();
				bt.initBluetoothService(getApplicationContext(), getSupportFragmentManager());
			}

			@Override
			public void gameStart() {
			}

			@Override
			public void setDeviceOn(boolean isOn) {
				SMDocument doc = SMDocument.getDocument();
				doc.saveIsDeviceOn(getApplicationContext(), isOn);
			}

			@Override
			public void applicationQuit() {
				
			}

			@Override
			public void gameStop() {
				BTManager bt = BTManager.getBTManager();
				bt.stopDevice();
			}
			
		};
	}
	
	/**
	 * Decision order: an existing connection starts the game at once; otherwise the intent address
	 * is used, then the saved address. If loadDeviceAddress also returns the default,
	 * FindDeviceActivity opens and the connection waits for setDeviceAddress.
	 */
	private void onStartButtonClick(){
		BTManager bt = BTManager.getBTManager();
		if(bt.getIsConnected()) {
			startGame();
		} else {
			if(DEFAULT_DEVICE_ADDRESS.equals(mDeviceAddress)) {
				SMDocument doc = SMDocument.getDocument();
				// The loaded value stays in the field, so on a later click a non-default saved
				// address is connected directly without reloading.
				mDeviceAddress = doc.loadDeviceAddress(getApplicationContext());
				
				if(DEFAULT_DEVICE_ADDRESS.equals(mDeviceAddress)) {
					Intent onBTStart = new Intent(this, FindDeviceActivity.class);
					startActivityForResult(onBTStart, FindDeviceActivity.SET_DEVICE_ADDRESS);
				} else {
					bt.connectDevice(mDeviceAddress);
				}
			} else {
				bt.connectDevice(mDeviceAddress);
			}
		}
	}
	

	
	private void onFinishButtonClick(){
		// Bluetooth is torn down before Unity is asked to quit.
		BTManager bt = BTManager.getBTManager();
		bt.destroy();

		UnityPlayer.UnitySendMessage("playground", "OnApplicationQuit", "");
	}

	private void startGame() {
		BTManager bt = BTManager.getBTManager();
		UnityPlayer.UnitySendMessage("playground", "GameStart", "");
		bt.startAccelerometer();
	}

	
	protected void onDestroy()
	{
		// Unity is stopped and Bluetooth destroyed before super.onDestroy runs.
		mUnityPlayer.quit();
		BTManager bt = BTManager.getBTManager();
		bt.destroy();
		super.onDestroy();
	}
	
	protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}
	
	protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE events go to Unity here; down and up events take the normal
		// dispatch and reach onKeyDown and onKeyUp, which inject them.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}
	public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
		// Other request codes are only passed to super.
		switch(requestCode) {
			case FindDeviceActivity.SET_DEVICE_ADDRESS:
				setDeviceAddress(resultCode, data);
				break;
		}
	}
	
	
	private void setDeviceAddress(int resultCode, Intent data) {
		// Only result code RESULT_OK changes the address. Any other result, including a cancelled
		// picker, leaves it and the connection state as they were. When the result is 201, data
		// must carry the device_address extra.
		if(resultCode == FindDeviceActivity.RESULT_OK) {
			 
			mDeviceAddress = data.getExtras().getString(FindDeviceActivity.EXTRA_DEVICE_ADDRESS);
			// Saving the address lets a later onStartButtonClick reload it when no device_address
			// extra was given.
			SMDocument doc = SMDocument.getDocument();
			doc.saveDeviceAddress(getApplicationContext(), mDeviceAddress);
			BTManager bt = BTManager.getBTManager();
			bt.connectDevice(mDeviceAddress);
		}
	}

	
}
