package com.obdavan.fieldtalk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Provides common attributes for MbusAsciiMessaging and
* MbusRtuMessaging. Such attributes include timeout
* and pollDelay and the threads which control those timeouts.
*/
abstract class MbusMessaging extends Messaging implements Runnable {
  static String banner = "Copyright (c) 2002-2003 Example Fieldbus Corp.";
  static String ver = "$Revision: 1 $";
  
  /** Number of milliseconds that have to pass after the last
  * transmission before the next message is sent out.
  * A value greater zero causes two consecutive messages to be delayed
  * i.e. have at least 'pollDelay' milliseconds between them.
  * A value of 0 or less generates no delays.
  */
  protected int pollDelay;


  /** time stamp in milliseconds taken immediately after the last 
  * message had been sent out.
  * Based on this time stamp the pollDelay between two consecutive
  * messages is observed. */
  protected long lastCharSentTime = 0;

  /** monitorThread. Control object limiting how long to wait
  * for a reply message from an already adressed remote device.
  * Thread will normally finish after the timeout has elapsed.
  */
  protected volatile Thread monitorThread;
  
  /** The thread which has created this messaging object.
   */  
  protected volatile Thread workerThread;
  
  /** Amount of time in milliseconds we will wait for the reception of a
  * reply from an already adressed field bus remote slave device.
  */
  protected volatile long timeOut;
  
  /** class constructor.
   * @param reader data input stream to be used for reception
   * @param writer data output stream to be used for transmissions
   * @param maxResponseTime time that elapses from message request to
   *   before timeout will occur.
   * @param iDel time that has to elapse from the end of one message request
   *   till the next one can be sent.
   */  
   public MbusMessaging(InputStream reader, OutputStream writer,
            int maxResponseTime, int iDel) {
     super(reader, writer);
     // A value of 0 or less turns the poll delay off; transceiveMessage waits only when pollDelay
     // is positive.
     pollDelay = iDel;
     
     // attach current thread to messenger object
     workerThread = Thread.currentThread();
     
     // set maximum reply time in milliseconds
     timeOut = maxResponseTime;
   }
   
   /** Send message request to specified slave and receive corresponding
   * reply. The reply is stored in the passed array. 
   * Any delay that can be required between sending two messages is
   * observed in this method.
   * 
   * @param slaveAddr Slave address of the remote serial device.
   * @param funCode Field bus function code to be processed by
   * the remote slave.
   * @param sndData Array with data to be sent. Contents can be data
   * or address references.
   *
   * @param sndLen Length of the data to be sent.
   * @param rcvData Array to hold data received from the remote device.
   *
   * @param rcvLen Expected length of the data contained in the slave
   * device's reply.
   *
   * @return Length of the data obtained upon return of this method.
   * If the slave has returned an exception code the
   * method will throw an Exception.
   *
   * @throws IOException if a number of i/o related errors occur.
   * @throws ReplyTimeoutException if after a timeout period still no reply has
   * been received.
   * @throws ChecksumException upon a checksum or CRC error occurring for the
   * received data.
   * @throws InvalidReplyException if the reply message has an unexpected length,
   * the slave address and function code of the request and reply do not match
   * up and some other problems.
   * @throws MbusResponseException if the slave device has returned an
   * exception message.
   */
   public abstract int transceiveMessage(int slaveAddr, int funCode,
   byte[] sndData, int sndLen, byte[] rcvData, int rcvLen)
     throws IOException, BusProtocolException;
  
   
   
  
  
//------------------------------------------------------------------

 public void run() {
    // With no positive timeout the monitor ends at once, so the join in transceiveMessage adds no
    // delay.
    if (timeOut <= 0) return;

    // don't exceed reply timeout
    try {
      // sleep is static, so calling it through t still puts the monitor thread itself to sleep.
      Thread t = Thread.currentThread();
      // Sleeps for the timeout; the transceiving thread interrupts it once its call is done, so a
      // call lasts as long as its reply takes.
      t.sleep(timeOut);
      if (workerThread != null) {
      } 
    } 
    catch (InterruptedException e) {}    
  }
}
