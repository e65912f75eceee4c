/*
 * Stand-in for the board platform's se.imsys.system.SNAP: the board's hardware watchdog and
 * external serial port settings (kept and read back, not enforced), and its TFTP software update,
 * which fetches the file into the working directory with commons-net's TFTPClient.
 */
package se.imsys.system;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

public class SNAP {
    private static int watchdogTimeout;
    private static long lastFeed;
    private static final int[] serialPortAddress = new int[4];
    private static final boolean[] serialPortEnable = new boolean[4];
    private static final boolean[] rtsCtsEnable = new boolean[4];

    /** Sets the hardware watchdog's timeout in ms; 0 turns it off. */
    public static void setWatchdogTimeout(int ms) { watchdogTimeout = ms; lastFeed = System.currentTimeMillis(); }

    /** Restarts the hardware watchdog's count. */
    public static void feedWatchdog() { lastFeed = System.currentTimeMillis(); }

    public static void setExternalSerialPortAddress(int port, int address) { serialPortAddress[port] = address; }

    public static int getExternalSerialPortAddress(int port) { return serialPortAddress[port]; }

    public static void setExternalSerialPortEnable(int port, boolean enable) { serialPortEnable[port] = enable; }

    public static boolean getExternalSerialPortEnable(int port) { return serialPortEnable[port]; }

    public static void setRTSCTSFlowControlEnable(int port, boolean enable) { rtsCtsEnable[port] = enable; }

    /**
     * Fetches file from the TFTP server host into the working directory.
     * @return 0 done, -1 timeout, -2 server not found, -3 file not found, -4 access violation,
     *         -7 the file could not be created, -8 it could not be written, -100 other errors
     */
    public static int updateTFTP(String host, String file) {
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return -2;
        }
        File target = new File(file).getAbsoluteFile();
        File part = new File(target.getPath() + ".part");
        TFTPClient client = new TFTPClient();
        client.setDefaultTimeout(java.time.Duration.ofSeconds(5));
        client.setMaxTimeouts(2);
        OutputStream out;
        try {
            out = new FileOutputStream(part);
        } catch (IOException e) {
            return -7;
        }
        try {
            client.open();
            client.receiveFile(file, TFTP.BINARY_MODE, out, address, TFTP.DEFAULT_PORT);
            out.close();
            return part.renameTo(target) ? 0 : -8;
        } catch (InterruptedIOException e) {
            return -1;
        } catch (IOException e) {
            String msg = String.valueOf(e.getMessage());
            if (msg.contains("Connection refused") || msg.contains("Unreachable"))
                return -2;
            if (msg.startsWith("Error code 1 "))
                return -3;
            if (msg.startsWith("Error code 2 "))
                return -4;
            if (msg.contains("Connection timed out"))
                return -1;
            return -100;
        } finally {
            try { out.close(); } catch (IOException e) { }
            part.delete();
            client.close();
        }
    }
}
