package com.dalnevel.algorithm.pbm;

import java.util.Arrays;

/**
 * Classifies each new RR interval as NOR, PVC, FIB or HB2. For each ECG sample it also flags VT
 * from how closely the last second of signal fits a sine.
 */
public class ArrhythmiaProcess extends PBMDefinition
{
    // Arrhythmia variables
    private  int ind_Buffer1Sec; 
    private  int ind_total;
    private  int if_complete; 
    private final double	UNIT_SEC; 

    // Vt detector variables
    private  double scale_vt;
    private double cutoff_vt; 
    private double onoff_vt; 
    private double if_vt;
    private double[] Buffer1Sec; 
    private double[] Flutter1Sec; 

    // Arrhythmia variables
    private double[] m_pdRecentRRBuffer; // 0은 최근것, 1은 한개 전
    private int m_nRecentRRBBufferCount;   // 계산 가능한 개수
    private int[] m_pnBeatTypesCount;      // 1:NOR, 2:PVC, 3:FIB, 4:HB2, 누적
    private int m_Nbeat;                  // 누적 R 개수
    private int[] m_pnBeatTypes;     // 0:Current Beat(Valid하지 않을 수 있음), 1:Last Valid Beat, (BeatType)

    // Fibrillation variables
    private int tag_fibrill;
    private int episode; 
    private double[] pY_RR1; 
    private double[] pY_RR2; 
    private double[] pY_RR3; 
    private double Y_RR1; 
    private double Y_RR2; 
    private double Y_RR3;

    public ArrhythmiaProcess()
    {
        UNIT_SEC = (1.0);
        m_pdRecentRRBuffer = new double[RECENT_RR_BUFFER_LENGTH];
        m_pnBeatTypes = new int[RECENT_RR_BUFFER_LENGTH];
        pY_RR1 = new double[RECENT_RR_BUFFER_LENGTH];
        pY_RR2 = new double[RECENT_RR_BUFFER_LENGTH];
        pY_RR3 = new double[RECENT_RR_BUFFER_LENGTH];
        Buffer1Sec = new double[ONE_SEC_BUFFER_LENGTH];
        Flutter1Sec = new double[ONE_SEC_BUFFER_LENGTH];
        // Sized BEAT_TYPE_HB2 + 1 so the type codes 1 to 4 index it directly; slot 0 is never
        // counted.
        m_pnBeatTypesCount = new int[BEAT_TYPE_HB2 + 1];
        
        Init();
    }

    public void Init()
    {
        m_nRecentRRBBufferCount = 0;
        Arrays.fill(m_pdRecentRRBuffer, 0);
        Arrays.fill(m_pnBeatTypesCount, 0);
        Arrays.fill(m_pnBeatTypes, BEAT_TYPE_NOR);

        tag_fibrill = 0;
        episode = 0;
        Arrays.fill(pY_RR1, 0);
        Arrays.fill(pY_RR2, 0);
        Arrays.fill(pY_RR3, 0);
        Y_RR1 = Y_RR2 = Y_RR3 = 0;

        m_Nbeat = 0;

        int i;
        for (i=0; i<ONE_SEC_BUFFER_LENGTH; i++) 
            Buffer1Sec[i] = Flutter1Sec[i] = 0.0;

        ind_Buffer1Sec = ind_total = if_complete = 0;

        // A sample is marked when scale_vt * deviation > cutoff_vt, i.e. deviation above 0.125.
        // For example, 0.2 gives 200 > 125 and the mark becomes onoff_vt.
        scale_vt = 1000;
        cutoff_vt = 125;
        onoff_vt = 500;
        if_vt = 0;
    }

    public void putRR(double rr) // 새 RR이 추가될 때마다 호출
    {
        // R 저장
        int i;
        // Shifts from the old end so nothing is overwritten before it is copied; the oldest RR in
        // slot 4 is dropped.
        for (i=RECENT_RR_BUFFER_LENGTH-2; i>=0; i--)
            m_pdRecentRRBuffer[i+1] = m_pdRecentRRBuffer[i];
        m_pdRecentRRBuffer[0] = rr;
        if (m_nRecentRRBBufferCount < RECENT_RR_BUFFER_LENGTH)
            m_nRecentRRBBufferCount++;

        // Counts the type in the last slot before pushStack() discards it, so each beat is counted
        // once with its final type. The first counts come from the NOR fill.
        m_pnBeatTypesCount[m_pnBeatTypes[RECENT_RR_BUFFER_LENGTH-1]]++;  // 계산전의 것을 카운팅
        m_Nbeat++;

        // Must follow the shift, since the classifier reads the three newest RRs.
        UpdateBeatTypes(); // 최신 R의 Beat Type과 직전 R의 유효 BeatType 갱신

        // Fill NOR until full
        if (m_Nbeat < 3)
            m_pnBeatTypes[0] = m_pnBeatTypes[1] = m_pnBeatTypes[2] = m_pnBeatTypes[3] = BEAT_TYPE_NOR;
    }

