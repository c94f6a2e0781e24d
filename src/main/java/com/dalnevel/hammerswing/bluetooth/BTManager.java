/*
 * Keeps one shared connection to a single accelerometer device through the bound SHC_BTService and
 * passes its events to whichever BluetoothEvent handler is registered. initBluetoothService must
 * run first: it supplies the context and fragment manager the loading dialog needs, and its bind
 * fills mBTService. Device setup after a connection is a chain of delayed messages to mHandler.
 * Raw samples feed CalcMovement, whose shake result reaches the handler's shakeHand. destroy stops
 * and disconnects the device, unbinds, and may switch Bluetooth off.
 */
package com.dalnevel.hammerswing.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.dalnevel.bluetoothservice.SHC_BTCallback;
import com.dalnevel.bluetoothservice.SHC_BTService;
import com.dalnevel.commands.SHCM1command;
import com.dalnevel.hammerswing.R;
import com.dalnevel.hammerswing.custom.CustomDialogs;
import com.dalnevel.protocol.rev5.DataAnalysis;
import com.dalnevel.protocol.rev5.SHC_M1;

public class BTManager
{
	private final String TAG = BTManager.class.getSimpleName();
	/**
	 * Created when the class loads; the constructor builds a Handler on that thread's Looper, so
	 * the first use must come from a thread that has one, such as the main thread.
	 */
	private static final BTManager instance = new BTManager();
	
	/**
	 * The single device slot; every service call here passes 0.
	 */
	private final int DEVICE_ID = 0;
	/**
	 * What codes for mHandler: the 1xx values drive the setup chain, the 2xx values the dialog and
	 * the search screen.
	 */
	private final int GET_ACCINFO = 100;
	private final int SET_RUNTIME = 101;
	private final int SET_ACCELEROMETER = 102;
	private final int SHOW_LOADING_PROGRESS = 200;
	private final int HIDE_LOADING_PROGRESS = 201;
	private final int SHOW_DEVICE_FIND_ACTIVITY = 202;
	
	private Context mContext = null;
	private FragmentManager mFragmentManager = null;
    private SHC_BTCallback mBTCallback = null;
    private ServiceConnection mServiceConnection = null;
    private SHC_BTService mBTService = null;
    private String mDeviceAddress = "00:00:00:00:00:00";
    private Handler mHandler = null;
    /**
     * True when checkActivationBluetooth found the adapter already on; it starts false, so destroy
     * switches Bluetooth off unless that check saw it enabled.
     */
    private boolean mIsStartBT = false;
    private boolean mIsBind = false;
    private BluetoothEvent mEventHandler = null;
    private CalcMovement mCalcMovement = null;
    private MovementCallback mMovementCallback = null;
    private CustomDialogs.LoadingProgress mLoadingDialog = null;
    /**
     * False until the first acc-information packet after a connection, which supplies the
     * threshold; once true, later packets mark setup as complete.
     */
    private boolean mIsCheckThreshold = false;
    /**
     * Threshold read from the device, sent back unchanged with the 8 g range in setAccelerometer.
     */
    private byte mDeviceThreshold = 0x00;
	
	private BTManager()
	{
		// CalcMovement is created first because handlerInit registers the shake callback on it.
		// The THRESHOLD_SHAKE value (80) set here lasts only until reset, which sets
		// THRESHOLD_PUNCH (40).
		mCalcMovement = new CalcMovement();
		mCalcMovement.setThresholdIsHand(CalcMovement.THRESHOLD_SHAKE);
		handlerInit();
		bluetoothCallbackInit();
		bluetoothServiceInit();
		progressDialogInit();
	}
	
	private void progressDialogInit()
	{
		mLoadingDialog = new CustomDialogs.LoadingProgress();
		mLoadingDialog.setTextTypeface("NANUMGOTHICBOLD.TTF");
	}
	
	private void bluetoothServiceInit()
	{
		// Built once; bindService and unbindService must get this same object.
		if (mServiceConnection == null)
		{
			mServiceConnection = new ServiceConnection() 
	        {
	            public void onServiceConnected(ComponentName className, IBinder rawBinder) 
	            {
	                // The callback is registered with the service as soon as the binder is
	                // available.
	                mBTService = ((SHC_BTService.SHC_BTServiceBinder)rawBinder).getService();
	                mBTService.registerBluetoothCallback(mBTCallback);
	            }
	            
	            public void onServiceDisconnected(ComponentName classname) 
	            {
	            	mBTService = null;
	            }
	        };
		}
	}
	
