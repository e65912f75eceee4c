/*
 * Checks library rules as programs and callers meet them: TestMain's console logging and option
 * handling, GetOpt on a grouped option that takes a parameter, the switch that turns Modbus frame
 * logging on, AvidUtil.readLine's handling of backspace and high bytes, and the file date
 * TestHWAPI reports.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.Test;

import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.GetOpt;

/** Library rules as the programs use them: TestMain, GetOpt, the Modbus logging switch, readLine, file dates. */
public class LibraryProgramsTest {
    @Test
    public void testMainLogsToTheConsoleWithAndWithoutOptions() throws Exception {
        // With the arguments - and -d it must still log to the console and list the D option; the
        // input 1 is logged as a command and Q ends the run with exit.
        String out = Program.run("1\rQ\r", "TestMainTry", "-", "-d");
        assertTrue(out, out.contains("L:TestMainTry-initialized"));
        assertTrue(out, out.contains("-option D:Enable debug"));
        assertTrue(out, out.contains("L:TestMainTry-command 1"));
        assertTrue(out, out.contains("exit"));
        out = Program.run("Q\r", "TestMainTry", "a", "-a", "-x");
        assertTrue(out, out.contains("option a"));
        assertTrue(out, out.contains("L:TestMainTry-initialized"));
    }

    @Test
    public void getOptGoesOnPastAParameterisedOptionInAGroup() throws Exception {
        // In -pon the rest of the group, on, is the parameter of p, so o and n are never read as
        // options; the value for p carries bit 0x100, then l comes back plain and -1 marks the
        // end.
        GetOpt g = new GetOpt(new String[] {"-pon", "-l"}, "p:l");
        assertEquals(0x100 | 'p', g.getopt());
        assertEquals('l', g.getopt());
        assertEquals(-1, g.getopt());
        String out = Program.run("", "com.brivonia.avidirector.M2M_IO", "-pon", "-l");
        assertTrue(out, out.contains("-l : LEDs on and off"));
        out = Program.run("", "com.brivonia.avidirector.Logger", "-rx", "-s");
        assertTrue(out, out.contains("-s Logger Status:"));
    }

    @Test
    public void modbusLoggingFollowsItsSwitch() throws Exception {
        ServerSocket server = new ModbusSlave().serveTcp();
        String read = "ModBusTest 127.0.0.1:" + server.getLocalPort() + " 1 400001 -n 2\r";
        try {
            // The first read runs with only the avidirector Logger's debug level raised, the
            // second after com.obdavan.util.Logger -l; both run in the one shell VM, so the switch
            // carries over to the second read.
            String out = Program.run("com.brivonia.avidirector.Logger -d\r" + read + "com.obdavan.util.Logger -l\r"
                    + read + "exit\r", "se.imsys.system.Ish");
            String before = out.substring(0, out.indexOf("Short Data = 100 101"));
            // Starting 10 characters into the first result line moves the search past it, so this
            // part holds only the second read's output.
            String after = out.substring(out.indexOf("Short Data = 100 101") + 10);
            // In the request, 00 06 is the Modbus TCP length (unit 01 plus five PDU bytes), 03
            // reads holding registers from 0000 and 0002 is the count; in the reply, 04 is the
            // byte count ahead of 0x0064 and 0x0065, that is 100 and 101.
            assertFalse(before, before.contains("00 06 01 03 00 00 00 02"));       // the request frame
            assertTrue(after, after.contains("00 06 01 03 00 00 00 02"));
            assertTrue(after, after.contains("00 07 01 03 04 00 64 00 65"));     // the reply frame
        } finally {
            server.close();
        }
    }

    @Test
    public void readLineTakesABackspaceOnAnEmptyLine() throws Exception {
        // A backspace on an empty line is dropped, while one after YES removes the S, giving YET.
        assertEquals("YES", AvidUtil.readLine(new ByteArrayInputStream("\bYES\r".getBytes())));
        assertEquals("YET", AvidUtil.readLine(new ByteArrayInputStream("YES\bT\r".getBytes())));
    }

    @Test
    public void readLineKeepsABytePast0x7F() throws Exception {
        byte[] line = {'c', 'a', 'f', (byte) 0xC3, (byte) 0xA9, ' ', 'a', 'u'};
        byte[] input = {'c', 'a', 'f', (byte) 0xC3, (byte) 0xA9, ' ', 'a', 'u', '\r', 'x', '\r'};
        ByteArrayInputStream in = new ByteArrayInputStream(input);
        // The bytes 0xC3 0xA9 must come through unchanged, equal to a String built from the same
        // bytes, and the CR ends the first line so the next call reads x.
        assertEquals(new String(line), AvidUtil.readLine(in));
        assertEquals("x", AvidUtil.readLine(in));
        in = new ByteArrayInputStream(input);
        assertEquals(new String(line), ted.readLine(in));
        assertEquals("x", ted.readLine(in));
    }

    @Test
    public void testHWAPIShowsTheApplicationFileDate() throws Exception {
        File app = new File("/root/M2MApp.jar");
        if (app.exists())
            return;                                         // not ours to touch
        new FileOutputStream(app).close();
        try {
            long when = 1700000000000L;                     // 11/14/2023
            app.setLastModified(when);
            String out = Program.run("version\rquit\r", "TestHWAPI");
            // The expected text is formatted by AvidUtil.getDateTimeString from the same
            // millisecond value set on the file.
            assertTrue(out, out.contains("File Date: " + AvidUtil.getDateTimeString(when)));
            assertTrue(out, out.contains("11/14/2023"));
        } finally {
            app.delete();
        }
    }
}
