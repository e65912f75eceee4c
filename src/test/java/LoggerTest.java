/*
 * Runs com.brivonia.avidirector.Logger as a program twice: once writing its test lines to
 * Logfile.log in a folder of its own, and once sending them to a socket listening on the loopback
 * address. There the test reads the identifier and the first framed line byte by byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/** com.brivonia.avidirector.Logger's file log and remote monitoring, run as a program. */
public class LoggerTest {
    static final String LOGGER = "com.brivonia.avidirector.Logger";

    @Test
    public void logsTestLinesToTheFile() throws Exception {
        File dir = Program.folder("logger-file");
        String out = Program.run(dir, "", LOGGER, "-l", "-T", "-p");
        String log = new String(Files.readAllBytes(new File(dir, "Logfile.log").toPath()));
        assertTrue(log, log.contains("Log started at "));
        // File log lines end with CR LF, and the same line reaches the console with the L: prefix.
        assertTrue(log, log.contains(" Logger.main-log test string\r\n"));
        assertTrue(out, out.contains("L:Logger.main-log test string"));
    }

    @Test
    public void sendsIdentifierAndFramedLinesToTheRemoteHost() throws Exception {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Program p = new Program(LOGGER, "-d", "-r", "127.0.0.1:" + listener.getLocalPort() + ":ident", "-T");
        Socket s = listener.accept();
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] id = new byte[6];
        // The identifier from -r host:port:ident arrives first, ended by CR, which makes six
        // bytes.
        in.readFully(id);
        assertEquals("ident\r", new String(id));
        assertEquals(0, in.read());           // the connection test byte
        assertEquals(3, in.read());           // a frame: 3 (a whole line), two length bytes, the line
        // readUnsignedShort takes the two length bytes high byte first.
        int len = in.readUnsignedShort();
        byte[] line = new byte[len];
        in.readFully(line);
        assertEquals("D:Logger.main-Debugln test string", new String(line));
        p.finish(2000);                        // its listener thread keeps it running
        s.close();
        listener.close();
    }
}
