/*
 * Feeds byte chunks straight into an SHCParserThread for device 3 and receives each parsed
 * SHC_Data through the data callback. The thread is started inside each test, then stopped and
 * joined afterwards.
 */
package com.dalnevel.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalnevel.device.M1Device;
import com.dalnevel.protocol.rev5.SHC_M1;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** Notification chunks reassembled into frames and parsed by DataAnalysis. */
public class SHCParserThreadTest {
	/**
	 * The callback copies fields into an int array at once, since DataAnalysis reuses one SHC_Data
	 * for every frame.
	 */
	private final BlockingQueue<int[]> mReceived = new LinkedBlockingQueue<int[]>();
	private final SHCParserThread mParser = new SHCParserThread(3, "3");

	private void start() {
		mParser.setResistBLECallback(new SHC_BLECallback() {
			@Override
			public void receiveData(int deviceID, SHC_M1.SHC_Data d) {
				mReceived.add(new int[] {deviceID, d.packetType, d.rawData.Ecg.ch0, d.rawData.Acc.x,
						d.rawData.Acc.y, d.rawData.Acc.z, d.daqHeader.Hr, d.daqHeader.Stress, d.accInfo.threshold});
			}
			public void serviceConnected(int deviceID) { }
			public void disconnectCompleted(int deviceID) { }
			public void connected(int deviceID) { }
			public void connectFail(int deviceID) { }
			public void connectionLost(int deviceID) { }
			public void reconnect(int deviceID, int reconnectCount) { }
		});
		mParser.start();
	}

	/**
	 * Returns null after five seconds, and the next use of the result then fails.
	 */
	private int[] next() throws InterruptedException {
		return mReceived.poll(5, TimeUnit.SECONDS);
	}

	@After
	public void stop() throws InterruptedException {
		mParser.stopThread();
		// Waits until the thread has ended after stopThread.
		mParser.join();
	}

	@Test
	public void eachReplyTypeIsParsedAndAnUnknownOneRefused() throws InterruptedException {
		start();
		// 1023 is the largest sample value: 3 bits from the high byte above 7 from the low.
		byte[] raw = M1Device.rawFrame(1023, 5, 300, 640);
		// split across notifications: 6 + 8 + 6 bytes carry two frames
		byte[] header = {(byte) 0xCC, 0, 0, 0, 0, 0, 0, 72, 0x01, 0x2C};
		mParser.inputStream(java.util.Arrays.copyOfRange(raw, 0, 6));
		// This chunk ends the raw frame and starts the header, so four bytes must be carried into
		// the next frame.
		mParser.inputStream(new byte[] {raw[6], raw[7], raw[8], raw[9], header[0], header[1], header[2], header[3]});
		mParser.inputStream(java.util.Arrays.copyOfRange(header, 4, 10));
		// 0xAA is no known reply code, so checkPacket refuses it and nothing is delivered.
		mParser.inputStream(new byte[] {(byte) 0xAA, 1, 2, 3, 4, 5, 6, 7, 8, 9});
		mParser.inputStream(new byte[] {(byte) 0xCE, 0x1E, 0, 0, 0, 0, 0, 0, 0, 0});

		int[] d = next();
		assertEquals(3, d[0]);
		assertEquals(203, d[1]);
		assertEquals(1023, d[2]);
		assertEquals(5, d[3]);
		assertEquals(300, d[4]);
		assertEquals(640, d[5]);
		d = next();
		assertEquals(204, d[1]);
		// Heart rate is bytes 6 and 7 big-endian: 0x00, 0x48 gives 72.
		assertEquals(72, d[6]);
		// Stress is bytes 8 and 9: 0x01 << 8 | 0x2C = 300.
		assertEquals(300, d[7]);
		d = next();
		assertEquals(206, d[1]);
		// The threshold is byte 1 of the 0xCE frame as it stands.
		assertEquals(0x1E, d[8]);
		// Nothing more arrives within 200 ms, showing that the 0xAA frame produced no event.
		assertNull(mReceived.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void aBrokenSamplePairLeavesItsChannelAsItWas() throws InterruptedException {
		start();
		// A valid frame first sets all four channels.
		mParser.inputStream(M1Device.rawFrame(10, 20, 30, 40));
		byte[] broken = M1Device.rawFrame(11, 21, 31, 41);
		broken[4] &= 0x7F; // x: low byte without bit 7
		broken[5] |= (byte) 0x80; // y: high byte with bit 7
		broken[7] &= ~0x08; // z: high byte without bit 3
		mParser.inputStream(broken);

		// The first, intact frame's result is skipped.
		next();
		int[] d = next();
		// Only the ECG pair passes getRawData's bit checks and becomes 11. The shared SHC_Data is
		// not cleared between frames, so the axes keep 20, 30 and 40 from the first frame.
		assertEquals(11, d[2]);
		assertEquals(20, d[3]);
		assertEquals(30, d[4]);
		assertEquals(40, d[5]);
	}
}
