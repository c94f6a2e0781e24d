/*
 * Feeds RR intervals in seconds, or single ECG samples, into fresh ArrhythmiaProcess instances and
 * checks the beat codes and VT flag they return.
 */
package com.dalnevel.algorithm.pbm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Beat classification from RR intervals, and VT from a sine-like ECG. */
public class ArrhythmiaProcessTest {

	/**
	 * Puts every RR in order, then keeps only as many codes as getBeatTypes says it wrote into the
	 * five-slot array.
	 */
	private static int[] beatTypes(ArrhythmiaProcess process, double... rrs) {
		for (double rr : rrs) {
			process.putRR(rr);
		}
		int[] types = new int[5];
		return java.util.Arrays.copyOf(types, process.getBeatTypes(types));
	}

	@Test
	public void aShortBeatBetweenNormalOnesIsPvcAndTwoLongOnesHb2() {
		// A 0.5 s beat between 0.8 s ones gives code 2 first; two long beats after normal ones
		// give code 4 first.
		assertArrayEquals(new int[] {2, 1, 1, 1, 1}, beatTypes(new ArrhythmiaProcess(), 0.8, 0.8, 0.8, 0.8, 0.8, 0.5, 0.8));
		assertArrayEquals(new int[] {4, 1, 1, 1, 1}, beatTypes(new ArrhythmiaProcess(), 0.8, 0.8, 0.8, 2.5, 2.6));
	}

	@Test
	public void aRunOfShortBeatsAfterALongOneIsFibrillationAndLowersTheNormalRatio() {
		// The same instance serves both calls below, so the second call's codes carry on from the
		// first's beats.
		ArrhythmiaProcess process = new ArrhythmiaProcess();
		assertArrayEquals(new int[] {3, 3, 1, 1, 1}, beatTypes(process, 1.0, 1.0, 1.0, 0.5, 0.5, 0.5));
		assertArrayEquals(new int[] {1, 1, 2, 3, 3}, beatTypes(process, 0.5, 0.5, 1.0, 1.0, 1.0));
		assertEquals(100.0 * 9 / 11, process.getNormalBeatRatio(), 0.001);
	}

	@Test
	public void aSineIsVtAndAnEcgIsNot() {
		ArrhythmiaProcess sine = new ArrhythmiaProcess();
		ArrhythmiaProcess ecg = new ArrhythmiaProcess();
		int sineVT = 0;
		int ecgVT = 0;
		for (int i = 0; i < 400; i++) {
			// A sine with a period of 50 samples.
			sineVT = sine.getVT(Math.sin(2 * Math.PI * i / 50));
			ecgVT = ecg.getVT(ECGWave.ecgsignal[i % ECGWave.ecgsignal.length]);
			if (i < 200)
				assertEquals(0, sineVT); // the first second only fills the buffer
		}
		// Only the flag returned for the last of the 400 samples is checked.
		assertEquals(1, sineVT);
		assertEquals(0, ecgVT);
	}
}
