package com.obdavan.fieldtalk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
This class incorporates functionality of a Modbus fieldbus master
funciton calls over a TCP/IP connection.
*/
public class MbusTcpMasterProtocol extends MbusMasterFunctions {
   static String banner =
         "Copyright (c) 2002-2003 Example Automation Co.";
   static String ver = "$Revision: 1 $";

   /**
    * Used by the next openProtocol, and can only be changed through setPort while closed.
    */
   protected int portNo = 502;
   protected Socket tcpSocket;
   private static int msgCnt = 0;

   /**
    * Opens the active TCP/IP connection.
    *
    * @param host the host address, IP address or hostname.
    * @throws java.io.IOException an I/O error occurred during the operation.
    */
   public synchronized void openProtocol(String host) throws IOException {
      logger.println("Open connection: " + host);
      logger.println("Configuration", timeOut, pollDelay, retryCnt);
      if (isOpen()) {
         closeProtocol();
      }

      //create socket to connect to
      try {
         this.tcpSocket = new Socket(host, portNo);
      }
      catch (IOException e) {
         logger.println(e.toString());
         throw e;
      }

      try {
         tcpSocket.setTcpNoDelay(true); //disable Nagle's algorithm
         tcpSocket.setSoLinger(false, 0); //don't linger on close.
         // A read timeout throws SocketTimeoutException, an InterruptedIOException, which the
         // messenger reports as ReplyTimeoutException.
         tcpSocket.setSoTimeout(timeOut); //timeout on receive
         messenger = new MbusTcpMessaging(tcpSocket.getInputStream(),
                                          tcpSocket.getOutputStream(), timeOut,
                                          pollDelay);
      }
      catch (IOException e) {
         logger.println(e.toString());
         // Closes the new socket if setup fails, so isOpen stays false.
         closeProtocol();
         throw e;
      }
   }

   /**
    * Closes the active connection.
    *
    * @throws java.io.IOException
    */
   public synchronized void closeProtocol() throws IOException {
      logger.println("Close protocol");
      if (tcpSocket == null) {
         return;
      }
      try {
         this.tcpSocket.close();
      }
      finally {
         tcpSocket = null;
         messenger = null;
      }
   }

   /**
    * Sets the connection port number (default 502).
    *
    * @param p the port number.
    */
   public synchronized void setPort(int p) {
      logger.println("Set port", p);
      ensureClosed();
      // Port 0 is accepted by this check.
      if (p < 0 || p > 65535) {
         throw new IllegalArgumentException("Invalid port number");
      }
      portNo = p;
   }

   /**
    * Returns the open connection port number.
    *
    * @return the port number.
    */
   public int getPort() {
      return portNo;
   }

   /**
    * Checks if the protocol is opened.
    *
    * @return true if protocol is opened.
    */
   public boolean isOpen() {
      return tcpSocket != null;
   }

   /**
    * This method handles closing and reopening the connection in case of failed send.
    *
    * @throws java.io.IOException an I/O error occurred during the operation.
    */
   protected synchronized void refreshConnection() throws IOException {
      // The address is read before closeProtocol, because that call sets tcpSocket to null. The
      // reconnect uses the numeric address and the current portNo.
      InetAddress addr = tcpSocket.getInetAddress();
      logger.println("Refresh connection");
      closeProtocol();
      openProtocol(addr.getHostAddress());
   }

   /**
    * This method encapsulates the functionality of sending a modbus request and
    * receiving the response.
    *
    * @param unitId the destination unit address.
    * @param funcCode the modbus function code.
    * @param sndData the data to be sent.
    * @param dataLen the length of the data to be sent.
    * @param rcvData the data received.
    * @param actLen the expected length of the data received.
    * @throws java.io.IOException an I/O error occurred during the operation.
    * @throws com.obdavan.fieldtalk.BusProtocolException an Modbus protocol error occurred during the operation.
    * @return the actual length of the data received.
    */
   protected int deliverMessage(int unitId, int funcCode, byte[] sndData,
                                int dataLen, byte[] rcvData,
                                int actLen) throws IOException, BusProtocolException {

      // Attempts total retryCnt + 1. The connection is refreshed before every rethrow as well, so
      // the next call starts on a new socket. TCP frames carry no CRC, so ChecksumException is not
      // handled here.
      int retries = retryCnt;

      ensureOpen(); //make sure protocol is opened
      while (true) {
         try {
            return messenger.transceiveMessage(unitId, funcCode, sndData,
                                               dataLen, rcvData, actLen);
         }
         catch (InvalidFrameException e) {
            refreshConnection();
            if (retries <= 0) {
               throw e;
            }
            logger.println("Retrying...");
         }
         catch (ReplyTimeoutException e) {
            refreshConnection();
            if (retries <= 0) {
               throw e;
            }
            logger.println("Retrying...");
         }
         retries--;
      }
   }

