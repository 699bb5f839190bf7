package com.valtanix.behringer.helpers;

public class ByteHelpers {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Keeps the low 8 bits, so -66 stays -66 and 200 becomes the byte 0xC8.
     */
    public static byte IntToSignedByte(int value) {
        return (byte) (value & 0xFF);
    }

    /**
     * Upper-case hex with no separators, for example {0x0F, 0xA0} gives "0FA0".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hexChars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
            hexChars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0xF];
        }
        return new String(hexChars);
    }
}
