/*
 * Stand-in for the Java Communications API's javax.comm.SerialPortEvent. The stand-in's ports
 * deliver the board driver's event codes (1 data available, 2 output empty, 4 CTS, 8 DSR, 16 RI,
 * 32 CD, 64 overrun, 128 parity, 256 framing, 512 break), which the programs switch on.
 */
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
    public static final int DATA_AVAILABLE = 1;
    public static final int OUTPUT_BUFFER_EMPTY = 2;
    public static final int CTS = 3;
    public static final int DSR = 4;
    public static final int RI = 5;
    public static final int CD = 6;
    public static final int OE = 7;
    public static final int PE = 8;
    public static final int FE = 9;
    public static final int BI = 10;

    private final int eventType;
    private final boolean oldValue, newValue;

    public SerialPortEvent(SerialPort src, int eventType, boolean oldValue, boolean newValue) {
        super(src);
        this.eventType = eventType;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getEventType() { return eventType; }

    public boolean getNewValue() { return newValue; }

    public boolean getOldValue() { return oldValue; }
}
