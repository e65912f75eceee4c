package com.obdavan.fieldtalk;

import com.obdavan.util.HexCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Constructs, transmits, receives and decodes ASCII messages.
 * ASCII messaging uses an ASCII representation of the
 * binary protocol data. Checksums are 2 HEX characters.
 * Messages start with ':'.
 * transceiveMessage tries to expend as
 * little processing power as possible. This is done by
 * having a message buffer pre-allocated.
 * <P> Class MbusAsciiMessaging handles message delivery
 * through a serial communication port using the frame structure:
 * <BR /> <UL> <LI> Start character ':' (ASCII)
 * <LI> Slave address (1 byte displayed as ASCII)
 * <LI> function code (1 byte displayed as ASCII)
 * <LI> data field (0 to n ASCII bytes)
 * <LI> checksum (1 byte displayed as 2 ASCII characters) 
 * <LI> End characters CR + LF (ASCII)
 * </UL>
 *
 * Exception responses received from a slave are thrown as
 * <code>MbusResponseException</code>s.
 */ 
public class MbusAsciiMessaging extends MbusMessaging {
  static String banner = "Copyright (c) 2002-2003 Example Fieldbus Corp.";
  static String ver = "$Revision: 1 $";

  /** length of the ASCII message header */
  private static final int HDR_LEN = 5;
  /** length of the ASCII frame wrapping of a reply without CR/LF */
  private static final int FRAME_LEN = 7;
  /** length of an ASCII exception reply without CR/LF */
  private static final int EXC_MSG_LEN = 9;
  
  /** Maximum number of bytes a message frame can consume.
  * The same buffer is used for outgoing and received messages.
  */
 public static final int MAX_MSG_SIZE = 529;
  
  /** Message buffer. Frames are ':' followed by the HEX representation
  * of address, function code, data and checksum, each byte coded as two
  * HEX digits, and are terminated by CR,LF. A received reply is therefore
  * 2n + 7 characters long, not counting CR,LF.
  */
  private byte[] bufferArr = new byte[MAX_MSG_SIZE];

  /** constructor.
   * @param reader input stream to which the I/O object is connected
   * @param writer output stream to which the I/O object is connected
   * @param maxResponseTime maximum amount of time to wait for a reply.
   * @param bytePollDelay delay in milliseconds which will be observed
   *                   between the last transmission and the next one.
   */
  public MbusAsciiMessaging(InputStream reader, OutputStream writer,
                   int maxResponseTime, int bytePollDelay) {
    // invoke super class constructor
    super(reader, writer, maxResponseTime, bytePollDelay);
  }
  
  
//------------------------------------------------------------------------
 
