/*
 * Stand-in for the board platform's se.imsys.ppp.Dialer: the modem dialogue over a serial port's
 * streams.
 */
package se.imsys.ppp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;

public class Dialer {
    /** How long wait(String) waits. */
    static final int DEFAULT_WAIT = 60000;

    private final InputStream in;
    private final OutputStream out;

    public Dialer(SerialPort port) throws IOException {
        in = port.getInputStream();
        out = port.getOutputStream();
    }

    /** Sends s to the modem. */
    public void send(String s) throws IOException {
        out.write(s.getBytes("ISO-8859-1"));
        out.flush();
    }

    /** Waits for the modem to send expected: 0 when it came in time, -1 when not. */
    public int wait(String expected, int timeoutMs) throws IOException {
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (in.available() > 0) {
                seen.append((char) in.read());
                if (seen.indexOf(expected) >= 0)
                    return 0;
            } else
                pause(5);
        }
        return -1;
    }

    public int wait(String expected) throws IOException {
        return wait(expected, DEFAULT_WAIT);
    }

    public void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
