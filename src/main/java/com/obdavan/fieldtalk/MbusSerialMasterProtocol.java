package com.obdavan.fieldtalk;

import java.io.IOException;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
This base class is used by the MbusRtuMasterProtocol to implement the physical
layer connectivity to fieldbus slave devices using Modbus RTU protocol.
*/
public abstract class MbusSerialMasterProtocol extends MbusMasterFunctions {
   static String banner =
         "Copyright (c) 2002-2003 Example Automation Co.";
   static String ver = "$Revision: 1 $";

   /**
    * These mirror the javax.comm SerialPort values, so callers can pass them without importing
    * javax.comm.
    */
   public final static int
         DATABITS_7 = SerialPort.DATABITS_7,
         DATABITS_8 = SerialPort.DATABITS_8,
         STOPBITS_1 = SerialPort.STOPBITS_1,
         STOPBITS_1_5 = SerialPort.STOPBITS_1_5,
         STOPBITS_2 = SerialPort.STOPBITS_2,
         PARITY_NONE = SerialPort.PARITY_NONE,
         PARITY_ODD = SerialPort.PARITY_ODD,
         PARITY_EVEN = SerialPort.PARITY_EVEN,
         PARITY_MARK = SerialPort.PARITY_MARK,
         PARITY_SPACE = SerialPort.PARITY_SPACE;

   protected SerialPort serialPort;
   private static int msgCnt = 0;

   /**
    Constructs a Modbus protocol object with specified protocol recovery delay
    (needed for implementations of the Modbus RTU protocol functions).

    @param pollDelay the poll delay after communications error in milliseconds.
    */
   protected MbusSerialMasterProtocol(int pollDelay) {
      super(pollDelay);
   }

   /**
    Constructs a Modbus protocol object.
    */
   public MbusSerialMasterProtocol() {
      super();
   }

