/*
 * Turns a stream of integer samples into one of thirteen fixed colors plus text describing it.
 * Samples go through putSample or putSamples into a MindColorAlgorithm owned by this object, and
 * reset clears them. getMindColor reads that algorithm's current packed RGB value and returns the
 * nearest fixed color by Euclidean distance in RGB space. getColorMean then looks up the text by a
 * name string, matched exactly against the names used in the color list, so each listed name needs
 * a key in the meaning map for a lookup to succeed.
 */
package com.dalnevel.algorithm.stress;

import com.dalnevel.algorithm.MindColorAlgorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the measured samples to the nearest predefined mind color and its meaning.
 */
public class CalcMindColor {
    /**
     * Accumulates every sample passed in; getMindColor and reset both act on this one instance, so
     * a result depends on all samples since construction or the last reset.
     */
    private MindColorAlgorithm mColorAlgorithm = null;
    /**
     * Order matters: getMindColor keeps the later entry when two are equally near, so reordering
     * the list can change which color is returned.
     */
    private ArrayList<MindColor> mColorCollection = null;
    /**
     * Keyed by the same upper-case names as the color list; getColorMean only finds entries whose
     * key matches exactly.
     */
    private Map<String, ColorMean> mColorInfo = null;

    /**
     * Instantiates a new calc mind color.
     */
    public CalcMindColor() {
        // The algorithm is created before the two tables are built, and the two table builders do
        // not depend on each other.
        mColorAlgorithm = new MindColorAlgorithm();
        colorCollectionInit();
        defineColorInfo();
    }

    /**
     * Initializes the list of predefined mind colors.
     */
    private void colorCollectionInit() {
        mColorCollection = new ArrayList<MindColor>();

        mColorCollection.add( new MindColor( "RED", 255, 0, 0 ) );
        mColorCollection.add( new MindColor( "ORANGE", 255, 165, 0 ) );
        mColorCollection.add( new MindColor( "YELLOW", 255, 255, 0 ) );
        mColorCollection.add( new MindColor( "YELLOWISHGREEN", 173, 255, 47 ) );
        mColorCollection.add( new MindColor( "GREEN", 0, 255, 0 ) );
        mColorCollection.add( new MindColor( "BLUISHGREEN", 0, 100, 148 ) );
        mColorCollection.add( new MindColor( "BLUE", 0, 0, 255 ) );
        mColorCollection.add( new MindColor( "DEEPBLUE", 0, 0, 128 ) );
        mColorCollection.add( new MindColor( "VIOLET", 77, 0, 237 ) );
        mColorCollection.add( new MindColor( "PURPLE", 109, 27, 67 ) );
        mColorCollection.add( new MindColor( "WHITE", 255, 255, 255 ) );
        mColorCollection.add( new MindColor( "GRAY", 128, 128, 128 ) );
        mColorCollection.add( new MindColor( "BLACK", 0, 0, 0 ) );
    }

    /**
     * reset measure data.
     */
    public void reset() { mColorAlgorithm.resetValues(); }

    /**
     * put sample.
     *
     * @param sample the sample
     */
    public void putSample(int sample) { mColorAlgorithm.putSample( sample ); }

    /**
     * put samples.
     *
     * @param samples the samples
     */
    public void putSamples(int[] samples) {
        // A null array throws NullPointerException here, and an empty array adds nothing; samples
        // are fed in array order.
        for( int sample : samples ) {
            mColorAlgorithm.putSample( sample );
        }
    }

