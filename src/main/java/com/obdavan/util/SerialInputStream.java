/*
 * Wraps a javax.comm serial port's input stream so that a block read waits up to timeOut for data
 * instead of returning at once. The constructor registers this object as the port's event listener
 * and turns on data-available events. serialEvent then wakes any reader waiting on the wrapped
 * stream's monitor. The block read returns only what is already buffered, or 0 if the wait ends
 * with nothing to read.
 */
package com.obdavan.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public class SerialInputStream extends InputStream implements SerialPortEventListener{

    private InputStream inpStream ;
    private int timeOut ;

    public SerialInputStream (SerialPort serialPort, int timeOut) throws IOException {
        try {
            inpStream = serialPort.getInputStream();
            this.timeOut = timeOut;
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);

        }
        catch (TooManyListenersException tmEx) {
            // A listener failure is turned into an IOException, so callers handle a single
            // exception type.
            throw new IOException("Too many serial port listeners");
        }
    }

    public SerialInputStream () {
        throw new IllegalStateException("SerialInputStream needs a serial port");
    }

    public int available() throws IOException {
        return inpStream.available();
    }

    public long skip (long toSkip) throws IOException {
        return inpStream.skip(toSkip);
    }

    public void close() throws IOException {
        inpStream.close();
    }

    public int read (byte [] buffer) throws IOException {
        // This goes through the timed block read, so it may wait and may return 0.
        return read(buffer, 0, buffer.length);
    }

    public int read () throws IOException {
        if(inpStream.available() < 1){
            // This does not wait. Here -1 means no byte is buffered right now, not end of stream.
            return -1;
        }
        return inpStream.read();
    }

    public int read (byte [] buffer, int offset, int length) throws IOException {
        // Readers and serialEvent lock the same object, which wait and notifyAll need in order to
        // pair up.
        synchronized (inpStream) {
            if (inpStream.available() < 1) {
                try {
                    // The wait is in milliseconds, and timeOut 0 waits until notified. An
                    // interrupt is swallowed, and the available count is checked again below.
                    inpStream.wait(timeOut);
                }
                catch ( InterruptedException ex) {
                    // ignore
                }
            }
            int numOfBytesAvailable = inpStream.available();
            if ( numOfBytesAvailable < 1) {
                return 0;
            }
            // The count is capped at length. For example, with 10 buffered and length 4, 4 bytes
            // are read; with 3 buffered and length 8, 3 bytes are read.
            if ( numOfBytesAvailable > length) {
                return inpStream.read(buffer, offset, length) ;
            }
            return inpStream.read(buffer, offset, numOfBytesAvailable) ;
        }
    }

    public void serialEvent(SerialPortEvent ev) {
        synchronized (inpStream) {
            switch (ev.getEventType()) {
                case SerialPortEvent.DATA_AVAILABLE:
                    // Every waiting reader is woken, and each rechecks available itself. Other
                    // event types are ignored.
                    inpStream.notifyAll();
                    break;
            }
        }
    }

    static String banner = "Copyright (c) 2003-2004 Acme Example Co." ;
    static String ver  =  "$Revision: 1 $" ;
}
