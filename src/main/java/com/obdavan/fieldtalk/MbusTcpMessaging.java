package com.obdavan.fieldtalk;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
This class implements the Modbus TCP message interchange between
two stations connected over a TCP/IP connection.
*/
public class MbusTcpMessaging extends MbusMessaging {
   static String banner =
         "Copyright (c) 2002-2003 Example Automation Co.";
   static String ver = "$Revision: 1 $";

   //length of modbus TCP protocol frame prefix in bytes (commom with modbus RTU)
   private final static int PREFIX_LEN = 6;
   //length of modbus TCP protocol header in bytes
   private final static int HDR_LEN = PREFIX_LEN + 2;
   //length of modbus TCP protocol frame preamble in bytes
   private final static int FRAME_LEN = HDR_LEN;
   //maximum length of modbus protocol exception response message in bytes
   private final static int EXC_MSG_LEN = HDR_LEN + 1;
   //maximum size of a Modbus protocol message in bytes
   public final static int MAX_MSG_SIZE = 268;

   /**
    * Fixed at 268 bytes and never grown, so dataLen + 8 and respLen + 8 must not exceed it. The
    * 8-byte header is the 6-byte prefix plus unit id and function code. TCP frames carry no CRC.
    */
   private byte[] bufferArr = new byte[MAX_MSG_SIZE];

   /**
    Constructor for the MbusTcpMessaging class.

    @param inStream the fieldbus inpStream.
    @param outStream the fieldbus outpStream.
    @param timeOut the communications timeout in milliseconds.
    @param pollDelay the delay after successive read requests
    */
   public MbusTcpMessaging(InputStream inStream, OutputStream outStream,
                           int timeOut, int pollDelay) {
      super(inStream, outStream, timeOut, pollDelay);
   }

   /**
    This method sends a request to a slave connected to a fieldbus and receives its reply.

    @param slaveAddr the fieldbus slave address.
    @param funcCode the fieldbus function code.
    @param data the data to be sent as part of the request
    @param dataLen the number of request data bytes
    @param resp the data received as part of the response
    @param respLen the number of expected response data bytes
    @throws java.io.IOException IO related exception with fieldbus communication
    @throws com.obdavan.fieldtalk.BusProtocolException fieldbus protocol related exception
    @return the number of response data bytes received
    */
   public int transceiveMessage(int slaveAddr, int funcCode, byte[] data,
                                int dataLen, byte[] resp,
                                int respLen) throws IOException, BusProtocolException {

      int cnt = -1;
      int idx = 0;
      // For example, respLen 4 means 12 bytes in all.
      int maxRecvCnt = respLen + FRAME_LEN;

      totalCounter++;

      long delay = System.currentTimeMillis() - lastCharSentTime;
      if ( (pollDelay > 0) && (delay < pollDelay)) {
         try {
            Thread.sleep(pollDelay - delay);
         }
         catch (InterruptedException e) {
         }
      }
      //create timeout monitor thread
      monitorThread = new Thread(this, "MbusTcpMessaging-Timeout Monitor");
      monitorThread.start();

      try {
         /*compose the request*/
         //transaction id (always 0)
         bufferArr[0] = 0;
         // The transaction id is always 0, so a reply is matched only by unit id and function
         // code.
         bufferArr[1] = 0;
         //protocol id (0x000 - modbus protocol)
         bufferArr[2] = 0;
         bufferArr[3] = 0;
         //number of following bytes (unit id + function code + data)
         bufferArr[4] = (byte) ( (dataLen + 2) >> 8);
         // The length field counts unit id, function code and data, so dataLen 4 gives 6.
         bufferArr[5] = (byte) ( (dataLen + 2) & 0xFF);
         //unit id
         bufferArr[6] = (byte) slaveAddr;
         //fucntion code
         bufferArr[7] = (byte) funcCode;

         System.arraycopy(data, 0, bufferArr, 8, dataLen);

         //discard any buffered input
         inpStream.skip(inpStream.available());
         // Bytes left from an earlier exchange are discarded before sending.
         outpStream.flush();

         /*send the request*/
         try {
            sendLogger.printHexDump(bufferArr, 0, dataLen + FRAME_LEN);

            outpStream.write(bufferArr, 0, dataLen + FRAME_LEN);
            outpStream.flush();
         }
         finally {
            lastCharSentTime = System.currentTimeMillis();
         }

         /*get the response*/
         try {
            // Nine bytes cover the header plus the exception code at index 8, enough to tell an
            // exception reply from a normal one.
            while (idx < EXC_MSG_LEN) { //read minimum number of response characters
               cnt = inpStream.read(bufferArr, idx, EXC_MSG_LEN - idx);
               if (cnt <= 0) {
                  throw new ReplyTimeoutException();
               }
               else { //bytes recv'd
                  idx += cnt;
               }
            }
            //read the rest of response data (if any)
            if (bufferArr[7] >= 0 /*valid response*/) {
               // Each read asks only for the missing bytes, so idx stops exactly at maxRecvCnt.
               while (idx < respLen + FRAME_LEN /*length of full response*/) {
                  cnt = inpStream.read(bufferArr, idx, maxRecvCnt - idx);
                  if (cnt <= 0) {
                     throw new ReplyTimeoutException();
                  }
                  else { //bytes recv'd
                     idx += cnt;
                  }
               }
            }
         }
         finally {
            recvLogger.printHexDump(bufferArr, 0, idx);
         }

         /*validate the response*/
         if ( ( (byte) (bufferArr[7] & 0x7F) != (byte) funcCode)
             || (bufferArr[6] != (byte) slaveAddr)
             || (bufferArr[7] >= 0 && idx != respLen + FRAME_LEN)
             || (bufferArr[7] < 0 && idx != EXC_MSG_LEN)
             ) {
            // The transaction id, protocol id and length field of the reply are not checked.
            throw new InvalidFrameException();
         }

         if (bufferArr[7] < 0) { //check for exception code
            // The exception code sits at index 8, right after the header.
            switch (bufferArr[FRAME_LEN]) {
               case 1:
                  throw new MbusIllegalFunctionException();
               case 2:
                  throw new MbusIllegalAddressException();
               case 3:
                  throw new MbusIllegalValueException();
               case 4:
                  throw new MbusSlaveFailureException();
               default:
                  throw new MbusResponseException(bufferArr[FRAME_LEN]);
            }
         }

         //retrieve the response data
         System.arraycopy(bufferArr, FRAME_LEN, resp, 0, respLen);

         //maintain statistics
         successCounter++;
         return respLen;
      }
      catch (InterruptedIOException e) { //timeout
         // Must precede the IOException catch. SocketTimeoutException is an InterruptedIOException
         // and is reported as a reply timeout.
         throw new ReplyTimeoutException();
      }
      catch (IOException e) {
         // Other I/O errors are logged and rethrown unchanged; they are not retried here.
         recvLogger.println(e.getMessage());
         throw e;
      }
      finally {
         //kill timeout monitor
         monitorThread.interrupt();
         while (monitorThread.isAlive()) {
            try {
               monitorThread.join();
            }
            catch (InterruptedException e) {
            }
         }
         monitorThread = null;
      }
   }
}
