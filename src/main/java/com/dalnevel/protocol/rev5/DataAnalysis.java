package com.dalnevel.protocol.rev5;

/**
 * Parses the M1's 10-byte reply frames into g_SHCData. The model parsers extend it and override
 * checkPacket for their own streams.
 */
public class DataAnalysis extends SHC_M1 {

	public static final int RAW_DATA = 0xCB;
	public static final int DAQ_HEADER = 0xCC;
	public static final int ACC_INFORMATION = 0xCE;

	protected byte[] tempPkt = new byte[PACKET_LENGTH];
	protected int tempPktPos = 0;
	protected SHC_Data g_SHCData = new SHC_Data();

	/**
	 * One decoded sample. channel stays -1 when the byte pair is not a valid sample.
	 */
	public static class Element {
		public int channel = -1;
		public int value = 0;
	}

	/**
	 * Returns true when buffer holds a known reply; anything else leaves g_SHCData unchanged.
	 */
	public boolean checkPacket(byte[] buffer, int length) {
		switch (buffer[0] & 0xFF) {
			case RAW_DATA:
				g_SHCData = processRawDataPacket(buffer, length, g_SHCData);
				return true;
			case DAQ_HEADER:
				g_SHCData = processHeaderPacket(buffer, length, g_SHCData);
				return true;
			case ACC_INFORMATION:
				g_SHCData.packetType = ACC_INFORMATION;
				g_SHCData.accInfo.threshold = buffer[1];
				return true;
		}
		return false;
	}

	public SHC_Data processHeaderPacket(byte[] buffer, int bufferLength, SHC_Data refData) {
		refData.packetType = DAQ_HEADER;
		refData.daqHeader.Hr = getHeartRate(buffer[6], buffer[7]);
		refData.daqHeader.Stress = getStress(buffer[8], buffer[9]);
		return refData;
	}

	/**
	 * Bytes 1-8 hold four samples: channel 0 is ECG, 1 to 3 the accelerometer axes.
	 */
	public SHC_Data processRawDataPacket(byte[] buffer, int bufferLength, SHC_Data refData) {
		refData.packetType = RAW_DATA;
		for (int i = 1; i + 1 < bufferLength && i + 1 < buffer.length; i += 2) {
			Element ele = getRawData(buffer[i], buffer[i + 1]);
			switch (ele.channel) {
				case 0:
					refData.rawData.Ecg.ch0 = ele.value;
					break;
				case 1:
					refData.rawData.Acc.x = ele.value;
					break;
				case 2:
					refData.rawData.Acc.y = ele.value;
					break;
				case 3:
					refData.rawData.Acc.z = ele.value;
					break;
			}
		}
		return refData;
	}

	/**
	 * A sample needs high bit 7 clear, high bit 3 set and low bit 7 set. The channel is high bits
	 * 4-6 and the value high bits 0-2 above low bits 0-6, so 0..1023.
	 */
	public Element getRawData(byte high, byte low) {
		Element ele = new Element();
		if ((high & 0x80) == 0 && (high & 0x08) == 0x08 && (low & 0x80) == 0x80) {
			ele.channel = (high & 0x70) >> 4;
			ele.value = ((high & 0x07) << 7) + (low & 0x7f);
		}
		return ele;
	}

	public int getHeartRate(byte high, byte low) {
		return ((high & 0xFF) << 8) | (low & 0xFF);
	}

	public int getStress(byte high, byte low) {
		return ((high & 0xFF) << 8) | (low & 0xFF);
	}

	public SHC_Data getSHCData() {
		return g_SHCData;
	}
}
