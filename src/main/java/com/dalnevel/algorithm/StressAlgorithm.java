/*
 * Derives heart-rate variability measures and a stress percentage from RR intervals, taking 12000
 * divided by an interval as beats per minute. fliteringRawdata fills mHRV for calculateSDNN and
 * calculateRMSSD, and calculateRMSSD fills mSD, which calculatepNN50 reads. putSampleCalcStress
 * keeps its BPM lists across calls until resetValues clears them.
 */
package com.dalnevel.algorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StressAlgorithm {
    private static final int HRAVE_BUFFER_SIZE = 8;
    private static final int HRAVE_EMPTY_SIZE = 2;
    private ArrayList<Float> mHRV = new ArrayList<Float>();
    /**
     * Successive differences written by calculateRMSSD; each call appends again.
     */
    private ArrayList<Float> mSD = new ArrayList<Float>();
    /**
     * Every BPM passed to putSampleCalcStress, after the eight seeded 70s.
     */
    private ArrayList<Float> mRawBPMs = new ArrayList<Float>();
    /**
     * BPMs that passed the lead-off check, kept in ascending order.
     */
    private ArrayList<Float> mAveBPMs = new ArrayList<Float>();

    public StressAlgorithm() {
        resetValues();
    }

    public StressAlgorithm(ArrayList<Float> inputHRV) {
        resetValues();
        fliteringRawdata( inputHRV );
    }

    public StressAlgorithm(Float[] inputHRV) {
        resetValues();
        fliteringRawdata( inputHRV );
    }

    public int fliteringRawdata(Float[] inputHRV) {
        float tmp, meanHRV = (float)StdMath.getMean(inputHRV);
        // Keeps values strictly inside 70%..130% of the mean (mean 100 keeps 70 < x < 130); empty
        // input adds nothing.
        float highTH = meanHRV * 1.3f;
        float lowTH = meanHRV * 0.7f;

        for (Float f : inputHRV) {
            tmp = f;

            if (tmp < highTH && tmp > lowTH)
                mHRV.add(tmp);
        }

        return mHRV.size();
    }

    public int fliteringRawdata(ArrayList<Float> inputHRV) {
        float tmp, meanHRV = (float)StdMath.getMean(inputHRV);
        float highTH = meanHRV * 1.3f;
        float lowTH = meanHRV * 0.7f;

        for (Float f : inputHRV) {
            tmp = f;

            if (tmp < highTH && tmp > lowTH)
                mHRV.add(tmp);
        }

        return mHRV.size();
    }

    public float calculateSDNN() {
        float sdnn = 0.0f;

        // Population standard deviation of mHRV, scaled by 5.
        if (mHRV.size() > 0)
            sdnn = (float)(StdMath.getSTD(mHRV)*5.0);

        return sdnn;
    }

    public float calculateRMSSD() {
        int size = mHRV.size();
        Float[] hrv = mHRV.toArray(new Float[0]);
        float RMSSD;
        float sd;
        // An empty mHRV makes this size negative and the allocation throws; one sample leaves sd2
        // empty and the result NaN.
        Float[] sd2 = new Float[size-1];

        for (int i = 1; i < size; i++) {
            sd = hrv[i] - hrv[i-1];
            mSD.add(sd);
            sd2[i-1] = (float)Math.pow(sd, 2.0);
        }

        RMSSD = (float)Math.sqrt(StdMath.getMean(sd2)) * 5.0f;

        return RMSSD;
    }

    public float calculatepNN50() {
        int nn50 = 0;
        float pNN50;

        for (Float f : mSD) {
            float sd = f;

            if (Math.abs(sd) > 10.0f)
                nn50++;
        }

        // For example, 7 of 20 gives 35. An empty mSD gives NaN.
        pNN50 = (nn50 * 100f) / mSD.size();

        return pNN50;
    }

    public void resetValues() {
        mHRV.clear();
        mSD.clear();
        mRawBPMs.clear();
        mAveBPMs.clear();

        // Eight seeded 70s fill the display window at once, so early outputs blend with 70.
        for (int i = 0; i < HRAVE_BUFFER_SIZE; i++) {
            mRawBPMs.add(70f);
        }
    }

    public float putSampleCalcStress(float rrInterval) {
        float tmpBPM;
        float bpm = 12000.0f / rrInterval;
        float meanBPM, highBPM, lowBPM, stress = 0, perStress;
        int stressCnt = 0;

        mRawBPMs.add(bpm);

        for (Float f : mRawBPMs) {
            tmpBPM = f;
            // Averages list indices 0..stressCnt. After a reset plus one 60 BPM sample, each 70
            // adds 1, then the nine-value mean is 68.89 and 60 adds 1/(1+8.89*0.5)=0.184, giving
            // 8.184/9 = 90.9%.
            meanBPM = (float) StdMath.getMean(mRawBPMs, 0, stressCnt);
            highBPM = meanBPM * 1.2f;
            lowBPM = meanBPM * 0.8f;

            if (tmpBPM < highBPM && tmpBPM > lowBPM) {
                stress += 1.0f / (1.0f + Math.abs(meanBPM - tmpBPM) * 0.5f);
                stressCnt++;
            }
        }

        perStress = (stress / stressCnt) * 100;

        if(perStress > 100f)
            perStress = 100f;

        return perStress;
    }

    public void putSampleCalcStress(float rrInterval, float[] values) {
        float displayBPM = 0.0f;
        float meanBPM, tmp, perStress, stress = 0;
        int sPos, ePos;
        boolean isLeadOff = false;

        float bpm = 12000.0f / rrInterval;

        mRawBPMs.add(bpm);

        if (mAveBPMs.size() < 1)
            mAveBPMs.add(bpm);
        else {
            meanBPM = (float)StdMath.getMean(mAveBPMs);

            // A BPM outside 50%..150% of the accepted mean counts as lead-off: it is not accepted
            // and the displayed BPM becomes 0.
            if ((1.5f * meanBPM >= bpm) && (0.5f * meanBPM <= bpm))
                mAveBPMs.add(bpm);
            else
                isLeadOff = true;
        }

        Collections.sort(mAveBPMs, new StressAlgorithm.DescCompare());

        // Trims 10% at each end: size 10 gives sPos 1 and ePos 9, averaging indices 1..8; size 1
        // gives 0 and 1, so a lone value yields 100%.
        sPos = (int)Math.floor(mAveBPMs.size() * 0.1f);
        ePos = (int)Math.ceil(mAveBPMs.size() * 0.9f);

        meanBPM = (float)StdMath.getMean(mAveBPMs, sPos, ePos-1);

        for (int i = sPos; i < ePos; i++) {
            tmp = mAveBPMs.get(i);
            stress += 1.0f / (1.0f + Math.abs(meanBPM - tmp) * 0.5f);
        }

        if (sPos != ePos)
            perStress = (stress / (ePos - sPos)) * 100;
        else
            perStress = 100f;

        if (mRawBPMs.size() >= HRAVE_BUFFER_SIZE) {
            List<Float> subList = mRawBPMs.subList(mRawBPMs.size() - HRAVE_BUFFER_SIZE, mRawBPMs.size());
            Float[] hrBuff = subList.toArray(new Float[0]);
            Arrays.sort(hrBuff);
            // Drops the two lowest and the two highest of the last eight raw BPMs and averages
            // sorted indices 2..5.
            displayBPM = (float)StdMath.getMean(hrBuff, HRAVE_EMPTY_SIZE, HRAVE_BUFFER_SIZE - HRAVE_EMPTY_SIZE - 1);
        }

        if (isLeadOff)
            displayBPM = 0;

        // values needs room for two entries: the display BPM, then the stress percent.
        values[0] = displayBPM;

        if(perStress > 100f)
            perStress = 100f;

        values[1] = perStress;
    }

    public static class AscCompare  implements Comparator<Float> {

        /**
         * Orders larger values first.
         */
        public int compare(Float num1, Float num2) {
            return Float.compare(num2, num1);
        }
    }

    public static class DescCompare  implements Comparator<Float> {

        /**
         * Orders smaller values first, so sorting with it is ascending.
         */
        public int compare(Float num1, Float num2) {
            return Float.compare(num1, num2);
        }
    }
}
