/*
 * Counts shakes in accelerometer samples. Each sample's axis sum is compared with the sum of the
 * last counted sample, and a difference above the threshold is counted. The 11th count reached
 * while fewer than 100 samples have passed since the last reset calls shake with that difference
 * and starts over.
 */
package com.dalnevel.hammerswing.bluetooth;

import com.dalnevel.protocol.rev5.SHC_M1;

public class CalcMovement 
{
	public final static int THRESHOLD_PUNCH = 40;
	public final static int THRESHOLD_POCKET = 30;
	public final static int THRESHOLD_SHAKE = 80;
	
	private final int MIN_DIRECTION_CHANGE = 11;
	private final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 100;
	
	private MovementCallback mCallback = null;
	private int mShakeThreshold = THRESHOLD_PUNCH;
	
	private int mDetectionCount = 0;
	private int mPreX = 0;
    private int mPreY = 0;
    private int mPreZ = 0;
    private int mCount = 0;
	
	public CalcMovement()
	{
		
	}
	
	public void registerMovementCallback(MovementCallback callback)
	{
		mCallback = callback;
	}
	
	public void reset()
	{
		mShakeThreshold = THRESHOLD_PUNCH;
		mCount = 0;
		mDetectionCount = 0;
		mPreX = 0;
        mPreY = 0;
        mPreZ = 0;
	}
	
	public void receiveData(SHC_M1.Axes data)
	{
		mCount += 1;
		// Sums are compared, not each axis: with previous values 0 after a reset, a sample
		// 50+30+20 gives 100, which counts under threshold 80.
		int totalMovement = Math.abs(data.x + data.y + data.z - mPreX - mPreY - mPreZ);
		if( totalMovement > mShakeThreshold )
		{			
			// A detection at sample 100 or later restarts counting instead of being counted; quiet
			// samples alone never reset mCount.
			if(mCount < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE)
			{
				mDetectionCount += 1;
				
				mPreX = data.x;
		        mPreY = data.y;
		        mPreZ = data.z;
		        
				if( mDetectionCount >= MIN_DIRECTION_CHANGE ) 
				{
					resetValues();
					
					if(mCallback != null)
						mCallback.shake(totalMovement);
				}
			}
			else 
			{	
				resetValues();
			}
		}
	}
	
	private void resetValues()
	{
		mCount = 0;
		mDetectionCount = 0;
		mPreX = 0;  
		mPreY = 0; 
		mPreZ = 0; 
	}
	
	public void setThresholdIsHand(int mode)
	{
		mShakeThreshold = mode;
	}
}
