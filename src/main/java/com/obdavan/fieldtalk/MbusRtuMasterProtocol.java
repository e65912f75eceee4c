package com.obdavan.fieldtalk;

import com.obdavan.util.SerialInputStream;

import java.io.IOException;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

/** Java Communications API based Modbus&trade; RTU master protocol,
 * used to establish serial port communications and to interact with
 * remote Modbus&trade; RTU slave devices.
 * After establishing the serial
 * communication parameters like port, baudrate, parity etc.
 * the methods available from class <b><code>MbusRtuMasterProtocol</code></b> will
 * allow access to data from a remote slave
 * device communicating via Modbus&trade; RTU.
 *
 * Class <b><code>MbusRtuMasterProtocol</code></b> overrides the
 * inherited <code>openProtocol</code> method to reflect changes
 * introduced for the RTU protocol.
 * The <code>messenger</code> object is an instance of
 * <b><code>MbusRtuMessaging</code></b>, which deals with the framing
 * of the request message.
 */ 

public class MbusRtuMasterProtocol extends MbusSerialMasterProtocol {
  static String banner =
      "Copyright (c) 2002-2004 Example Fieldbus Corp.";
  static String ver = "$Revision: 1 $";

  /** default constructor.
   */
  public MbusRtuMasterProtocol() {
  }

  /** This constructor allows inheriting instances of this class to
   * instantiate <code>MbusRtuMasterProtocol</code> with a different
   * number of slave devices.
   * @param slaveSize number of slave devices for which memory will be
   * allocated to host slave device data.
   */
  protected MbusRtuMasterProtocol(int slaveSize) {
    // Passes the slave table size on to the base class; the default constructor uses the base
    // class default.
    super(slaveSize);
  }

//------------------------------------------------------------------------
 
 /** initializes the serial communications link given the parameters
  * passed to this method.
  * After the serial port has been opened successfully the I/O objects 
  * will be declared and instantiated.
  *
  * @param commPortName Name of the serial port.
  *                     
  * @param baud Baudrate to use for the serial communication e.g. '9600'.
  * 
  * @param dataBits Number of data bits the serial driver will use
  *                 per character. RTU protocol needs 8.
  *                 
  * @param stopBits Number of stop bits the driver should use 
  *                 after each character. Typically 1 or 2.
  *                 
  * @param parity Defines the parity setting of the serial driver.
  *               
  * @throws IOException if an I/O related error occurred during
  *                    port initialization.             
  * @throws PortInUseException if the serial port is currently in use by
  *                            another application.
  * @throws UnsupportedCommOperationException if one of the serial 
  *                                          port properties failed
  *                                          to be set.
  */ 
  public synchronized void openProtocol(String commPortName,
                                        int baud, int dataBits, int stopBits,
                                        int parity) throws IOException,
                                        PortInUseException,
                                        UnsupportedCommOperationException {
    // calculate frame delay based on the time of 4 characters
    // of 11 bits each
    int frameDelay;

    // The time of four 11-bit characters at this baud rate, in milliseconds, rounded. Example:
    // 9600 baud gives 4 × 1.146 + 0.5 = 5.08, so 5 ms. A baud of 0 divides by zero in floating
    // point and gives Integer.MAX_VALUE, not an exception.
    frameDelay = (int)(4.0 * (11000.0 / baud) + 0.5);
    // Clamped so fast rates never give 0 and a negative baud never gives a negative delay.
    // Example: 115200 baud gives 0.88, which truncates to 0 and then becomes 1.
    if (frameDelay <= 1) frameDelay = 1;

    // RTU needs 8 data bits
    if (dataBits != DATABITS_8) {
      // Checked before the port is opened, so a wrong setting never claims the port.
      throw new IllegalArgumentException("RTU protocol needs 8 databits");
    }
    
    // invoke super class method for given port
    super.openProtocol(commPortName, baud, dataBits, stopBits, parity);
    
    // The delay is logged only after the port has opened successfully.
    logger.println("Frame delay: " + frameDelay);

    // set serial input and output buffer sizes
    serialPort.setInputBufferSize(MbusRtuMessaging.MAX_MSG_SIZE);
    serialPort.setOutputBufferSize(MbusRtuMessaging.MAX_MSG_SIZE);


    // turn serial port RTS and DTR lines on
    // these are often required to enable the TX on
    // RS232/RS 485 converters
    serialPort.setRTS(true);
    serialPort.setDTR(true);

    try {
      // frameDelay goes only to the messenger; the port itself is not configured with it.
      messenger = new MbusRtuMessaging(
      		new SerialInputStream(serialPort, timeOut), serialPort.getOutputStream(), timeOut, pollDelay, frameDelay);
    }
    catch (IOException ex) {
      // If the streams cannot be created, closeProtocol is called so a failed open does not stay
      // half open. The original exception is then rethrown.
      closeProtocol();
      throw ex;
    }
  }
}
