/*
 * A loopback ServerSocket plays the monitoring host: Logger connects and sends its id and a CR,
 * and the test answers with a command packet that turns debug on. A 200-character debug line must
 * then arrive as one frame: a type byte, a two-byte big-endian length, and "D:T-" plus the line.
 */
package com.brivonia.avidirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Logger's remote monitoring: frames out, command packets in. */
public class RemoteMonitoringTest {
    @Test
    public void longLinesGoAsOneFrameAndADPacketTurnsDebugOn() throws Exception {
        // Port 0 takes any free port, with room for one pending connection.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            Logger.setDebug(false);
            assertTrue(Logger.startRemoteMonitoring("127.0.0.1", String.valueOf(listener.getLocalPort()), "id"));
            Socket s = listener.accept();
            DataInputStream in = new DataInputStream(s.getInputStream());
            assertEquals('i', in.read());
            assertEquals('d', in.read());
            assertEquals('\r', in.read());

            OutputStream out = s.getOutputStream();
            out.write(new byte[] {0x55, (byte) 0xAA, 2, 'D', 'D'});   // LEN 2: the command and its checksum
            out.flush();
            for (int i = 0; i < 400 && !Logger.isDebug(); i++)   // the listener looks every 5 s
                Thread.sleep(20);
            assertTrue(Logger.isDebug());

            StringBuilder line = new StringBuilder();
            for (int i = 0; i < 200; i++)
                line.append((char) ('a' + i % 26));
            Logger.debugln("T", line.toString());
            String frame = "";
            while (!frame.startsWith("D:T-")) {             // past the command's own log lines
                int type = in.read();
                // Type 0 bytes carry no length, so they are skipped before a length is read.
                if (type == 0)                              // a connection test byte
                    continue;
                byte[] b = new byte[in.readUnsignedShort()];
                in.readFully(b);
                frame = new String(b, "ISO-8859-1");
            }
            assertEquals("D:T-" + line, frame);
            s.close();
        } finally {
            // Logger's monitoring and debug flag are static, so they are reset even when the test
            // fails, for the tests that follow.
            Logger.stopRemoteMonitoring();
            Logger.setDebug(false);
            listener.close();
        }
    }
}
