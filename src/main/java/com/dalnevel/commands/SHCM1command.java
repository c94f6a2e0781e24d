/*
 * Builds device command packets through SHC_M1 and hands each one, with a caller-chosen mode int,
 * to a single registered WritableModule. Every start, stop, get and set method follows the same
 * path: it builds a byte array, then calls write, which forwards it only if regWritableModule has
 * set a module. The only state these methods share is that module reference. Some methods first
 * turn this class's ACC_RANGE and RT codes into protocol values before building the packet.
 */
package com.dalnevel.commands;

import com.dalnevel.protocol.rev5.SHC_M1;

public class SHCM1command {

    private static final String VERSION = "1.54d";
    private final String TAG = "Bluetooth command class";
    public static final int RETRY_MODE = 107;
    public static final int LEADOFF_MODE = 108;
    public static final int BLUETOOTH_REQ_ENABLE = 109;

    /**
     * Sensitivity codes accepted by both setAccelerometer overloads; each maps to the range value
     * 2, 4, 8 or 16 passed to SHC_M1.setupAccelerometer.
     */
    public static final int ACC_RANGE_2G = 400;
    public static final int ACC_RANGE_4G = 401;
    public static final int ACC_RANGE_8G = 402;
    public static final int ACC_RANGE_16G = 403;

    /**
     * Running-time codes accepted by setRunningTime, which maps them to the byte 0, 1, 2 or -1.
     */
    public static final int RT_20SEC = 300;
    public static final int RT_30SEC = 301;
    public static final int RT_60SEC = 302;
    public static final int RT_CONTINUE = 303;

    private boolean DEBUG = false;
    public static final int MESSAGE_DATACHANGED = 200;
    public static final int MESSAGE_HEADER_READ = 201;
    public static final int MESSAGE_ECG_READ = 202;
    public static final int MESSAGE_WRITE = 203;

    public static final int PACKET_LENGTH = 10;
    public static final String BTADDRESS = "BTADDRESS";
    public static final int STATE_CHANGED = 100;
    public static final int STATE_NONE = 101;
    public static final int STATE_CONNECTIONLOST = 102;
    public static final int STATE_CONNECTING = 103;
    public static final int STATE_CONNECTED = 104;
    public static final int STATE_CONNECTFAIL = 105;
    public static final int STATE_DISCONNECTED = 106;

    /**
     * The one destination for every command; it is null until regWritableModule is called, and a
     * later call replaces it.
     */
    private WritableModule mWritable = null;
    public interface WritableModule {
        public void writecommand(int mode, byte[] command);
    }

    public static String getVersion() {
        return VERSION;
    }

    public void regWritableModule(WritableModule m) {
        mWritable = m;
    }

    /**
     * Passes the mode and bytes on unchanged; with no module registered the command is silently
     * dropped.
     */
    public void write(int mode, byte[] command) {
        if (mWritable != null)
            mWritable.writecommand(mode, command);
    }

    /**
     * The start methods differ only in the byte code given to SHC_M1.setDataAcquisition; the mode
     * is not read here and only travels on to the registered module.
     */
    public void startAccuStepMode(int mode) {
        byte[] temp = SHC_M1.setDataAcquisition((byte) 0x07);
        write(mode, temp);

    }

    public void startRtStepMode(int mode) {
        byte[] temp = SHC_M1.setDataAcquisition((byte) 0x06);
        write(mode, temp);
    }

    public void startHrStressMode(int mode) {
        byte[] temp = SHC_M1.setDataAcquisition((byte) 0x01);
        write(mode, temp);
    }

    public void startHrECGMode(int mode) {
        byte[] temp = SHC_M1.setDataAcquisition((byte) 0x02);
        write(mode, temp);

    }

    public void startECGMode(int mode) {
        byte[] temp = SHC_M1.setDataAcquisition((byte) 0x00);
        write(mode, temp);


    }

    public void startACCMode(int mode) {
        byte[] temp = SHC_M1.setDataAcquisition((byte) 0x03);
        write(mode, temp);


    }

    public void startECGACCMode(int mode) {
        byte[] temp = SHC_M1.setDataAcquisition((byte) 0x04);
        write(mode, temp);

    }

    public void startALLMode(int mode) {
        byte[] temp = SHC_M1.setDataAcquisition((byte) 0x05);
        write(mode, temp);

    }

    public void startFatMassMode(int mode) {
        byte[] temp = SHC_M1.setDataAcquisition((byte) 0x09);
        write(mode, temp);
    }

    public void startWeightMode(int mode) {
        byte[] temp = SHC_M1.setDataAcquisition((byte) 0x08);
        write(mode, temp);
    }

