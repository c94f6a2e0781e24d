package com.dalnevel.algorithm.pbm;

import java.util.Arrays;

// HRV information 산출 class
public class HRVProcess extends PBMDefinition
{
    // 단순 평균
    public static double getMean(double[] dat, int nStart, int nEnd)
    {
        int i;
        double mean = 0;
        // Bounds are inclusive: nStart = 2, nEnd = 4 averages three values.
        for (i=nStart; i<=nEnd; i++)
            mean += dat[i];
        mean /= (nEnd-nStart+1);

        return mean;
    }

    // 단순 표준편차, Mean은 getMean()으로 구해와야 함
    public static double getStd(double[] dat, int nStart, int nEnd)
    {
        double mean = getMean(dat, nStart, nEnd);
        return getStd(dat, nStart, nEnd, mean);
    }
    
    public static double getStd(double[] dat, int nStart, int nEnd, double mean)
    {
        int i;
        double temp, err=0;
        for (i=nStart; i<=nEnd; i++)
        {
            temp = dat[i] - mean;
            err += temp*temp;
        }	
        // Divides by count minus one: values 1 and 3 give sqrt(2 / 1) ≈ 1.41. A single value
        // returns 0.
        return ((nEnd-nStart)!=0)? Math.sqrt(err/(nEnd-nStart)):0;
    }

    // RR에 대한 mean, std를 구한다.
    // beat type을 고려하지 않는다.
    // Results go to pMean[0] and pStd[0]; a null array is not wanted. The std needs the mean.
    public static void getRRMeanStd(double[] pBeatTime, int beatNum, double[] pMean, double[] pStd) //
    {
        // RR 평균/표준편차
        int i;

        if(beatNum <= 10)
        {
            if(pMean != null) 
                pMean[0] = -1.0D;

            if(pStd != null) 
                pStd[0] = -1.0D;
            return;
        }

        if(pMean != null)
        {
            // beatNum beat times give beatNum - 1 intervals, indexed 0 to beatNum - 2.
            double[] pRR = new double[beatNum - 1];
            for(i=0; i<beatNum-1; i++) 
                pRR[i] = pBeatTime[i+1] - pBeatTime[i];

            pMean[0] = getMean(pRR, 0, beatNum-2);
            if(pStd != null) 
                pStd[0] = getStd(pRR, 0, beatNum-2, pMean[0]);
        }
    }

    // 10 beat 구간 순시 HR 평균/표준편차 (bpm)
    public static void getHRMeanStd(double[] pBeatTime, int beatNum, double[] pMean, double[] pStd)
    {
        // Ten or fewer beats hold no 10-beat span; getRRMeanStd then gives -1 for both results.
        if(beatNum <= 10)
        {
            getRRMeanStd(pBeatTime, beatNum, pMean, pStd);
            return;
        }

        if(pMean != null)
        {
            // Slots 0 to 9 stay 0 and are left out by starting the mean at index 10.
            double[] pHR = new double[beatNum];
            for(int i=10; i<beatNum; i++) 
                pHR[i] = 600.0/(pBeatTime[i] - pBeatTime[i-10]);

            pMean[0] = getMean(pHR, 10, beatNum-1);
            if(pStd != null) 
                pStd[0] = getStd(pHR, 10, beatNum-1, pMean[0]);
        }
    }


    // SDNN, 정의에 따라 기본 계산만 함
    public static double getSDNN(double[] pBeatTime, int beatNum)
    {
        int i;
        // Needs beatNum of at least 2; two beat times give one interval and a result of 0.
        double[] pRR = new double[beatNum - 1];
        for(i=0; i<beatNum-1; i++) 
            pRR[i] = pBeatTime[i+1] - pBeatTime[i];

        return getStd(pRR, 0, beatNum-2);
    }

