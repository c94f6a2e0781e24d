package com.dalnevel.algorithm;

import java.util.List;

public class StdMath {
    /**
     * Shared static state, so concurrent timers overwrite each other.
     */
    public static long mStartTime = 0;

    /**
     * set the process start time..
     */
    public static void setProcessStart(){
        mStartTime = System.currentTimeMillis();
    }

    /**
     * returned elapsed process time
     */
    public static long getProcessEnd() {
        long processTime = System.currentTimeMillis() - mStartTime;

        // Cleared after reading. A second call without setProcessStart returns the time since the
        // epoch.
        mStartTime = 0;

        return processTime;
    }

    /**
     * covert number to the double value
     *
     * @param num
     * @param <T>
     */
    public static <T extends Number> double NumberofDouble(T num) {
        return num.doubleValue();
    }

    /**
     * get the sum value of input array
     *
     * @param array
     * @param <T>
     * @return sum
     */
    public static <T extends Number> double getSum(T[] array) {
        double sum = 0;

        for (T value : array) {
            sum += NumberofDouble(value);
        }

        return sum;
    }

    public static <T extends Number> double getSum(List<T> array) {
        double sum = 0;

        for (T value : array) {
            sum += NumberofDouble(value);
        }

        return sum;
    }

    /**
     * get the mean value of input array
     *
     * @param array
     * @return mean
     */
    public static <T extends Number> double getMean(T[] array) {
        double sum = 0;

        for (T value : array) {
            sum += NumberofDouble(value);
        }

        // An empty array gives 0/0, which is NaN.
        return (sum / array.length);
    }

    public static <T extends Number> double getMean(List<T> array) {
        double sum = 0;

        for (T value : array) {
            sum += NumberofDouble(value);
        }

        return (sum / array.size());
    }

    /**
     * get the mean value of input array included in start and end position.
     *
     * @param array
     * @param sIdx
     * @param eIdx
     * @return mean
     */
    public static <T extends Number> double getMean(T[] array, int sIdx, int eIdx) {
        double sum = 0;

        // Both sIdx and eIdx are inclusive. For example, 2..5 averages four elements. If eIdx is
        // sIdx-1, the result is 0/0.
        for (int i = sIdx; i <= eIdx; i++) {
            sum += NumberofDouble(array[i]);
        }

        return (sum / (eIdx - sIdx + 1));
    }

    public static <T extends Number> double getMean(List<T> array, int sIdx, int eIdx) {
        // The sum is kept as float, so long lists lose precision compared with the array version.
        float sum = 0;

        for (int i = sIdx; i <= eIdx; i++) {
            sum += NumberofDouble(array.get(i));
        }

        return (sum / (eIdx - sIdx + 1));
    }

    /**
     * get the standard deviation value of input array.
     *
     * @param array
     * @return Std
     */
    public static <T extends Number> double getSTD(T[] array) {
        float innerSum = 0;
        // The mean is rounded to float before the deviations are taken.
        double mean = (float)getMean(array);
        double sd = 0;

        for (T value : array) {
            innerSum += Math.pow(NumberofDouble(value) - mean, 2.0);
        }

        // Divides by n rather than n-1, giving the population standard deviation.
        sd = Math.sqrt(innerSum / (float) (array.length));

        return sd;
    }

    public static <T extends Number> double getSTD(List<T> array) {
        double mean = getMean(array), innerSum = 0;
        double sd = 0;

        for (T value : array) {
            innerSum += Math.pow(NumberofDouble(value) - mean, 2.0);
        }

        sd = Math.sqrt(innerSum / (float) (array.size()));

        return sd;
    }

}
