/*
 * Stand-in for the Java Communications API's javax.comm.CommPort: receive timeout and threshold,
 * buffer sizes and the port's streams.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
    protected String name;
    int receiveTimeout = -1;
    int receiveThreshold = -1;
    int inputBufferSize = 4096;
    int outputBufferSize = 4096;

    public String getName() { return name; }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void close();

    /**
     * This stub keeps any value and never throws; in javax.comm, a driver without receive timeouts
     * throws UnsupportedCommOperationException here.
     */
    public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException { receiveTimeout = ms; }

    public void disableReceiveTimeout() { receiveTimeout = -1; }

    public boolean isReceiveTimeoutEnabled() { return receiveTimeout >= 0; }

    public int getReceiveTimeout() { return receiveTimeout; }

    public void enableReceiveThreshold(int n) throws UnsupportedCommOperationException { receiveThreshold = n; }

    public void disableReceiveThreshold() { receiveThreshold = -1; }

    public boolean isReceiveThresholdEnabled() { return receiveThreshold >= 0; }

    public int getReceiveThreshold() { return receiveThreshold; }

    public void disableReceiveFraming() { }

    public void setInputBufferSize(int size) { inputBufferSize = size; }

    public int getInputBufferSize() { return inputBufferSize; }

    public void setOutputBufferSize(int size) { outputBufferSize = size; }

    public int getOutputBufferSize() { return outputBufferSize; }
}
