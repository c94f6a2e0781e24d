/*
 * Unit tests of three stream parsers, fed bytes built with pair(). The U6 and U7A parsers reject
 * samples until they receive a run of 0x81 bytes. After that, each chunk updates one SHC_Data,
 * which keeps its earlier values. U7 reads a header frame and then five body samples per frame.
 * The U7A samples are XOR-masked with the row picked by the parser's security code.
 */
package com.dalnevel.protocol.rev5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The U6, U7 and U7A streams decoded into SHC_Data. */
public class ModelParsersTest {
	// U7A's per-sample masks, indexed by the parser's security code: the stream's own encoding.
	private static final int[] U7A_HIGH = {0x01, 0x12, 0x33, 0x42, 0x56, 0x60, 0x74, 0x27};
	/**
	 * Paired by index with U7A_HIGH.
	 */
	private static final int[] U7A_LOW = {0x70, 0x63, 0x5f, 0x41, 0x3c, 0x2d, 0x14, 0x0a};

	/** One sample pair: channel in high bits 4-6, value's top 3 bits in high bits 0-2. */
	private static byte[] pair(int channel, int value, int highMask, int lowMask) {
		// Worked example: pair(2, 300, 0, 0). 300 >> 7 is 2, so high is 0x08 | 0x20 | 0x02 = 0x2A;
		// 300 & 0x7F is 44, so low is 0x80 | 44 = 0xAC.
		return new byte[] {(byte) ((0x08 | (channel << 4) | (value >> 7)) ^ highMask),
				(byte) (0x80 | ((value & 0x7F) ^ lowMask))};
	}

	/**
	 * The array grows by one copy per part, in argument order.
	 */
	private static byte[] concat(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] part : parts) {
			int at = all.length;
			all = Arrays.copyOf(all, at + part.length);
			System.arraycopy(part, 0, all, at, part.length);
		}
		return all;
	}

	private static byte[] repeat(int value, int count) {
		byte[] bytes = new byte[count];
		Arrays.fill(bytes, (byte) value);
		return bytes;
	}

	@Test
	public void u6DecodesSamplesOnlyAfterItsStartAcknowledgement() {
		U6ProtocolParser parser = new U6ProtocolParser();
		byte[] samples = concat(pair(0, 100, 0, 0), pair(1, 20, 0, 0), pair(2, 300, 0, 0), pair(3, 400, 0, 0),
				pair(4, 1023, 0, 0));
		// Samples before the acknowledgement are rejected; ten 0x82 bytes are accepted, but nine
		// 0x81 bytes ending in a zero are not.
		assertFalse(parser.checkPacket(samples, 10));
		assertTrue(parser.checkPacket(repeat(0x82, 10), 10));
		assertFalse(parser.checkPacket(concat(repeat(0x81, 9), new byte[1]), 10));
		assertTrue(parser.checkPacket(repeat(0x81, 10), 10));

		assertTrue(parser.checkPacket(samples, 10));
		SHC_M1.SHC_Data data = parser.getSHCData();
		// Traced: channel 0 goes to Ecg.ch2 and channel 1 to Ecg.ch1, and Ecg.ch0 reads 120, which
		// is 100 + 20 here.
		assertEquals(203, data.packetType);
		assertEquals(100, data.rawData.Ecg.ch2);
		assertEquals(20, data.rawData.Ecg.ch1);
		assertEquals(120, data.rawData.Ecg.ch0);
		assertEquals(300, data.rawData.Acc.x);
		assertEquals(400, data.rawData.Acc.y);
		assertEquals(1023, data.rawData.Acc.z);

		byte[] broken = concat(pair(0, 5, 0, 0), pair(1, 5, 0, 0), pair(2, 5, 0, 0), pair(3, 5, 0, 0), pair(4, 5, 0, 0));
		// This clears bit 7 of channel 4's low byte. The channels before it still update (y
		// becomes 5), while z keeps 1023.
		broken[9] &= 0x7F;
		parser.checkPacket(broken, 10);
		assertEquals(5, data.rawData.Acc.y);
		assertEquals(1023, data.rawData.Acc.z);

		// A 2-byte chunk is accepted and updates Acc.x alone.
		assertTrue(parser.checkPacket(pair(2, 7, 0, 0), 2)); // a short chunk
		assertEquals(7, data.rawData.Acc.x);
	}

	@Test
	public void u7aDecodesSamplesWithItsSecurityCodeAfterItsStartAcknowledgement() {
		U7AProtocolParser parser = new U7AProtocolParser();
		// The code picks the mask row that the samples must be encoded with.
		int code = parser.getSecurityCode();
		int high = U7A_HIGH[code];
		int low = U7A_LOW[code];
		byte[] samples = concat(pair(0, 900, high, low), pair(1, 1, high, low), pair(2, 513, high, low),
				pair(3, 77, high, low));

		assertTrue(parser.checkPacket(repeat(0x81, 8), 8));
		assertTrue(parser.checkPacket(samples, 8));
		SHC_M1.SHC_Data data = parser.getSHCData();
		assertEquals(203, data.packetType);
		// U7A maps channel 0 to Ecg.ch0 and channels 1 to 3 to x, y and z.
		assertEquals(900, data.rawData.Ecg.ch0);
		assertEquals(1, data.rawData.Acc.x);
		assertEquals(513, data.rawData.Acc.y);
		assertEquals(77, data.rawData.Acc.z);

		byte[] broken = concat(pair(0, 5, high, low), pair(1, 5, high, low), pair(2, 5, high, low), pair(3, 5, high, low));
		// This sets bit 7 of channel 3's high byte. Channel 2 still updates to 5, while z keeps
		// 77.
		broken[6] |= (byte) 0x80;
		parser.checkPacket(broken, 8);
		assertEquals(5, data.rawData.Acc.y);
		assertEquals(77, data.rawData.Acc.z);
	}

	@Test
	public void u7ReadsItsHeaderAndFiveBodySamplesPerFrame() {
		U7ProtocolParser parser = new U7ProtocolParser();
		// Traced: 75 from byte 7 becomes Hr, and bytes 8 and 9 (0x01, 0x00) read high-then-low
		// give 256 for Stress.
		assertTrue(parser.checkPacket(new byte[] {0x33, 0x55, 0x77, 0, 0, 0, 0, 75, 0x01, 0x00}, 10));
		SHC_M1.SHC_Data data = parser.getSHCData();
		assertEquals(204, data.packetType);
		assertEquals(75, data.daqHeader.Hr);
		assertEquals(256, data.daqHeader.Stress);

		byte[] body = concat(pair(0, 1, 0, 0), pair(0, 2, 0, 0), pair(0, 3, 0, 0), pair(0, 1000, 0, 0), pair(0, 5, 0, 0));
		// This clears bit 3 of the fifth pair's high byte; that sample reads 0 while the first
		// four decode.
		body[8] &= ~0x08;
		assertTrue(parser.checkPacket(body, 10));
		assertEquals(203, data.packetType);
		assertArrayEquals(new int[] {1, 2, 3, 1000, 0}, data.rawData.bodySample);
	}
}
