/*
 * Detects heartbeats in a stream of integer ECG samples and turns the gaps between them into
 * heart-rate, stress and color results. Each sample passes through a low-pass, high-pass,
 * derivative, absolute value and 16-sample moving sum, then a peak picker. PICQRSDet keeps only
 * the largest of nearby peaks and compares it with an adaptive threshold built from eight-entry
 * histories of beat and noise peak heights. All filter and detector state lives in fields, so
 * samples must arrive in order from one stream, and PICQRSDet(0, true) must run before a new
 * stream. putECG reports intervals live, while CalculateHeartrateStress replays stored samples
 * from a reset detector.
 */
package com.dalnevel.algorithm.stress;

import com.dalnevel.algorithm.StressAlgorithm;

import java.util.ArrayList;
import java.util.Iterator;

public class CalcHRStress
{
	private final int NRB = 2;
	
	/* buffer size */
	private final int NBUFFER = 60;
	
	/**
	 * Sample counts for the named durations, each being the millisecond figure times 0.2.
	 */
	private final int MS80 = 16;
	private final int MS95 = 19;
	private final int MS150 = 30;
	private final int MS200 = 40;
	private final int MS360 = 72;
	private final int MS450 = 90;
	private final int MS1000 = 200;
	private final int MS1500 = 300;
	
	/* qrs width between detections */
	private final int WINDOW_WIDTH = MS80;
	private final int FILTER_DELAY = 61;
	
	/**
	 * Q and N are eight-entry shift registers of recent beat and noise peak heights, with QSum and
	 * NSum as their running totals; both feed det_thresh.
	 */
	private int Q0 = 0, Q1 = 0, Q2 = 0, Q3 = 0, Q4 = 0, Q5 = 0, Q6 = 0, Q7 = 0;
	private int N0 = 0, N1 = 0, N2 = 0, N3 = 0, N4 = 0, N5 = 0, N6 = 0, N7 = 0;
	private int QSum = 0, NSum = 0;
	private int RRSum = 0;
	/**
	 * Last eight beat-to-beat intervals in samples; RRSum is their total and sets the search-back
	 * limit sbcount.
	 */
	private int RR0 = 0, RR1 = 0, RR2 = 0, RR3 = 0, RR4 = 0, RR5 = 0, RR6 = 0, RR7 = 0;
	private int QN0 = 0, QN1 = 0;
	
	/* high pass filter frame variables */
	private final int HPBUFFER_LGTH = 32;
	/**
	 * Running total of the 32 inputs in hpfilt_data, kept by adding each new sample and
	 * subtracting the one it overwrites.
	 */
	private int hpfilt_y;
	private int hpfilt_ptr;
	/**
	 * Indexed with a 0x1f mask, so the length must stay 32 for the wrap and the divide-by-32 shift
	 * to agree.
	 */
	private int []hpfilt_data;
	
	/* low pass filter frame variables */
	private int lpfilt_d0, lpfilt_d1, lpfilt_d2, lpfilt_d3, lpfilt_d4;
	private int lpfilt_d5, lpfilt_d6, lpfilt_d7, lpfilt_d8, lpfilt_d9;
	private int lpfilt_y1, lpfilt_y2;
	
	/* derivative filter frame variables */
	private int deriv1_x1, deriv1_x2, deriv1_x3, deriv1_x4;
	
	private int mvwint_sum;
	private int mvwint_d0, mvwint_d1, mvwint_d2, mvwint_d3, mvwint_d4;
	private int mvwint_d5, mvwint_d6, mvwint_d7, mvwint_d8, mvwint_d9;
	private int mvwint_d10, mvwint_d11, mvwint_d12, mvwint_d13, mvwint_d14;
	private int mvwint_d15;
	
	/**
	 * Peak's init leaves this as it is, so the first comparison after a reset uses the last value
	 * seen before it.
	 */
	private int peak_lastDatum;
	private int peak_max;
	private int peak_timeSinceMax;
	
