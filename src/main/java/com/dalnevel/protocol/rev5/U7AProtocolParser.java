/*
 * Parses a device stream of eight-byte packets. A run of eight S_ACK bytes in one call switches
 * the parser into streaming, and eight E_ACK bytes while idle keep it idle. Once it is streaming,
 * each call's bytes are decoded as four two-byte samples into the shared g_SHCData. checkPacket
 * stages input in the inherited tempPkt and hands streaming packets to processRawDataPacket. That
 * method uses getU7AValue to unmask each pair with table entries picked by the security code
 * chosen at construction.
 */
package com.dalnevel.protocol.rev5;

import java.util.Arrays;

public class U7AProtocolParser extends DataAnalysis {
    private final static String TAG = "U7AprotocolParser.class";
    private final static boolean DEBUG = false;
    private final static int PKT_LENGTH = 8;

    private final static byte E_ACK = (byte)0x82;
    private final static byte S_ACK = (byte)0x81;
    private final static byte ECG_LEAD_I = 0;
    private final static byte ACC_X = 1;
    private final static byte ACC_Y = 2;
    private final static byte ACC_Z = 3;
    private final static byte[] HIGH_SECURITY = {
            (byte)0x01, (byte)0x12, (byte)0x33, (byte)0x42,
            (byte)0x56, (byte)0x60, (byte)0x74, (byte)0x27,
    };

    private final static byte[] LOW_SECURITY = {
            (byte)0x70, (byte)0x63, (byte)0x5f, (byte)0x41,
            (byte)0x3c, (byte)0x2d, (byte)0x14, (byte)0x0a,
    };

    /**
     * Index 0..7 into both XOR tables, set once in the constructor and used by every decode.
     */
    private byte secuirtyCode = 0;
    private boolean isStarted = false;

    public U7AProtocolParser() {
        this.setSecurityCode();
        this.isStarted = false;
    }

    @Override
    public boolean checkPacket(byte[] buffer, int length) {
        boolean bRtn = false;

        // Clamps the copy to the caller's length, the source array and the room left in tempPkt,
        // with a floor of zero, so arraycopy gets a valid count.
        int copyLength = Math.max(0, Math.min(length, Math.min(buffer.length, tempPkt.length - tempPktPos)));
        System.arraycopy(buffer, 0, tempPkt, tempPktPos, copyLength);
        tempPktPos += copyLength;

        if(isStarted) {
            // Decodes a full PKT_LENGTH window even if fewer bytes arrived; the zeroed leftovers
            // fail the marker-bit checks in getU7AValue.
            g_SHCData = processRawDataPacket(tempPkt, PKT_LENGTH, g_SHCData);
            bRtn = true;
            Arrays.fill(tempPkt, (byte)0);
            tempPktPos = 0;
        } else {
            if(tempPkt[0] == S_ACK) {
                int count = 1;
                // Counts the leading S_ACK run; tempPkt is cleared on every idle call, so all
                // eight must arrive in one call.
                for (int i = 1; i < tempPktPos; i++) {
                    if (tempPkt[i] == S_ACK) {
                        count++;
                    } else {
                        break;
                    }
                }

                if (count == PKT_LENGTH) {
                    isStarted = true;
                    bRtn = true;
                }
            } else if (tempPkt[0] == E_ACK) {
                int count = 1;
                for (int i = 1; i < tempPktPos; i++) {
                    if (tempPkt[i] == E_ACK) {
                        count++;
                    } else {
                        break;
                    }
                }

                if (count == PKT_LENGTH) {
                    isStarted = false;
                    bRtn = true;
                }
            }
            Arrays.fill(tempPkt, (byte)0);
            tempPktPos = 0;
        }
        return bRtn;
    }


    /**
     * Accepts a pair only when high has bit 7 clear and bit 3 set and low has bit 7 set. The XORed
     * high byte gives the value's top three bits (bits 0-2) and the channel (bits 4-6), and the
     * XORed low byte gives the lower seven bits, so value spans 0..1023. Example: decoded high
     * 0x15 with decoded low 0x03 gives (5<<7)+3 = 643 on channel 1.
     */
    private Element getU7AValue(byte high, byte low) {
        Element ele = new Element();
        if((high & (byte)0x80) == 0) {
            if((high & (byte)0x08) == (byte)0x08) {
                if((low & (byte)0x80) == (byte)0x80) {

                    byte decodedHigh = (byte)(high ^ HIGH_SECURITY[getSecurityCode()]);
                    ele.value = ((decodedHigh & 0x07) << 7) + ((low ^ LOW_SECURITY[getSecurityCode()]) & 0x7f);
                    ele.channel = (decodedHigh & 0x70) >> 4;
                }
            }
        }

        return ele;
    }
    @Override
    public SHC_Data processRawDataPacket(byte[] buffer, int bufferLength, SHC_Data refData) {
        SHC_Data data = refData;
        data.packetType  = RAW_DATA;

        // An odd trailing byte is ignored, a later pair overwrites an earlier one on the same
        // channel, and channels 4-7 are dropped.
        for(int i = 0; i + 1 < bufferLength && i + 1 < buffer.length; i += 2) {
            Element ele = getU7AValue(buffer[i], buffer[i + 1]);

            switch (ele.channel) {
                case ECG_LEAD_I: {
                    data.rawData.Ecg.ch0 = ele.value;
                    break;
                } case ACC_X: {
                    data.rawData.Acc.x = ele.value;
                    break;
                } case ACC_Y: {
                    data.rawData.Acc.y = ele.value;
                    break;
                } case ACC_Z: {
                    data.rawData.Acc.z = ele.value;
                    break;
                }
            }
        }

        return data;
    }
    private void setSecurityCode() {
        // A non-negative millisecond count modulo 8 is 0..7, a valid index into both tables.
        this.secuirtyCode = (byte)(System.currentTimeMillis() % 8);
    }

    public byte getSecurityCode() {
        return this.secuirtyCode;
    }
}