   /**
    Opens the connection with the supplied configuration parameters.

    @param portName the serial port name, eg. COM1
    @param baudRate the baud rate
    @param dataBits the number of data bits
    @param stopBits the number of stop bits
    @param parity the parity type
    @throws java.io.IOException an I/O error occurred during the operation
    @throws javax.comm.UnsupportedCommOperationException setting the port parameters failed
    @throws javax.comm.PortInUseException port is currently owned by another application
     */
   public synchronized void openProtocol(String portName, int baudRate,
         int dataBits, int stopBits, int parity) throws
         java.io.IOException, javax.comm.UnsupportedCommOperationException,
         javax.comm.PortInUseException {

      logger.println("Open protocol: " + portName + ", " + baudRate + ", " +
                     dataBits + ", " + stopBits + ", " + parity);
      logger.println("Configuration", timeOut, pollDelay, retryCnt);

      // check for databits consistency with the protocol
      if ( (dataBits != SerialPort.DATABITS_7) &&
          (dataBits !=
           SerialPort.
           DATABITS_8)) {
         // The data-bits check runs before any open port is closed, so a bad argument leaves an
         // existing connection in place.
         throw new IllegalArgumentException("Protocol needs 7 or 8 databits");
      }

      if (isOpen()) {
         // Opening again on an open object first closes the current port.
         closeProtocol();
      }

      // opens the serial port, sets its parameters
      boolean portFound = false;
      CommPortIdentifier portId;

      // enumerate all system ports
      Enumeration list = CommPortIdentifier.getPortIdentifiers();
      while (list.hasMoreElements()) {
         portId = (CommPortIdentifier) list.nextElement();
         // Only serial-type ports are considered, and the name must match exactly.
         if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
            if (portId.getName().equals(portName)) {
               portFound = true;
               // The open call waits up to timeOut ms for the port to be released by another owner
               // before throwing PortInUseException.
               try {
                  //open the serial port
                  this.serialPort = (SerialPort) portId.open(
                        "FieldTalk Modbus Master Protocol", timeOut);
               }
               catch (javax.comm.PortInUseException e) {
                  logger.println(e.toString());
                  throw e;
               }

               try {
                  //set port parameters
                  serialPort.setSerialPortParams(baudRate, dataBits, stopBits,
                        parity);
                  serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                  serialPort.disableReceiveFraming();
                  serialPort.disableReceiveThreshold();
                  //timeout on receive
                  serialPort.enableReceiveTimeout(timeOut);
               }
               catch (javax.comm.UnsupportedCommOperationException e) {
                  logger.println(e.toString());
                  // If the port settings can't be applied, the port is closed again, so the object
                  // never stays open with the wrong settings.
                  closeProtocol();
                  throw e;
               }
               // Stops at the first matching port.
               break;
            }
         }
      }
      // No serial port with that name exists, so nothing was opened.
      if (!portFound) {
         IOException e = new IOException("Port not found: " + portName);
         logger.println(e.toString());
         throw e;
      }
   }

   /**
    Opens the connection with the supplied configuration parameters.

    @param portName the serial port name, eg. COM1.
    @param baudRate the baud rate.
    @throws java.io.IOException an I/O error occurred during the operation.
    @throws javax.comm.PortInUseException port is currently owned by another application.
     @throws javax.comm.UnsupportedCommOperationException An operation to modify the port parameters failed.
    */
   public synchronized void openProtocol(String portName, int baudRate) throws
         Exception, javax.comm.PortInUseException,
         javax.comm.UnsupportedCommOperationException {
      //open the serial port
      openProtocol(portName, baudRate, SerialPort.DATABITS_8,
                   SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
   }

   /**
    Closes the active connection.

    @throws java.io.IOException
    */
   public synchronized void closeProtocol() throws java.io.IOException {
      logger.println("Close protocol");
      if (serialPort == null) {
         return;
      }
      try {
         serialPort.close();
      }
      finally {
         // These are cleared even if close throws, so isOpen reports false afterwards.
         serialPort = null;
         messenger = null;
      }
   }

   /**
    Checks if the protocol is opened.

    @return true if protocol is opened.
    */
   public boolean isOpen() {
      return serialPort != null;
   }

   /**
    This method encapsulates the functionality of sending a modbus request and
    receiving the response.

    @param unitId the destination unit address.
    @param funcCode the modbus function code.
    @param sndData the data to be sent.
    @param dataLen the length of the data to be sent.
    @param rcvData the data received.
    @param actLen the expected length of the data received.
    @throws java.io.IOException an I/O error occurred during the operation.
    @throws com.obdavan.fieldtalk.BusProtocolException an Modbus protocol error occurred during the operation.
    @return the actual length of the data received.
    */
   protected int deliverMessage(int unitId, int funcCode, byte[] sndData,
                                int dataLen, byte[] rcvData, int actLen) throws
         java.io.IOException, com.obdavan.fieldtalk.BusProtocolException {

      // The first attempt is not counted, so retryCnt 2 allows 3 attempts in total. Only checksum,
      // frame and timeout errors are retried. Slave exception replies and other I/O errors are
      // thrown at once.
      int retries = retryCnt;

      // Throws IllegalStateException before any bus traffic if the port is closed.
      ensureOpen(); //make sure protocol is opened
      while (true) {
         try {
            return messenger.transceiveMessage(unitId, funcCode, sndData,
                                               dataLen, rcvData, actLen);
         }
         catch (com.obdavan.fieldtalk.ChecksumException e) {
            if (retries <= 0) {
               throw e;
            }
            logger.println("Retrying...");
         }
         catch (com.obdavan.fieldtalk.InvalidFrameException e) {
            if (retries <= 0) {
               throw e;
            }
            logger.println("Retrying...");
         }
         catch (com.obdavan.fieldtalk.ReplyTimeoutException e) {
            if (retries <= 0) {
               throw e;
            }
            logger.println("Retrying...");
         }
         retries--;
      }
   }

   /**
    Makes sure the protocol is in open state.

    @throws java.lang.IllegalStateException the serial port is not in the open state when it should be.
    */
   protected void ensureOpen() throws java.lang.IllegalStateException {
      if (serialPort == null) {
         throw new IllegalStateException("Serial port not open");
      }
   }

   /**
    Makes sure the protocol is in closed state.

    @throws java.lang.IllegalStateException the serial port is not in the closed state when it should be.
    */
   protected void ensureClosed() throws java.lang.IllegalStateException {
      if (serialPort != null) {
         throw new IllegalStateException("Serial port not closed");
      }
   }
}