	/**
	 * count is the samples since the last beat plus WINDOW_WIDTH; qpkcnt counts learned seconds up
	 * to 8; sbpeak and sbloc hold the best search-back candidate and its distance from the last
	 * beat.
	 */
	private int picorsDet_tempPeak;
	private int picorsDet_initMax;
	private int picorsDet_count;
	private int picorsDet_sbpeak;
	private int picorsDet_sbloc;
	private int picorsDet_preBlankCnt;
	private int picorsDet_qpkcnt;
	private int picorsDet_initBlank;
	
	/**
	 * Filled only by AddEcgToEcgCollection and read by CalculateHeartrateStress; putECG does not
	 * add to it.
	 */
	private ArrayList<Integer> ecgCollection;
	
	private StressAlgorithm mAlgorithm;
	private CalcMindColor mColorAlgorithm;
	
	/* variable for calculation EHR stress */
	private int det_thresh, sbcount;
	
	/**
	 * Allocates the filter ring and helpers, then runs the detector's init path so the first
	 * sample starts from zeroed state.
	 */
	public CalcHRStress()
	{
		hpfilt_data = new int[HPBUFFER_LGTH];
		
		ecgCollection = new ArrayList<Integer>();
		mAlgorithm = new StressAlgorithm();
		mColorAlgorithm = new CalcMindColor();
		
		PICQRSDet(0, true);
	}
	
	/**
	 * Stores one sample for a later CalculateHeartrateStress and returns the stored count; the
	 * detector does not run here.
	 */
	public int AddEcgToEcgCollection(int ecg)
	{
		ecgCollection.add(ecg);
		return ecgCollection.size();
	}
	
	/**
	 * Neither reset nor the detector's init path clears this count.
	 */
	int mSample = 0;
	
	/**
	 * Returns the samples counted since the previous detection when a beat is found and that count
	 * is 51 to 399, else 0; e.g. a beat 160 samples after the last returns 160, one after 420
	 * returns 0 but still restarts the count.
	 */
	public int putECG(int data)
	{
		int ret = 0;
		mSample++;
		
		if (PICQRSDet(data, false) > 0)
		{
			if (mSample > 50 && mSample < 400)
			{
				ret = mSample;
			}
			mSample = 0;
		}
		
		return ret;
	}
	  
	/**
	 * Replays every stored sample, passes each interval of 51 to 399 samples to the stress and
	 * color helpers, then clamps the first result to 50..220 and turns a second result above 100
	 * into 0. Afterwards the detector holds the state reached at the end of the collection. With
	 * no qualifying interval the helpers never see result, so the heart rate comes out 50 and the
	 * second value 0.
	 */
	public MeasureData CalculateHeartrateStress()
	{
		int nSamples = 0;
		
		// Each calculation starts from a fresh detector and fresh averages, so calling it again, or
		// after putECG, does not count the stored samples twice.
		PICQRSDet(0, true);
		mAlgorithm.resetValues();
		mColorAlgorithm.reset();
		Iterator<Integer> iter = ecgCollection.iterator();
		
		float[] result = new float[2];
		
		while (iter.hasNext())
		{
			nSamples++;
			int x = iter.next().intValue();
			if (PICQRSDet(x, false) > 0)
			{
				if (nSamples > 50 && nSamples < 400)
				{
					mAlgorithm.putSampleCalcStress(nSamples, result);
					mColorAlgorithm.putSample(nSamples);
				}
				
				nSamples = 0;
			}
		}
		if (result[0] > 220)
		{
			result[0] = 220;
		}
		else if (result[0] < 50)
		{
			result[0] = 50;
		}
		
		if (result[1] > 100)
		{
			result[1] = 0;
		}	
		
		return new MeasureData((int)result[0], result[1], mColorAlgorithm.getMindColor());
	}
	
