/*
 * Wraps the static I2C calls of Hardware_API in instance methods synchronized on the M2M_I2C
 * object, so threads sharing one instance run bus transfers and timing changes one at a time.
 * Threads using other instances, or calling Hardware_API directly, are not serialized by it. Each
 * method passes its arguments, result and exceptions through unchanged.
 */
package com.brivonia.avidirector;

/**
 * Synchronized access to the I2C bus.
 */

public class M2M_I2C {
	
	static final public String REVISION="$Revision: 1 $";

	public M2M_I2C() {
   }
	/**
	 * Read from I2C slave
	 */
	synchronized public int readI2C(int slave, byte[] buffer, int offset, int length) throws IllegalHardwareAddressException,InvalidHardwareOperationException {
		return Hardware_API.readI2C(slave, buffer, offset, length);
	}
	/**
	 * Write to I2C slave
	 */
   synchronized public int writeI2C(int slave, byte[] buffer, int offset, int length) throws IllegalHardwareAddressException,InvalidHardwareOperationException {
		return Hardware_API.writeI2C(slave, buffer, offset, length);
	}
	/**
	 * Write to slave and then Read from same slave
	 */
   synchronized public int writeReadI2C(int slave, byte[] wBuffer, int wOffset, int wLength, byte[] rBuffer, int rOffset, int rLength) throws IllegalHardwareAddressException,InvalidHardwareOperationException {
		// The write and the read happen in one native call while the lock is held.
		return Hardware_API.writeReadI2C(slave, wBuffer, wOffset, wLength, rBuffer, rOffset, rLength);
	}
   synchronized public int getI2CStretchCycles() {
      return Hardware_API.getI2CStretchCycles();
   }
   /**
    * Being synchronized, this cannot change the timing during a transfer started through the same
    * instance.
    */
   synchronized public void setI2CStretchCycles(int cycles) throws InvalidHardwareOperationException {
      Hardware_API.setI2CStretchCycles(cycles);
   }
   synchronized public int getI2CClockDelay() { 
      return Hardware_API.getI2CClockDelay();
   }
   synchronized public void setI2CClockDelay(int delay) throws InvalidHardwareOperationException { 
      Hardware_API.setI2CClockDelay(delay);
   }
}
