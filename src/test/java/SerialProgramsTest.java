import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The serial programs through their main, with the far end of each line in the test. */
public class SerialProgramsTest {
    @Test
    public void serialTestShowsWhatArrivesAndSendsKeys() throws Exception {
        Pty pty = Pty.pair("serialtest");
        try {
            Program p = new Program(null, Pty.opts(pty.mapping("serial1")), "SerialTest", "serial1", "9600");
            assertTrue(p.output(), p.waitFor("Press ~ to exit", 10000));
            pty.out().write("hello board\r\n".getBytes());
            assertTrue(p.output(), p.waitFor("hello board", 5000));
            p.type("keys\r");
            assertEquals("keys\r", pty.readUntil("keys\r", 10000));
            p.type("~");
            assertTrue(p.finish(10000).contains("Exiting"));
        } finally {
            pty.close();
        }
    }

    @Test
    public void serialTestLoopTestPassesOnALoopbackPlug() throws Exception {
        Pty loop = Pty.loop("serialtest-loop");
        try {
            Program p = new Program(null, Pty.opts(loop.mapping("serial1")), "SerialTest", "serial1", "9600", "-t");
            assertTrue(p.output(), p.waitFor("Starting RTS Test", 10000));
            Thread.sleep(2000);
            p.type("~");      // left while the test runs; the sender's write may be cut by the close
            String out = p.finish(10000).replace("IOException sending RTS Test string", "");
            out = out.substring(out.indexOf("Starting RTS Test"));
            assertTrue(out, out.contains("****") && out.contains("Exiting"));
            assertFalse(out, out.contains("!") || out.contains("Exception"));
        } finally {
            loop.close();
        }
    }

    @Test
    public void loopBackJoinsTwoLines() throws Exception {
        Pty a = Pty.pair("loopback-a"), b = Pty.pair("loopback-b");
        try {
            Program p = new Program(null, Pty.opts(a.mapping("serial1"), b.mapping("serial2")),
                    "LoopBack", "serial1", "9600", "serial2", "9600");
            assertTrue(p.output(), p.waitFor("Press ~ to exit", 10000));
            a.out().write("to-b".getBytes());
            assertEquals("to-b", b.readUntil("to-b", 10000));
            b.out().write("to-a".getBytes());
            assertEquals("to-a", a.readUntil("to-a", 10000));
            p.type("~");
            String out = p.finish(10000);
            assertTrue(out, out.contains("to-b") && out.contains("to-a"));
        } finally {
            a.close();
            b.close();
        }
    }

    /** Starts a terminal program on serial1, waits for its ready text and checks that bytes come in and keys go out. */
    static Program terminal(Pty pty, String ready, String... args) throws Exception {
        Program p = new Program(null, Pty.opts(pty.mapping("serial1")), args[0],
                java.util.Arrays.copyOfRange(args, 1, args.length));
        assertTrue(p.output(), p.waitFor(ready, 10000));
        pty.out().write("from-far".getBytes());
        assertTrue(p.output(), p.waitFor("from-far", 10000));
        p.type("typed");
        assertEquals("typed", pty.readUntil("typed", 10000));
        return p;
    }

    @Test
    public void terminalM2MTalksOnTheLine() throws Exception {
        Pty pty = Pty.pair("terminalm2m");
        try {
            Program p = terminal(pty, "Enter characters:", "TerminalM2M", "serial1", "9600");
            assertTrue(p.output(), p.output().contains("RadioAux=True"));    // the radio board's I/O is on
            p.type("~");
            assertTrue(p.finish(10000).contains("Exiting"));
        } finally {
            pty.close();
        }
    }

    @Test
    public void terminalXETalksOnTheLineAndPulsesTheModem() throws Exception {
        Pty pty = Pty.pair("terminalxe");
        try {
            Program p = terminal(pty, "press ~ to exit", "TerminalXE", "serial1", "9600");
            p.type("\u000f");
            assertTrue(p.output(), p.waitFor("Turned Modem on", 10000));
            p.type("~");
            String out = p.finish(10000);
            assertFalse(out, out.contains("Exception"));
            p = new Program(null, Pty.opts(pty.mapping("serial1")), "TerminalXE", "serial1", "9600");
            p.process.getOutputStream().close();                            // the console ends
            assertTrue(p.output(), p.finish(10000).contains("Exiting"));
        } finally {
            pty.close();
        }
    }

    @Test
    public void serialPortThreadTestSendsAndReceivesOnTwoPorts() throws Exception {
        Pty a = Pty.loop("sptt-a"), b = Pty.loop("sptt-b");
        try {
            Program p = new Program(null, Pty.opts(a.mapping("serial1"), b.mapping("serial2")),
                    "SerialPortThreadTest", "2", "500");
            assertTrue(p.output(), p.waitFor("RX<Thread2_Serial2", 10000));
            p.type("S");
            assertTrue(p.output(), p.waitFor("Serial Port Statistics:", 5000));
            p.type("Q");
            String out = p.finish(30000);
            assertTrue(out, out.matches("(?s).*Thread1_Serial1 Runs=\\d+ #Chars = \\d+ DIFF=0 .*"));
            assertTrue(out, out.matches("(?s).*Thread2_Serial2 Runs=\\d+ #Chars = \\d+ DIFF=0 .*"));
            assertTrue(out, out.contains("Ending Thread test"));
        } finally {
            a.close();
            b.close();
        }
    }

    @Test
    public void pppClientDialsAndComesUp() throws Exception {
        Pty pty = Pty.pair("pppclient");
        try {
            ModemEmulator modem = new ModemEmulator(pty, true, 0);
            Program p = new Program(null, Pty.opts(pty.mapping("serial1")), "PPPclient", "-s", "serial1", "-n", "5551234", "-x");
            assertTrue(p.output(), p.waitFor("PPPclient:IP=127.0.0.1", 30000));
            assertTrue(p.output(), p.output().contains("PPPclient:-> AT+IFC=0,0\nPPPclient:<- OK"));
            assertTrue(modem.heard.toString(), modem.heard.toString().contains("ATD5551234"));
            p.finish(0);
        } finally {
            pty.close();
        }
    }
}
