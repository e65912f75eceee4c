/*
 * Stand-in for the Java Communications API's javax.comm.SerialPort, doing the real I/O through
 * jSerialComm. One dispatcher thread delivers the events of all open ports, with the board
 * driver's event codes, each only while its notifyOn... is on.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SerialPort extends CommPort {
    public static final int DATABITS_5 = 5;
    public static final int DATABITS_6 = 6;
    public static final int DATABITS_7 = 7;
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;
    public static final int STOPBITS_1_5 = 3;
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;
    public static final int PARITY_MARK = 3;
    public static final int PARITY_SPACE = 4;
    public static final int FLOWCONTROL_NONE = 0;
    public static final int FLOWCONTROL_RTSCTS_IN = 1;
    public static final int FLOWCONTROL_RTSCTS_OUT = 2;
    public static final int FLOWCONTROL_XONXOFF_IN = 4;
    public static final int FLOWCONTROL_XONXOFF_OUT = 8;

    /** The board driver's event codes, one bit each. */
    static final int EV_DATA = 1, EV_OUTPUT_EMPTY = 2, EV_CTS = 4, EV_DSR = 8, EV_RI = 16, EV_CD = 32,
            EV_OE = 64, EV_PE = 128, EV_FE = 256, EV_BI = 512;

    private static final List<SerialPort> dispatched = new CopyOnWriteArrayList<SerialPort>();
    private static Thread dispatcher;

    final String appName;
    private final CommPortIdentifier id;
    private final com.fazecast.jSerialComm.SerialPort port;
    private final PortInputStream in = new PortInputStream();
    private final OutputStream out = new PortOutputStream();
    private volatile boolean open = true;
    private int flowControl = FLOWCONTROL_NONE;
    private volatile SerialPortEventListener listener;
    private volatile int notifyMask;
    /** A serialEvent of this port runs on the dispatcher thread; it waits in a read of the port. */
    private volatile boolean handling, handlerInRead;
    private int lastAvailable;
    private long lastReadCount;
    private boolean lastCTS, lastDSR, lastRI, lastCD, outputPending;

    SerialPort(CommPortIdentifier id, String name, String device, String appName) throws PortInUseException {
        this.id = id;
        this.name = name;
        this.appName = appName;
        port = com.fazecast.jSerialComm.SerialPort.getCommPort(device);
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_NONBLOCKING
                | com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
        if (!port.openPort()) {
            id.release(this);
            throw new PortInUseException(name + ": can't open " + device);
        }
        port.setComPortParameters(9600, 8, com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT,
                com.fazecast.jSerialComm.SerialPort.NO_PARITY);
    }

    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        int stop = stopBits == STOPBITS_1 ? com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT
                : stopBits == STOPBITS_2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
                : stopBits == STOPBITS_1_5 ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS : -1;
        if (baud <= 0 || dataBits < DATABITS_5 || dataBits > DATABITS_8 || stop < 0
                || parity < PARITY_NONE || parity > PARITY_SPACE
                || !port.setComPortParameters(baud, dataBits, stop, parity))
            throw new UnsupportedCommOperationException("Unsupported serial port parameters: " + baud + " "
                    + dataBits + " " + stopBits + " " + parity);
    }

    public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
        int flags = 0;
        if ((mode & FLOWCONTROL_RTSCTS_IN) != 0) flags |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
        if ((mode & FLOWCONTROL_RTSCTS_OUT) != 0) flags |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
        if ((mode & FLOWCONTROL_XONXOFF_IN) != 0) flags |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
        if ((mode & FLOWCONTROL_XONXOFF_OUT) != 0) flags |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
        if (!port.setFlowControl(flags))
            throw new UnsupportedCommOperationException("Unsupported flow control mode " + mode);
        flowControl = mode;
    }

    public int getFlowControlMode() { return flowControl; }

    public void setDTR(boolean on) { if (on) port.setDTR(); else port.clearDTR(); }

    public boolean isDTR() { return port.getDTR(); }

    public void setRTS(boolean on) { if (on) port.setRTS(); else port.clearRTS(); }

    public boolean isRTS() { return port.getRTS(); }

    public boolean isCTS() { return port.getCTS(); }

    public boolean isDSR() { return port.getDSR(); }

    public boolean isCD() { return port.getDCD(); }

    public boolean isRI() { return port.getRI(); }

    public InputStream getInputStream() throws IOException {
        if (!open) throw new IOException(name + " is closed");
        return in;
    }

    public OutputStream getOutputStream() throws IOException {
        if (!open) throw new IOException(name + " is closed");
        return out;
    }

    /**
     * Closes the port and frees it for the next open; closing again does nothing. Called from
     * another thread, it returns once a serialEvent of this port under way has returned.
     */
    public void close() {
        synchronized (this) {
            if (!open) return;
            open = false;
        }
        dispatched.remove(this);
        listener = null;
        port.closePort();
        synchronized (in) { in.notifyAll(); }
        id.release(this);
        awaitHandler();
    }

    public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
        synchronized (dispatched) {
            if (listener != null)
                throw new TooManyListenersException();
            listener = l;
            lastCTS = isCTS(); lastDSR = isDSR(); lastRI = isRI(); lastCD = isCD();
            lastAvailable = 0;
            dispatched.add(this);
            if (dispatcher == null) {
                dispatcher = new Thread("javax.comm events") {
                    public void run() { dispatch(); }
                };
                dispatcher.setDaemon(true);
                dispatcher.start();
            }
        }
    }

    /**
     * Called from another thread, returns once a serialEvent of this port under way has returned
     * or waits in a read of the port, which the port's close ends.
     */
    public void removeEventListener() {
        dispatched.remove(this);
        listener = null;
        awaitHandler();
    }

    private void awaitHandler() {
        while (handling && !(open && handlerInRead) && Thread.currentThread() != dispatcher) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void notifyOn(int event, boolean on) {
        if (on) notifyMask |= event; else notifyMask &= ~event;
    }

    public void notifyOnDataAvailable(boolean on) { notifyOn(EV_DATA, on); }

    public void notifyOnOutputEmpty(boolean on) { notifyOn(EV_OUTPUT_EMPTY, on); }

    public void notifyOnCTS(boolean on) { notifyOn(EV_CTS, on); }

    public void notifyOnDSR(boolean on) { notifyOn(EV_DSR, on); }

    public void notifyOnRingIndicator(boolean on) { notifyOn(EV_RI, on); }

    public void notifyOnCarrierDetect(boolean on) { notifyOn(EV_CD, on); }

    /**
     * poll never fires EV_OE, EV_PE, EV_FE or EV_BI, so these four switches only change notifyMask
     * and such errors reach no listener in this stub. javax.comm, unlike it, sends an event for
     * each overrun, parity error, framing error or break while its notify is on.
     */
    public void notifyOnOverrunError(boolean on) { notifyOn(EV_OE, on); }

    public void notifyOnParityError(boolean on) { notifyOn(EV_PE, on); }

    public void notifyOnFramingError(boolean on) { notifyOn(EV_FE, on); }

    public void notifyOnBreakInterrupt(boolean on) { notifyOn(EV_BI, on); }

    /** The dispatcher thread: polls every port with a listener and delivers its events. */
    private static void dispatch() {
        while (true) {
            for (SerialPort p : dispatched)
                p.poll();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void poll() {
        SerialPortEventListener l = listener;
        if (l == null || !open)
            return;
        try {
            boolean v;
            if ((v = isCTS()) != lastCTS) { lastCTS = v; fire(l, EV_CTS, !v, v); }
            if ((v = isDSR()) != lastDSR) { lastDSR = v; fire(l, EV_DSR, !v, v); }
            if ((v = isRI()) != lastRI) { lastRI = v; fire(l, EV_RI, !v, v); }
            if ((v = isCD()) != lastCD) { lastCD = v; fire(l, EV_CD, !v, v); }
            if (outputPending && port.bytesAwaitingWrite() <= 0) {
                outputPending = false;
                fire(l, EV_OUTPUT_EMPTY, false, true);
            }
            // Data available: when new bytes came, or when the last event's reader took some and
            // more are waiting.
            int n = port.bytesAvailable();
            if (n > 0 && (n != lastAvailable || in.readCount != lastReadCount)) {
                lastReadCount = in.readCount;
                fire(l, EV_DATA, false, true);
            }
            lastAvailable = open ? port.bytesAvailable() : 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void fire(SerialPortEventListener l, int event, boolean oldValue, boolean newValue) {
        // Set before the listener is checked again, so a remove either stops this event or waits.
        handling = true;
        try {
            if ((notifyMask & event) != 0 && listener == l)
                l.serialEvent(new SerialPortEvent(this, event, oldValue, newValue));
        } finally {
            handling = false;
        }
    }

    /** Reads wait for data, bounded by the receive timeout when one is set. */
    private class PortInputStream extends InputStream {
        /** Bytes read so far. */
        volatile long readCount;

        public int available() throws IOException {
            if (!open) throw new IOException(name + " is closed");
            return Math.max(0, port.bytesAvailable());
        }

        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0)
                return 0;
            int want = receiveThreshold > 0 ? Math.min(receiveThreshold, len) : 1;
            long end = receiveTimeout >= 0 ? System.currentTimeMillis() + receiveTimeout : Long.MAX_VALUE;
            boolean handler = Thread.currentThread() == dispatcher;
            while (open && port.bytesAvailable() < want && System.currentTimeMillis() < end) {
                if (handler) handlerInRead = true;
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (handler) handlerInRead = false;
            if (!open)
                return -1;
            int n = port.bytesAvailable();
            if (n <= 0)
                return 0;
            n = port.readBytes(b, Math.min(n, len), off);
            if (n > 0)
                readCount += n;
            return n < 0 ? -1 : n;
        }

        public long skip(long n) throws IOException {
            long done = 0;
            byte[] b = new byte[256];
            while (done < n && available() > 0) {
                int r = read(b, 0, (int) Math.min(b.length, n - done));
                if (r <= 0) break;
                done += r;
            }
            return done;
        }

        public void close() { }
    }

    private class PortOutputStream extends OutputStream {
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            if (!open) throw new IOException(name + " is closed");
            while (len > 0) {
                int n = port.writeBytes(b, len, off);
                if (n < 0) throw new IOException("Write to " + name + " failed");
                off += n;
                len -= n;
            }
            outputPending = true;
        }

        public void close() { }
    }
}
