/*
 * Drives CalcHRStress with ECGWave's stored beat repeated, either one sample at a time through
 * putECG or collected with AddEcgToEcgCollection and then computed by CalculateHeartrateStress.
 * CalcMindColor is checked on its own.
 */
package com.dalnevel.algorithm.stress;

import static org.junit.Assert.assertEquals;

import com.dalnevel.algorithm.pbm.ECGWave;

import java.util.Arrays;

import org.junit.Test;

/** ECG to heart rate, stress and mind colour; the mind colour's nearest match and meaning. */
public class CalcHRStressTest {

	@Test
	public void aRepeatedBeatGives96BpmByBothRoutes() {
		CalcHRStress live = new CalcHRStress();
		CalcHRStress batch = new CalcHRStress();
		int lastInterval = 0;
		for (int beat = 0; beat < 40; beat++) {
			for (int sample : ECGWave.ecgsignal) {
				int interval = live.putECG(sample);
				// Only positive returns are taken as beat intervals.
				if (interval > 0)
					lastInterval = interval;
				batch.AddEcgToEcgCollection(sample);
			}
		}
		// Each repeat of the stored beat lies 125 samples from the last; both heart rates here fit
		// 12000 divided by the beat length: 12000 / 125 = 96.
		assertEquals(125, lastInterval);

		MeasureData data = batch.CalculateHeartrateStress();
		assertEquals(96, data.getHeartrate());
		assertEquals(100f, data.getStress(), 0.01f);
		assertEquals("RED", data.getMindColor().getName());
	}

	@Test
	public void calculatingAgainCountsEachStoredSampleOnce() {
		CalcHRStress batch = new CalcHRStress();
		for (int beat = 0; beat < 40; beat++) {
			for (int sample : ECGWave.ecgsignal)
				batch.AddEcgToEcgCollection(sample);
			// From beat 12 on, 25 zeros stretch each beat from 125 to 150 samples: 12000 / 150 =
			// 80.
			for (int i = 0; beat >= 12 && i < 25; i++)
				batch.AddEcgToEcgCollection(0); // 80 bpm once the detector has learned
		}
		// The same stored samples are computed twice and both results must match.
		for (int run = 0; run < 2; run++) {
			MeasureData data = batch.CalculateHeartrateStress();
			assertEquals(80, data.getHeartrate());
			assertEquals(100f, data.getStress(), 0.01f);
		}
	}

	@Test
	public void noBeatReportsTheLowestHeartRate() {
		CalcHRStress batch = new CalcHRStress();
		for (int i = 0; i < 4000; i++) {
			batch.AddEcgToEcgCollection(0);
		}
		assertEquals(50, batch.CalculateHeartrateStress().getHeartrate());
	}

	@Test
	public void theMindColourIsTheNearestDefinedOneWithItsMeaning() {
		CalcMindColor colour = new CalcMindColor();
		// Ten rising samples, 100 to 190 in steps of 10.
		colour.putSamples(new int[] {100, 110, 120, 130, 140, 150, 160, 170, 180, 190});
		MindColor nearest = colour.getMindColor(); // measured (33, 75, 120)
		assertEquals("BLUISHGREEN", nearest.getName());
		assertEquals("\uc778\uc560,\uc774\uc131\uc801\uc784", colour.getColorMean(nearest.getName()).symbol);
		assertEquals("", colour.getColorMean("CYAN").symbol);

		// The same instance is reused after reset for a steady run of 150s.
		colour.reset();
		int[] steady = new int[100];
		Arrays.fill(steady, 150);
		colour.putSamples(steady);
		assertEquals("RED", colour.getMindColor().getName()); // measured (255, 0, 113)
	}
}
