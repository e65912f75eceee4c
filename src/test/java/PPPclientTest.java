/*
 * Drives PPPclient through the board shell, run in its own VM, with serial1 mapped to the near end
 * of a pty pair and a ModemEmulator on the far end. The tests cover a full dial with an HTTP fetch
 * from a loopback server, status and quit calls, a modem that stays silent, a quit racing a
 * restart, and a retry after a dial gets no CONNECT. Each test frees the shell, the pty and any
 * server in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** PPPclient from the board shell stand-in, against a modem emulator on the far end of a line. */
public class PPPclientTest {
    static Program ish(Pty pty) throws Exception {
        return new Program(null, Pty.opts(pty.mapping("serial1")), "se.imsys.system.Ish");
    }

    /** An HTTP server on this machine's port 80 that answers one request and closes. */
    static ServerSocket httpServer() throws Exception {
        // Binds port 80 on loopback only, with a backlog of one, and serves a single connection.
        final ServerSocket server = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    InputStream in = s.getInputStream();
                    StringBuilder rq = new StringBuilder();
                    // Reads the request a byte at a time until the blank line that ends HTTP
                    // headers, then answers.
                    while (rq.indexOf("\r\n\r\n") < 0)
                        rq.append((char) in.read());
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nhello from the test server\n".getBytes());
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        // Daemon, so a server thread still blocked in accept does not keep the test VM alive.
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test
    public void dialsFetchesReportsAndStops() throws Exception {
        Pty pty = Pty.pair("ppp-fetch");
        ServerSocket http = httpServer();
        Program p = ish(pty);
        try {
            // Answers every command and connects on the first dial.
            ModemEmulator modem = new ModemEmulator(pty, true, 0);
            p.type("PPPclient -s serial1 -n 5551234 -t 127.0.0.1\r");
            assertTrue(p.waitFor("PPPclient:IP=127.0.0.1", 30000));
            assertTrue(p.output(), p.waitFor("hello from the test server", 10000));
            assertTrue(p.output(), p.output().contains("PPPclient:Test Success:"));
            // PPPclient with no options is a status call, which should report the link as active.
            p.type("PPPclient\r");
            assertTrue(p.output(), p.waitFor("PPPclient:Server active IP=127.0.0.1", 5000));
            p.type("PPPclient -q\r");
            assertTrue(p.output(), p.waitFor("PPPclient:Closed", 20000));
            // Marks where the output stands, so the checks below see only what follows the second
            // quit.
            int before = p.output().length();
            p.type("PPPclient -q\r");
            assertTrue(p.output(), p.waitFor("PPPclient:No PPP Client running", 5000));
            // Gives any restart of the client three seconds to show up in the output.
            Thread.sleep(3000);
            String after = p.output().substring(before);
            assertFalse(after, after.contains("STARTING"));
            assertFalse(after, after.contains("Opening serial port"));
            assertTrue(modem.heard.toString(), modem.heard.toString().contains("ATD5551234"));
        } finally {
            // finish(0) does not wait: a shell still running is killed at once.
            p.finish(0);
            http.close();
            pty.close();
        }
    }

    @Test
    public void givesUpOnAModemThatDoesNotAnswerWithAndWithoutDebug() throws Exception {
        // Runs once plain and once with -x, each time with a fresh pty and shell.
        for (String debug : new String[] {"", " -x"}) {
            Pty pty = Pty.pair("ppp-silent");
            Program p = ish(pty);
            try {
                ModemEmulator modem = new ModemEmulator(pty, false, 0);
                p.type("PPPclient -s serial1 -n 5551234" + debug + "\r");
                // Polls up to 20 s (400 × 50 ms) for the escape sequence to reach the modem.
                for (int i = 0; i < 400 && modem.heard.indexOf("+++") < 0; i++)
                    Thread.sleep(50);
                Thread.sleep(8000);                         // the +++ wait and what would follow it
                assertTrue(modem.heard.toString(), modem.heard.toString().contains("+++"));
                // The silent modem never answers the +++, so the client should send no later
                // command such as ATE0 or a dial.
                assertFalse(debug + modem.heard, modem.heard.toString().contains("ATE0"));
                assertFalse(debug + modem.heard, modem.heard.toString().contains("ATD"));
            } finally {
                p.finish(0);
                pty.close();
            }
        }
    }

    @Test
    public void returnsAtOnceAndLetsAQuittingClientEndBeforeTheNextStarts() throws Exception {
        Pty pty = Pty.pair("ppp-restart");
        Program p = ish(pty);
        try {
            new ModemEmulator(pty, false, 0);               // the link never comes up
            assertTrue(p.waitFor("> ", 10000));
            p.type("PPPclient -s serial1 -n 5551234\r");
            // Polls up to 3 s for a second prompt, which shows the command returned while the
            // client starts.
            for (int i = 0; i < 60 && SerialProgramFaultsTest.count(p.output(), "> ") < 2; i++)
                Thread.sleep(50);
            assertEquals(p.output(), 2, SerialProgramFaultsTest.count(p.output(), "> "));  // without -l
            assertTrue(p.output(), p.waitFor("PPP Client starting", 10000));
            // Sends the quit and a new start in one write, so the new start arrives while the
            // first client is still ending.
            p.type("PPPclient -q\rPPPclient -s serial1 -n 5551234\r");
            assertTrue(p.output(), p.waitFor("PPPclient:Closed", 70000));
            for (int i = 0; i < 200 && SerialProgramFaultsTest.count(p.output(), "PPP Client starting") < 2; i++)
                Thread.sleep(50);
            assertEquals(p.output(), 2, SerialProgramFaultsTest.count(p.output(), "PPP Client starting"));
            // Checks that the restart never printed PortInUse, so the two clients did not clash on
            // serial1.
            assertFalse(p.output(), p.output().contains("PortInUse"));
        } finally {
            p.finish(0);
            pty.close();
        }
    }

    @Test
    public void retriesAfterTheTimeoutWithTheSameNumberAfterAStatusCall() throws Exception {
        Pty pty = Pty.pair("ppp-retry");
        Program p = ish(pty);
        try {
            ModemEmulator modem = new ModemEmulator(pty, true, 1);     // the first call gets no CONNECT
            p.type("PPPclient -s serial1 -n 5551234 -x\r");
            // Polls up to 20 s for the first dial to reach the modem.
            for (int i = 0; i < 400 && modem.heard.indexOf("ATD5551234") < 0; i++)
                Thread.sleep(50);
            Thread.sleep(1000);
            p.type("\r");                                   // main returns after its wait; then a status call
            // Waits up to 65 s (1300 × 50 ms) for the client to report the unanswered dial.
            for (int i = 0; i < 1300 && !p.output().contains("Modem didn't CONNECT"); i++)
                Thread.sleep(50);
            // A status call after the failed dial; the client should still retry afterwards.
            p.type("PPPclient\r");
            assertTrue(p.output(), p.waitFor("PPPclient:PPPEvent.TIMEOUT", 30000));
            assertTrue(p.output(), p.waitFor("PPPclient:IP=127.0.0.1", 60000));
            String heard = modem.heard.toString();
            // Distinct first and last positions prove the same number was dialed at least twice.
            assertTrue(heard, heard.indexOf("ATD5551234") != heard.lastIndexOf("ATD5551234"));
        } finally {
            p.finish(0);
            pty.close();
        }
    }
}