    /**
     * Gets the predefined color nearest to the RGB value calculated in real time.
     *
     * @return mind color
     */
    public MindColor getMindColor(){
        MindColor minColor = null;
        int mindColor = mColorAlgorithm.getMindColor();
        // Only bits 0-23 are read: blue from bits 0-7, green from 8-15, red from 16-23, and
        // anything above bit 23 is dropped. For example 0xFFA500 gives red 255, green 165, blue 0,
        // which matches ORANGE exactly at distance 0.
        int blue = ((mindColor >> 0) & 0xFF);
        int green = ((mindColor >> 8) & 0xFF);
        int red = ((mindColor >> 16) & 0xFF);

        double calcRed, calcGreen, calcBlue;
        double preSub = 0.0d;
        double sub = 0.0d;

        //실시간 계산된 컬러 값을 대상으로 미리 정의한 컬러목록과 모두 비교(유클리드 계산법으로)
        //하여 가장 유사한 rgb 컬러를 찾는다.
        int index;
        MindColor nowColor;

        for( index = 0; index < mColorCollection.size(); index++ ) {
            nowColor = mColorCollection.get( index );

            // The first entry has nothing to compare against, so its distance seeds preSub and it
            // becomes the provisional answer.
            if( index == 0 ) {
                //calculate how much difference
                calcRed = Math.pow( Math.abs( red - nowColor.getRed() ), 2 );
                calcGreen = Math.pow( Math.abs( green - nowColor.getGreen() ), 2 );
                calcBlue = Math.pow( Math.abs( blue - nowColor.getBlue() ), 2 );

                //handle root
                preSub = Math.sqrt( calcRed + calcGreen + calcBlue );
                minColor = nowColor;
            } else {
                calcRed = Math.pow( Math.abs( red - nowColor.getRed() ), 2 );
                calcGreen = Math.pow( Math.abs( green - nowColor.getGreen() ), 2 );
                calcBlue = Math.pow( Math.abs( blue - nowColor.getBlue() ), 2 );

                sub = Math.sqrt( calcRed + calcGreen + calcBlue );

                // Using <= lets a later entry win a tie. For measured RGB (0, 0, 64), DEEPBLUE and
                // BLACK are both 64 away, and BLACK, listed later, is returned.
                if( sub <= preSub ) {
                    minColor = nowColor;
                    preSub = sub;
                }
            }
        }

        // Null only if the list were empty; with the thirteen entries built in the constructor a
        // color is always returned.
        return minColor;
    }