    // 최근 beat type
    // pBeatTypes의 크기는 n이상일 것
    // BeatTypes[0]는 최신, 마지막은 가장 오래전 것.
    // return은 실제 copy된 개수
    public int getBeatTypes(int[] pBeatTypes)
    {
        int i;
        for (i=0; i<m_nRecentRRBBufferCount; i++)
            pBeatTypes[i] = m_pnBeatTypes[i];
        return m_nRecentRRBBufferCount;
    }

    // 누적 beat 중 NOR 비율(%)
    public double getNormalBeatRatio()
    {
        int Ncount = 0;
        int i;
        for (i=1; i<=BEAT_TYPE_HB2; i++)
            Ncount += m_pnBeatTypesCount[i];
        // With nothing counted yet Ncount is 0, and the float division gives NaN rather than
        // throwing.
        return 100.0F * m_pnBeatTypesCount[BEAT_TYPE_NOR] / Ncount;       
    }
    
    /////////////////////////////////////////////////////////////////////
    // Vt detection
    // Ecg를 input으로 받아 VT 발생을 output함
    // sample마다 호출
    /////////////////////////////////////////////////////////////////////
    public int getVT(double ecg)
    {
        double val_vt;
        int res_vt = 1;

        Buffer1Sec[ind_Buffer1Sec++] = ecg;
        ind_total++;

        // Until the ring has filled once, nothing is evaluated and the result is 0 (no VT).
        if (if_complete!=0) 
        {
            // After the write the index points at the oldest sample, so the fit reads the ring in
            // time order.
            val_vt = cal_sinusoidal(Buffer1Sec, ind_Buffer1Sec%ONE_SEC_BUFFER_LENGTH, ONE_SEC_BUFFER_LENGTH);

            if (scale_vt*val_vt > cutoff_vt) 
                val_vt = onoff_vt;
            else 
                val_vt = 0.0;

            // Slot of the sample just written; each sample owns one mark in Flutter1Sec.
            int icheck = (ind_Buffer1Sec-1+ONE_SEC_BUFFER_LENGTH)%ONE_SEC_BUFFER_LENGTH;
            Flutter1Sec[icheck] = val_vt;
            // Output
            if_vt = 0;
            int i;
            // Any nonzero mark in the last second means no VT, so VT needs every mark zero. Marks
            // not yet written are still 0 from Init().
            for (i=0; i<ONE_SEC_BUFFER_LENGTH; i++) 
                if_vt += Flutter1Sec[i];
            if (if_vt > 0) res_vt = 1;
            else res_vt = 0;
        } 
        else 
        {
            // Checked before the wrap, so evaluation starts with the 201st sample.
            if (ind_Buffer1Sec==ONE_SEC_BUFFER_LENGTH) if_complete = 1;
        }
        ind_Buffer1Sec %= ONE_SEC_BUFFER_LENGTH;

        return 1-res_vt; // 1:VT, 0:others
    }


