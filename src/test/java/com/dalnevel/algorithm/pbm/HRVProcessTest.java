package com.dalnevel.algorithm.pbm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** HRV measures on made-up beat times, in seconds. */
public class HRVProcessTest {

	/** Beats from 0 s with RRs alternating a, b until the last beat reaches until. */
	private static double[] beats(double[] from, double a, double b, double until) {
		double[] times = from;
		for (int i = 0; times[times.length - 1] < until; i++) {
			times = java.util.Arrays.copyOf(times, times.length + 1);
			times[times.length - 1] = times[times.length - 2] + (i % 2 == 0 ? a : b);
		}
		return times;
	}

	@Test
	public void shortRecordMeasures() {
		double[] t = beats(new double[] {0}, 0.8, 1.0, 17.9); // 21 beats
		double[] mean = new double[1];
		double[] std = new double[1];
		HRVProcess.getRRMeanStd(t, 21, mean, std);
		assertEquals(0.9, mean[0], 1e-9);
		assertEquals(0.102598, std[0], 1e-6);
		HRVProcess.getRRMeanStd(t, 10, mean, std);
		assertEquals(-1, mean[0], 0);
		assertEquals(-1, std[0], 0);

		HRVProcess.getHRMeanStd(t, 21, mean, std);
		assertEquals(600.0 / 9.0, mean[0], 1e-9);
		assertEquals(0, std[0], 1e-9);
		assertEquals(0.102598, HRVProcess.getSDNN(t, 21), 1e-6);

		int[] nn50 = new int[1];
		double[] pnn50 = new double[1];
		HRVProcess.getNN50(t, 21, nn50, pnn50);
		assertEquals(19, nn50[0]);
		assertEquals(1.0, pnn50[0], 1e-9);
		HRVProcess.getNN50(t, 2, nn50, pnn50);
		assertEquals(-1, nn50[0]);

		double[] sd1 = new double[1];
		double[] sd2 = new double[1];
		HRVProcess.getPointCareSD(t, 21, sd1, sd2, 1);
		assertEquals(0.145095, sd1[0], 1e-6);
		assertEquals(0, sd2[0], 1e-9);
	}

	@Test
	public void fiveMinuteFramesEachTakeTheirOwnBeats() {
		// 300 s around 0.75 s, 300 s around 1.0 s, 290 s around 1.25 s; each pair of RRs 0.25 apart
		double[] t = beats(new double[] {0}, 0.625, 0.875, 300);
		t = beats(t, 0.875, 1.125, 600);
		t = beats(t, 1.125, 1.375, 890);
		assertEquals(0.249886, HRVProcess.getSDANN(t, t.length), 1e-6);
		assertEquals(0.125212, HRVProcess.getSDNNIndex(t, t.length), 1e-6);

		t = beats(new double[] {0}, 1.0, 1.0, 600); // the last beat on a frame boundary
		assertEquals(0, HRVProcess.getSDANN(t, t.length), 1e-9);
		assertEquals(0, HRVProcess.getSDNNIndex(t, t.length), 1e-9);
	}
}
