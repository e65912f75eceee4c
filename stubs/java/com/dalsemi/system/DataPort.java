/*
 * Stand-in for the board platform's com.dalsemi.system.DataPort: a memory-mapped port of the
 * board. No such bus here: it keeps what is written.
 */
package com.dalsemi.system;

public class DataPort {
    private final int address;
    private byte stretchCycles;
    private boolean fifoMode;
    private int value;

    public DataPort(int address) { this.address = address; }

    public void setStretchCycles(byte cycles) { stretchCycles = cycles; }

    public void setFIFOMode(boolean on) { fifoMode = on; }

    public void write(int value) { this.value = value; }
}
