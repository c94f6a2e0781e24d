/*
 * Decodes a device byte stream of ten-byte packets into shared SHC data. checkPacket copies each
 * packet into the inherited tempPkt buffer. While not started, it only looks for a control packet
 * of ten identical bytes: S_ACK sets isStarted and E_ACK clears it. Once started, every packet is
 * handed to processRawDataPacket, which splits it into byte pairs and decodes each pair with
 * getU6Value using the per-instance security code.
 */
package com.dalnevel.protocol.rev5;

import java.util.Arrays;

public class U6ProtocolParser extends DataAnalysis {
	/** Debugging */
	private final static boolean DEBUG = false;
	private final static String TAG = "U6ProtocolParser.class";
	
	private final static int PKT_LENGTH = 10;
	
	// Control signal
    private final static byte S_ACK = (byte)0x81;
    private final static byte E_ACK = (byte)0x82;

	// XOR tables selected by the security code (placeholder values)
	private final static byte[] HIGH_SECURITY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	private final static byte[] LOW_SECURITY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; 
	
	private final static byte ECG_LEAD_I = 0x00;
	private final static byte ECG_LEAD_III = 0x01;
	private final static byte ACC_X = 0x02;
	private final static byte ACC_Y = 0x03;
	private final static byte ACC_Z = 0x04;
	
	/**
	 * Set once by the constructor and used as an index into both eight-entry XOR tables.
	 */
	private byte secuirtyCode = (byte)0x00;
	private boolean isStarted = false;
	
	public U6ProtocolParser () {
		setSecurityCode();
		isStarted = false;
	}
	
	@Override
	public boolean checkPacket(byte[] buffer, int length) {
		boolean bRtn = false;
		System.arraycopy(buffer, 0, tempPkt, tempPktPos, Math.min(buffer.length, PKT_LENGTH));
		tempPktPos += length;
		if ( isStarted ) {
			g_SHCData = processRawDataPacket(tempPkt, length, g_SHCData);
			Arrays.fill(tempPkt, (byte) 0x00);	// Clear buffer	
			tempPktPos = 0;
			bRtn = true;
		} else {
			 // A control packet needs an unbroken run of ten equal bytes from index 0; any other
			 // byte ends the count early, so the packet is dropped and false is returned.
			 if (tempPkt[0] == S_ACK) {
				 int count = 1;
				 for(int i = 1; i < length && i < tempPkt.length; i++) {
					 if(tempPkt[i] == S_ACK)
						 count++;
					 else
						 break;
				 }
				 if(count == PKT_LENGTH) {
					 isStarted = true;
					 bRtn = true;
				 }
			} else if (tempPkt[0] == E_ACK) {
				 int count = 1;
				 for(int i = 1; i < length && i < tempPkt.length; i++) {
					 if(tempPkt[i] == E_ACK)
						 count++;
					 else
						 break;
				 }
				 if(count == PKT_LENGTH) {
					 isStarted = false;
					 bRtn = true;
				 }
			}
			Arrays.fill(tempPkt, (byte) 0x00);	// Clear buffer
			tempPktPos = 0;
		}
		return bRtn;
	}
	
	private DataAnalysis.Element getU6Value(byte HB, byte LB) {
		DataAnalysis.Element ele = new DataAnalysis.Element();
		// A pair is decoded only if the raw high byte has bit 7 clear and bit 3 set, and the low
		// byte has bit 7 set; otherwise a default Element is returned.
		if((HB & 0x80) == 0x00) {
			if((HB & 0x08) == 0x08) {
				if((LB & 0x80) == 0x80) {
					byte pktHeader = (byte) (HB ^ HIGH_SECURITY[getSecurityCode()]);
					// Gives a 10-bit value; e.g. unmasked header 0x1A and low byte 0x85 give
					// (2<<7)+5 = 261 on channel 1.
					ele.value = ((pktHeader & 0x07) << 7) + ((byte)(LB ^ LOW_SECURITY[getSecurityCode()]) & 0x7f);
					ele.channel = (pktHeader & 0x70) >> 4;
				}
			}
		}
		return ele;
	}

	@Override
	public SHC_M1.SHC_Data processHeaderPacket(byte[] buffer,
			int bufferLength, SHC_M1.SHC_Data refData) {
		// 0x00CC : Signals to implement the type of the daq header packet
		SHC_M1.SHC_Data data = refData;
		data.packetType = DAQ_HEADER;
		
		// Reads fixed offsets 6 to 9, so the buffer must hold at least ten bytes.
		data.daqHeader.Hr = getHeartRate(buffer[6], buffer[7]);
		data.daqHeader.Stress = getStress(buffer[8], buffer[9]);
		return data;
	}

	@Override
	public SHC_M1.SHC_Data processRawDataPacket(byte[] buffer,
			int bufferLength, SHC_M1.SHC_Data refData) {
		// 0x00CB : Signals to implement the type of the raw data packet
		SHC_M1.SHC_Data data = refData;
		data.packetType = RAW_DATA;
		
		Element ele;
		// Stops before an unpaired trailing byte; channels above ACC_Z match no case and are
		// skipped.
		for(int i=0;i + 1 < bufferLength && i + 1 < buffer.length ;i+=2) {
			ele = getU6Value(buffer[i], buffer[i+1]);
			switch(ele.channel) {
			case ECG_LEAD_I:
				data.rawData.Ecg.ch2 = ele.value;
				break;
			case ECG_LEAD_III:
				data.rawData.Ecg.ch1 = ele.value;
				break;
			case ACC_X:
				data.rawData.Acc.x = ele.value;
				break;
			case ACC_Y:
				data.rawData.Acc.y = ele.value;
				break;
			case ACC_Z:
				data.rawData.Acc.z = ele.value;
				break;
			}
		}
		// ch0 is derived as the sum of the two decoded ECG leads.
		data.rawData.Ecg.ch0 = data.rawData.Ecg.ch1 + data.rawData.Ecg.ch2;
		return data;
	}

	private void setSecurityCode() {
		long time = System.currentTimeMillis();
		// The millisecond clock is non-negative, so the remainder is always 0 to 7.
		this.secuirtyCode = (byte) (time%8);
	}
	
	public byte getSecurityCode () {
		return secuirtyCode;
	}
	
}
