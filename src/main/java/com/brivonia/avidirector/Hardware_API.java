package com.brivonia.avidirector;

/**
 * System hardware.
 */

public class Hardware_API {
	
	static final public String REVISION="$Revision: 12 $";

	static { System.loadLibrary("hwapi"); }
 	
	/**
	 * These are port numbers for the PSOC pin calls. Bit indices come from PORT_BIT_0..7.
	 */
	static final public int PSOC_PORT_0 = 0;
	static final public int PSOC_PORT_1 = 1;
	static final public int PSOC_PORT_2 = 2;
	static final public int PSOC_PORT_3 = 3;
	static final public int PSOC_PORT_4 = 4;
	static final public int PSOC_PORT_5 = 5;
	static final public int PSOC_PORT_6 = 6;
	static final public int PSOC_PORT_7 = 7;

   static final public int CJIP_PORT_B = 0x12;
   static final public int CJIP_PORT_D = 0x14;

	static final public int PORT_BIT_0 = 0;
	static final public int PORT_BIT_1 = 1;
	static final public int PORT_BIT_2 = 2;
	static final public int PORT_BIT_3 = 3;
	static final public int PORT_BIT_4 = 4;
	static final public int PORT_BIT_5 = 5;
	static final public int PORT_BIT_6 = 6;
	static final public int PORT_BIT_7 = 7;

	/**
	 * In setPortDirectionControl each bit of value chooses the direction of the matching pin.
	 */
	static final public int CONTROL_INPUT = 0;
	static final public int CONTROL_OUTPUT = 1;

	/**
	 * These are the four logical serial ports. The SERIAL_xxx values below are the hardware ids
	 * that can be attached to them.
	 */
	static final public int SERIAL_PORT_0 = 0;
	static final public int SERIAL_PORT_1 = 1;
	static final public int SERIAL_PORT_2 = 2;
	static final public int SERIAL_PORT_3 = 3;

	static final public int SERIAL_DISCONNECT = 0;
	static final public int SERIAL_CONSOLE = 1;
	static final public int SERIAL_RS232 = 2;
   /**
    * These are pin numbers for setSerialPortRtsCtsDtrPins, not hardware ids. SERIAL_RS232 and
    * SERIAL_RJ12_CTS are unrelated values.
    */
   static final public int SERIAL_RS232_CTS = 52;
   static final public int SERIAL_RS232_RTS = 49;
   static final public int SERIAL_RS232_DTR = 50;
	static final public int SERIAL_RJ12 = 3;
   static final public int SERIAL_RJ12_CTS = 6;
   static final public int SERIAL_RJ12_RTS = 7;
	static final public int SERIAL_RADIO = 4;
   static final public int SERIAL_RADIO_CTS = 83;
   static final public int SERIAL_RADIO_RTS = 82;
   static final public int SERIAL_RADIO_DTR = 84;
	static final public int SERIAL_EXT = 5;
   static final public int SERIAL_EXT_CTS = 55;
   static final public int SERIAL_EXT_RTS = 68;
	/**
	 * EXTA has the same hardware id and pins as EXT.
	 */
	static final public int SERIAL_EXTA = 5;
   static final public int SERIAL_EXTA_CTS = 55;
   static final public int SERIAL_EXTA_RTS = 68;
	static final public int SERIAL_RS232_2 = 6;
	static final public int SERIAL_RADIO_2 = 7;
	static final public int SERIAL_TTL910 = 8;
	static final public int SERIAL_EXTB = 9;
   static final public int SERIAL_EXTB_CTS = 67;
   static final public int SERIAL_EXTB_RTS = 66;
	static final public int SERIAL_RADIO_3 = 10;
	static final public int SERIAL_TTL1112 = 11;
	static final public int SERIAL_TTL1314 = 12;
	static final public int SERIAL_TTL1617 = 13;
   static final public int SERIAL_TTL1617_CTS = 100;
   static final public int SERIAL_TTL1617_RTS = 99;

   /**
    * Signal index values (used in setSerialPortRtsCtsDtrPins)
    */
   static final public int SERIAL_PORT_CTS = 0;
   static final public int SERIAL_PORT_RTS = 1;
   static final public int SERIAL_PORT_DTR = 2;