	/**
	 * With init true it clears all detector state and returns 0. Otherwise it returns 0 with no
	 * beat, WINDOW_WIDTH + FILTER_DELAY (77) on a normal beat, or, after a search-back, the
	 * samples since the chosen peak plus 61. For the first eight MS1000-sample stretches it only
	 * learns peak heights.
	 */
	private int PICQRSDet(final int datum, boolean init)
	{
		int qrsDetDelay = 0;
		
		if (init)
		{
			hpfilt(0, true);
			lpfilt(0, true);
			deriv1(0, true);
			mvwint(0, true);
			Peak(0, true);
			
			// det_thresh and sbcount stay as they are; the learning phase rewrites both before the
			// detection branch reads them.
			picorsDet_sbpeak = 0;
			picorsDet_count = 0;
			picorsDet_qpkcnt = 0;
			picorsDet_initBlank = 0;
			picorsDet_initMax = 0;
			picorsDet_preBlankCnt = 0;
			
			// clear static coefficient and buffer
			NSum = 0;
			QSum = 0;
			RRSum = 0;
			
			// Eight intervals of MS1000 (200) samples, so RRSum must be 1600.
			RR0 = MS1000;
			RR1 = MS1000;
			RR2 = MS1000;
			RR3 = MS1000;
			RR4 = MS1000;
			RR5 = MS1000;
			RR6 = MS1000;
			RR7 = MS1000;
			RRSum = 1600;
			
			Q0 = 0;
			Q1 = 0;
			Q2 = 0;
			Q3 = 0;
			Q4 = 0;
			Q5 = 0;
			Q6 = 0;
			Q7 = 0;
			
			N0 = 0;
			N1 = 0;
			N2 = 0;
			N3 = 0;
			N4 = 0;
			N5 = 0;
			N6 = 0;
			N7 = 0;
			
			NSum = 0;
		}
		else
		{
			// low pass filter
			int lp_out = lpfilt(datum, false);
			
			// high pass filter
			int hp_out = hpfilt(lp_out, false);
			
			// derivative
			int de_out = deriv1(hp_out, false);
			
			// take absolute value of data
			if (de_out < 0) de_out = -de_out;
			
			// moving window integration
			int mv_out = mvwint(de_out, false);
			
			int pk_out = Peak(mv_out, false);
			
			// A peak is held for MS200 (40) samples; a larger one within that span replaces it and
			// restarts the count, and the held peak is released only when the count reaches zero,
			// so only the largest of nearby peaks goes on, 40 samples late.
			if (pk_out == 0 && picorsDet_preBlankCnt == 0)
			{
				// no peak and no pending peak
			}
			else if (pk_out == 0 && picorsDet_preBlankCnt != 0)
			{
				picorsDet_preBlankCnt--;
				// still searching for peak
				if (picorsDet_preBlankCnt == 0) pk_out = picorsDet_tempPeak;
				else
					pk_out = 0;
			}
			else if (pk_out != 0 && picorsDet_preBlankCnt == 0)
			{
				// first peak of the searching window
				picorsDet_tempPeak = pk_out;
				picorsDet_preBlankCnt = MS200;
				pk_out = 0;
			}
			else if (pk_out != 0)
			{
				if (pk_out > picorsDet_tempPeak)
				{
					picorsDet_tempPeak = pk_out;
					picorsDet_preBlankCnt = MS200;
					pk_out = 0;
				}
				else
				{
					picorsDet_preBlankCnt--;
					// keep counting current peak position.
					if (picorsDet_preBlankCnt == 0)
					{
						pk_out = picorsDet_tempPeak;
						// current peak becomes output now
					}
					else
						pk_out = 0;
				}
			}
			
			// Learning phase: the largest released peak in each MS1000-sample stretch is pushed
			// into Q while N stays zero.
			if (picorsDet_qpkcnt < 8)
			{
				// initializing
				// add to compute thres later
				picorsDet_count++;
				if (pk_out > 0)
				{
					picorsDet_count = WINDOW_WIDTH;
					// ignore all the peaks in QRS width
				}
				
				picorsDet_initBlank++;
				if (picorsDet_initBlank == MS1000)
				{
					// one second passed
					picorsDet_initBlank = 0;
					
					// With N at zero this sets det_thresh to 3/8 of the Q average; e.g. eight
					// maxima of 800 give QSum 6400 and (3200 - 800) >> 3 = 300.
					UpdateQ(picorsDet_initMax);
					
					picorsDet_initMax = 0;
					picorsDet_qpkcnt++;
					// After the eighth stretch the intervals restart at MS1000 each and sbcount is
					// set to 330 directly.
					if (picorsDet_qpkcnt == 8) {
						RR0 = MS1000;
						RR1 = MS1000;
						RR2 = MS1000;
						RR3 = MS1000;
						RR4 = MS1000;
						RR5 = MS1000;
						RR6 = MS1000;
						RR7 = MS1000;
						RRSum = RR0 + RR1 + RR2 + RR3 + RR4 + RR5 + RR6
								+ RR7;
						
						sbcount = 330;
					}
				}
				
				// Done after the stretch check, so a peak on the sample that ends a stretch counts
				// toward the next one.
				if (pk_out > picorsDet_initMax) picorsDet_initMax = pk_out;
				// keep the largest value
			}
			else
			{
				picorsDet_count++;
				// increment position counter
				if (pk_out > det_thresh)
				{
					// peak detected
					UpdateQ(pk_out);
					// count restarted at WINDOW_WIDTH after the last beat, so a beat 180 samples
					// later finds count 196 and records 180.
					UpdateRR(picorsDet_count - WINDOW_WIDTH);
					
					// add to compute average R-R interval
					picorsDet_count = WINDOW_WIDTH;
					// ignore all the peaks in window width
					picorsDet_sbpeak = 0;
					
					qrsDetDelay = WINDOW_WIDTH + FILTER_DELAY;
				}
				else if (pk_out != 0)
				{
					// Below-threshold peaks raise NSum, which raises det_thresh.
					UpdateN(pk_out);
					
					QN1 = QN0;
					QN0 = picorsDet_count;
					// next to peak, update noise peak
					if (pk_out > picorsDet_sbpeak
							&& picorsDet_count - WINDOW_WIDTH >= MS360)
					{
						// Only peaks at least MS360 (72) samples past the last beat qualify, and
						// the largest is kept.
						picorsDet_sbpeak = pk_out;
						picorsDet_sbloc = picorsDet_count - WINDOW_WIDTH;
					}
				}
				
				// Search-back: once count passes sbcount and the candidate exceeds half the
				// threshold, it becomes a beat; count becomes WINDOW_WIDTH plus the samples since
				// that candidate, so the next interval is measured from it.
				if (picorsDet_count > sbcount && picorsDet_sbpeak > (det_thresh >> 1))
				{
					// searchback, when have not detected peak for a while
					UpdateQ(picorsDet_sbpeak);
					UpdateRR(picorsDet_sbloc);
					
					picorsDet_count = picorsDet_count - picorsDet_sbloc;
					qrsDetDelay = picorsDet_count + FILTER_DELAY;
					picorsDet_sbpeak = 0;
				}
			}			
		}
		
		return qrsDetDelay;
	}
	