    /////////////////////////////////////////////////////////////////////
    // Fibrillation detection
    // RR을 input으로 받아 매 beat Fibrillation 발생을 output함
    // 한 beat씩 호출
    // Input: Y_RR1, Y_RR2, Y_RR3
    // Ouput: m_pnBeatTypes[0]
    /////////////////////////////////////////////////////////////////////
    protected void UpdateBeatTypes() // RR을 input으로 받아 매 beat Fibrillation 발생을 output함
    {
        // Must run first so slot 1 keeps the previous beat's RR triple and type before slot 0 is
        // overwritten.
        pushStack();
        // Y_RR1 is the oldest of the three RRs and Y_RR3 the newest; the beat judged is the middle
        // one.
        pY_RR1[0] = Y_RR1 = m_pdRecentRRBuffer[2];
        pY_RR2[0] = Y_RR2 = m_pdRecentRRBuffer[1];
        pY_RR3[0] = Y_RR3 = m_pdRecentRRBuffer[0];
        m_pnBeatTypes[0] = BEAT_TYPE_NOR;

        /////////////////////////////////////////////
        // Fibrillation start detection
        /////////////////////////////////////////////
        if ((tag_fibrill == 0) && (det_fib1(Y_RR1,Y_RR2,Y_RR3)!=0))
        {
            // FIBRILLATION START CONDITION
            // 현재 FB 부정맥 발생
            m_pnBeatTypes[0] = BEAT_TYPE_FIB;
            tag_fibrill = 1; // 현재부터 FB 발생
            episode++;
        }
        else if (tag_fibrill != 0)
        { 
            // RECOVERY STEADY FROM FIBRILL CONDITION
            if (det_fib2(Y_RR1,Y_RR2,Y_RR3)!=0) 
            { 
                // 현재 FB 부정맥 발생
                m_pnBeatTypes[0] = BEAT_TYPE_FIB;
                episode++;
            } 
            else 
            { 
                // EPISODE 내부의 beats 모두 PVC Or HB2로 규정
                if (episode < RECENT_RR_BUFFER_LENGTH-1) 
                {
                    // 현재부터 PVC or HB2 발생
                    //Mark PVC or HB2
                    m_pnBeatTypes[0] = BEAT_TYPE_NOR;
                    tag_fibrill = 0;
                    int nb;
                    // episode is below 4 here, so every beat of the episode still has its RR
                    // triple in slots 1 to episode. In this loop PVC wins over HB2.
                    for (nb=1; nb<=episode; nb++)
                    { 
                        if (det_pvc(pY_RR1[nb], pY_RR2[nb], pY_RR3[nb])!=0) 
                            m_pnBeatTypes[nb] = BEAT_TYPE_PVC;
                        else if (det_hb2(pY_RR1[nb], pY_RR2[nb], pY_RR3[nb])!=0) 
                            m_pnBeatTypes[nb] = BEAT_TYPE_HB2;
                        else 
                            m_pnBeatTypes[nb] = BEAT_TYPE_NOR;
                    }
                    episode=0;
                } 
                else 
                {
                    // 현재부터 NORMAL 발생
                    //Mark NORMAL
                    m_pnBeatTypes[0] = BEAT_TYPE_NOR;
                    // Episodes of 4 or more beats keep their FIB marks in the history.
                    tag_fibrill = 0;
                    episode = 0;
                }
            }
        }

        /////////////////////////////////////////////
        // PVC & HB2 detection
        /////////////////////////////////////////////
        if (tag_fibrill == 0) 
        {
            if (det_pvc(Y_RR1,Y_RR2,Y_RR3)!=0) m_pnBeatTypes[0] = BEAT_TYPE_PVC;
            // Checked after PVC, so HB2 wins when both match.
            if (det_hb2(Y_RR1,Y_RR2,Y_RR3)!=0) m_pnBeatTypes[0] = BEAT_TYPE_HB2;
        }
    }
    
    /**
     * Copies oldest-first so every slot is read before it is overwritten. Slot 4 is lost, but
     * putRR() has already counted it.
     */
    protected void pushStack()
    {
        pY_RR1[4] = pY_RR1[3]; 
        pY_RR2[4] = pY_RR2[3]; 
        pY_RR3[4] = pY_RR3[3];
        m_pnBeatTypes[4] = m_pnBeatTypes[3];

        pY_RR1[3] = pY_RR1[2]; 
        pY_RR2[3] = pY_RR2[2]; 
        pY_RR3[3] = pY_RR3[2];
        m_pnBeatTypes[3] = m_pnBeatTypes[2];

        pY_RR1[2] = pY_RR1[1]; 
        pY_RR2[2] = pY_RR2[1]; 
        pY_RR3[2] = pY_RR3[1];
        m_pnBeatTypes[2] = m_pnBeatTypes[1];

        pY_RR1[1] = pY_RR1[0]; 
        pY_RR2[1] = pY_RR2[0]; 
        pY_RR3[1] = pY_RR3[0];
        m_pnBeatTypes[1] = m_pnBeatTypes[0];
    }
    
    /**
     * Fires when the middle RR is under 0.6 s and the one before is over 1.8 times it, e.g. 0.5 s
     * after more than 0.9 s. Y_RR3 is not used.
     */
    protected int det_fib1(double Y_RR1, double Y_RR2, double Y_RR3)
    {
        // FIBRILLATION detector, Y_RRx, RR, x는 sec 단위

        // RR case
        return ((Y_RR2 < 0.6) && (1.8*Y_RR2 < Y_RR1))? 1:0;
    }

