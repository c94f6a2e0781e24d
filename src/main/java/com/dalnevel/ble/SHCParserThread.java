/*
 * Background thread that reassembles chunks of notified BLE bytes into fixed 10-byte packets,
 * validates each with DataAnalysis and reports the decoded data through the callback. inputStream
 * queues copies from the GATT thread, run drains the queue, and stopThread ends the loop.
 */
package com.dalnevel.ble;

import com.dalnevel.protocol.rev5.DataAnalysis;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class SHCParserThread extends Thread {

	private final boolean DEBUG_MODE = true;
	private final int PACKET_LENGTH = 10;
	
	private Queue<byte[]> mQueue = new LinkedBlockingQueue<byte[]>();
	private SHC_BLECallback mDataCallback = null;
	private volatile boolean isRun = false;
	private int mDeviceID = -1;
	private volatile DataAnalysis mDa;
	
	public SHCParserThread(int deviceID, String threadName) {
		mDa = new DataAnalysis();
		mDeviceID = deviceID;
		this.setName(threadName);
	}
	
	public void setResistBLECallback(SHC_BLECallback callback) {
		
		mDataCallback = callback;
	}
	
	@Override
	public synchronized void start() {
		// Set before the thread starts so run does not see false and exit at once.
		isRun = true;
		super.start();
	}
	
	public void stopThread() {
		
		isRun = false;
	}
	
	public void inputStream(byte[] stream) {
		
		synchronized (mQueue) {
			// The copy lets the caller reuse its buffer.
			mQueue.add(Arrays.copyOf(stream, stream.length));
		}
	}
	
	public void dataClear() {
		
		synchronized (mDa) {
			mDa = new DataAnalysis();
		}
	}
	
	@Override
	public void run() {
		
		byte[] tmpPacket = new byte[PACKET_LENGTH];
		int pos=0;
		while (isRun) {	
			if (!mQueue.isEmpty()) {
				
				byte[] record = mQueue.remove();
				
				// Packets span chunks: chunks of 6 and 7 bytes complete a packet on the second
				// chunk's 4th byte, carrying 3 bytes into the next; pos resets after every 10
				// bytes whether or not the check passes.
				for(int i=0; i<record.length; i++){
					tmpPacket[pos++] = record[i];
					if(pos == PACKET_LENGTH){
						if(mDa.checkPacket(tmpPacket, PACKET_LENGTH)){
							if ( mDataCallback != null ) {
								mDataCallback.receiveData(mDeviceID, mDa.getSHCData());
							}
						}
						pos =0;
					}
				}
			}
		}
	}
}
