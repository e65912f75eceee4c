package com.obdavan.util;

/**
 * Converts between bytes and their two ASCII hex digits, as the Modbus ASCII frames carry them.
 */
public class HexCode {
    private static final byte[] DIGITS = "0123456789ABCDEF".getBytes();

    /** The upper case hex digit of the high four bits of b. */
    public static byte hiNibbletoHex(byte b) {
        return DIGITS[(b >> 4) & 0x0F];
    }

    /** The upper case hex digit of the low four bits of b. */
    public static byte loNibbletoHex(byte b) {
        return DIGITS[b & 0x0F];
    }

    /**
     * The byte the two hex digits spell.
     * @exception NumberFormatException when either is not a hex digit
     */
    public static byte hexToByte(byte hi, byte lo) {
        return (byte) ((digit(hi) << 4) | digit(lo));
    }

    private static int digit(byte c) {
        int d = Character.digit((char) c, 16);
        if (d < 0)
            throw new NumberFormatException("Not a hex digit: " + (c & 0xFF));
        return d;
    }
}