	private void bluetoothCallbackInit()
	{
		mBTCallback = new SHC_BTCallback()
        {
			@Override
			public void reconnect(int deviceID, int reconnectCount) 
			{
				if (mEventHandler != null)
					mEventHandler.reconnect(reconnectCount);
			}
			
			/**
			 * Device와 데이터 처리 부분
			 */
			@Override
			public void receiveData(int deviceID, SHC_M1.SHC_Data data)
			{
				// Raw data packets carry the axes and acc-information packets the threshold; other
				// types are ignored.
				switch(data.packetType)
				{
					case DataAnalysis.RAW_DATA:
						receiveRawData(data);
						break;
					case DataAnalysis.ACC_INFORMATION:
						receiveAccInfo(data.accInfo);
						break;
				}
			}
			
			@Override
			public void connectionLost(int deviceID) 
			{
				if (mEventHandler != null)
					mEventHandler.connectLost();
			}
			
			@Override
			public void connected(int deviceID) 
			{
				// Setup starts here: the device is stopped, then device info is requested after
				// 500 ms. The reply continues in receiveAccInfo, which sets the device up again on
				// every connection.
				mIsCheckThreshold = false;
				try 
				{
					// A RemoteException here also skips the delayed info request, since both calls
					// share the try block.
					mBTService.stopDevice(DEVICE_ID);
					mHandler.sendEmptyMessageDelayed(GET_ACCINFO, 500L);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void connectFail(int deviceID) 
			{
				// Acts only while the loading dialog is up: it is hidden at 500 ms, and the search
				// screen is requested at 800 ms. The handler's connectFail is not called.
				if(mLoadingDialog.getIsRunnging())
				{
					mHandler.sendEmptyMessageDelayed(HIDE_LOADING_PROGRESS, 500L);
					mHandler.sendEmptyMessageDelayed(SHOW_DEVICE_FIND_ACTIVITY, 800L);
				}
			}
        };
	}
	
	private void receiveRawData(SHC_M1.SHC_Data data)
	{
		mCalcMovement.receiveData(data.rawData.Acc);
	}
	
	private void receiveAccInfo(SHC_M1.AccInformation accInfo)
	{
		// Every acc-information packet after the first one of a connection reports connectComplete
		// and hides the dialog again.
		if(mIsCheckThreshold)
		{
			if (mEventHandler != null)
				mEventHandler.connectComplete();
			
			isShowLoadingProgress(false);
		}
		else
		{
			// First packet after connecting: its threshold is kept, and one second later
			// setRunTime runs, which schedules setAccelerometer one more second later.
			mIsCheckThreshold = true;
			mDeviceThreshold = accInfo.threshold;
			Log.e(TAG, String.format("Rec - [%02x]", mDeviceThreshold));
			mHandler.sendEmptyMessageDelayed(SET_RUNTIME, 1000L);
		}
	}
	
	private void handlerInit()
	{
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				
				switch(msg.what)
				{
					case GET_ACCINFO:
						getAccInfo();
						break;
					case SET_RUNTIME:
						setRunTime();
						break;
					case SET_ACCELEROMETER:
						setAccelerometer();
						break;
					case SHOW_LOADING_PROGRESS:
						isShowLoadingProgress(true);
						break;
					case HIDE_LOADING_PROGRESS:
						isShowLoadingProgress(false);
						break;
					case SHOW_DEVICE_FIND_ACTIVITY:
						mEventHandler.showFindDeviceActivity();
						break;
				}
			}
		};
		
		mMovementCallback = new MovementCallback()
		{
			@Override
			public void shake(int power) 
			{
				if (mEventHandler != null)
					mEventHandler.shakeHand(power);
			}
		};
		
		// Shakes from CalcMovement reach the registered handler as shakeHand with the same power
		// value.
		mCalcMovement.registerMovementCallback(mMovementCallback);
	}
	
	private void isShowLoadingProgress(boolean isShow)
	{
		if (isShow)
		{
			// Needs mContext and mFragmentManager from initBluetoothService.
			mLoadingDialog.setMsg(mContext.getResources().getString(R.string.BTConnection));
			mLoadingDialog.show(mFragmentManager, "");
		}
		else
		{
			if(mLoadingDialog != null && mLoadingDialog.getIsRunnging())
				mLoadingDialog.dismiss();
		}
	}
	
