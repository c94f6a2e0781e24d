package com.dalnevel.algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MindColorAlgorithm {
    private List<Float> mHRV = new ArrayList<Float>();
    private byte mAlpha = 17, mRed = 0, mGreen = 0, mBlue = 0;

    public void resetValues() {
        mHRV.clear();
        mAlpha = (byte)0xff;
        mRed = mGreen = mBlue = 0;
    }

    public void putSample(int rrInterval) {
        // Keeps intervals strictly between 60 and 300 and stores 12000/rr. For example, rr 100
        // stores 120.
        if ( rrInterval > 60 && rrInterval < 300) {
            mHRV.add(12000f/rrInterval);
        }
    }

    public int rtcMindColor(int rrInterval) {
        putSample(rrInterval);
        return getMindColor();
    }

    public void putHR(float hr) {
        mHRV.add(hr);
    }

    public int rtcMindColor(float hr) {
        putHR(hr);
        return getMindColor();
    }

    public int getMindColor() {
        int mindColor = 0;

        if (mHRV.size() >= 1) {
            List<Float> sortHRV = new ArrayList<Float>();
            sortHRV.addAll(mHRV);
            int sPos, ePos;
            double meanHRV, deltaHRV = 0;

            Collections.sort(sortHRV, new StressAlgorithm.DescCompare());

            // Trims the sorted copy to 10%..90%. With 10 samples, sPos=1 and ePos=9. The mean
            // covers indices 1..8, and the delta loop covers 1..9; with one sample both cover 0.
            // ePos is always below size.
            sPos = (int) (sortHRV.size() * 0.1f);
            ePos = (int) (sortHRV.size() * 0.9f);

            meanHRV = StdMath.getMean(sortHRV, sPos, Math.max(sPos, ePos - 1));

            for (int i = sPos; i <= ePos; i++) {
                double tmp = sortHRV.get(i);
                deltaHRV += (1.0 / (1.0 + Math.abs(meanHRV - tmp)));
            }

            mAlpha = (byte) 0xff;
            // Each casted value keeps only its low 8 bits. For example, a mean of 120 gives
            // 169.99, which truncates to 169 and is stored as byte -87.
            mRed = (byte) (255.0 * deltaHRV / (ePos - sPos + 1));
            mGreen = (byte) ((sortHRV.get(ePos) - sortHRV.get(sPos)) * 1.4166);
            mBlue = (byte) ((meanHRV) * 1.4166);

            // mask each channel so a negative byte does not spill into the other channels
            mindColor |= ((mAlpha & 0xff) << 24);
            mindColor |= ((mRed & 0xff) << 16);
            mindColor |= ((mGreen & 0xff) << 8);
            mindColor |= ((mBlue & 0xff) << 0);
        }

        return mindColor;
    }
}
