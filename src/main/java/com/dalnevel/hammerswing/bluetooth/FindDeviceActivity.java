/*
 * Lets the user pick a Bluetooth device from a discovery search and returns its name and address
 * to the caller. onCreate sets up a message handler, views, a 20.5 s progress countdown, the
 * name-to-address map and a broadcast receiver, then starts discovery. The receiver adds a row per
 * found device, renames rows when a name arrives, sets RESULT_CANCEL when a search finds nothing,
 * and restarts the search when the adapter turns on. Tapping a row returns it with RESULT_OK; the
 * scan button restarts the search and the back key cancels.
 */
package com.dalnevel.hammerswing.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevel.hammerswing.R;
import com.dalnevel.hammerswing.DalnevelBaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Bluetooth discovery Class
 */
public class FindDeviceActivity extends DalnevelBaseActivity 
{
	/**
	 * Posted to messageHandler when the search countdown finishes.
	 */
	private final int SEARCH_DEVICE_COMPLETE = 300;
	public static final int SET_DEVICE_ADDRESS = 100;
    public static final int REQUEST_ENABLE_BT = 202;
    /**
     * Result codes set by this screen (200 and 201), so a caller must compare against these
     * values; inside this class RESULT_OK means 201 and hides the inherited constant of the same
     * name.
     */
    public static final int RESULT_CANCEL = 200;
    public static final int RESULT_OK = 201;
    /**
     * Keys of the result extras: the chosen row's text and the address looked up for it.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    // Member fields
    private TableLayout mTLDeviceList = null;
    private BluetoothAdapter mBtAdapter = null;
    /**
     * Maps the shown name to its address; a device without a name is keyed, and shown, by its
     * address. When two devices share a name, only the later address is kept.
     */
    private Map<String,String> mInformationCollection = null;
    private View.OnClickListener mDeviceClickListener = null;
    private BroadcastReceiver mReceiver = null;
    private Handler messageHandler = null;

    private TextView g_tvTitle = null;
    private CountDownTimer g_timer = null;
    private ProgressBar g_progressSearch = null;
    /**
     * Tick counter used as the progress value; reset to 0 when the timer finishes or is cancelled.
     */
    private int g_nVal = 0;
    /**
     * True from startTimer until the timer finishes or is cancelled; cancelTimer checks it, so
     * only a running timer is cancelled.
     */
    private boolean g_isTimerPlay = false;
    private Typeface mTypeface = null;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Setup the window
        setContentView( R.layout.activity_bluetooth_search );
        
        // Message Handler Initalization
        messageHandlerInit();
        
        // Parameter Initialization
        parameterInit();

        // Setup the progress bar
        progressbarInit();
        
        // handling bluetooth Device Array
        deviceArrayInit();
        
        // broadcast receiver initialization
        broadcastInit();
        