	/**
	 * Returns the input from 16 samples back minus the mean of the last 32 inputs; init zeroes the
	 * ring and total and returns 0.
	 */
	private int hpfilt(final int datum, boolean init)
	{
		int y0 = 0;
		int outputdata = 0;
		
		if (init)
		{
			hpfilt_ptr = 0;
			while (hpfilt_ptr < HPBUFFER_LGTH)
				hpfilt_data[hpfilt_ptr++] = 0;		//clear buffer
			
			hpfilt_ptr = 0;						//reset pointer
			hpfilt_y = 0;						//reset filter output
		}
		else
		{
			hpfilt_y += (datum - hpfilt_data[hpfilt_ptr]);
			
			// Wraps ptr - 16 into 0..31; e.g. ptr 3 gives -13 & 31 = 19, the slot written 16
			// samples ago.
			int z = hpfilt_ptr - 16;
			z &= 0x001f;
			
			y0 = hpfilt_data[z];
			
			if (hpfilt_y >= 0)
				outputdata = y0 - (hpfilt_y >> 5);	//divide by 32
			else
				outputdata = (y0) - (hpfilt_y >> 5 | 0xF800);
			
			// Stored after the read above, so the running total already dropped the 32-sample-old
			// value held here.
			hpfilt_data[hpfilt_ptr] = datum;		//put datum into buffer
			hpfilt_ptr = hpfilt_ptr + 1;				//increment pointer
			hpfilt_ptr &= 0x001f;
		}
		
		return (outputdata);
	}
	
