/*
 * Stand-in for the board platform's com.dalsemi.system.ArrayUtils: big-endian numbers in byte arrays.
 */
package com.dalsemi.system;

public class ArrayUtils {
    public static int getInt(byte[] b, int offs) {
        return (int) get(b, offs, 4);
    }

    public static long getLong(byte[] b, int offs) {
        return get(b, offs, 8);
    }

    public static void setShort(byte[] b, int offs, short v) { set(b, offs, v, 2); }

    public static void setInt(byte[] b, int offs, int v) { set(b, offs, v, 4); }

    public static void setLong(byte[] b, int offs, long v) { set(b, offs, v, 8); }

    private static long get(byte[] b, int offs, int n) {
        long v = 0;
        for (int i = 0; i < n; i++)
            v = (v << 8) | (b[offs + i] & 0xFF);
        return v;
    }

    private static void set(byte[] b, int offs, long v, int n) {
        for (int i = n - 1; i >= 0; i--, v >>= 8)
            b[offs + i] = (byte) v;
    }
}