        // The helpers above run in this order because the timer's onFinish posts to
        // messageHandler, and the receiver and doDiscover use the map, table, title and adapter
        // set up earlier.
        doDiscover();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancelling the timer first keeps its onFinish from posting after destroy. Below,
        // discovery is stopped, and one unregister call removes the receiver for all four filters
        // it was registered with.
        cancelTimer();
        
        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null)
            mBtAdapter.cancelDiscovery();
			// Unregister broadcast listeners
        
        unregisterReceiver(mReceiver);
    }
    
    private void broadcastInit()
    {
    	// Create a BroadcastReceiver for ACTION_FOUND
        mReceiver = new BroadcastReceiver() 
        {
            public void onReceive(Context context, Intent intent) 
            {
                String action = intent.getAction();

                // A device found twice gets a second row while its map entry is only overwritten;
                // a null name becomes the address in addDeviceInformationToList.
                if (BluetoothDevice.ACTION_FOUND.equals(action))
                {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String devName = device.getName();
                    String devAddr = device.getAddress();
                    addDeviceInformationToList(devName,devAddr);
                } else if(BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String devName = device.getName();
                    String devAddr = device.getAddress();
                    // Only rows of devices first found without a name change, because
                    // updateDeviceList looks up the address as a map key.
                    updateDeviceList(devName,devAddr);
                } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Runs when discovery ends, which does not depend on the countdown timer.
                    setProgressBarIndeterminateVisibility(false);
                    int deviceCounter = mInformationCollection.size();
                    // With no devices found, the result becomes RESULT_CANCEL but the screen stays
                    // open; the code is returned when it finishes.
                    if(deviceCounter==0)
                        nofindDev();
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing state extra reads as STATE_OFF; a fresh search starts each time
                    // the adapter reports STATE_ON.
                    int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    if(btState==BluetoothAdapter.STATE_ON)
                        doDiscover();
                }
            }
        };

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
        registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        // Register for broadcasts when adapter state changes
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }
    
    private synchronized void updateDeviceList(String devName, String devAddr)
    {
        // Acts only for a device whose key is its address, that is, one added without a name. Its
        // entry is re-keyed under the new name, and the row showing the address is renamed.
        if( mInformationCollection.containsKey(devAddr) == true )
        {
            mInformationCollection.remove(devAddr);
            mInformationCollection.put(devName,devAddr);
            // Rows can outnumber the map's keys when names repeat, so every row is searched.
            int deviceCounter = mTLDeviceList.getChildCount();
            for(int i = 0 ; i < deviceCounter ; i ++)
            {
                final TableRow tr = (TableRow) mTLDeviceList.getChildAt(i);
                TextView tv = (TextView) tr.getChildAt(0);
                String targetstr = tv.getText().toString();
                if(targetstr.equals(devAddr))
                {
                    tv.setText(devName);
                    break;
                }
            }
            mTLDeviceList.invalidate();
        }
    }
    
    private synchronized void addDeviceInformationToList(String devName, String devAddr)
    {
        // Row text and map key are the same string, so the click listener can get back to the
        // address from the text.
        if(devName==null)
            devName=devAddr;
        mInformationCollection.put(devName, devAddr);
        TableRow.LayoutParams tp = new TableRow.LayoutParams( TableRow.LayoutParams.MATCH_PARENT,  TableRow.LayoutParams.WRAP_CONTENT );
        
        
        TableRow tr = new TableRow(getApplicationContext());
        TextView tv = createTextView(devName);
        tr.setLayoutParams(tp);
        tr.addView(tv);
        tr.setBackgroundResource(R.drawable.click_drawable_orange_overlay);
        tr.setOnClickListener(mDeviceClickListener);
        
        // Padding is 14 dp top and bottom; at density 2.0 that is 28 px, cast down to int.
        float height_ratio = convertDipToPixel(14);
        tr.setPadding(0, (int)height_ratio, 0, (int)height_ratio);
        
        mTLDeviceList.addView(tr,tp);
    }
    
    private TextView createTextView(String value)
    {
    	TextView tv = new TextView(getApplicationContext());
    	tv.setText(value);
    	tv.setTypeface(mTypeface);
    	// The size is set in pixels after converting 10 dp, so it follows screen density but not
    	// the user's font-size setting.
    	tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDipToPixel(10));
    	tv.setTextColor(Color.WHITE);
    	return tv;
    }
    
    /**
     * dp to px
     * @param dip value in dp
     * @return value in px
     */
    private float convertDipToPixel(float dip) 
    {
    	DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    	// For example, density 1.5 turns 14 dp into 21.0 px.
    	return dip * displayMetrics.density;
    }
    
    private void deviceArrayInit()
    {
    	mTLDeviceList = (TableLayout) findViewById(R.id.tl_device);
        mInformationCollection = new HashMap<String,String>();
        
        mDeviceClickListener = new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
                // Cancel discovery because it's costly and we're about to connect
                mBtAdapter.cancelDiscovery();

				// Get the device name shown in the row
                TextView tv = (TextView) ((TableRow) view).getChildAt(0);
                String searchedAddr = tv.getText().toString();
                
                // Empty text ends with RESULT_CANCEL; otherwise the text and the address mapped to
                // it are returned with RESULT_OK (201), delivered when finish runs.
                if(searchedAddr.length()!=0)
                {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_DEVICE_NAME, searchedAddr);
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, mInformationCollection.get(searchedAddr));
                    setResult(RESULT_OK, intent);
                } else
                    setResult(RESULT_CANCEL);
                
                finish();
            }
        };
    }
    
    private void progressbarInit()
    {
    	g_nVal = 0;
        // Runs for 20.5 s with a tick every 100 ms, so g_nVal climbs to about 205; the progress
        // bar's maximum decides how much of that range shows.
        g_timer = new CountDownTimer(20500, 100)
        {
        	@Override
        	public void onTick(long millisUntilFinished)
        	{
        		g_progressSearch.setProgress(g_nVal++);
        	}

        	@Override
        	public void onFinish()
        	{
        		// Only the title changes here; discovery is not stopped.
        		messageHandler.sendEmptyMessage(SEARCH_DEVICE_COMPLETE);
				g_isTimerPlay = false;
				g_nVal = 0;
        	}
        };
    }

    /**
     * 파라미터 초기화
     */
    private void parameterInit()
    {
    	// The font must be in assets; BTManager's loading dialog names the same file.
    	mTypeface = Typeface.createFromAsset(getResources().getAssets(), "NANUMGOTHICBOLD.TTF");
    	mBtAdapter = BluetoothAdapter.getDefaultAdapter(); // 블루투스 사용가능 여부 판단
	
        g_progressSearch = (ProgressBar) findViewById(R.id.progress_measure);
    	g_tvTitle = (TextView) findViewById(R.id.title_new_devices);

        // Initialize the button to perform device discovery
        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Searching again needs Bluetooth on; otherwise only a long toast with the
	        	// tryBTActive text is shown.
	        	if (mBtAdapter.isEnabled())
	        		doDiscover();
	        	else
            		Toast.makeText(getApplicationContext(), R.string.tryBTActive, Toast.LENGTH_LONG).show();
	        }
        });
    }
    
    private void messageHandlerInit()
    {
    	messageHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case SEARCH_DEVICE_COMPLETE:
						searchDeviceComplete();
						break;
				}
				super.handleMessage(msg);
			}
		};
    }

    private void searchDeviceComplete()
    {
		g_tvTitle.setText(getResources().getString(R.string.searchedDevice));
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    public void doDiscover() 
    {
		g_tvTitle.setText(getResources().getString(R.string.searchDevice));
        // Each search starts with an empty map and table, dropping the rows of the previous
        // search.
        if(mInformationCollection.size()>=0)
        {
        	mInformationCollection.clear();
        	mTLDeviceList.removeAllViews();
        }
		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) 
		    mBtAdapter.cancelDiscovery();

		// Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
        
		// A running countdown is cancelled first, so start begins again from zero; cancelTimer
		// also resets g_nVal.
		if (g_isTimerPlay) 
		{
			cancelTimer();
			startTimer();
		} 
		else 
		{
			startTimer();
		}
    }
    
    private void startTimer()
	{
		g_timer.start();
		g_isTimerPlay = true;
	}
	
    /**
     * timer stop with play flg check
     */
	private void cancelTimer()
	{
		if (g_isTimerPlay) 
		{
			g_timer.cancel();
			g_isTimerPlay = false;
			g_nVal = 0;
		}
	}
	
	private void nofindDev()
	{
        // Only sets the result; the screen stays open until it finishes.
        setResult(RESULT_CANCEL);
	}
	
	/**
	 * Back key cancels the device selection
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The result is set before the key is passed on, so the default back handling finishes
		// with RESULT_CANCEL.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			setResult(RESULT_CANCEL);

		return super.onKeyDown(keyCode, event);
	}
}
