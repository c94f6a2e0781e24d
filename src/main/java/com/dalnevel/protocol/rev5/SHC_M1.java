package com.dalnevel.protocol.rev5;

/**
 * M1 protocol, revision 5: builders for the 10-byte command frames and the data classes that the
 * parsers fill from the device's replies.
 */
public class SHC_M1 {

	public static final int PACKET_LENGTH = 10;

	public static class Axes {
		public int x = 0;
		public int y = 0;
		public int z = 0;
	}

	public static class EcgChannels {
		public int ch0 = 0;
		public int ch1 = 0;
		public int ch2 = 0;
	}

	public static class RawData {
		public EcgChannels Ecg = new EcgChannels();
		public Axes Acc = new Axes();
		public int[] bodySample = new int[5];
	}

	public static class DaqHeader {
		public int Hr = 0;
		public int Stress = 0;
	}

	public static class AccInformation {
		public byte threshold = 0;
	}

	/**
	 * packetType is the reply code of the frame last parsed: 203 raw data, 204 DAQ header, 206
	 * acc information.
	 */
	public static class SHC_Data {
		public int packetType = 0;
		public RawData rawData = new RawData();
		public DaqHeader daqHeader = new DaqHeader();
		public AccInformation accInfo = new AccInformation();
	}

	/**
	 * Byte 0 is the command code and the arguments follow in order; the rest stays 0.
	 */
	private static byte[] frame(int code, int... args) {
		byte[] packet = new byte[PACKET_LENGTH];
		packet[0] = (byte) code;
		for (int i = 0; i < args.length; i++) {
			packet[i + 1] = (byte) args[i];
		}
		return packet;
	}

	public static byte[] setupAccelerometer(byte code, byte fq, byte x) {
		return frame(code, fq, x, 0);
	}

	public static byte[] setupAccelerometer(byte code, byte fq, byte x, byte range) {
		return frame(code, fq, x, range);
	}

	public static byte[] setDataAcquisition(byte mode) {
		return frame(0xC2, mode);
	}

	public static byte[] stopDevice() {
		return frame(0xC3);
	}

	public static byte[] setupDevice(byte sr, byte rt) {
		return frame(0xC4, sr, rt);
	}

	public static byte[] setupUser(int gender, int age, int weight, int height) {
		return frame(0xC5, gender, age, weight, height);
	}

	public static byte[] getDeviceInfomation() {
		return frame(0xC6);
	}

	public static byte[] getFirmwareInformation() {
		return frame(0xC7);
	}

	public static byte[] setupTime(int h, int m, int s) {
		return frame(0xC8, h, m, s);
	}

	public static byte[] setupDate(int yr, int month, int day, int weekday) {
		return frame(0xC9, yr % 100, month, day, weekday);
	}

	public static byte[] setCapture(byte mode) {
		return frame(0xCA, mode);
	}
}