    // SDANN
    public static double getSDANN(double[] pBeatTime, int beatNum)
    {
        int i, nIndex=0;
        // One frame per MS1500 (300) units of beat time, each ending on its boundary; a last beat
        // at 1000 gives ceil(3.33) = 4 frames, one at 600 gives 2.
        int nClassNum = (int)Math.ceil(pBeatTime[beatNum-1]/MS1500);
        int[] pFrameIndex = new int[nClassNum];
        double[] pAverage5Min = new double[nClassNum];

        Arrays. fill(pFrameIndex,0);
        Arrays. fill(pAverage5Min,0);

        nIndex = 0;
        for(i=1; i<beatNum; i++)
        {		
            // Records the last beat before each boundary at multiples of MS1500.
            if(pBeatTime[i] > (nIndex+1)*MS1500)
                pFrameIndex[nIndex++] = i - 1;
        }
        pFrameIndex[nIndex] = beatNum-1;

        double[] pMean = new double[1];

        // Frame i holds the beats from the end of frame i-1 up to its own end.
        for(i=0; i<nClassNum; i++)
        {		
            if(i==0) 
                getRRMeanStd(pBeatTime, pFrameIndex[i], pMean, null);
            else
                getRRMeanStd(Arrays.copyOfRange(pBeatTime, pFrameIndex[i-1], pFrameIndex[i]), pFrameIndex[i]-pFrameIndex[i-1], pMean, null);
            pAverage5Min[i] = pMean[0];
        }

        return getStd(pAverage5Min, 0, nClassNum-1);
    }

    // SDNNIndex
    public static double getSDNNIndex(double[] pBeatTime, int beatNum)
    {
        int i, nIndex=0;

        int nClassNum = (int)Math.ceil(pBeatTime[beatNum-1]/MS1500);
        int[] pFrameIndex = new int[nClassNum];
        double[] pStd5Min = new double[nClassNum];

        Arrays. fill(pFrameIndex,0);
        Arrays. fill(pStd5Min,0.0);

        nIndex = 0;
        for(i=1; i<beatNum; i++)
        {		
            if(pBeatTime[i] > (nIndex+1)*MS1500)
                pFrameIndex[nIndex++] = i - 1;
        }
        pFrameIndex[nIndex] = beatNum-1;

        double[] pMean = new double[1], pStd = new double[1];

        for(i=0; i<nClassNum; i++)
        {
            if(i==0)
                getRRMeanStd(pBeatTime, pFrameIndex[i], pMean, pStd);
            else
                getRRMeanStd(Arrays.copyOfRange(pBeatTime, pFrameIndex[i-1], pFrameIndex[i]), pFrameIndex[i]-pFrameIndex[i-1], pMean, pStd);
            pStd5Min[i] = pStd[0];
        }

        return getMean(pStd5Min, 0, nClassNum-1);
    }

    // pNN50
    // 50ms 이상 차이 나는 RR의 비율을 의미
    public static void getNN50(double[] pBeatTime, int beatNum, int[] pNN50, double[] ppNN50)
    {
        int i;
        int pnNN50;
        double ppnNN50;
        double fThreshold = 0.05;//RR difference

        pnNN50 = -1;
        ppnNN50 = -1.0;

        if(beatNum > 2)
        {	
            double[] pRR = new double[beatNum - 1];
            for(i=0; i<beatNum-1; i++)
                pRR[i] = pBeatTime[i+1] - pBeatTime[i];

            // Compares each RR with the next one, giving beatNum - 2 pairs.
            pnNN50 = 0;
            for(i=0; i<beatNum-2; i++)
                if(Math.abs(pRR[i+1] - pRR[i]) > fThreshold)
                    pnNN50++;

            ppnNN50 = (double)pnNN50/(beatNum - 2);
        }
        if(pNN50 != null)
            pNN50[0] = pnNN50;
        if(ppNN50 != null)
            ppNN50[0] = ppnNN50;
    }

    // SD1, SD2
    // lag 간격의 RR 쌍으로 구한다.
    public static void getPointCareSD(double[] pBeatTime, int beatNum, double[] pSD1, double[] pSD2, int lag)
    {
        if(pSD1 == null || pSD2 == null)
            return;

        int i;
        pSD1[0] = -1.0;
        pSD2[0] = -1.0;

        if(lag <= 0)
            return;

        double[] pRR = new double[beatNum - 1];
        for(i=0; i<beatNum-1; i++)
            pRR[i] = pBeatTime[i+1] - pBeatTime[i];

        // lag must be below beatNum - 1, or the array size is negative.
        double[] pTemp = new double[beatNum - 1 - lag];
        for(i=0; i<beatNum-1-lag; i++)
        {
            // 0.707107 is about 1/sqrt(2), so each (RR[i], RR[i+lag]) pair is rotated by 45
            // degrees.
            pTemp[i] = 0.707107*
                        pRR[i] + 0.707107*			
                        pRR[i+lag];
        }

        pSD2[0] = getStd(pTemp, 0, beatNum-2-lag);
        for(i=0; i<beatNum-1-lag; i++) 
            pTemp[i] = 0.707107*pRR[i] - 0.707107*pRR[i+lag];

        pSD1[0] = getStd(pTemp, 0, beatNum-2-lag);
    }
}
