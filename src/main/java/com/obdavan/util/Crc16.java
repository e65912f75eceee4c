package com.obdavan.util;

/**
 * The CRC-16 of Modbus RTU frames.
 */
public class Crc16 {
    /**
     * CRC over buf[0..len-1]: reflected polynomial 0xA001, start 0xFFFF, no final xor.
     * The low byte goes first on the line.
     */
    public static short calc(byte[] buf, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= buf[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return (short) crc;
    }
}
