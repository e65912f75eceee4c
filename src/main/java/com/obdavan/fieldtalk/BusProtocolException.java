package com.obdavan.fieldtalk;

import com.obdavan.util.Logger;

import java.io.IOException;

/** An <code>IOException</code> indicating that a violation of, or error in,
* the protocol of the underlying field bus has occurred.
* An error counter is maintained that is increased with every
* <code>BusProtocolException</code> constructed. This enables reporting
* of the number of exceptions occurred in a time interval that is known
* to the user.
* @see MbusAsciiMessaging 
* @see MbusRtuMessaging 
* @see MbusProtocol 
*/ 
public class BusProtocolException extends IOException {
  /** The <code>Logger</code> to which all exceptions are reported.
  * Defaults to a <code>Logger</code> named EXCP.
  * @see com.obdavan.util.Logger
  */
  protected Logger logger = new Logger("EXCP");
  
  /** Internal counter.
  * @see #getCounter()
  * @see #resetCounter()
  */
  private static volatile long counter = 0;

  /** Constructs an <code>BusProtocolException</code> with the
  * specified detail message. The string <code>s</code> can be retrieved
  * later by the <code>getMessage()</code> method of throwable class.
  * @see java.lang.Throwable
  * @see #counter
  * @param s the detail message
  */
  public BusProtocolException(String s) {
    // super(s) has to come first, so the message is already set when the log line below is
    // written.
    super(s);
    // Counted when the exception is built, not when it is thrown, so one that is built but never
    // thrown still counts.
    counter++;
    // Every subclass passes through here, so each protocol exception is logged to EXCP once and
    // raises this counter before the subclass raises its own.
    logger.println(this.toString());
  }

  /** Constructs an <code>BusProtocolException</code> with no detail message.
  * A detail message is a String that describes this particular exception.
  * @see #counter
  */
  public BusProtocolException() {
    // With no detail message, toString gives only the class name, and that is what gets logged.
    counter++;
    logger.println(this.toString());
  }

  /** Returns the internal counter for the number of protocol errors observed.
  * @see #resetCounter()
  * @return value of the internal counter
  */
  public static long getCounter() { return counter; }

  /** Resets the internal error counter to zero.
  * @see #getCounter()
  */
  public static void resetCounter() { counter = 0; }
}