	/**
	 * Read one bit of a port
	 */
	native static public int readPortPin(int port, int bit) throws IllegalHardwareAddressException,InvalidHardwareOperationException; 
	/**
	 * Write one bit of a port
	 */
	native static public int writePortPin(int port, int bit, int value) throws IllegalHardwareAddressException,InvalidHardwareOperationException; 
	/**
	 * PSOC read/write port pin
	 */
	native static public int readPSoCPortPin(int port, int bit);
	native static public void writePSoCPortPin(int port, int bit, int value);

	/**
 	* XOR one bit of a port with the given value.
	 */
	native static public int writePortPinXOR(int port, int bit, int values) throws IllegalHardwareAddressException,InvalidHardwareOperationException;

	/**
 	* Starts analog input on specified pin.
	 */
	native static public boolean startAnalogReadPortPin( int port, int bit) throws IllegalHardwareAddressException, InvalidHardwareOperationException;

	/**
 	* Gets the stored analog reading.
	 */
	native static public int getAnalogReading() throws IllegalHardwareAddressException, InvalidHardwareOperationException;

	/**
	 * Set pin for digital in mode
	 * @param port the Port (AVR/AVID_PSOC)
	 * @param bit one of Port index values (PORT_BIT_x)
	 */
	native static public boolean setPortPinDigitalIn(int port, int bit) throws IllegalHardwareAddressException,InvalidHardwareOperationException; 
	/**
	 * Set pin for digital out mode
	 * @param port the Port (AVR/AVID_PSOC)
	 * @param bit one of Port index values (PORT_BIT_x)
	 */
	native static public boolean setPortPinDigitalOut(int port, int bit) throws IllegalHardwareAddressException,InvalidHardwareOperationException; 
	/**
	 * Set pin for analog in mode
	 * @param port the Port (AVR/AVID_PSOC)
	 * @param bit one of Port index values (PORT_BIT_x)
	 */
	native static public boolean setPortPinAnalogIn(int port, int bit) throws IllegalHardwareAddressException,InvalidHardwareOperationException; 

	/**
	 * set pin for analog out mode
	 * @param port the Port (AVR/AVID_PSOC)
	 * @param bit one of Port index values (PORT_BIT_x)
	 */
	native static public boolean setPortPinAnalogOut(int port, int bit) throws IllegalHardwareAddressException,InvalidHardwareOperationException; 

	/**
	 * Set pin for advanced output mode
	 * @param port the Port AVID_PSOC
	 * @param bit one of Port index values
	 * @param hi3 for hi-impedance high
	 * @param od_hi for open drain high
	 * @param res_pu for resistive pull-up
	 */
	native static public boolean setPortPinDriveMode(int port, int bit, int hi3, int od_hi, int res_pu) 
			throws IllegalHardwareAddressException,InvalidHardwareOperationException; 

	/**
	 * Set pin for advanced output mode
	 * @param port the Port AVID_PSOC
	 * @param bit one of Port index values
	 * @param drivemode one of the following, or'd together
	 *     HI_IMPEDANCE_HIGH = 0x4
	 *     ODRAIN_HIGH       = 0x2
	 *     RESISTIVE_PULLUP  = 0x1
	 */
	static public boolean setPortPinDriveMode(int port, int bit, int drivemode)  
			throws IllegalHardwareAddressException,InvalidHardwareOperationException {
		int hi3,od_hi,res_pu;
		
		// Each flag is one bit of drivemode, so 0x5 gives hi3=1, od_hi=0, res_pu=1. Bits above bit
		// 2 are ignored.
		hi3 = (drivemode & 4) >>> 2;
		od_hi = (drivemode & 2) >>> 1;
		res_pu = drivemode & 1;
		return setPortPinDriveMode(port, bit, hi3, od_hi, res_pu);
	}
		
