/*
 * Drives each Modbus master class against ModbusSlave: the TCP master over a loopback port, and
 * the RTU, ASCII and ELAM masters through serial(), which ties a port name to a pseudo-terminal
 * whose far end the slave serves. The tests check the data each function returns or leaves in the
 * slave's tables, and how 32-bit values are packed. They also check which exception class each
 * exception code raises and how the RTU master retries after a bad CRC or a missing reply.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Test;

import com.obdavan.fieldtalk.BusProtocolException;
import com.obdavan.fieldtalk.MbusAsciiMasterProtocol;
import com.obdavan.fieldtalk.MbusElamMasterProtocol;
import com.obdavan.fieldtalk.MbusIllegalAddressException;
import com.obdavan.fieldtalk.MbusIllegalFunctionException;
import com.obdavan.fieldtalk.MbusIllegalValueException;
import com.obdavan.fieldtalk.MbusMasterFunctions;
import com.obdavan.fieldtalk.MbusResponseException;
import com.obdavan.fieldtalk.MbusRtuMasterProtocol;
import com.obdavan.fieldtalk.MbusSlaveFailureException;
import com.obdavan.fieldtalk.MbusTcpMasterProtocol;
import com.obdavan.fieldtalk.ReplyTimeoutException;

/** The Modbus masters against the test's slave: TCP on this machine, RTU, ASCII and ELAM over pseudo-terminals. */
public class ModbusMastersTest {
    /**
     * Reads the big-endian 16-bit value at b[i] and b[i+1], the form in which a request PDU
     * carries its register count.
     */
    static int u16(byte[] b, int i) { return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF); }

    @Test
    public void tcpMasterReadsAndWritesEachKind() throws Exception {
        ModbusSlave slave = new ModbusSlave();
        ServerSocket server = slave.serveTcp();
        MbusTcpMasterProtocol m = new MbusTcpMasterProtocol();
        m.setPort(server.getLocalPort());
        m.setTimeout(1000);
        m.openProtocol("127.0.0.1");
        try {
            long start = System.currentTimeMillis();
            short[] regs = new short[3];
            for (int i = 0; i < 5; i++)
                m.readMultipleRegisters(1, 1, regs);
            long took = System.currentTimeMillis() - start;
            // Five reads finishing inside one timeout show that each reply is taken as soon as it
            // arrives, not after the timeout runs out.
            assertTrue("5 reads took " + took + " ms with a 1000 ms timeout", took < m.getTimeout());
            // Register numbers are one-based: register 1 is the slave's index 0, so 100, 101 and
            // 102.
            assertArrayEquals(new short[] {100, 101, 102}, regs);

            m.readInputRegisters(1, 2, regs);
            assertArrayEquals(new short[] {1001, 1002, 1003}, regs);
            boolean[] bits = new boolean[4];
            m.readCoils(1, 1, bits);
            assertArrayEquals(new boolean[] {true, false, false, true}, bits);
            m.readInputDiscretes(1, 1, bits);
            // Coils are set where the index is a multiple of 3 and discrete inputs where it is
            // odd, which gives these patterns from index 0.
            assertArrayEquals(new boolean[] {false, true, false, true}, bits);

            m.writeCoil(1, 2, true);
            m.forceMultipleCoils(1, 10, new boolean[] {true, true, false});
            // Coil 2 is index 1; forcing three coils from coil 10 sets indexes 9 and 10 and clears
            // index 11.
            assertTrue(slave.coils[1] && slave.coils[9] && slave.coils[10] && !slave.coils[11]);
            m.writeSingleRegister(1, 5, (short) -7);
            m.writeMultipleRegisters(1, 20, new short[] {1, 2});
            assertEquals(-7, slave.holdingRegs[4]);
            assertEquals(2, slave.holdingRegs[20]);

            // In big-endian mode, 0x12345678 written at register 31 puts its high word 0x1234 in
            // index 30 and 0x5678 in index 31.
            m.configureBigEndianInts();
            m.writeMultipleRegisters(1, 31, new int[] {0x12345678});
            assertEquals(0x1234, slave.holdingRegs[30]);
            assertEquals(0x5678, slave.holdingRegs[31]);
            int[] ints = new int[1];
            m.readMultipleRegisters(1, 31, ints);
            assertEquals(0x12345678, ints[0]);
            m.writeMultipleRegisters(1, 41, new float[] {1.5f, -2f});
            float[] floats = new float[2];
            m.readMultipleRegisters(1, 41, floats);
            assertArrayEquals(new float[] {1.5f, -2f}, floats, 0f);

            m.configureSingleReg32BitMode();                // one register a 32-bit value
            m.writeMultipleRegisters(1, 51, new int[] {7, 8, 9});
            // Three ints go out as a register count of 3 and a byte count of 12, four bytes to
            // each register; u16 at offset 3 and the byte at offset 5 read those fields from the
            // request PDU.
            assertEquals(3, u16(slave.lastRequest, 3));
            assertEquals(12, slave.lastRequest[5]);
            m.writeMultipleRegisters(1, 61, new float[] {1f, 2f});
            assertEquals(2, u16(slave.lastRequest, 3));
            m.configureStandard32BitMode();

            Class<?>[] expected = {MbusIllegalFunctionException.class, MbusIllegalAddressException.class,
                    MbusIllegalValueException.class, MbusSlaveFailureException.class, MbusResponseException.class};
            // Each code in turn makes the slave answer every request with that exception; codes 1,
            // 2, 3, 4 and 6 must raise the class at the same index of expected.
            int[] codes = {1, 2, 3, 4, 6};
            for (int i = 0; i < codes.length; i++) {
                slave.exception = codes[i];
                try {
                    m.readMultipleRegisters(1, 1, regs);
                    fail("exception code " + codes[i]);
                } catch (BusProtocolException e) {
                    assertEquals(expected[i], e.getClass());
                }
            }
        } finally {
            m.closeProtocol();
            server.close();
        }
    }

    /** Opens a serial master on a pseudo-terminal pair whose far end the slave serves. */
    static MbusMasterFunctions serial(MbusMasterFunctions m, Pty pty, String port, int retries) throws Exception {
        // The port name is tied to the near end of the pair by a system property, set before
        // openProtocol uses that name.
        System.setProperty("javax.comm." + port, pty.near.getPath());
        m.setTimeout(500);
        m.setRetryCnt(retries);
        ((com.obdavan.fieldtalk.MbusSerialMasterProtocol) m).openProtocol(port, 9600);
        return m;
    }

    @Test
    public void rtuMasterRetriesABadCrcAndATimeout() throws Exception {
        Pty pty = Pty.pair("rtu-master");
        ModbusSlave slave = new ModbusSlave();
        slave.serve(pty, false);
        MbusMasterFunctions m = serial(new MbusRtuMasterProtocol(), pty, "rtu1", 1);
        try {
            short[] regs = new short[2];
            // One corrupted reply with a retry count of 1 still ends with the right data, taken
            // from the retried request.
            slave.corrupt = 1;
            m.readMultipleRegisters(1, 1, regs);
            assertArrayEquals(new short[] {100, 101}, regs);
            slave.ignore = 1;
            long start = System.currentTimeMillis();
            m.readInputRegisters(1, 1, regs);                   // waits for the reply that the retry gets
            // The ignored first request costs one 500 ms timeout before the retry is answered.
            assertTrue(System.currentTimeMillis() - start >= 500);
            assertArrayEquals(new short[] {1000, 1001}, regs);

            ((MbusRtuMasterProtocol) m).closeProtocol();
            // Reopened with no retries, an ignored request fails after a single timeout, between
            // 500 and 1500 ms.
            serial(m, pty, "rtu1", 0);
            slave.ignore = 1;
            start = System.currentTimeMillis();
            try {
                m.readMultipleRegisters(1, 1, regs);
                fail("no reply");
            } catch (ReplyTimeoutException e) {
                long took = System.currentTimeMillis() - start;
                assertTrue("timed out after " + took + " ms", took >= 500 && took < 1500);
            }
        } finally {
            ((MbusRtuMasterProtocol) m).closeProtocol();
            pty.close();
        }
    }

    @Test
    public void asciiMasterReadsAndWrites() throws Exception {
        Pty pty = Pty.pair("ascii-master");
        ModbusSlave slave = new ModbusSlave();
        slave.address = 17;
        slave.serve(pty, true);
        MbusMasterFunctions m = serial(new MbusAsciiMasterProtocol(), pty, "ascii1", 0);
        try {
            short[] regs = new short[2];
            // ASCII frames carry address 17 as two hex digits; register 3 is index 2, so the
            // values are 102 and 103.
            m.readMultipleRegisters(17, 3, regs);
            assertArrayEquals(new short[] {102, 103}, regs);
            m.writeSingleRegister(17, 1, (short) 0x7FFF);
            assertEquals(0x7FFF, slave.holdingRegs[0]);
        } finally {
            ((MbusAsciiMasterProtocol) m).closeProtocol();
            pty.close();
        }
    }

    @Test
    public void elamMasterReachesAnAddressAbove1271() throws Exception {
        Pty pty = Pty.pair("elam-master");
        ModbusSlave slave = new ModbusSlave();
        // Address 2000 takes two bytes in the frame, 248 + (1752 >> 8) = 254 and 1752 & 0xFF =
        // 216, and the slave's reply then carries a two-byte byte count.
        slave.address = 2000;
        slave.serve(pty, false);
        MbusMasterFunctions m = serial(new MbusElamMasterProtocol(), pty, "elam1", 0);
        try {
            short[] regs = new short[2];
            m.readMultipleRegisters(2000, 1, regs);
            assertArrayEquals(new short[] {100, 101}, regs);
        } finally {
            ((MbusElamMasterProtocol) m).closeProtocol();
            pty.close();
        }
    }
}