	private void setAccelerometer()
	{
		try
		{
			Log.e(TAG, String.format("Sen - [%02x]", mDeviceThreshold));
			// Last timed setup step: the stored threshold goes back to the device with the 8 g
			// range.
			mBTService.setAccelerometer(DEVICE_ID, SHCM1command.ACC_RANGE_8G, mDeviceThreshold);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private void setRunTime()
	{
		try {
			mBTService.setRunTime(DEVICE_ID, 305);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Scheduled even if setRunTime threw, so the accelerometer step still runs a second later.
		mHandler.sendEmptyMessageDelayed(SET_ACCELEROMETER, 1000L);
	}
	
	private void getAccInfo()
	{
		try {
			mBTService.getDeviceInfo(DEVICE_ID);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public static final BTManager getBTManager()
	{
		return instance;
	}
	
	public void checkActivationBluetooth()
	{
		// If the adapter is off, it is turned on and mIsStartBT stays false, so destroy later
		// turns it off again.
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter.isEnabled())
			mIsStartBT = true;
		else
		{
			mIsStartBT = false;
			btAdapter.enable();
		}
	}
	
	public void initBluetoothService(Context context, FragmentManager fragmentManager)
	{
		mContext = context;
		mFragmentManager = fragmentManager;
		
		// Binding happens once, through the application context so that destroy can unbind it
		// from any screen; later calls only replace the context and fragment manager.
		if (!mIsBind)
		{
			Intent intent = new Intent(mContext, SHC_BTService.class);
			mContext.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			mIsBind = true;
		}
	}
	
	public void destroy()
	{
		// The device is stopped and then disconnected through the service before unbinding;
		// disconnect still runs if stop throws.
		if (mIsBind)
		{
			mIsBind = false;
			
			if (mBTService != null)
			{
				try
				{
					mBTService.stopDevice(DEVICE_ID);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mBTService.disconnectBluetooth(DEVICE_ID);
			}
			
			if (mServiceConnection != null)
				mContext.getApplicationContext().unbindService(mServiceConnection);
		}
		
		if (!mIsStartBT)
		{
			BluetoothAdapter btAdapter =  BluetoothAdapter.getDefaultAdapter();
			btAdapter.disable();
		}
		
		// Pending setup steps are dropped so they are not sent after teardown.
		mHandler.removeMessages(SET_RUNTIME);
    	mHandler.removeMessages(SET_ACCELEROMETER);
	}
	
	public void registerBluetoothEventHandler(BluetoothEvent event)
	{
		mEventHandler = event;
	}
	
	public void connectDevice(String address)
	{
		mDeviceAddress = address;
		// Needs a bound service. The address is stored either way, but a connect, with the loading
		// dialog, starts only when the state is not STATE_CONNECTED.
		if (!getIsConnected())
		{
			mHandler.sendEmptyMessage(SHOW_LOADING_PROGRESS);
			mBTService.connectBluetooth(DEVICE_ID, mDeviceAddress);
		}
	}
	
	public boolean getIsConnected()
	{
		boolean result = false;
		
		if(mBTService != null)
		{
			// STATE_CONNECTED is the only state this class treats as connected.
			if (mBTService.getBluetoothState(DEVICE_ID) == SHC_BTService.STATE_CONNECTED)
				result = true;
		}
		
		return result;
	}
	
	public void startAccelerometer()
	{
		if (getIsConnected())
		{
			try
		    {
				// Clearing the detector first keeps counts from an earlier stream out of the new
				// one; it also sets the threshold to THRESHOLD_PUNCH (40).
				mCalcMovement.reset();
				mBTService.startACCMode(DEVICE_ID);
		    } catch (RemoteException e) {
		    	e.printStackTrace();
		    }
		}
	}
	
	public void stopDevice()
	{
		try {
			// No connection check here, unlike startAccelerometer; mBTService must already be
			// bound.
			mBTService.stopDevice(DEVICE_ID);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void resetAlgorithm()
	{
		mCalcMovement.reset();
	}
	
	public void connectingCancel()
	{
		mBTService.connectingCancel(DEVICE_ID);
	}
	
	public void setDeviceRunTime()
	{
		if (getIsConnected())
		{
			try
	    	{
				mBTService.setRunTime(DEVICE_ID, 305);
		    } catch (RemoteException e) {
		    	e.printStackTrace();
		    }
		}
	}
}
