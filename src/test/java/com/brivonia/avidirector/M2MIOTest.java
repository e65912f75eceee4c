/*
 * Drives M2M_IO and reads the results back through Hardware_API's port and bit numbers. TTL1 goes
 * through digital output, digital input, analog output and analog input. The test also checks the
 * errors for a digital read of an analog input, for a mode a port lacks and for bit 8, and the
 * switching of HVC1's two drivers.
 */
package com.brivonia.avidirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** M2M_IO's port modes on the device stand-in. */
public class M2MIOTest {
    @Test
    public void portModesFollowWhatEachPortAllows() throws Exception {
        M2M_IO io = new M2M_IO();
        assertTrue(io.setDigitalOutput(M2M_IO.TTL1));
        assertTrue(io.writePinDig(M2M_IO.TTL1, 1));
        // Writing 1 on TTL1 must set port 0, bit 2.
        assertEquals(1, Hardware_API.readPortPin(0, 2));
        assertTrue(io.setDigitalInput(M2M_IO.TTL1));
        // Switching to input keeps the level just written.
        assertEquals(1, io.readPinDig(M2M_IO.TTL1));

        assertTrue(io.setAnalogOutput(M2M_IO.TTL1));
        io.writePinAnalog(M2M_IO.TTL1, 100);
        assertEquals(100, io.readPinAnalog(M2M_IO.TTL1));   // switches the pin to analog input
        try {
            Hardware_API.readPortPin(0, 2);
            fail("a digital read of an analog input");
        } catch (InvalidHardwareOperationException e) {
            // indexOf > 0 means the name must appear, but not at the very start of the message.
            assertTrue(e.getMessage(), e.getMessage().indexOf("startAnalogReadPortPin") > 0);
        }
        try {
            io.setAnalogOutput(M2M_IO.TTL4);
            fail("TTL4 has no analog output");
        } catch (InvalidHardwareOperationException e) {
            assertEquals("Port cannot be set to analog output", e.getMessage());
        }
        try {
            Hardware_API.writePortPin(0, 8, 1);
            fail("no bit 8");
        } catch (IllegalHardwareAddressException e) {
        }
    }

    @Test
    public void togglingAnHVCPortSwitchesItsDrivers() throws Exception {
        M2M_IO io = new M2M_IO();
        assertTrue(io.writePinDig(M2M_IO.HVC1, 0));         // the sink drives
        // togglePin returns the new level. From 0 it gives true, with source bit 4 on and sink bit
        // 0 off; a second toggle gives false and the reverse.
        assertTrue(io.togglePin(M2M_IO.HVC1));
        assertEquals(1, Hardware_API.readPortPin(6, 4));    // source
        assertEquals(0, Hardware_API.readPortPin(6, 0));    // sink
        assertFalse(io.togglePin(M2M_IO.HVC1));
        assertEquals(0, Hardware_API.readPortPin(6, 4));
        assertEquals(1, Hardware_API.readPortPin(6, 0));
    }
}