   /**
    * Makes sure the protocol is in open state.
    *
    * @throws java.lang.IllegalStateException the connection is not in the open state when it should be.
    */
   protected void ensureOpen() throws IllegalStateException {
      if (tcpSocket == null) {
         throw new IllegalStateException("Connection is closed");
      }
   }

   /**
    * Makes sure the protocol is in closed state.
    *
    * @throws java.lang.IllegalStateException the connection is not
    * in the closed state when it should be.
    */
   protected void ensureClosed() throws IllegalStateException {
      if (tcpSocket != null) {
         throw new IllegalStateException("Connection is open");
      }
   }

   /**
    * Sent a ASCII modbus command to an ADAM-5000 RTU module thru the TCP<->RTU ADAM-5510 converter.
    *
    * @param cmd the ADAM-5000 ASCII command string.
    * @throws java.io.IOException
    * @throws com.obdavan.fieldtalk.BusProtocolException
     * @return java.lang.String the reponse string from the ADAM-5000 module.
     */
   public String adamSendReceiveAsciiCmd(String cmd) throws IOException,
         BusProtocolException {
      // Holds 5 header bytes and at most 256 command bytes: 255 characters plus a CR, where the
      // count is already even.
      byte[] buffer = new byte[255+8];

      logger.println("adamSendReceiveAsciiCmd send " + cmd);

      // For a command of length 0, charAt below would fail, so the empty string is rejected first.
      int i, cmdLen = cmd.length(); //limit of the cmd length to 255

      //construct request message
      if ((cmdLen > 255) || (cmdLen == 0)) {
         throw new IllegalArgumentException("Command string invalid");
      }

      // Each char is cut to its low 8 bits.
      for (i=0;i<cmdLen;i++) {buffer[5+i] = (byte)cmd.charAt(i);}
      if (cmd.charAt(cmdLen-1) != '\r') { //if not terminated with carriage return
         buffer[5+cmdLen] = '\r';
         cmdLen++;
      }
      // Function 16 writes whole 16-bit registers, so the byte count is padded to even. For
      // example, "abc" plus CR is 4 bytes, 2 words, with no pad.
      if (cmdLen%2 != 0) { //if message length not devisable by 2
         buffer[5+cmdLen] = 0;
         cmdLen++;
      }

      buffer[0] = 0x27;                //mark as an ADAM-5000 ASCII string
      buffer[1] = 0x0f;                //indicate transmit enable of commport
      buffer[2] = (byte) ((cmdLen/2) >> 8);  //high byte of number of words to write (will follow the num byte)
      buffer[3] = (byte) ((cmdLen/2) & 0xff);//low byte of number of words to write
      buffer[4] = (byte) (cmdLen);           //number of bytes to write

      // The request and the 4-byte reply share the same buffer, so the reply overwrites the
      // request bytes.
      deliverMessage(1 /*unitId*/, 16 /*func*/, buffer /*sndBuffer*/,
                       5+cmdLen /*sndLen*/, buffer /*rcvBuffer*/,  4 /*rcvLen*/);

      //construct read transmit status message
      buffer[0] = 0x27;                //mark as an ADAM-5000 ASCII string
      buffer[1] = 0x0f;                //indicate transmit emable of commport
      buffer[2] = 0x00;                //high byte for mbus address
      buffer[3] = 0x28;                //low byte for mbus address

      // Function 3 with 4 request bytes and a 1-byte reply, again in the shared buffer.
      deliverMessage(1 /*unitId*/, 3 /*func*/, buffer /*sndBuffer*/,
                       4 /*sndLen*/, buffer /*rcvBuffer*/,  1 /*rcvLen*/);

      // Reply text is read straight off the messenger's input stream after the Modbus exchange.
      // Only what this single read returns, at most 255 bytes, is used.
      int readCnt = messenger.inpStream.read(buffer, 0, 255);

      // Nothing received is reported as a timeout.
      if (readCnt <= 0) {
         throw new ReplyTimeoutException();
      }
      for (i=0;i<readCnt;i++) {
         // The text ends at the first NUL or CR, and that byte is not included.
         if ( (buffer[i] == 0) || (buffer[i] == '\r') ) {
            readCnt = i;
            break;
         }
      }
      // Bytes are turned into text with the platform default charset.
      return (new String(buffer, 0, readCnt));
   }
}
