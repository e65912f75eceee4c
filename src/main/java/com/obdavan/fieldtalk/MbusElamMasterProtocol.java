package com.obdavan.fieldtalk;

import java.io.IOException;

/** Modbus&trade; RTU master protocol extended by an addressing scheme
 * for ELAM slave devices. Slave addresses below 248 are handled as
 * standard Modbus&trade; RTU addresses, addresses 248..2295 are used
 * to address ELAM slave devices.
 */ 

public class MbusElamMasterProtocol extends MbusRtuMasterProtocol {
  static String banner =
      "Copyright (c) 2004 Example Fieldbus Corp.";
  static String ver = "$Revision: 1 $";

  /** Number of slave device entries to allocate. Addresses
  * 248..2295 can be used to address ELAM slave devices.
  * @see BusProtocol#setStoreMode
  */
  private final static int MAX_ELAM_SLAVES = 2295;

  /** default constructor.
   */
  public MbusElamMasterProtocol() {
    // Passes the upper bound of the ELAM address range as the number of slave entries to allocate.
    super(MAX_ELAM_SLAVES);
  }

  protected void readRegisters(int funCode, int slaveAddr, int startRef, 
    short[] rcvDataArr, int len) throws IOException, BusProtocolException {
    
    // Sized for the reply: a two-byte byte count plus two bytes per register. The four-byte
    // request also fits, since the check below requires at least one register.
    byte[] bufferArr = new byte[2 + rcvDataArr.length * 2];
    int bytesReceived;
    
    // Addresses below 248 go through the standard RTU path unchanged.
    if (slaveAddr<248)
      super.readRegisters(funCode, slaveAddr, startRef, rcvDataArr, len);
    else if ((slaveAddr<248) || (slaveAddr>2295))
      throw new IllegalArgumentException("ELAM address out of range");
    else {     
      // config flag bit 0 clear: references are one-based
      if ((slaveConfigFlagsArr[slaveAddr] & 1) == 0)
        startRef--;
      
      // range check for start reference
      if (startRef < 0 || startRef >= 65536) {
        // Checked after the one-based adjustment, so reference 0 with flag bit 0 clear is
        // rejected.
        throw new IllegalArgumentException("Start reference out of range");
      }
      // range check for number of registers
      if ((rcvDataArr.length <= 0) || (rcvDataArr.length>2500)) {
        // Limits rcvDataArr to between 1 and 2500 registers.
        throw new IllegalArgumentException("Array length out of range");
      }

      // convert start reference and amount of registers to big endian
      bufferArr[0] = (byte) (startRef >> 8); // hi
      bufferArr[1] = (byte) (startRef & 255); // lo
      bufferArr[2] = (byte) (len >> 8); // hi
      bufferArr[3] = (byte) (len & 255); // lo
    
      // The request and the reply share bufferArr; only the first 4 bytes form the request.
      bytesReceived = deliverMessage(slaveAddr, funCode, bufferArr, 4,
				  bufferArr, 2 + rcvDataArr.length * 2);
      if (bytesReceived == -1) {
        // deliverMessage returning -1 is reported as an expired evaluation.
        throw new EvaluationExpiredException();
      }
      
      // check if size of response makes sense
      if ((((bufferArr[0] << 8) + (bufferArr[1] & 255))
      != rcvDataArr.length * 2) || bytesReceived !=
      2 + rcvDataArr.length * 2) {
        // The reply must start with a 16-bit big-endian byte count equal to twice the register
        // count, and the total received length must match it.
        throw new InvalidReplyException();
      }
      
      // Locked on the array so that other threads synchronising on it never see a half-filled
      // result.
      synchronized(rcvDataArr) {   
        // build response up from big endian format
        for (int i = 0; i < rcvDataArr.length; ++i) {
          // Example: bytes 0x12 and 0xF4 give 0x12F4. The mask stops a negative low byte from
          // borrowing from the high byte.
          rcvDataArr[i] = (short) ((bufferArr[2 + i * 2] << 8) +
              (bufferArr[3 + i * 2] & 255));
        }
      }
    }
  }
}
