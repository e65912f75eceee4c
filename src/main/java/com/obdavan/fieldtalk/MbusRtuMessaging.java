package com.obdavan.fieldtalk;

import com.obdavan.util.Crc16;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
This class implements the Modbus Remote Terminal Unit (RTU) message interchange between
two stations connected to a serial bus.
*/
public class MbusRtuMessaging extends MbusMessaging {
   /**
    * Static text kept in the class; no code in this class reads it.
    */
   static String banner =
         "Copyright (c) 2002-2004 Example Automation Co.";
   static String ver = "$Revision: 1 $";

   //length of modbus fieldbus protocol header in bytes
   private final static int HDR_LEN = 2;
   //length of modbus protocol frame preamble+CRC in bytes
   private final static int FRAME_LEN = 4;
   //maximum length of modbus protocol exception response message in bytes
   private final static int EXC_MSG_LEN = 5;
   //maximum size of a Modbus protocol message in bytes
   public final static int MAX_MSG_SIZE = 264;

   private byte[] bufferArr;
   private int frameSilence;

   /**
    Constructor for the MbusRtuMessaging class.

    @param inStream the fieldbus inpStream.
    @param outStream the fieldbus outpStream.
    @param timeOut the communications timeout in milliseconds.
    @param pollDelay the delay after successive read requests
    @param frameSilence the silent period required to delimit frames in milliseconds
    */
   public MbusRtuMessaging(InputStream inStream, OutputStream outStream,
         int timeOut, int pollDelay, int frameSilence) {
      super(inStream, outStream, timeOut, pollDelay);
      this.frameSilence = frameSilence;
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
         int dataLen, byte[] resp, int respLen)
         throws java.io.IOException, BusProtocolException {

      int cnt = -1;
      int idx = 0;
      // A normal reply is address, function code, respLen data bytes and a two-byte CRC, so
      // respLen 4 gives 8 bytes.
      int maxRecvCnt = respLen + FRAME_LEN;
      int expFuncIdx = 1;
      // An exception reply is address, function code, exception code and CRC: 5 bytes, or 6 with
      // an extended address.
      int minRecvCnt = EXC_MSG_LEN;
      int frameLen = FRAME_LEN;
      int dataIdx = 2;

      totalCounter++;
      //for extended slave address, adjust message parameters
      if (slaveAddr >= 248) {       //is extended address
         // An extended address takes two bytes, so every length and every offset past the address
         // moves up by one.
         maxRecvCnt++;
         expFuncIdx++;
         minRecvCnt++;
         frameLen++;
         dataIdx++;
      }
      //create buffer for outgoing message
      if (bufferArr == null || bufferArr.length < dataLen + frameLen) {
         // The buffer is reused and only ever grows. It holds the request first and then the
         // reply, so it must fit the larger of the two.
         bufferArr = new byte[ dataLen + frameLen];
      }
      //create buffer for incoming message
      if (bufferArr == null || bufferArr.length < respLen + frameLen) {
         bufferArr = new byte[ respLen + frameLen];
      }

      //poll delay
      long delay = System.currentTimeMillis() - lastCharSentTime;
      // Waits until pollDelay ms have passed since the last send. An interrupt only cuts the wait
      // short.
      if ( (pollDelay > 0) && (delay < pollDelay)) {
         try {
            Thread.sleep(pollDelay - delay);
         }
         catch (InterruptedException e) {
         }
      }

      //create timeout monitor thread
      monitorThread = new Thread(this, "MbusRtuMessaging-Timeout Monitor");
      // The monitor thread runs this object's run method. The finally block below always ends and
      // joins it, whether the call returns or throws.
      monitorThread.start();

      try {
         /*compose the request*/
         idx = 0;
         if (slaveAddr >= 248) { //extended address (16-10bit)
            sendLogger.println("ELAM extended address detected");
            // The first byte holds 248 plus the top three bits of (slaveAddr - 248), and the second
            // holds its low eight bits. For example, 600 gives 352, sent as 249 then 0x60. Offsets
            // 0 to 2047 fit, so addresses run up to 2295.
            bufferArr[idx++] = (byte) (248 + (((slaveAddr - 248) >> 8) & 0x07));
            bufferArr[idx++] = (byte) ( (slaveAddr - 248) & 0xFF);
         }
         else { //normal address (1-247)
            bufferArr[idx++] = (byte) slaveAddr;
         }
         bufferArr[idx++] = (byte) funcCode;
         System.arraycopy(data, 0, bufferArr, idx, dataLen);
         idx += dataLen;
         // The CRC covers address, function code and data, and is appended low byte first.
         short crc = Crc16.calc(bufferArr, idx);
         bufferArr[idx++] = (byte) (crc & 0xFF);
         bufferArr[idx++] = (byte) (crc >> 8);

         //discard any buffered input
         inpStream.skip(inpStream.available());
         // Input left over from an earlier exchange is skipped first, so it can't be taken as part
         // of this reply.
         outpStream.flush();

         //allow silent period before sending message
         delay = System.currentTimeMillis() - lastCharSentTime;
         // The bus must stay quiet for twice frameSilence before a new frame, so frameSilence 2
         // means at least 4 ms since the last send.
         if (delay < frameSilence * 2) {
            Thread.sleep( (frameSilence * 2) - delay);
         }

         /*send the request*/
         try {
            sendLogger.printHexDump(bufferArr, 0, idx);

            outpStream.write(bufferArr, 0, idx);
            outpStream.flush();
         }
         finally {
            // Set even if the write fails, so the next poll delay and silence period are measured
            // from this attempt.
            lastCharSentTime = System.currentTimeMillis();
         }

         /*get the response*/
         idx = 0;
         try {
            // Only the minimum reply length is read first, because the function byte decides
            // whether more bytes follow. Reading more here could block on a short exception reply.
            while (idx < minRecvCnt) { //read minimum number of response characters
               try {
                  cnt = inpStream.read(bufferArr, idx, minRecvCnt - idx);
                  // A read that returns no bytes is taken as a timeout rather than retried.
                  if (cnt <= 0) {
                     throw new ReplyTimeoutException("Timeout Reading");
                  }
                  else { //bytes received
                     idx += cnt;
                  }
               }
               catch (InterruptedIOException e) { //timeout
                  throw new ReplyTimeoutException("Monitor Timeout");
               }
               catch (ReplyTimeoutException e) {
                  throw e;
               }
               catch (IOException e) { //other I/O errors end the call
                  throw e;
               }
            }
            //read the rest of response data (if any)
            if (bufferArr[expFuncIdx] >= 0 /*valid response*/) {
               // This bound equals maxRecvCnt. Each read asks only for the bytes still missing, so
               // idx never passes it.
               while (idx < respLen + frameLen /*length of full response*/) {
                  try {
                     cnt = inpStream.read(bufferArr, idx, maxRecvCnt - idx);
                     if (cnt <= 0) {
                        throw new ReplyTimeoutException();
                     }
                     else { //bytes received
                        idx += cnt;
                     }
                  }
                  catch (ReplyTimeoutException e) {
                     throw e;
                  }
                  catch (InterruptedIOException e) { //timeout
                     throw new ReplyTimeoutException();
                  }
                  catch (IOException e) {
                     throw e;
                  }
               }
            }
         }
         finally {
            recvLogger.printHexDump(bufferArr, 0, idx);
         }

         /*validate the response*/
         if ( ( (short)
               (bufferArr[idx - 2] & 0xFF) | (bufferArr[idx - 1] << 8)) != Crc16.calc(
               bufferArr, idx - 2)) {
            // The received CRC is rebuilt low byte first and sign-extended to short, so it can be
            // compared with Crc16.calc.
            throw new ChecksumException();
         }
         else if ( ( (byte) (bufferArr[expFuncIdx] & 0x7F) != (byte) funcCode)
               || (bufferArr[expFuncIdx] >= 0 && idx != maxRecvCnt)
               || (bufferArr[expFuncIdx] < 0 && idx != minRecvCnt)) {
            // The function code must match with the exception bit masked off. The length must be
            // exactly maxRecvCnt for a normal reply or minRecvCnt for an exception reply.
            throw new InvalidFrameException();
         }
         else {
            if (slaveAddr >= 248) { //extended address (16-10bit)
               // An extended address must come back in the same two-byte encoding used in the
               // request.
               if (bufferArr[1] != (byte) (
                  (slaveAddr - 248) &
                  0xFF) || bufferArr[0] != (byte) (
                  248 + ( (slaveAddr - 248) >> 8 & 0x07))) {
                  throw new InvalidFrameException();
               }
            }
            else { //normal address (1-247)
               if (bufferArr[0] != (byte) slaveAddr) {
                  throw new InvalidFrameException();
               }
            }
         }
         //check for valid response
         if (bufferArr[expFuncIdx] < 0) {
            // Exception codes 1 to 4 map to their own exception classes; any other code is passed
            // on in the generic response exception.
            switch (bufferArr[expFuncIdx + 1]) {
               case 1:
                  throw new MbusIllegalFunctionException();
               case 2:
                  throw new MbusIllegalAddressException();
               case 3:
                  throw new MbusIllegalValueException();
               case 4:
                  throw new MbusSlaveFailureException();
               default:
                  throw new MbusResponseException(bufferArr[expFuncIdx + 1]);
            }
         }

         //retrieve the response data
         System.arraycopy(bufferArr, dataIdx, resp, 0, respLen);

         //maintain statistics
         successCounter++;
         // A successful call always returns respLen; no partial reply is ever returned.
         return respLen;
      }
      catch (InterruptedIOException e) { //timeout
         throw new ReplyTimeoutException();
      }
      catch (InterruptedException e) { //timeout
         // An interrupted silence wait is reported as a reply timeout.
         throw new ReplyTimeoutException();
      }
      finally {
         //kill timeout monitor
         monitorThread.interrupt();
         while (monitorThread.isAlive()) {
            try {
               // Loops until the monitor thread has ended. Interrupts are swallowed so the thread
               // is never left running.
               monitorThread.join();
            }
            catch (InterruptedException e) {
            }
         }
         monitorThread = null;
      }
   }
}