  public int transceiveMessage(int slaveAddr, int funCode, byte[] sndData,
                                int sndLen, byte[] rcvData, int rcvLen)
    throws IOException, BusProtocolException {

    int len, dataSum, i, j, bytesRead = 0;
    // A reply holds rcvLen bytes as two hex digits each, plus 7 framing characters: ':', address,
    // function code and checksum. CR/LF is never read. Example: rcvLen 4 gives 15.
    int bytesToRead = rcvLen * 2 + FRAME_LEN;
    byte val;

    // Counted before anything can fail; successCounter is raised only at the very end, so the
    // difference is the number of failed transactions.
    totalCounter++;

    // make sure the poll delay has elapsed since the last transmission
    long sleepTime = System.currentTimeMillis() - lastCharSentTime;
    // Waits for whatever remains of pollDelay since the last send. Example: with pollDelay 50 and
    // 20 ms elapsed, it sleeps 30 ms. An interrupt only shortens the wait.
    if (pollDelay > 0 && sleepTime < pollDelay) {
      try {
        Thread t = Thread.currentThread();
        t.sleep(pollDelay-sleepTime);                  
      } 
      catch (InterruptedException e) {}
    }
    
    // create timeout controlling thread. It will finish
    // after waiting timeout milliseconds, or when the finally block ends it
    monitorThread = new Thread(this, "MbusAsciiMessaging-"+"Timeout Monitor");
    monitorThread.start();
    
    try {
      // send data
      j = 0;
      bufferArr[j++] = (byte) ':'; // mark begin of message
      // HEX representation of slave address
      bufferArr[j++] = HexCode.hiNibbletoHex((byte)slaveAddr);
      bufferArr[j++] = HexCode.loNibbletoHex((byte)slaveAddr);
      // The checksum is summed over the binary values, not over the hex characters sent.
      dataSum = slaveAddr;

      // HEX representation of function code
      bufferArr[j++] = HexCode.hiNibbletoHex((byte)funCode);
      bufferArr[j++] = HexCode.loNibbletoHex((byte)funCode);
      dataSum += funCode;

      // HEX representation of data
      for (i = 0; i < sndLen; i++) {
        bufferArr[j++] = HexCode.hiNibbletoHex(sndData[i]);
        bufferArr[j++] = HexCode.loNibbletoHex(sndData[i]);
        // sndData bytes are signed, but only the low 8 bits of the sum are used, so the sign does
        // not change the checksum.
        dataSum += sndData[i];
      }

      // HEX representation of the two's complement of the 8 bit sum
      // of all data bytes (byte rollover)
      
      val = (byte) (-dataSum);
      // Example: address 1, function 3 and data 0,0,0,10 sum to 14, so val is 0xF2 and is sent as
      // 'F','2'.
      bufferArr[j++] = HexCode.hiNibbletoHex(val);
      bufferArr[j++] = HexCode.loNibbletoHex(val);
      // CR/LF ends the frame; a request is 2*sndLen + 9 characters long.
      bufferArr[j++] = 0x0D;
      bufferArr[j++] = 0x0A;

      // discard data that may have arrived too late
      inpStream.skip(inpStream.available());

      outpStream.flush();

      try {
        sendLogger.printAsciiDump(bufferArr, 0, j);
        outpStream.write(bufferArr, 0, j);
        outpStream.flush();
      }
      finally {
        // The time is stamped in finally, so the poll delay also applies after a failed write.
        lastCharSentTime = System.currentTimeMillis();
      }
      
      // receive at least the length of an exception reply
      try { 
        // First reads as many characters as an exception reply has, enough to see the function
        // code before deciding how much more to read.
        while (bytesRead < EXC_MSG_LEN) {
          try {
            len = inpStream.read(bufferArr, bytesRead, EXC_MSG_LEN - bytesRead);
            // A read that returns 0 or -1 counts as a reply timeout.
            if (len <= 0) {          
              throw new ReplyTimeoutException();
            }
          }
          catch (InterruptedIOException exc) {
            throw new ReplyTimeoutException();
          }
          catch (ReplyTimeoutException rte) {
            throw rte;
          }
          catch (IOException exc) {
            // Any other I/O error ends the call.
            throw exc;
          }
  
          bytesRead += len; 
        }
  
        // get all of the remaining bytes of a complete message
        if (bufferArr[1+2] < 56) { // i.e. if function code hi nibble < '8'
          // bufferArr[3] is the high hex digit of the function code. Below '8' (56) the top bit is
          // clear, so this is a normal reply and the rest of bytesToRead is read. An exception
          // reply stops at nine characters.
          while (bytesRead < bytesToRead) {
            try {
              len = inpStream.read(bufferArr, bytesRead, bytesToRead
                - bytesRead);
              if (len <= 0) {          
                throw new ReplyTimeoutException();
              }
            }
            catch (ReplyTimeoutException rte) {
              throw rte;
            }
            catch (InterruptedIOException exc) { // timeout
              throw new ReplyTimeoutException();
            }
            catch (IOException exc) {
              throw exc;
            }
            bytesRead += len;
          }
        }
      }
      finally {
        // The dump is in finally, so partial replies are logged even on a timeout.
        recvLogger.printAsciiDump(bufferArr, 0, bytesRead);
      }
      
      // first character gotta be the start coded ':' character
      if (bufferArr[0] != (byte)':')
        throw new InvalidFrameException();
  
      // decode the ASCII frame in place and sum up all bytes
      // except the checksum
      dataSum = 0;
      // Decoding in place works because the write index i always trails the read index j (j = 2i +
      // 1).
      j = 1;
      
      try {
        // Example: 15 characters give (15 - 1) / 2 - 1 = 6 message bytes before the checksum.
        len = (bytesRead - 1) / 2 - 1; // number of message bytes (-checksum)
        for (i = 0; i < len; i++) {
          bufferArr[i] = HexCode.hexToByte(bufferArr[j++],bufferArr[j++]);
          dataSum += bufferArr[i];  // tally the sum of all bytes including
                                    // slave address and function code
        }  
        // The last pair is the received checksum and is stored at bufferArr[len].
        bufferArr[i] = HexCode.hexToByte(bufferArr[j++],bufferArr[j++]);
			}
			catch (NumberFormatException e) {
				// A non-hex character means the frame is broken, not that the checksum failed.
				throw new InvalidFrameException();
			}
			
      // compare checksum
      if ((byte)(-dataSum) != bufferArr[len]) {
        // The sum of all message bytes plus the checksum must be 0 modulo 256.
        throw new ChecksumException();
      }  
  
      // compare answering slave address/function code with message request
      // and check the reply length
      if (((bufferArr[1] & 0x7F) != (byte)funCode)
         || bufferArr[0] != (byte)slaveAddr
         || bufferArr[1] >= 0 && bytesRead!=bytesToRead
            || bufferArr[1] < 0 && bytesRead!=EXC_MSG_LEN)
        throw new InvalidFrameException();
  
      // check for exception code returned by slave
      if (bufferArr[1] < 0) {
       // An exception reply sets the top bit of the function code, so bufferArr[1] is negative as
       // a byte, and bufferArr[2] holds the exception code.
       switch (bufferArr[2]) {
         case 1: // illegal function
         throw new MbusIllegalFunctionException();
         case 2: // illegal data address
         throw new MbusIllegalAddressException();
         case 3: // illegal data value
         throw new MbusIllegalValueException();
         case 4: // slave device failure
         throw new MbusSlaveFailureException();
         default: throw new MbusResponseException(bufferArr[2]);
       } 
      }    
          
      // pass data only to the calling procedure
      System.arraycopy(bufferArr, 2, rcvData, 0, rcvLen);      
      
      // Reached only by a normal reply that passed every check.
      successCounter++;
    }
    catch (InterruptedIOException exc) {
       // Read timeouts raised anywhere else in the transaction are also reported as
       // ReplyTimeoutException.
       throw new ReplyTimeoutException();
    }
    finally {
      // end the timeout monitor and wait for it
      monitorThread.interrupt();
      while (monitorThread.isAlive()) {
        try {
          // Loops because an interrupt ends join early; monitorThread is cleared only once the
          // monitor has really finished.
          monitorThread.join();
        }
        catch (InterruptedException exc) {};
     }  
     monitorThread = null;   
    }   
    // Always the requested length, because any reply of another length has already been rejected.
    return rcvLen;
  }
}