	/**
	 * Read a port's current status
	 * @param port the Port (AVR/AVID_PSOC)
	 */
	native static public int readPort(int port) throws IllegalHardwareAddressException,InvalidHardwareOperationException; 
	/**
	 * writePortXOR flips the port bits that are set in value.
	 */
	native static public int writePort(int port, int value) throws IllegalHardwareAddressException,InvalidHardwareOperationException; 
	native static public int writePortXOR(int port, int value) throws IllegalHardwareAddressException,InvalidHardwareOperationException;
	/**
	 * Set direction for a Port's bits
	 * @param value - each bit 0=CONTROL_INPUT, 1=CONTROL_OUTPUT
	 */
	native static public int setPortDirectionControl(int port, int value) throws IllegalHardwareAddressException,InvalidHardwareOperationException; 
	/**
	 * Program the PSOC firmware
	 */
	native static public int programPSOC(byte[] module);
	/**
	 * Reset the PSOC
	 */
	native static public void resetPSOC();
	/**
	 * Get version of the firmware
	 */
	native static public int getFirmwareVersion();
	/**
	 * Read the firmware version directly.
	 */
	native static public int readFirmwareVersion();
	/**
	 * Enable/disable AVR/PSOC stderr data
	 */
	native static public void setDebug(int value);
	/**
	 * Read from I2C slave
	 */
	native static public int readI2C(int slave, byte[] buffer, int offset, int length) throws IllegalHardwareAddressException,InvalidHardwareOperationException;
	/**
	 * Write to I2C slave
	 */
	native static public int writeI2C(int slave, byte[] buffer, int offset, int length) throws IllegalHardwareAddressException,InvalidHardwareOperationException;
	/**
	 * Write and then Read an I2C slave
	 */
	native static public int writeReadI2C(int slave, byte[] wBuffer, int wOffset, int wLength, byte[] rBuffer, int rOffset, int rLength) throws IllegalHardwareAddressException,InvalidHardwareOperationException;
   native static public int getI2CStretchCycles();
   native static public void setI2CStretchCycles(int cycles) throws InvalidHardwareOperationException;
   native static public int getI2CClockDelay();
   native static public void setI2CClockDelay(int delay) throws InvalidHardwareOperationException;
	/**
	 * setSerialPortHardware - assign a hardware mapping to a serial port.
	 * @param port - the serialPort 0..3 inclusive
	 * @param value - the hardware id to connect (one of the SERIAL_xxx hardware values)
	 */
	native static public boolean setSerialPortHardware(int port, int value) throws IllegalHardwareAddressException,InvalidHardwareOperationException;
	/**
	 * Read the hardware currently mapped to a serial port
	 * @param port - the index 0..3 inclusive
	 * @return serialPortHW - the current hw (one of the SERIAL_xxx hardware values)
	 */
	native static public int getSerialPortHardware(int port) throws IllegalHardwareAddressException,InvalidHardwareOperationException;
   /**
    * Return the name of the hardware mapped to a serial port ('serial0' to 'serial3')
    */
   static public String getSerialPortHardwareStr(String port) throws InvalidHardwareOperationException {
      // hw keeps the raw id so an unrecognized value can be reported in the returned text.
      int hw;
      String value="Unknown";
      try {
         // The name must be exactly 7 characters and start with "serial" in any case, such as
         // "Serial2". A null port throws NullPointerException here.
         if(port.length()!=7 || !port.regionMatches(true,0,"serial",0,6))
            throw new InvalidHardwareOperationException("Invalid serial port name \"" + port + "\". Valid serial ports are 'serial0' to 'serial3'");
         char pChar = port.charAt(6);
         // Only '0' to '3' get past this check, so pIndex is always 0..3 and Character.digit never
         // returns -1.
         if((pChar < '0')||(pChar > '3'))
            throw new InvalidHardwareOperationException("Invalid serial port number \"" + port + "\". Valid serial ports are 'serial0' to 'serial3'");
         int pIndex = Character.digit(pChar,10);
         // SERIAL_EXT and SERIAL_EXTA are both 5, so only one case can exist for that value. It is
         // reported as "EXTA".
         switch(hw=getSerialPortHardware(pIndex)) {
            case SERIAL_DISCONNECT:
               value="DISCONNECT"; break;
            case SERIAL_CONSOLE:
               value="CONSOLE"; break;
            case SERIAL_RS232:
               value="RS232"; break;
            case SERIAL_RJ12:
               value="RJ12"; break;
            case SERIAL_RADIO:
               value="RADIO"; break;
            case SERIAL_EXT:
               value="EXTA"; break;
            case SERIAL_RADIO_2:
               value="RADIO2"; break;
            case SERIAL_TTL910:
               value="TTL910"; break;
            case SERIAL_EXTB:
               value="EXTB"; break;
            case SERIAL_RS232_2:
               value="RS232_2"; break;
            case SERIAL_RADIO_3:
               value="RADIO3"; break;
            case SERIAL_TTL1112:
               value="TTL1112"; break;
            case SERIAL_TTL1314:
               value="TTL1314"; break;
            case SERIAL_TTL1617:
               value="TTL1617"; break;
            // An unknown id is returned as text rather than thrown.
            default:
               value="Unknown SerialPort HW of " + hw;
         }
      } catch (IllegalHardwareAddressException x) {
         // The address exception is rewrapped so callers only need to catch
         // InvalidHardwareOperationException. The original text is kept in the message.
         throw new InvalidHardwareOperationException("IllegalHardwareAddressException reading mapping for " + port + ". " + x.toString());
      }
      return value;
   }
   /**
    * Map a serial port ('serial0' to 'serial3') to the named hardware; a null name selects the port's default
    */
   static public boolean mapSerialPortHardware(String port, String hwString) throws InvalidHardwareOperationException {
      // result stays false if an exception leaves before any hardware call.
      boolean result=false;
      try {
         if(port.length()!=7 || !port.regionMatches(true,0,"serial",0,6))
            throw new InvalidHardwareOperationException("Invalid serial port name \"" + port + "\". Valid serial ports are 'serial0' to 'serial3'");
         char pChar = port.charAt(6);
         if((pChar < '0')||(pChar > '3'))
            throw new InvalidHardwareOperationException("Invalid serial port number \"" + port + "\". Valid serial ports are 'serial0' to 'serial3'");
         int pIndex = Character.digit(pChar,10);
         // RTS is dropped before the handshake pins are cleared, but only on firmware 0x206 or
         // later.
         if(getFirmwareVersion() >= 0x206) {
            // only do if firmware version supports it
            setRTS(pIndex,false);
         }
         // clear the RTS/CTS/DTR pin assignments for this port
         setSerialPortRtsCtsDtrPins(pIndex,SERIAL_PORT_CTS,0xFF);
         setSerialPortRtsCtsDtrPins(pIndex,SERIAL_PORT_RTS,0xFF);
         result=setSerialPortRtsCtsDtrPins(pIndex,SERIAL_PORT_DTR,0xFF);
         String hw;
         // A null name picks the port's default: serial0 CONSOLE, serial1 RS232, serial2 RJ12,
         // serial3 RADIO.
         if(hwString==null) {
            switch(pIndex) {
               case 0: hw="CONSOLE";break;
               case 1: hw="RS232";break;
               case 2: hw="RJ12";break;
               case 3: hw="RADIO";break;
               default: throw new InvalidHardwareOperationException("Invalid serial port number \"" + port + "\". Valid serial ports are 'serial0' to 'serial3'");
            }
         } else 
            hw=hwString.toUpperCase();
         if(hw.equals("CONSOLE")) {
            result=setSerialPortHardware(pIndex,SERIAL_CONSOLE);}
         else if(hw.equals( "RS232")) {
            result=setSerialPortHardware(pIndex,SERIAL_RS232);}
         else if(hw.equals( "RJ12") || hw.equals("TTL2021")) {
            result=setSerialPortHardware(pIndex,SERIAL_RJ12);}
         else if(hw.startsWith("EXT")) {
            // On firmware 0x208 or older, any name starting with "EXT" maps to SERIAL_EXT. On
            // newer firmware, an EXT name other than those listed below maps nothing, and the
            // method returns the DTR-clear result.
            if(getFirmwareVersion() <= 0x208)
               result=setSerialPortHardware(pIndex,SERIAL_EXT); 
            else if (hw.equals("EXT") || hw.equals("EXTA")||hw.equals("EXT_A")) {
               result=setSerialPortHardware(pIndex,SERIAL_EXTA);
            } else if (hw.equals("EXTB")||hw.equals("EXT_B")) {
               result=setSerialPortHardware(pIndex,SERIAL_EXTB);
            }
         } else if(hw.equals("RADIO")) {
            result=setSerialPortHardware(pIndex,SERIAL_RADIO);
         } else if(hw.equals("RADIO2")||hw.equals("RADIO_2")) {
            result=setSerialPortHardware(pIndex,SERIAL_RADIO_2);
         } else if(hw.equals ("RADIO3")||hw.equals("RADIO_3")) {
            result=setSerialPortHardware(pIndex,SERIAL_RADIO_3);
         } else if(hw.equals( "RS232_2")) {
            result=setSerialPortHardware(pIndex,SERIAL_RS232_2);
         } else if(hw.equals("TTL910")) {
            result=setSerialPortHardware(pIndex,SERIAL_TTL910);
         } else if(hw.equals("TTL1112")) {
            result=setSerialPortHardware(pIndex,SERIAL_TTL1112);
         } else if(hw.equals("TTL1314")) {
            result=setSerialPortHardware(pIndex,SERIAL_TTL1314);
         } else if(hw.equals("TTL1617")) {
            result=setSerialPortHardware(pIndex,SERIAL_TTL1617);
         } else if(hw.equals("DISABLE")||hw.equals("DISCONNECT")) {
                  result=setSerialPortHardware(pIndex,SERIAL_DISCONNECT);
         } else
            throw new InvalidHardwareOperationException("Unknown Hardware port: " +hw);
      } catch (IllegalHardwareAddressException x) {
         throw new InvalidHardwareOperationException("IllegalHardwareAddressException mapping " + port + " to " + hwString + ". " + x.toString());
      }
      return result; 
   }
	/**
	 * Assign a pin as the RTS, CTS or DTR signal of a serial port
	 * @param port the index of the serial
	 * @param sig is one of the SERIAL_PORT_xxx indices above
	 * @param hw the pin to use, 0xFF for none
	 */
	native static public boolean setSerialPortRtsCtsDtrPins(int port, int sig, int hw) throws IllegalHardwareAddressException,InvalidHardwareOperationException;
   /**
    * Assign or clear the CTS/RTS/DTR pins of a serial port according to its hardware name
    */
   static public boolean setSerialPortHardwareRtsCtsDtr(String port, String hwString, boolean enableCtsRtsDtr) throws IllegalHardwareAddressException,InvalidHardwareOperationException {
      // The pins start unassigned, so the final check sees 0xFF whenever no hardware branch sets
      // an RTS pin.
      boolean result=false;
      // Pin 0xFF is the default/undefined pin for any serial port. Only ports supporting HW handshaking should have a
      // RTS or CTS pin assigned.
      int ctsPin = 0xFF;
      int rtsPin = 0xFF;
      int dtrPin = 0xFF;
      // Below firmware 0x200 nothing is validated or written, and the method returns false.
      if(getFirmwareVersion() >= 0x200)  {
         try {
            if(port.length()!=7 || !port.regionMatches(true,0,"serial",0,6))
               throw new InvalidHardwareOperationException("Invalid serial port name \"" + port + "\". Valid serial ports are 'serial0' to 'serial3'");
            char pChar = port.charAt(6);
            if((pChar < '0')||(pChar > '3'))
               throw new InvalidHardwareOperationException("Invalid serial port number \"" + port + "\". Valid serial ports are 'serial0' to 'serial3'");
         
            int pIndex = Character.digit(pChar,10);
            if(enableCtsRtsDtr) {
               // look up CTS, RTS & DTR pins for the hardware name
               String hw;
               if(hwString==null) {
                  switch(pIndex) {
                     case 0: hw="CONSOLE";break;
                     case 1: hw="RS232";break;
                     case 2: hw="RJ12";break;
                     case 3: hw="RADIO";break;
                     default: throw new InvalidHardwareOperationException("Invalid serial port number \"" + port + "\". Valid serial ports are 'serial0' to 'serial3'");
                  }
               } else 
                  hw=hwString.toUpperCase();
            
               // CONSOLE leaves all three pins at 0xFF and so releases them.
               if(hw.equals("CONSOLE")) {
                  // console has no handshaking pins
               } else if(hw.equals( "RS232")) {
                  rtsPin = SERIAL_RS232_RTS;
                  ctsPin = SERIAL_RS232_CTS;
                  dtrPin = SERIAL_RS232_DTR;
               } else if(hw.equals( "RJ12") || hw.equals("TTL2021")) {
                  rtsPin = SERIAL_RJ12_RTS;
                  ctsPin = SERIAL_RJ12_CTS;
               } else if(hw.equals("RADIO")) {
                  rtsPin = SERIAL_RADIO_RTS;
                  ctsPin = SERIAL_RADIO_CTS;
                  dtrPin = SERIAL_RADIO_DTR;
               } else if(hw.startsWith("EXT")) {
                  // On firmware 0x208 or older, every EXT-prefixed name is mapped to EXT and gets
                  // its handshake pins.
                  if(getFirmwareVersion() <= 0x208)
                  {
                     ctsPin = SERIAL_EXT_CTS;
                     rtsPin = SERIAL_EXT_RTS;
                  } else if (hw.equals("EXT") || hw.equals("EXTA")||hw.equals("EXT_A")) {
                     rtsPin = SERIAL_EXTA_RTS;
                     ctsPin = SERIAL_EXTA_CTS;
                  } else if (hw.equals("EXTB")||hw.equals("EXT_B")) {
                     rtsPin = SERIAL_EXTB_RTS;
                     ctsPin = SERIAL_EXTB_CTS;
                  }
               } else if(hw.equals("RS232_2") || hw.equals("RADIO2")||hw.equals("RADIO_2")||
                          hw.equals("RADIO3")||hw.equals("RADIO_3") ||
                          hw.equals("TTL910") || hw.equals("TTL1112") || hw.equals("TTL1314"))  {
                  // no current handshaking support
               } 
               else if(hw.equals("TTL1617")) {
                  rtsPin = SERIAL_TTL1617_RTS;
                  ctsPin = SERIAL_TTL1617_CTS;
               } 
               else if(hw.equals("DISABLE")||hw.equals("DISCONNECT")) {
                  // no current handshaking support
               }
               else
                  throw new InvalidHardwareOperationException("Unknown Hardware port: " +hw);

               // Without an RTS pin, RTS is driven low before the pins are reassigned.
               if(rtsPin==0xFF) {
                  setRTS(pIndex,false);
               }             
               // A failed assignment throws immediately, leaving any earlier pin assignments in
               // place.
               if(!setSerialPortRtsCtsDtrPins(pIndex,SERIAL_PORT_CTS,ctsPin))
                  throw new InvalidHardwareOperationException("Error setting CTS on port " + pIndex + " pin " + ctsPin);
               if(!setSerialPortRtsCtsDtrPins(pIndex,SERIAL_PORT_RTS,rtsPin))
                  throw new InvalidHardwareOperationException("Error setting RTS on port " + pIndex + " pin " + rtsPin);
               // RTS is asserted only after both CTS and RTS pins are assigned. DTR is assigned
               // last.
               if(rtsPin!=0xFF) {
                  setRTS(pIndex,true);
               }
               result=setSerialPortRtsCtsDtrPins(pIndex,SERIAL_PORT_DTR,dtrPin);
               if(!result)
                  throw new InvalidHardwareOperationException("Error enabling DTR on port " + pIndex + " pin " + dtrPin);
            } else {
               // With handshaking off, this clears the pins the same way mapSerialPortHardware
               // does.
               if(getFirmwareVersion() >= 0x206) {
                  setRTS(pIndex,false);
               }
               setSerialPortRtsCtsDtrPins(pIndex,SERIAL_PORT_CTS,0xFF);
               setSerialPortRtsCtsDtrPins(pIndex,SERIAL_PORT_RTS,0xFF);
               result=setSerialPortRtsCtsDtrPins(pIndex,SERIAL_PORT_DTR,0xFF);
            }
         } catch (IllegalHardwareAddressException x) {
            throw new InvalidHardwareOperationException("IllegalHardwareAddressException mapping " + port + " to " + hwString + ". " + x.toString());
         }
      }
      // no RTS pin means no handshaking support
      if(rtsPin==0xFF)
         result=false;
      return result; 
   }
   /**
    * Map to the hardware, plus set the CTS, RTS, DTR handshaking pins depending on the enableCtsRtsDtr value
    */
   static public boolean mapSerialPortHardware(String port, String hwString, boolean enableCtsRtsDtr) throws InvalidHardwareOperationException {
      boolean result=false;
      try {
         result=mapSerialPortHardware(port,hwString);
         // only setup CTS, RTS, DTR if map successful
         if(result && enableCtsRtsDtr) {
            result=setSerialPortHardwareRtsCtsDtr(port,hwString,enableCtsRtsDtr);
         }
      } catch (IllegalHardwareAddressException x) {
         // This message omits the text of the original exception.
         throw new InvalidHardwareOperationException("IllegalHardwareAddressException mapping " + port + " to " + hwString + " enableRtsCts=" + enableCtsRtsDtr);
      }
      return result; 
   }
	/**
	 * Set the RTS line of a serial port
	 * @param port the index of the serial
	 * @param value the new RTS state
	 */
	native static public boolean setRTS(int port, boolean value) throws IllegalHardwareAddressException,InvalidHardwareOperationException;
}
