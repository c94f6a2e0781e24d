package com.dalnevel.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.dalnevel.commands.SHCM1command;

/**
 * Bluetooth Interface Module.
 */
public class BleCommManager extends SHCM1command {
    /** Stops scanning after 10 seconds. */
    private static final long SCAN_PERIOD = 10000;
    private Context mContext = null;

    /** Bluetooth Device Interface. */
    private BluetoothAdapter mBluetoothAdapter = null;
    private BleService mBleService = null;
    private boolean isBleScanning = false;

    /** The declaration of Callback interface object for SHCM1GateWay */
    private WritableModule mWriteCallback = null;

    /** Ble Device Scan Callback interface */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    /**
     * This is created during construction, so it binds to the constructing thread's Looper, and
     * the auto-stop runnable runs on that thread.
     */
    private Handler mBleHandler = new Handler();
    private Runnable mSearchStopRunnable = null;
    private SHC_BLECallback mBleCallback = null;

    /** Ble Connect Handler. */
    private Handler mBleProcessHandler = null;

    private BroadcastReceiver mGattUpdateReceiver = null;
    private ServiceConnection mServiceConnection = null;

    public BleCommManager( Context context ) {
        this.mContext = context;
        // This must run before regWritableModule, because WritableModuleInit creates
        // mWriteCallback, which would otherwise be registered as null.
        handlerInit();

        /** Register the interface for the GateWay. */
        /** After define the process for delivering the command to the remote device, */
        /**	 passing through the callback to the GateWay registers */
        regWritableModule( mWriteCallback );
    }

    /**
     * Handler initialized.
     */
    private void handlerInit() {
        WritableModuleInit();
        // Connect and disconnect requests are queued here and run later on the constructing
        // thread's Looper, not inside connectBLE or disconnectBLE.
        mBleProcessHandler = new Handler( new BleProcessHandler() );

        broadcastReceiverInit();
        serviceConnectionInit();
        searchStopRunnableInit();
    }

    /**
     * Search stop runnable initialized.
     *
     *  A handler that uses the thread Bluetooth device search.<p>
     *
     *
     */
    private void searchStopRunnableInit(){
        this.mSearchStopRunnable = new Runnable() {
            @Override
            public void run() {
                isBleScanning = false;
                // stopLeScan only ends the scan started with the same callback object, so
                // regOnLeScanCallback must not replace mLeScanCallback while a scan runs.
                mBluetoothAdapter.stopLeScan( mLeScanCallback );
            }
        };
    }

