import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/** ModBusTest against the test's Modbus slave, over a serial line and over TCP. */
public class ModBusTestProgramTest {
    @Test
    public void readsHoldingRegistersOverSerial() throws Exception {
        final Pty pty = Pty.pair("modbus-rtu");
        final ModbusSlave slave = new ModbusSlave();
        Thread t = new Thread() {
            public void run() {
                try { slave.serveRtu(pty.in(), pty.out()); } catch (Exception e) { }
            }
        };
        t.setDaemon(true);
        t.start();
        try {
            Program p = new Program(null, Pty.opts(pty.mapping("serial1")), "ModBusTest", "serial1", "1", "400001", "-n", "4");
            String out = p.finish(20000);
            assertTrue(out, out.contains("Short Data = 100 101 102 103"));
            p = new Program(null, Pty.opts(pty.mapping("serial1")), "ModBusTest", "serial1", "2", "400001", "-n", "4");
            out = p.finish(20000);
            assertTrue(out, out.contains("BusProtocolException: com.obdavan.fieldtalk.ReplyTimeoutException"));
        } finally {
            pty.close();
        }
    }
}
