package com.obdavan.fieldtalk;

import com.obdavan.util.SerialInputStream;

import java.io.IOException;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

/** Java Communications API based Modbus&trade; ASCII master protocol,
 * used to establish serial port communications and to interact with
 * remote ModbusASCII slave devices.
 * After establishing the serial
 * communication parameters like port, baudrate, parity etc.
 * the methods offered in <b><code>MbusAsciiMasterProtocol</code></b>
 * allow to access data from a remote slave
 * device that is compliant with the ModbusASCII specification.
 * See {@link MbusProtocol <code>MbusProtocol</code>} class for more details 
 * regarding supported function codes.
 *
 * Class <b><code>MbusAsciiMasterProtocol</code></b> overrides the
 * inherited <code>openProtocol</code> method to reflect some necessary
 * changes for the ASCII protocol.
 * The <code>messenger</code> object is an instance of
 * <b><code>MbusAsciiMessaging</code></b>, which deals with the delivery
 * of messages using the ASCII format as opposed to the RTU format.
 * 
 * If two <b><code>MbusAsciiMasterProtocol</code></b> objects
 * are declared, based on the same single serial port,
 * it will not be possible for them to communicate with remote
 * devices individually. Logically only a single instance of the
 * master class can exclusively communicate via the same port.
 */ 
public class MbusAsciiMasterProtocol extends MbusSerialMasterProtocol {
  static String banner =
      "Copyright (c) 2002-2003 Example Fieldbus Corp.";
  static String ver = "$Revision: 1 $";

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
  *                 per character.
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
  public synchronized void openProtocol( String commPortName, int baud,
                                      int dataBits, int stopBits, int parity)
                                      throws IOException,
                                      PortInUseException,
                                      UnsupportedCommOperationException {
    // The base class has to open the port before its buffers and control lines can be set below.
    super.openProtocol(commPortName, baud, dataBits, stopBits, parity);

    // Both buffers are sized to the largest ASCII frame, so a whole request or reply fits in
    // either direction.
    serialPort.setInputBufferSize(MbusAsciiMessaging.MAX_MSG_SIZE);
    serialPort.setOutputBufferSize(MbusAsciiMessaging.MAX_MSG_SIZE);


    // turn serial port RTS and DTR lines on
    // these are often required to enable the TX on RS232/RS 485 converters
    serialPort.setRTS(true);
    // Both lines are raised before the messenger exists, so the first request already goes out
    // with them on.
    serialPort.setDTR(true);

    try {
      // The messenger is created last, once the port is fully configured. The same timeOut is
      // given to the input stream and to the messenger.
      messenger = new MbusAsciiMessaging(new SerialInputStream(serialPort,
                                                               timeOut),
                                         serialPort.getOutputStream(),
                                         timeOut, pollDelay);
    }
    catch (IOException ex) {
      // If the streams cannot be created, closeProtocol is called so a failed open does not stay
      // half open. The original IOException is then rethrown to the caller.
      closeProtocol();
      throw ex;
    }
  }
}