	/**
	 * Computes y = 2*y1 - y2 + x - 2*x[n-5] + x[n-10] and returns y divided by 32, with lpfilt_d0
	 * the newest past input; init zeroes the state and then still filters the given datum.
	 */
	private int lpfilt(final int datum, boolean init)
	{
		int y0 = 0;
		int outputdata = datum;
		
		if (init)
		{
			lpfilt_d9 = 0;
			lpfilt_d8 = 0;
			lpfilt_d7 = 0;
			lpfilt_d6 = 0;					//reset buffer
			lpfilt_d5 = 0;
			lpfilt_d4 = 0;
			lpfilt_d3 = 0;
			lpfilt_d2 = 0;
			lpfilt_d1 = 0;
			lpfilt_d0 = 0;
			lpfilt_y2 = 0;					//reset output
			lpfilt_y1 = 0;
		}
		
		y0 = (lpfilt_y1 << 1) - lpfilt_y2 + outputdata - (lpfilt_d4 << 1)
				+ lpfilt_d9;
		
		lpfilt_y2 = lpfilt_y1;				//shuffle output buffer
		lpfilt_y1 = y0;
		
		outputdata = y0;
		if (outputdata >= 0)
			outputdata = outputdata >> 5;	//divide by 32
		else
			outputdata = (outputdata >> 5 | 0xF800);
		
		lpfilt_d9 = lpfilt_d8;				//shuffle input buffer
		lpfilt_d8 = lpfilt_d7;
		lpfilt_d7 = lpfilt_d6;
		lpfilt_d6 = lpfilt_d5;
		lpfilt_d5 = lpfilt_d4;
		lpfilt_d4 = lpfilt_d3;
		lpfilt_d3 = lpfilt_d2;
		lpfilt_d2 = lpfilt_d1;
		lpfilt_d1 = lpfilt_d0;
		lpfilt_d0 = datum;
		
		return (outputdata);
	}
	
	/**
	 * Returns ((x[n-1] - x[n-3]) / 2 + x[n] - x[n-4]) / 2 from the four stored inputs; init zeroes
	 * them and still processes x0.
	 */
	private int deriv1(final int x0, boolean init)
	{
		int y0 = 0;
		
		if (init)
		{
			deriv1_x1 = 0;
			deriv1_x2 = 0;
			deriv1_x3 = 0;
			deriv1_x4 = 0;
		}
		
		y0 = (deriv1_x1 - deriv1_x3);
		if (y0 < 0)
			y0 = (y0 >> 1 | 0x8000);
		else
			y0 = (y0 >> 1);
		
		y0 += (x0 - deriv1_x4);
		if (y0 < 0)
			y0 = (y0 >> 1 | 0x8000);
		else
			y0 = (y0 >> 1);
		
		deriv1_x4 = deriv1_x3;
		deriv1_x3 = deriv1_x2;
		deriv1_x2 = deriv1_x1;
		deriv1_x1 = x0;
		
		return (y0);
	}
	
	/**
	 * Stores each input shifted right by 2, with large inputs capped, in a 16-entry delay line and
	 * returns the window total shifted right by 2; e.g. sixteen inputs of 100 store 25 each and
	 * return 400 >> 2 = 100.
	 */
	private int mvwint(final int datum, boolean init)
	{
		int y0 = 0;
		
		if (init)
		{
			mvwint_d15 = 0;
			mvwint_d14 = 0;
			mvwint_d13 = 0;
			mvwint_d12 = 0;
			mvwint_d11 = 0;
			mvwint_d10 = 0;
			mvwint_d9 = 0;
			mvwint_d8 = 0;
			mvwint_d7 = 0;
			mvwint_d6 = 0;
			mvwint_d5 = 0;
			mvwint_d4 = 0;
			mvwint_d3 = 0;
			mvwint_d2 = 0;
			mvwint_d1 = 0;
			mvwint_d0 = 0;
			mvwint_sum = 0;
		}
		
		mvwint_sum -= mvwint_d15;
		mvwint_d15 = mvwint_d14;
		mvwint_d14 = mvwint_d13;
		mvwint_d13 = mvwint_d12;
		mvwint_d12 = mvwint_d11;
		mvwint_d11 = mvwint_d10;
		mvwint_d10 = mvwint_d9;
		mvwint_d9 = mvwint_d8;
		mvwint_d8 = mvwint_d7;
		mvwint_d7 = mvwint_d6;
		mvwint_d6 = mvwint_d5;
		mvwint_d5 = mvwint_d4;
		mvwint_d4 = mvwint_d3;
		mvwint_d3 = mvwint_d2;
		mvwint_d2 = mvwint_d1;
		mvwint_d1 = mvwint_d0;
		
		if (datum >= 1024)
			mvwint_d0 = 1023; // prevent overflow
		else
			mvwint_d0 = datum >> 2;
		
		mvwint_sum += mvwint_d0;
		y0 = (mvwint_sum >> 2);
		
		return (y0);
	}
	
