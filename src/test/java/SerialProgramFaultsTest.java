import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.brivonia.avidirector.Hardware_API;

/** The serial programs' controls and options, run as a user runs them. */
public class SerialProgramFaultsTest {
    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void serialPortThreadTestSendsAtThePeriodGiven() throws Exception {
        Pty loop = Pty.loop("sptt-period");
        try {
            Program p = new Program(null, Pty.opts(loop.mapping("serial1")), "SerialPortThreadTest", "1", "200");
            Thread.sleep(3000);
            p.type("Q");
            String out = p.finish(20000);
            assertTrue(out, out.contains("running every 200 ms"));
            assertTrue(out, count(out, "TX>Thread1_Serial1") >= 8);
            p = new Program(null, Pty.opts(loop.mapping("serial1")), "SerialPortThreadTest", "1", "1000", "-p", "300");
            assertTrue(p.output(), p.waitFor("running every 300 ms", 10000));
            p.process.getOutputStream().close();            // the end of console input quits
            out = p.finish(10000);
            assertTrue(out, out.contains("Ending Thread test"));
            assertFalse(out, out.contains("Exception"));
        } finally {
            loop.close();
        }
    }

    @Test
    public void serialPortThreadTestTakesMoreThanItsArraySize() throws Exception {
        Pty pty = Pty.pair("sptt-rx");
        try {
            Program p = new Program(null, Pty.opts(pty.mapping("serial1")), "SerialPortThreadTest", "1", "60000", "-a", "50");
            assertTrue(p.output(), p.waitFor("TX>Thread1_Serial1", 10000));
            Thread.sleep(500);
            pty.out().write(new byte[400]);
            Thread.sleep(1500);
            p.type("Q");
            String out = p.finish(20000);
            assertTrue(out, out.matches("(?s).*Received \\d+ chars 400/.*"));
            assertFalse(out, out.contains("Exception"));
        } finally {
            pty.close();
        }
    }

    @Test
    public void serialTestLoopTestResyncsAfterADroppedByte() throws Exception {
        final Pty pty = Pty.pair("serialtest-drop");
        // A loopback plug that loses the 49th byte of twelve 50-byte test strings in a row: the
        // compare index meets each of the ring's six places.
        Thread plug = new Thread() {
            public void run() {
                try {
                    InputStream in = pty.in();
                    OutputStream out = pty.out();
                    for (int n = 0, c; (c = in.read()) >= 0; n++)
                        if (n % 50 != 48 || n < 500 || n >= 1100)
                            out.write(c);
                } catch (Exception e) {
                }
            }
        };
        plug.setDaemon(true);
        plug.start();
        try {
            Program p = new Program(null, Pty.opts(pty.mapping("serial1")), "SerialTest", "serial1", "9600", "-t");
            for (int i = 0; i < 300 && count(p.output(), "!_") < 12; i++)
                Thread.sleep(50);
            p.type("\u0019~");
            String out = p.finish(10000);
            String during = out.substring(0, out.indexOf("Stopping RTS Test"));
            assertEquals(out, 12, count(during, "!_"));             // each loss found and passed
            assertFalse(out, during.contains("Exception"));
            assertFalse(out, during.contains("Cannot find match"));
        } finally {
            pty.close();
        }
    }

    @Test
    public void serialTestReportsABadHardwareNameAndGoesOn() throws Exception {
        Pty pty = Pty.pair("serialtest-map");
        try {
            Program p = new Program(null, Pty.opts(pty.mapping("serial1")), "SerialTest", "serial1", "9600");
            assertTrue(p.output(), p.waitFor("Press ~ to exit", 10000));
            p.type("\u0010NOSUCHPORT\r");
            assertTrue(p.output(), p.waitFor("InvalidHardwareOperationException", 5000));
            p.type("still here");
            assertEquals("still here", pty.readUntil("still here", 10000));
            p.type("~");
            assertTrue(p.finish(10000).contains("Exiting"));
        } finally {
            pty.close();
        }
    }

