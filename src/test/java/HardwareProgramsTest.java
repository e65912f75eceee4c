/*
 * Each test runs one of the board programs with a scripted input, where every command or answer
 * ends with CR, and checks the text the program prints. TestHWAPI covers pin setup, digital and
 * analog reads and writes, LEDs, and the version and memory reports. The other programs cover
 * serial port mapping, the device trace switch, radio power, PSoC programming and the information
 * printout. Some runs leave state behind for later runs, so the mapping and trace tests set it
 * back before they end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import com.brivonia.avidirector.Hardware_API;

/** The programs that drive the board's I/O through Hardware_API and the device stand-in. */
public class HardwareProgramsTest {
    @Test
    public void testHWAPICommands() throws Exception {
        // The script sets TTL1 as a digital output and writes 1, then reads port 0 pin 2 by
        // number, so the expected 1 holds only while TTL1 sits on that pin; the test expects read
        // 9 0 to fail with IllegalHardwareAddressException.
        String out = Program.run("setdout TTL1\rwrite TTL1 1\rread 0 2\rsetdout TTL2\rwrite TTL2 0\rsetdin TTL2\rread TTL2\r"
                + "setaout TTL2\rwrite TTL2 2048\rsetain TTL2\rread TTL2\rread 9 0\rled system green 1\r"
                + "version\rmemory\rquit\r", "TestHWAPI");
        assertTrue(out, out.contains("writePinDig(TTL1, value=1) = true"));
        assertTrue(out, out.contains("readPortPin(0, 2) = 1"));
        assertTrue(out, out.contains("readPinDig(TTL2) = 0"));
        assertTrue(out, out.contains("readPinAnalog(TTL2) = 2142 2.6147 V"));   // M2M_IO's range correction
        assertTrue(out, out.contains("IllegalHardwareAddressException:"));
        assertTrue(out, out.contains("led(system, green, value=1) = true"));
        assertTrue(out, out.contains("PSoC Firmware Ver 0209"));
        assertTrue(out, out.contains("SNAP RAM free: "));
        assertTrue(out, out.contains("Exiting TestHWAPI"));
    }

    @Test
    public void testHWAPIFallsBackToAnAnalogReadOfAnAnalogPin() throws Exception {
        // TTL1 is left as an analog input holding the 1000 written while it was an analog output,
        // so the numeric read of port 0 pin 2 reports that analog value rather than a 0 or 1.
        String out = Program.run("setaout TTL1\rwrite TTL1 1000\rsetain TTL1\rread 0 2\rquit\r", "TestHWAPI");
        assertTrue(out, out.contains("readPortPin(0, 2) = 1000"));
    }

    @Test
    public void testHWAPIFactoryTest() throws Exception {
        // Model 200 is chosen before the factory test, the answer 1 starts it and Q leaves it; no
        // line of the output may say Failed.
        String out = Program.run("model 200\rfactory\r1\rQ\rquit\r", "TestHWAPI");
        assertTrue(out, out.contains("Testing TTL1 : SetDout 0 1 In - Passed"));
        assertTrue(out, out.contains("Testing EXT4 : SetDout 0 1 In - Passed"));
        assertFalse(out, out.contains("Failed"));
    }

    @Test
    public void mapSerialPortKeepsTheMapping() throws Exception {
        assertTrue(Program.run("", "MapSerialPort", "serial2", "RS232_2").contains("serial2 mapped to device RS232_2"));
        // A run given only the port name reports the mapping the previous run set, so the mapping
        // outlasts a single run.
        assertEquals("serial2 mapped to device RS232_2", Program.run("", "MapSerialPort", "serial2").trim());
        // Maps serial2 to RJ12 at the end, so later runs don't find it on RS232_2.
        Program.run("", "MapSerialPort", "serial2", "RJ12");
    }

    @Test
    public void hardwareAPIDebugSwitchesTheDeviceTrace() throws Exception {
        String out = Program.run("", "HardwareAPIDebug", "1");
        assertTrue(out, out.contains("Java_Psoc_API_setDebug value=1"));
        // The trace switched on by the earlier run shows up in this separate run's output; the
        // last call switches it off again.
        out = Program.run("", "MapSerialPort", "serial1");
        assertTrue(out, out.contains("Java_Psoc_API_getSerialPortHardware port=1"));
        assertTrue(Program.run("", "HardwareAPIDebug", "0").contains("Java_Psoc_API_setDebug value=0"));
    }

    @Test
    public void m2mIOPowersTheRadioAndRunsTheLeds() throws Exception {
        // Clearing port 20 pin 5 first means the 1 read after -p on can only come from that run.
        Hardware_API.writePortPin(20, 5, 0);
        String out = Program.run("", "com.brivonia.avidirector.M2M_IO", "-p", "on");
        assertTrue(out, out.contains("-p on: Turning RadioPwr ON"));
        assertEquals(1, Hardware_API.readPortPin(20, 5));
        out = Program.run("", "com.brivonia.avidirector.M2M_IO", "-l");
        assertTrue(out, out.contains("-l : LEDs on and off"));
        assertFalse(out, out.contains("Exception"));
    }

    @Test
    public void programPSoCNeedsYes() throws Exception {
        File image = new File("target/psoc-image.hex");
        FileWriter w = new FileWriter(image);
        w.write(":0400000012345678E4\n");
        w.close();
        // The answer no ends the run before anything is programmed; YES lets it program the
        // one-record hex file and reboot.
        String out = Program.run("no\r", "ProgramPSoC", image.getPath());
        assertTrue(out, out.contains("Terminating programming"));
        out = Program.run("YES\r", "ProgramPSoC", image.getPath());
        assertTrue(out, out.contains("Programming PSoC using file"));
        assertTrue(out, out.contains("Programmed Successfully."));
        assertTrue(out, out.contains("Rebooting"));
    }

    @Test
    public void showM2MInfoAndSetIOPrintVersionsAndMemory() throws Exception {
        for (String program : new String[] {"ShowM2MInfo", "SetIO"}) {
            String out = Program.run("", program);
            assertTrue(out, out.contains("ADLibrary Ver. 1.7.6.0"));
            assertTrue(out, out.contains("AVIDirectorApp Ver. 1.7.6.0"));
            assertTrue(out, out.contains("PSoC Firmware Ver 0209"));
            assertTrue(out, out.contains("Flash free: "));
        }
    }
}