    /**
     * Service connection initialized.
     */
    private void serviceConnectionInit(){
        this.mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected( ComponentName componentName, IBinder service ) {
                mBleService = ((BleService.LocalBinder)service).getService();
                // On failure the context is cast to Activity and finished, so mContext must be an
                // Activity. The callback below is still registered.
                if( !mBleService.initialize() ) {
                    ((Activity)mContext).finish();
                }

                // Only a callback set before binding completes reaches the service. A later
                // regBLECallback updates this class alone, so the broadcast path sees it but the
                // service does not.
                if( mBleCallback != null ) {
                    mBleService.regBLECallback( mBleCallback );
                }
            }

            @Override
            public void onServiceDisconnected( ComponentName componentName ) {
                mBleService = null;
            }

        };
    }

    /**
     * Broadcast receiver initialized.
     */
    private void broadcastReceiverInit() {
        this.mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // id is -1 when the broadcast carries no id extra.
                final int id = intent.getIntExtra( "id", -1 );

                if( BleService.ACTION_GATT_CONNECTED.equals( action ) ) {
                    if( mBleCallback != null ) {
                        mBleCallback.connected( id );
                    }
                } else if( BleService.ACTION_GATT_DISCONNECTED.equals( action ) ) {
                    // Any disconnect broadcast is reported through connectFail.
                    if( mBleCallback != null ) {
                        mBleCallback.connectFail( id );
                    }
                } else if( BleService.ACTION_GATT_SERVICES_DISCOVERED.equals( action ) ) {

                    // serviceConnected is reported only when setStartofSimpleKeysServiceNotify
                    // returns true, which needs the bound service.
                    if( mBleService != null && mBleService.setStartofSimpleKeysServiceNotify( id ) ) {
                        if( mBleCallback != null ) {
                            mBleCallback.serviceConnected( id );
                        }
                    }
                }
            }
        };
    }

    /**
     * Writable module initialized.
     *
     * The definition of Writable Interface
     * this Interface is used in SHCMGateWay.registerCommand
     */
    private void WritableModuleInit(){
        mWriteCallback = new SHCM1command.WritableModule() {
            @Override
            public void writecommand(int id, byte[] cmd) {
                commandWrite(id, cmd);
            }
        };
    }

    /**
     * command for SHCM1.
     *
     * @param id the id
     * @param cmd the cmd
     */
    private void commandWrite( int id, byte[] cmd ) {

        //BLE Services
        mBleService.writeCharacteristic( id, cmd );
    }

    // BLE communication Process

    /**
     * init the BLE and binding BleService.
     */
    public void initBLE() {
        // Check the availability of the local device BLE
        if( !mContext.getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) ) {
            Toast.makeText( mContext, "BLE가 지원되지않습니다.", Toast.LENGTH_SHORT ).show();
            ((Activity)mContext).finish();
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService( Context.BLUETOOTH_SERVICE );
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if( mBluetoothAdapter == null ) {
            Toast.makeText( mContext, "BLE가 지원되지않습니다.", Toast.LENGTH_SHORT ).show();
            ((Activity)mContext).finish();
        }

        startService();
    }

    /**
     * start BLE Service.
     */
    public void startService() {
        // Binding is asynchronous, so mBleService stays null until onServiceConnected. Calls that
        // need it (sendCmd, getBluetoothState, createParserThread) must wait until then.
        if( mBleService == null ) {
            Intent gattServiceIntent = new Intent( mContext, BleService.class );
            if( !mContext.bindService( gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE ) ) {
                Toast.makeText( mContext, "service bind fail", Toast.LENGTH_SHORT ).show();
            }

            mContext.registerReceiver( mGattUpdateReceiver, makeGattUpdateIntentFilter() );
        }
    }

    /**
     * stop BLE Service.
     */
    public void stopService() {
        // Clearing the reference lets a later startService bind again, since startService skips
        // binding while mBleService is set; it registers the receiver again too.
        mContext.unbindService( mServiceConnection );
        mContext.unregisterReceiver( mGattUpdateReceiver );
        this.mBleService = null;
    }

    /**
     * BLE connection.
     *
     * @param id the id
     * @param address the mac address
     */
    public void connectBLE( int id, String address ) {
        // id travels in arg1 and the address in obj; handleMessage turns obj back into a String.
        Message msg = new Message();
        msg.what = BleProcessHandler.BLE_ID_CONNECT_START;
        msg.arg1 = id;
        msg.obj = address;

        mBleProcessHandler.sendMessage( msg );
    }

    /**
     * BLE disconnection.
     *
     * @param id the id
     */
    public void disconnectBLE( int id ) {
        Message msg = new Message();
        msg.what = BleProcessHandler.BLE_ID_CONNECT_STOP;
        msg.arg1 = id;

        mBleProcessHandler.sendMessage( msg );
    }

    public void sendCmd( int id, byte[] cmd ) {
        mBleService.writeCharacteristic( id, cmd );
    }

    /**
     * Start scanning Bluetooth Device(Auto Stop)
     */
    public void scanBLEDevice( boolean isAutoStop ) {
        // A call made while a scan is running is ignored, including its auto-stop setting. With
        // isAutoStop false, the scan runs until scanStopBLE.
        if( isBleScanning == false ) {
            if( isAutoStop ) {
                mBleHandler.postDelayed( mSearchStopRunnable, SCAN_PERIOD );
            }

            isBleScanning = true;
            mBluetoothAdapter.startLeScan( mLeScanCallback );
        }
    }

    /**
     * Start scanning Bluetooth Device, stopping after the given time.
     *
     * @param millisec the millisec
     */
    public void scanBLEDevice( int millisec ) {
        if( isBleScanning == false ) {
            // millisec is the delay before the stop runnable fires; for example, 5000 stops the
            // scan after five seconds.
            mBleHandler.postDelayed( mSearchStopRunnable, millisec );

            isBleScanning = true;
            mBluetoothAdapter.startLeScan( mLeScanCallback );
        }
    }

    /**
     *  Scan for the search stop 
     */
    public void scanStopBLE() {
        if( isBleScanning ) {
            isBleScanning = false;

            // Removing the pending stop keeps it from ending a later scan early.
            mBleHandler.removeCallbacks( mSearchStopRunnable );
            mBluetoothAdapter.stopLeScan( mLeScanCallback );
        }
    }

    /**
     * Register(async) Callback function when discovering new device.
     *
     * @param callback the mLeScanCallback
     */
    public void regOnLeScanCallback( BluetoothAdapter.LeScanCallback callback ) {
        this.mLeScanCallback = callback;
    }

    /**
     * Make Broadcast Intent Filter
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( BleService.ACTION_GATT_CONNECTED );
        intentFilter.addAction( BleService.ACTION_GATT_DISCONNECTED );
        intentFilter.addAction( BleService.ACTION_GATT_SERVICES_DISCOVERED );
        intentFilter.addAction( BleService.ACTION_DATA_AVAILABLE );
        return intentFilter;
    }

    /** The application to use the product of BLE callback. */
    public void regBLECallback( SHC_BLECallback cb ) {
        this.mBleCallback = cb;
    }

    public void createParserThread( int id ) {
        this.mBleService.createParserThread( id );
    }

    /**
     * Gets the bluetooth state.
     *
     * @param id the id
     * @return the bluetooth state
     */
    public int getBluetoothState( int id ){
        return this.mBleService.getBluetoothState( id );
    }

    /**
     * Runs connect and disconnect requests on the handler thread.
     */
    private class BleProcessHandler implements Handler.Callback {
        public static final int BLE_ID_CONNECT_START = 0;
        public static final int BLE_ID_CONNECT_STOP = 1;

        @Override
        public boolean handleMessage( Message msg ) {
            switch( msg.what ) {
                case BLE_ID_CONNECT_START:
                    // A request handled before the service is bound is dropped.
                    if( mBleService != null ) {
                        mBleService.connect( msg.arg1, String.valueOf( msg.obj ) );
                    }
                    break;

                case BLE_ID_CONNECT_STOP:
                    if( mBleService != null ) {
                        mBleService.close( msg.arg1 );
                    }
                    break;
            }
            // Returning false lets Handler also call its own handleMessage, which a plain Handler
            // leaves empty.
            return false;
        }
    }
}