    /**
     * Define each color-object mapping information.
     * Color information that has been defined in the constructor(Initialized)
     */
    private void defineColorInfo(){
        // Filled once by the constructor; nothing in this class adds or removes entries
        // afterwards.
        mColorInfo = new HashMap<String, ColorMean>();

        mColorInfo.put( "RED", new ColorMean( "\uc815\uc5f4,\uc6a9\uae30", "\uc2ec\uc2e0\uc774 \uac74\uac15\ud558\uba70 \ud65c\ub825\uc801\uc785\ub2c8\ub2e4." ) );
        mColorInfo.put( "ORANGE", new ColorMean( "\uc628\ud654,\uac74\uac15", "\ubaa9\ud45c\ub97c \ub2ec\uc131\ud558\ub824\ub294 \uc758\uc9c0\uac00 \uac15\ud569\ub2c8\ub2e4." ) );
        mColorInfo.put( "YELLOW", new ColorMean( "\uba85\ub791,\ud76c\ub9dd", "\uc801\uadf9\uc801\uc774\uace0 \uc5b4\uc6b8\ub9ac\uae38 \uc885\uc544\ud569\ub2c8\ub2e4." ) );
        mColorInfo.put( "YELLOWISHGREEN", new ColorMean( "\uccad\uc21c,\uad00\ub300\ud568", "\uce6d\ucc2c\ubc1b\uae30\ub97c \uc88b\uc544\ud569\ub2c8\ub2e4." ) );
        mColorInfo.put( "GREEN", new ColorMean( "\ud3c9\ud654,\uc2e0\ub150", "\ub2e4\ub978\uc0ac\ub78c \ub3d5\uae30\ub97c \uc8fc\uc800\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4." ) );
        mColorInfo.put( "BLUISHGREEN", new ColorMean( "\uc778\uc560,\uc774\uc131\uc801\uc784", "\uc77c\uc0c1\uc5d0\uc11c \ubc97\uc5b4\ub098\uace0\uc790 \ud558\ub294 \ub9c8\uc74c\uc774 \uc788\uc2b5\ub2c8\ub2e4." ) );
        mColorInfo.put( "BLUE", new ColorMean( "\ud3c9\uc815,\uc131\uc2e4\ud568", "\ubbff\uc74c\uc9c1\ud55c \uc0ac\ub78c\uc774 \ub418\uace0 \uc2f6\uc740 \uc758\uc9c0\uac00 \uac15\ud569\ub2c8\ub2e4." ) );
        mColorInfo.put( "DEEPBLUE", new ColorMean( "\uc2e0\uc911\ud568,\ub0c9\ucca0\ud568", "\ud604\uc7ac \uc5b4\ub824\uc6c0\uc744 \uadf9\ubcf5\ud558\uace0  \uc81c\uc790\ub9ac\ub97c \ucc3e\uace0 \uc2f6\uc5b4\ud569\ub2c8\ub2e4." ) );
        mColorInfo.put( "VIOLET", new ColorMean( "\uace0\uadc0\ud568,\uac10\uc218\uc131", "\uc2ec\uc2e0\uc774 \ud53c\ub85c\ud558\uc5ec \ud734\uc2dd\uc774 \ud544\uc694\ud569\ub2c8\ub2e4." ) );
        mColorInfo.put( "PURPLE", new ColorMean( "\uc0ac\ub791,\ud654\ub824\ud568", "\uc313\uc778 \uac10\uc815\ub4e4\uc744 \ud45c\ucd9c\ud558\uc5ec \uc704\ub85c\ubc1b\uace0 \uc2f6\uc5b4\ud569\ub2c8\ub2e4." ) );
        mColorInfo.put( "WHITE", new ColorMean( "\uc21c\uc218\ud568,\uc18c\ubc15\ud568", "\ud0c0\uc778\uc758 \uac10\uc815\uc744 \uce58\ub8cc\ud574\uc8fc\uace0 \uc2f6\uc5b4\ud569\ub2c8\ub2e4." ) );
        mColorInfo.put( "GRAY", new ColorMean( "\uc911\ub9bd\uc801\uc784,\uc218\uc218\ud568", "\ub298 \ub0a8\uc5d0\uac8c \ub3c4\uc6c0\uc744 \uc8fc\uace0 \uc2f6\uc5b4\ud569\ub2c8\ub2e4." ) );
        mColorInfo.put( "BLACK", new ColorMean( "\uc5c4\uc219\ud568,\ubb34\uac8c\uac10", "\ud0c0\uc778\uc5d0\uac8c \uad8c\uc704\uc788\ub294 \uc774\ubbf8\uc9c0\ub97c \uc8fc\uace0 \uc2f6\uc5b4\ud569\ub2c8\ub2e4." ) );
    }

    /**
     * Gets the color meaning.
     *
     * @param colorName the color name
     * @return the color mean
     */
    public ColorMean getColorMean(String colorName){
        // An unknown or null name yields a new ColorMean with empty strings rather than null. A
        // known name returns the stored instance itself, whose public fields a caller can change,
        // and that change shows in later lookups too.
        return mColorInfo.containsKey( colorName ) ?
                mColorInfo.get( colorName ) : new ColorMean( "", "" );
    }

    /**
     * Models the meaning of a color.
     */
    public class ColorMean{
        /** symbolic meaning. */
        public String symbol = "";

        /** psychological meaning. */
        public String means = "";

        /**
         *
         * @param mean class ColorMean
         */
        public ColorMean(ColorMean mean){
            // Copies the two string references; a null argument throws NullPointerException.
            this.symbol = mean.symbol;
            this.means = mean.means;
        }
        /**
         * Instantiates a new color mean.
         *
         * @param symbol the symbol
         * @param means the means
         */
        public ColorMean(String symbol, String means){
            this.symbol = symbol;
            this.means = means;
        }
    }
}
