package com.dalnevel.algorithm.stress;

/**
 * A named RGB color. The name is the key CalcMindColor.getColorMean takes.
 */
public class MindColor {
    private String mName;
    private int mRed;
    private int mGreen;
    private int mBlue;

    public MindColor( String name, int red, int green, int blue ) {
        this.mName = name;
        this.mRed = red;
        this.mGreen = green;
        this.mBlue = blue;
    }

    public String getName() { return mName; }

    public int getRed() { return mRed; }

    public int getGreen() { return mGreen; }

    public int getBlue() { return mBlue; }
}