    @Test
    public void loopBackTakesHelpAndRtsOptionsAndTogglesTheRadio() throws Exception {
        Pty radio = Pty.pair("loopback-radio"), other = Pty.pair("loopback-other");
        try {
            Program p = new Program(null, Pty.opts(radio.mapping("serial3"), other.mapping("serial1")),
                    "LoopBack", "serial3", "9600", "serial1", "9600", "-h", "-r");
            assertTrue(p.output(), p.waitFor("Press ~ to exit", 10000));
            assertTrue(p.output(), p.output().contains("-option: RTS set false"));
            assertTrue(p.output(), p.output().contains("-s bufferSize of N"));
            assertFalse(p.output(), p.output().contains("Unknown option"));
            assertEquals(1, Hardware_API.readPortPin(20, 5));      // radio powered on at start
            p.type("\u0017");
            assertTrue(p.output(), p.waitFor("Set Radio power to false", 5000));
            assertEquals(0, Hardware_API.readPortPin(20, 5));
            p.type("\u0017");
            assertTrue(p.output(), p.waitFor("Set Radio power to true", 5000));
            assertEquals(1, Hardware_API.readPortPin(20, 5));
            p.type("~");
            p.finish(10000);
            assertEquals(0, Hardware_API.readPortPin(20, 5));      // and off on exit
        } finally {
            radio.close();
            other.close();
        }
    }

    @Test
    public void terminalM2MLeavesSetupModeAndSurvivesABadRate() throws Exception {
        final Pty pty = Pty.pair("terminalm2m-setup");
        Thread lantronix = new Thread() {                   // answers the setup mode's x with *
            public void run() {
                try {
                    for (int c; (c = pty.in().read()) >= 0; )
                        if (c == 'x')
                            pty.out().write('*');
                } catch (Exception e) {
                }
            }
        };
        lantronix.setDaemon(true);
        lantronix.start();
        try {
            Program p = new Program(null, Pty.opts(pty.mapping("serial1")), "TerminalM2M", "serial1", "19200");
            assertTrue(p.output(), p.waitFor("Enter characters:", 10000));
            p.type("\u0019");
            assertTrue(p.output(), p.waitFor("Entering Lantronix Setup Mode", 5000));
            Thread.sleep(1500);
            p.type("\u0019");
            assertTrue(p.output(), p.waitFor("Exiting Lantronix Setup Mode.", 5000));
            p.type("\u0002fast\r");
            assertTrue(p.output(), p.waitFor("Baudrate must be a number: fast", 5000));
            p.type("\u0002");
            p.type("9600\r");
            assertTrue(p.output(), p.waitFor("Baud rate for serial1 set to 9600", 10000));
            p.type("~");
            String out = p.finish(10000);
            assertEquals(out, 1, count(out, "Entering Lantronix Setup Mode"));
            assertFalse(out, out.contains("Exception"));
        } finally {
            pty.close();
        }
    }

    @Test
    public void terminalM2MTalksToATelnetHost() throws Exception {
        ServerSocket server = new ServerSocket(23, 1, InetAddress.getByName("127.0.0.1"));
        try {
            Program p = new Program("TerminalM2M", "-t", "127.0.0.1");
            Socket s = server.accept();
            s.getOutputStream().write("login: ".getBytes());
            assertTrue(p.output(), p.waitFor("login: ", 10000));
            p.type("root\r");
            byte[] b = new byte[5];
            new java.io.DataInputStream(s.getInputStream()).readFully(b);
            assertEquals("root\r", new String(b));
            p.type("\u001a");                                // Ctrl-Z: hex display
            assertTrue(p.output(), p.waitFor("Hex mode=true", 10000));
            s.getOutputStream().write("AB".getBytes());
            assertTrue(p.output(), p.waitFor("$41$42", 10000));
            p.type("\u001a");
            assertTrue(p.output(), p.waitFor("Hex mode=false", 10000));
            s.getOutputStream().write("done".getBytes());
            assertTrue(p.output(), p.waitFor("done", 10000));
            p.type("~");
            assertTrue(p.finish(10000).contains("Exiting"));
            s.close();
        } finally {
            server.close();
        }
    }

    @Test
    public void findXportsQueriesTheSubnetsBroadcastAddress() throws Exception {
        final DatagramSocket xport = new DatagramSocket(30718, InetAddress.getByName("127.1.2.255"));
        Thread t = new Thread() {
            public void run() {
                try {
                    byte[] q = new byte[16];
                    DatagramPacket rq = new DatagramPacket(q, q.length);
                    xport.receive(rq);
                    if (rq.getLength() == 4 && q[3] == (byte) 0xF6) {
                        byte[] r = new byte[30];
                        r[3] = (byte) 0xF7;
                        byte[] mac = {0x00, 0x20, 0x4A, 0x01, 0x02, 0x03};
                        System.arraycopy(mac, 0, r, 24, 6);
                        xport.send(new DatagramPacket(r, 30, rq.getSocketAddress()));
                    }
                } catch (Exception e) {
                }
            }
        };
        t.start();
        try {
            String out = Program.run("", "FindXports", "127.1.2");
            assertTrue(out, out.contains("127.1.2.255\t0-20-4a-1-2-3"));
        } finally {
            xport.close();
        }
    }
}
