/*
 * Supplies the shared constants that ArrhythmiaProcess and HRVProcess inherit by extending this
 * class: buffer lengths, beat-type codes, durations counted in samples, and tachogram parameters.
 * Durations assume SAMPLE_RATE 200, so each MSxx value is xx milliseconds divided by MS_PER_SAMPLE
 * 5. The class holds no state, but some lengths are also hard-wired into subclass index code, so a
 * changed value can break them.
 */
package com.dalnevel.algorithm.pbm;

public class PBMDefinition
{
    /**
     * Sets the length of the two ring buffers in getVT and of the window passed to cal_sinusoidal;
     * at 200 samples per second this is one second of ECG.
     */
    public static final int ONE_SEC_BUFFER_LENGTH = 200;
    /**
     * pushStack shifts indices 4 down to 0 by hand and putRR resets indices 0 to 3, so this must
     * stay 5 unless both are rewritten.
     */
    public static final int RECENT_RR_BUFFER_LENGTH = 5;  //최근 시간 RR 개수 관리
    public static final int EDR_BUFFER_LENGTH = 30;
    public static final int EDR_MEDIAN_BUFFER_LENGTH = 5;
    public static final int ACC_NORM_BUFFER_LENGTH = 200;
    public static final int EDR_MODE_COUNT = 1;
    public static final int EDR_MODE_LOMB = 0;
    public static final double PI = 3.141592653589793D;
    public static final int HR_QUE_LENGTH = 8;
    public static final int BEAT_QUE_LENGTH = 10;
    public static final int STEP_QUE_LENGTH = 20;
    public static final int DERIV_LENGTH = 2;
    public static final int FILTER_DELAY = 47;
    public static final int DER_DELAY = 83;
    public static final int PRE_BLANK = 30;
    /**
     * Beat codes start at 1 because the count array is sized BEAT_TYPE_HB2+1 and
     * getNormalBeatRatio sums codes 1 to BEAT_TYPE_HB2; slot 0 is never counted, and HB2 must
     * remain the highest code.
     */
    public static final int BEAT_TYPE_NOR = 1;
    public static final int BEAT_TYPE_PVC = 2;
    public static final int BEAT_TYPE_FIB = 3;
    public static final int BEAT_TYPE_HB2 = 4;
    /**
     * 720000 samples is 3600 s × 200 samples per second; MINUTE is 60 × 200 = 12000.
     */
    public static final int HOUR1 = 720000;
    public static final int HOUR = 720000;
    public static final int MINUTE = 12000;
    public static final int MIN1 = 12000;
    public static final int LEAD_OFF = -1;

    //[[
    // Tacho 관련 파라메터
    public static final int HR_HISTOGRAM_CLASS_NUMBER = 17;		// number of class of HR histogram
    public static final int HR_HISTOGRAM_MIN_CLASS = 40;			// start class bin of HR histogram
    public static final int HR_HISTOGRAM_CLASS_INTERVAL = 10;		// HR bin range of HR histogram
    public static final int TACHO_AR_MODEL_ORDER = 6;		// AR model order (modeling order, not window order)
    public static final double TACHO_PSD_F_START = 0.0; //PSD 시작 주파수
    public static final double TACHO_PSD_F_END = 0.5; //PSD 끝 주파수
    public static final double TH = 0.3;		// tachogram baseline error
    public static final int TACHO_PSD_F_NUM = 61; //PSD 주파수 성분 개수
    /**
     * With 61 points from 0.0 to 0.5, the step is 0.5/60, about 0.00833.
     */
    public static final double TACHO_PSD_F_INT = (TACHO_PSD_F_END - TACHO_PSD_F_START)/(TACHO_PSD_F_NUM - 1); //psd
    public static final int TACHO_MEAN_N = 10;// 이동 평균용 average 횟수
    public static final int TACHO_K = 1;		
    public static final int TACHO_DT = 1; 		
    public static final int TACHO_DT_K = 1; 
    public static final int TACHO_HR_QUE_LENGTH = 10;
    public static final int TACHO_BEAT_QUE_LENGTH = 20;
    //]]
    public static final int MS10 = 2;
    public static final int MS20 = 4;
    public static final int MS25 = 5;
    public static final int MS30 = 6;
    public static final int MS40 = 8;
    
    public static final int MS50 = 10;
    public static final int MS80 = 16;
    public static final int MS95 = 19;
    public static final int MS100 = 20;
    public static final int MS125 = 25;
    public static final int MS195 = 39;
    public static final int MS200 = 40;
    public static final int MS250 = 50;
    public static final int MS300 = 60;
    public static final int MS360 = 72;
    public static final int MS450 = 90;
    public static final int MS1000 = 200; //1 sec(샘플 개수)
    /**
     * getSDANN and getSDNNIndex compare beat times directly against multiples of this value to cut
     * frames.
     */
    public static final int MS1500 = 300;
    public static final int MS150 = 30;
    public static final int MS160 = 32;
    public static final int MS175 = 35;
    public static final int MS220 = 44;
    public static final int MS2000 = 400;
    public static final int MS3000 = 600;
    public static final int MS4000 = 800;
    public static final int MS5000 = 1000;
    public static final int MAX_RESP_RATE = 20;
    public static final int MIN_RESP_RATE = 10;
    public static final int WINDOW_WIDTH = 16;
    public static final double MS_PER_SAMPLE = 5.0D;
    public static final int SAMPLE_RATE = 200;
    public static final int SEGMENT_TIME = 1000;
    /**
     * Equals MS50, which is 10 samples.
     */
    public static final int LPBUFFER_LGTH = MS50;
    public static final int HPBUFFER_LGTH = MS125;
    public static final int ECG_BUFFER_LENGTH = MS5000;

    public static final int PARAM_ID_TACHO_COUNT = 1;		// parameter ID (debug info region)
    public static final double CORWL_PI = 3.1416;
}