    /**
     * Stays in fibrillation while all three RRs are under 0.7 s or their sum is under 1.7 s, e.g.
     * 0.5 + 0.5 + 0.65 = 1.65.
     */
    protected int det_fib2(double Y_RR1, double Y_RR2, double Y_RR3)
    {
        // FIBRILLATION detector, Y_RRx, RR, x는 sec 단위

        // RR case
        // STEADY FIB. CONDITION
        if ((Y_RR1 < 0.7) && (Y_RR2 < 0.7) && (Y_RR3 < 0.7))
            return 1;
        else if (Y_RR1 + Y_RR2 + Y_RR3 < 1.7)
            return 1;
        else return 0;
    }    

    /**
     * For 0.8, 0.6, 0.8: 1.15 * 0.6 = 0.69 is below both neighbours, so the first case matches.
     */
    protected int det_pvc(double Y_RR1, double Y_RR2, double Y_RR3)
    {
        // PVC detector, Y_RRx, RR, x는 sec 단위

        // RR[u-1] >= RR[u] <= RR[u+1] case
        // PVC
        if ((1.15*Y_RR2 < Y_RR1) && (1.15*Y_RR2 < Y_RR3)) 
        {
            return 1;
        }
        // RR[u-1] ==  RR[u] << RR[u+1] case
        else if ((Math.abs(Y_RR1 - Y_RR2) < 0.3) 
            && (Y_RR1 < 0.8 || Y_RR2 < 0.8)
            && (Y_RR3 > 1.2*(Y_RR1+Y_RR2)/2)) 
        {
            return 1;
        }
        // RR[u-1] >> RR[u] ==  RR[u+1] case
        else if ((Math.abs(Y_RR2 - Y_RR3) < 0.3)  
            && (Y_RR2 < 0.8 || Y_RR3 < 0.8)
            && (Y_RR1 > 1.2*(Y_RR2+Y_RR3)/2)) 
        {
            return 1;
        } 
        else return 0;
    }

    /**
     * Fires only when the middle RR is between 2.2 and 3.0 s and one neighbour is within 0.2 s of
     * it.
     */
    protected int det_hb2(double Y_RR1, double Y_RR2, double Y_RR3)
    {
	//HB2 detection
    // 3RR이 단독으로 HB2인 경우는 감지되지 않음(3RR 합을 이용한 PB의 경우)

	// RR[u-1] RR[u] < RR[u+1] case
	// and RR[u-1] ~ RR[u]
	if ((2.2 < Y_RR2) && (Y_RR2 < 3.0))
	{
	    if ((Math.abs(Y_RR1 - Y_RR2) < 0.2)
                || (Math.abs(Y_RR2 - Y_RR3) < 0.2)) 
        {
            return 1;
        }
	}
	else return 0;
        return 0;
    }    
    
    //*******************************************************************
    //* Normalized deviation of the buffer from a fitted sine wave
    //* (periods longer than 100 samples are penalized)
    //*****************************************************************************************
    private double cal_sinusoidal(double[] buf, int st, int n)
    {
        // buf에 n개의 sample이 들어 있어야 함
        double max = -9.999999E06, min = 9.999999E06;
        int i;
        
        // i = 0 is the oldest sample, since reading starts at st.
        for( i=0; i<n; i++ )
        {
            if( max < buf[(st+i)%n] ) max = buf[(st+i)%n];
            if( min > buf[(st+i)%n] ) min = buf[(st+i)%n];
        }

        double v = (max + min) / 2;//Threshold voltage	
        double ncross = 0.0, imax = -9.999999E06, imin = 9.999999E06;
        
        // Counts upward crossings of the midline and keeps the first (imin) and last (imax)
        // crossing position.
        for( i=1; i<n; i++ )
        {
            if(v > buf[(st+i-1+n)%n] && buf[(st+i)%n] >= v)
            {
                ncross++;
                if(imin > i) imin = i;
                if(imax < i) imax = i;
            }
        }
        
        double period;
        // Crossings at 10, 50 and 90 give period (90 - 10) / 2 = 40 samples. With no crossing the
        // sentinels give a period near 2E07, so the penalty below makes d very large.
        if( ncross == 1 ) 
            period = n;
        else         
            period = (imax-imin)/(ncross-1);		

        double d=0, d1;
        for( i=0; i<n; i++ )
        {
            d1 = buf[(st+i)%n] - (max+min)/2 - (max-min)/2*Math.sin(2*PI*(i-imin)/period);
            if(max - min != 0)
            {
                d1 = d1/(max - min);
                d += d1*d1;
            }
        }
        
        // Periods over 100 samples are penalized at n/20 per squared sample. With n = 200, a
        // period of 110 adds 10 * 100 = 1000 before the division by n.
        if(period > 100.0) d += (n/20.0) * (period - 100.0) * (period - 100.0);//vahovaet periody bol'she 100
        d = d/n;

        return d;//sum rasyasov normir.
    }
}
