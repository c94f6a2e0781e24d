/*
 * A test that calls each command builder once for device id 7 through a registered WritableModule.
 * The module records the mode and frame of each write. The recorded frames must match the expected
 * table, one 10-byte frame per call in call order, and each mode must be 7.
 */
package com.dalnevel.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The builders' frames as m1-protocol.md lays them out, as a WritableModule receives them. */
public class SHCM1commandTest {

	/**
	 * Pads to 10 bytes with zeros, so any byte a row leaves out is expected to be 0.
	 */
	private static byte[] frame(int... bytes) {
		byte[] frame = new byte[10];
		for (int i = 0; i < bytes.length; i++) {
			frame[i] = (byte) bytes[i];
		}
		return frame;
	}

	@Test
	public void buildersPutTheirFramesOnTheWire() {
		final List<byte[]> wire = new ArrayList<byte[]>();
		final List<Integer> modes = new ArrayList<Integer>();
		SHCM1command command = new SHCM1command();
		// The module stands in for the transport: each builder hands it the id as mode, and the
		// frame it would send.
		command.regWritableModule(new SHCM1command.WritableModule() {
			@Override
			public void writecommand(int mode, byte[] frame) {
				modes.add(mode);
				wire.add(frame);
			}
		});

		command.setInitAccelerometer(7);
		// In the expected table, the two-argument form puts 0x10 in byte 1. The range constants
		// give 4 and 8 in byte 3, and the unknown range 999 gives 2.
		command.setAccelerometer(7, SHCM1command.ACC_RANGE_4G);
		command.setAccelerometer(7, SHCM1command.ACC_RANGE_8G, (byte) 0x1E);
		command.setAccelerometer(7, 999, (byte) 0x1E);
		command.startACCMode(7);
		command.startECGMode(7);
		command.stopDeviceMode(7);
		command.setDeviceCmd(7, (byte) 5, (byte) 1);
		command.setDeviceInfo(7, 5, 1);
		// Traced from the table: RT_60SEC gives bytes 0, 2; RT_CONTINUE gives 0, 0xFF; and 305
		// gives 0, 0.
		command.setRunningTime(7, SHCM1command.RT_60SEC);
		command.setRunningTime(7, SHCM1command.RT_CONTINUE);
		command.setRunningTime(7, 305);
		// setUserInfo takes only the id, yet its frame carries the fixed bytes 1, 30, 70, 180.
		command.setUserInfo(7);
		command.getDeviceInfo(7);
		command.getFirmwareInformation(7);
		command.setTime(7, 12, 34, 56);
		// The year goes on the wire as 16, a single byte, and the other arguments are copied as
		// given.
		command.setDate(7, 2016, 1, 2, 6);
		command.startM1FAccuStepMode(7);

		byte[][] expected = {
			frame(0xC0, 0x10),
			frame(0xC1, 0x10, 0, 4),
			frame(0xC1, 0x1E, 0, 8),
			frame(0xC1, 0x1E, 0, 2),
			frame(0xC2, 0x03),
			frame(0xC2, 0x00),
			frame(0xC3),
			frame(0xC4, 5, 1),
			frame(0xC4, 5, 1),
			frame(0xC4, 0, 2),
			frame(0xC4, 0, 0xFF),
			frame(0xC4, 0, 0),
			frame(0xC5, 1, 30, 70, 180),
			frame(0xC6),
			frame(0xC7),
			frame(0xC8, 12, 34, 56),
			frame(0xC9, 16, 1, 2, 6),
			frame(0xCA, 0x07),
		};
		assertEquals(expected.length, wire.size());
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals("frame " + i, expected[i], wire.get(i));
			assertEquals(7, (int) modes.get(i));
		}
	}
}
