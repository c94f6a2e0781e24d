/*
 * Two independent checks with fixed inputs and exact expected values; they share no state, so
 * their order does not matter.
 */
package com.dalnevel.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** ByteConverter's little-endian packing read back, and StdMath's ranges and deviation. */
public class HelpersTest {

	@Test
	public void packedValuesReadBack() {
		// 0x12345678 comes out lowest byte first: 0x78, 0x56, 0x34, 0x12.
		assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, ByteConverter.IntToByteArray(0x12345678));
		assertEquals(0x12345678, ByteConverter.ByteArrayToInt(ByteConverter.IntToByteArray(0x12345678)));
		assertEquals(-2.5f, ByteConverter.ByteArrayToFloat(ByteConverter.FloatToByteArray(-2.5f)), 0f);
		assertEquals(-300, ByteConverter.ByteArrayToShort(ByteConverter.ShortToByteArray((short) -300)));
		// Short -1 packs to 0xFF 0xFF, which reads back as 65535 when taken unsigned.
		assertEquals(65535, ByteConverter.ByteArrayToUShort(ByteConverter.ShortToByteArray((short) -1)));
		// Each short packs low byte first and the pairs follow in array order: 0x0201 gives 01 02,
		// -1 gives FF FF.
		assertArrayEquals(new byte[] {0x01, 0x02, (byte) 0xFF, (byte) 0xFF},
				ByteConverter.ShortArrayToByteArray(new short[] {0x0201, -1}));
	}

	@Test
	public void meansTakeInclusiveRangesAndTheDeviationIsThePopulations() {
		Integer[] values = {1, 2, 3, 4, 5, 6};
		// Indices 2 and 3 are both included: (3 + 4) / 2 = 3.5.
		assertEquals(3.5, StdMath.getMean(values, 2, 3), 0);
		assertEquals(3.5, StdMath.getMean(Arrays.asList(values), 2, 3), 0);
		assertEquals(21, StdMath.getSum(Arrays.asList(values)), 0);
		// Squared deviations from 3.5 sum to 17.5, and the sum is divided by 6, the count, not by
		// 5.
		assertEquals(Math.sqrt(17.5 / 6), StdMath.getSTD(values), 1e-6);
		assertEquals(Math.sqrt(17.5 / 6), StdMath.getSTD(Arrays.asList(values)), 1e-9);
	}
}
