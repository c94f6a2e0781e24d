/*
 * Converts float, int and short values, and short arrays, to and from little-endian byte arrays
 * through java.nio.ByteBuffer; each decoder reads only the leading bytes of its input.
 */
package com.dalnevel.algorithm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class ByteConverter {
    public static byte[] FloatToByteArray(float f_value) {
        ByteBuffer byteBuffer;

        byteBuffer = ByteBuffer.allocate(Float.SIZE/8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putFloat(f_value);

        return byteBuffer.array();
    }

    public static float ByteArrayToFloat(byte[] byte_values) {
        byte[] tempByte;

        tempByte = new byte[Float.SIZE/8];
        // Only bytes 0..3 are copied, so extra bytes are ignored and an input shorter than four
        // bytes makes System.arraycopy throw.
        System.arraycopy(byte_values, 0, tempByte, 0, Float.SIZE/8);

        return ByteBuffer.wrap(tempByte).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public static byte[] IntToByteArray(int int_value) {
        ByteBuffer byteBuffer;

        byteBuffer = ByteBuffer.allocate(Integer.SIZE/8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Low byte first: IntToByteArray(1) gives {1, 0, 0, 0}, and ByteArrayToInt reads it back
        // with the same order.
        byteBuffer.putInt(int_value);

        return byteBuffer.array();
    }

    public static int ByteArrayToInt(byte[] byte_values) {
        byte[] tempByte;

        tempByte = new byte[Integer.SIZE/8];
        System.arraycopy(byte_values, 0, tempByte, 0, Integer.SIZE/8);

        return ByteBuffer.wrap(tempByte).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static byte[] ShortToByteArray(short short_value) {
        ByteBuffer byteBuffer;

        byteBuffer = ByteBuffer.allocate(Short.SIZE/8);
        byteBuffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(short_value);

        return byteBuffer.array();
    }

    public static int ByteArrayToShort(byte[] byte_values) {
        byte[] tempByte;

        tempByte = new byte[Short.SIZE/8];
        System.arraycopy(byte_values, 0, tempByte, 0, Short.SIZE/8);

        // The short is sign-extended into the int result, so {0xFF, 0xFF} yields -1.
        return ByteBuffer.wrap(tempByte).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    public static int ByteArrayToUShort(byte[] byte_values) {
        byte[] tempByte;

        tempByte = new byte[Short.SIZE/8];
        System.arraycopy(byte_values, 0, tempByte, 0, Short.SIZE/8);

        // Masking removes the sign extension: {0xFF, 0xFF} reads as short -1 and becomes 65535, so
        // results range 0..65535.
        return 0x0000FFFF & ByteBuffer.wrap(tempByte).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    public static byte[] ShortArrayToByteArray( short[] pd ) {
        ByteBuffer byteBuffer;

        byteBuffer = ByteBuffer.allocate(pd.length * 2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The order must be set before this call because the view takes the byte buffer's order
        // when it is created; writes through the view fill byteBuffer's backing array, which is
        // returned.
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
        shortBuffer.put(pd);

        return byteBuffer.array();
    }


}
