/*
 * Runs ModBusTest against ModbusSlave, once over a pseudo-terminal mapped as serial1 and once over
 * Modbus TCP on a loopback port. It checks the printed data for each register table, and the
 * exception reported when the slave refuses a request or doesn't answer at all.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/** ModBusTest against the test's Modbus slave, over a serial line and over TCP. */
public class ModBusTestProgramTest {
    @Test
    public void readsHoldingRegistersOverSerial() throws Exception {
        Pty pty = Pty.pair("modbus-rtu");
        new ModbusSlave().serve(pty, false);
        try {
            Program p = new Program(null, Pty.opts(pty.mapping("serial1")), "ModBusTest", "serial1", "1", "400001", "-n", "4");
            String out = p.finish(20000);
            assertTrue(out, out.contains("Short Data = 100 101 102 103"));
            // The slave answers only address 1, so the request to address 2 gets no reply and ends
            // in a reply timeout.
            p = new Program(null, Pty.opts(pty.mapping("serial1")), "ModBusTest", "serial1", "2", "400001", "-n", "4");
            out = p.finish(20000);
            assertTrue(out, out.contains("BusProtocolException: com.obdavan.fieldtalk.ReplyTimeoutException"));
        } finally {
            pty.close();
        }
    }

    @Test
    public void readsEachTableOverTcp() throws Exception {
        ModbusSlave slave = new ModbusSlave();
        ServerSocket server = slave.serveTcp();
        String host = "127.0.0.1:" + server.getLocalPort();
        try {
            long start = System.currentTimeMillis();
            String out = Program.run("", "ModBusTest", host, "1", "400001", "-n", "4", "-r", "3");
            long took = System.currentTimeMillis() - start;
            // Splitting on the result line yields one piece more than its occurrences, so the
            // count is 3 for -r 3.
            assertEquals(3, out.split("Short Data = 100 101 102 103", -1).length - 1);
            assertTrue("three reads took " + took + " ms", took < 3000);   // the reply timeout is 1000 ms each
            // The leading digit picks the table: 4 holding registers, 3 input registers, 0 coils,
            // 1 discrete inputs and 8 floats taken from holding registers; register 1 of each is
            // the slave's index 0.
            out = Program.run("", "ModBusTest", host, "1", "300001", "-n", "3");
            assertTrue(out, out.contains("Input Data = 1000 1001 1002"));
            out = Program.run("", "ModBusTest", host, "1", "000001", "-n", "4");
            assertTrue(out, out.contains("Coil Data = true false false true"));
            out = Program.run("", "ModBusTest", host, "1", "100001", "-n", "2");
            assertTrue(out, out.contains("Discrete Data = false true"));
            // Register 0 carries the low word, so the float's bits are 0x4049 then 0x0FDB, that is
            // 0x40490FDB; likewise 0xC020 and 0 give 0xC0200000.
            slave.holdingRegs[0] = 0x0FDB;                  // 3.1415927f, low word first
            slave.holdingRegs[1] = 0x4049;
            slave.holdingRegs[2] = 0;                       // -2.5f
            slave.holdingRegs[3] = (short) 0xC020;
            out = Program.run("", "ModBusTest", host, "1", "800001", "-n", "2", "-f");
            assertTrue(out, out.contains("Float32 Data = 3.1415927 -2.5"));
            // Exception code 2 makes the slave refuse every request, which ModBusTest reports as
            // an illegal address exception.
            slave.exception = 2;
            out = Program.run("", "ModBusTest", host, "1", "400001", "-n", "4");
            assertTrue(out, out.contains("ModBusTest: Short16 BusProtocolException: com.obdavan.fieldtalk.MbusIllegalAddressException"));
        } finally {
            server.close();
        }
    }
}
