/*
 * Routes each incoming chunk to header parsing when it starts with 0x33 0x55 0x77, and to raw
 * sample parsing otherwise, writing the result into the shared g_SHCData. checkPacket stages the
 * bytes in the inherited tempPkt and clears it after every call, so nothing carries over between
 * calls.
 */
package com.dalnevel.protocol.rev5;

import java.util.Arrays;

public class U7ProtocolParser extends DataAnalysis {
    private final static String TAG = "U7ProtocolParser.class";
    private final static boolean DEBUG = false;

    @Override
    public boolean checkPacket(byte[] buffer, int length) {
        boolean bRtn = false;
        // Copy to temporary buffer
        int copyLength = Math.max(0, Math.min(PACKET_LENGTH, Math.min(buffer.length, tempPkt.length - tempPktPos))); // DAQH size
        System.arraycopy(buffer, 0, tempPkt, tempPktPos, copyLength);

        // The marker is tested on the caller's buffer, not on tempPkt, and both branches return
        // true.
        if (buffer.length >= 3 && buffer[0] == 0x33 && buffer[1] == 0x55 && buffer[2] == 0x77) {
            g_SHCData = processHeaderPacket(tempPkt, length, g_SHCData);
            Arrays.fill(tempPkt, (byte) 0);
            bRtn = true;
        } else {
            g_SHCData = processRawDataPacket(tempPkt, length, g_SHCData);
            Arrays.fill(tempPkt, (byte) 0);
            bRtn = true;
        }

        return bRtn;
    }

    @Override
    public SHC_Data processHeaderPacket(byte[] buffer, int bufferLength, SHC_Data refData) {
        SHC_Data data = refData;

        data.packetType = DAQ_HEADER;
        // Bytes 6-7 and 8-9 of the staged header feed heart rate and stress.
        data.daqHeader.Hr = getHeartRate(buffer[6], buffer[7]);
        data.daqHeader.Stress = getStress(buffer[8], buffer[9]);
        return data;
    }

    @Override
    public SHC_Data processRawDataPacket(byte[] buffer, int bufferLength, SHC_Data refData) {
        SHC_Data data = refData;

        data.packetType= RAW_DATA;
        int nCnt = 0;
        // Stops at whichever comes first: the caller's length, the end of the array, or a full
        // bodySample.
        for(int i = 0; i + 1 < bufferLength && i + 1 < buffer.length && nCnt < data.rawData.bodySample.length; i += 2) {
            data.rawData.bodySample[nCnt++] = getRawData(buffer[i], buffer[i + 1]).value;
        }

        return data;
    }
}