	/**
	 * Tracks the rising maximum and returns it once the input falls below half of it, or once more
	 * than MS95 (19) samples pass after a maximum above 2; otherwise 0. E.g. inputs 10, 40, 30, 15
	 * return 0, 0, 0, 40.
	 */
	private int Peak(final int datum, boolean init)
	{
		int output = 0;
		
		if (init)
		{
			peak_timeSinceMax = 0;
			peak_max = 0;
		}
		else
		{
			if (peak_timeSinceMax > 0)
				peak_timeSinceMax++;
			
			if ((datum > peak_lastDatum) && (datum > peak_max))
			{
				peak_max = datum;
				if (peak_max > 2)
					peak_timeSinceMax = 1;
			}
			else if (datum < (peak_max >> 1)) // dropped below half the peak height
			{
				output = peak_max;
				// output detected peak amplitude
				peak_max = 0;
				peak_timeSinceMax = 0;
			}
			else if (peak_timeSinceMax > MS95)
			{
				output = peak_max;
				peak_max = 0;
				peak_timeSinceMax = 0;
			}
			
			peak_lastDatum = datum;
		}
		
		// output stays 0 for initialization
		return output;
	}
	
	/**
	 * Shifts a beat height into Q and sets det_thresh to the noise average plus 3/8 of the gap
	 * between the beat and noise averages.
	 */
	private void UpdateQ(int curQ)
	{
		// compute new threshold
		QSum -= Q7;
		Q7 = Q6;
		Q6 = Q5;
		Q5 = Q4;
		Q4 = Q3;
		Q3 = Q2;
		Q2 = Q1;
		Q1 = Q0;
		Q0 = curQ;
		
		QSum += Q0;
		
		det_thresh = QSum - NSum;
		det_thresh = NSum + (det_thresh >> 1) - (det_thresh >> 3);
		det_thresh >>= 3; // divide by 8 for average
	}
	
	/**
	 * Shifts an interval into RR and sets sbcount to 1.5 times the average interval plus MS80;
	 * e.g. eight intervals of 200 give (1600 + 800) >> 3 + 16 = 316.
	 */
	private void UpdateRR(int curRR)
	{
		// compute beat to beat interval
		RRSum -= RR7;
		RR7 = RR6;
		RR6 = RR5;
		RR5 = RR4;
		RR4 = RR3;
		RR3 = RR2;
		RR2 = RR1;
		RR1 = RR0;
		RR0 = curRR;
		
		RRSum += RR0;
		
		
		sbcount = RRSum + (RRSum >> 1);
		sbcount >>= 3;
		sbcount += MS80; // allow 80ms
	}
	
	/**
	 * Shifts a noise peak height into N and recomputes det_thresh with the same formula as
	 * UpdateQ.
	 */
	private void UpdateN(int curN)
	{
		NSum -= N7;
		N7 = N6;
		N6 = N5;
		N5 = N4;
		N4 = N3;
		N3 = N2;
		N2 = N1;
		N1 = N0;
		N0 = curN;
		
		NSum += N0;
		
		det_thresh = QSum - NSum;
		det_thresh = NSum + (det_thresh >> 1) - (det_thresh >> 3);
		det_thresh >>= 3;
	}
	
	/**
	 * Drops the stored samples, resets both helpers and reinitialises the detector; mSample keeps
	 * its value.
	 */
	public void reset()
	{
		ecgCollection.clear();
		mAlgorithm.resetValues();
		mColorAlgorithm.reset();
		PICQRSDet(0, true);
	}
}
