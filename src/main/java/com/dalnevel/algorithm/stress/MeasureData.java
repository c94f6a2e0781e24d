package com.dalnevel.algorithm.stress;

/**
 * Holds one measurement: heart rate, stress and mind color.
 */
public class MeasureData {
    private int mHeartRate = 0;
    private float mStress = 0f;
    private MindColor mMindColor = null;

    /**
     * Instantiates a new measure data.
     *
     * @param heartRate the heartrate
     * @param stress the stress
     * @param mindColor the mind color
     */
    public MeasureData( int heartRate, float stress, MindColor mindColor ) {
        // Values are stored as given, with no range checks. There are no setters, so the object
        // never changes after construction. mindColor may be null.
        this.mHeartRate = heartRate;
        this.mStress = stress;
        this.mMindColor = mindColor;
    }

    /**
     * Gets the heartrate.
     *
     * @return the heartrate
     */
    public int getHeartrate() { return mHeartRate; }

    /**
     * Gets the stress.
     *
     * @return the stress
     */
    public float getStress() { return mStress; }

    /**
     * Gets the mind color.
     *
     * @return the mind color
     */
    public MindColor getMindColor() { return mMindColor; }
}