    public void startDrinkSmokeMode(int mode) {
        byte[] temp = SHC_M1.setDataAcquisition((byte) 0x0A);
        write(mode, temp);


    }

    public void getDeviceInfo(int mode) {
        byte[] temp = SHC_M1.getDeviceInfomation();
        write(mode, temp);
    }

    public void stopDeviceMode(int mode) {
        byte[] temp = SHC_M1.stopDevice();
        write(mode, temp);
    }

    /**
     * Each int is narrowed to a byte, keeping only its low 8 bits: 200 becomes -56 and 300 becomes
     * 44, so values outside -128..127 reach the device changed; setDeviceCmd takes bytes directly.
     */
    public void setDeviceInfo(int mode, int samplingrate, int runningtime) {
        byte[] temp = SHC_M1.setupDevice((byte) samplingrate, (byte) runningtime);
        write(mode, temp);

    }

    public void setDeviceCmd(int mode, byte sr, byte rt) {
        byte[] temp = SHC_M1.setupDevice(sr, rt);
        write(mode, temp);
    }

    /**
     * Sends the fixed values 1, 30, 70 and 180 rather than anything from the caller.
     */
    public void setUserInfo(int mode) {
        byte[] temp = SHC_M1.setupUser(1, 30, 70, 180);
        write(mode, temp);
    }

    public void setInitAccelerometer(int mode) {
        byte[] temp = SHC_M1.setupAccelerometer((byte) 0xC0, (byte) 0x10, (byte) 0);
        write(mode, temp);
    }

    /**
     * Any sensitivity other than the four ACC_RANGE codes leaves range at its default of 2, as
     * with ACC_RANGE_2G: 402 gives 8, while 999 gives 2; the third byte is fixed at 0x10 here,
     * whereas the next overload takes it as fq.
     */
    public void setAccelerometer(int mode, int sensitivity) {
        byte range = 2;
        switch (sensitivity) {
            case ACC_RANGE_2G:
                range = 2;
                break;
            case ACC_RANGE_4G:
                range = 4;
                break;
            case ACC_RANGE_8G:
                range = 8;
                break;
            case ACC_RANGE_16G:
                range = 16;
                break;
        }
        byte[] temp = SHC_M1.setupAccelerometer((byte) 0xC1, (byte) 0x10, (byte) 0, range);
        write(mode, temp);
    }

    public void setAccelerometer(int mode, int sensitivity, byte fq) {
        byte range = 2;
        switch (sensitivity) {
            case ACC_RANGE_2G:
                range = 2;
                break;
            case ACC_RANGE_4G:
                range = 4;
                break;
            case ACC_RANGE_8G:
                range = 8;
                break;
            case ACC_RANGE_16G:
                range = 16;
                break;
        }
        byte[] temp = SHC_M1.setupAccelerometer((byte) 0xC1, fq, (byte) 0, range);
        write(mode, temp);
    }

    /**
     * RT_20SEC and any unknown code both leave range at 0, and RT_CONTINUE gives -1, which is 0xFF
     * as a byte; the first setupDevice argument is fixed at 0, the slot that setDeviceInfo fills
     * with the sampling rate.
     */
    public void setRunningTime(int mode, int rt) {
        byte range = 0;

        switch (rt) {
            case RT_30SEC:
                range = 1;
                break;
            case RT_60SEC:
                range = 2;
                break;
            case RT_CONTINUE:
                range = -1;
                break;
        }

        byte[] temp = SHC_M1.setupDevice((byte) 0, range);
        write(mode, temp);
    }

    public void getFirmwareInformation(int mode) {
        byte[] temp = SHC_M1.getFirmwareInformation();
        write(mode, temp);
    }

    public void setTime(int mode, int h, int m, int s) {
        byte[] temp = SHC_M1.setupTime(h, m, s);
        write(mode, temp);

    }

    public void setDate(int mode, int yr, int month, int day, int weekday) {
        byte[] temp = SHC_M1.setupDate(yr, month, day, weekday);
        write(mode, temp);


    }

    /**
     * Uses SHC_M1.setCapture with the same codes, 0x07 and 0x09, that startAccuStepMode and
     * startFatMassMode give to setDataAcquisition.
     */
    public void startM1FAccuStepMode(int mode) {
        byte[] temp = SHC_M1.setCapture((byte) 0x07);
        write(mode, temp);
    }

    public void startM1FFatmass(int mode) {
        byte[] temp = SHC_M1.setCapture((byte) 0x09);
        write(mode, temp);
    }
}
