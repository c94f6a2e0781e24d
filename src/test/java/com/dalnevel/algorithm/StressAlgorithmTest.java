package com.dalnevel.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** RR-interval statistics and the two stress calculations. */
public class StressAlgorithmTest {

	@Test
	public void filteringKeepsValuesNearTheMeanForSdnnRmssdAndPnn50() {
		StressAlgorithm stress = new StressAlgorithm();
		// mean 120: 200 is more than 30% away and dropped
		assertEquals(4, stress.fliteringRawdata(new Float[] {100f, 110f, 90f, 100f, 200f}));
		assertEquals(35.355f, stress.calculateSDNN(), 0.001f);
		assertEquals(70.711f, stress.calculateRMSSD(), 0.001f);

		stress = new StressAlgorithm(new Float[] {100f, 115f, 100f, 115f, 100f, 101f});
		stress.calculateRMSSD();
		assertEquals(80f, stress.calculatepNN50(), 0f); // 4 of 5 differences over 10
	}

	@Test
	public void stressFallsAsBeatsLeaveTheRunningMean() {
		StressAlgorithm stress = new StressAlgorithm();
		// 77 bpm against eight seeded 70s: 800 / 9 + 100 / (9 * (1 + 0.5 * |70.78 - 77|))
		assertEquals(91.59f, stress.putSampleCalcStress(12000f / 77f), 0.01f);
		assertEquals(91.59f, stress.putSampleCalcStress(100f), 0.01f); // 120 bpm is not counted

		float[] values = new float[2];
		stress = new StressAlgorithm();
		stress.putSampleCalcStress(100f, values);
		assertArrayEquals(new float[] {70f, 100f}, values, 0f);
		stress.putSampleCalcStress(40f, values); // 300 bpm: lead-off
		assertEquals(0f, values[0], 0f);
	}
}
