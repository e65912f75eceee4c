package com.obdavan.fieldtalk;

/** An <code>BusProtocolException</code> indicating that the reply to
* a framed request violated the communication protocol. 
* An error counter is maintained that is increased with every
* <code>InvalidReplyException</code> constructed. This enables reporting
* of the number of exceptions occurred in a time interval that is known
* to the user.
* It could indicate e.g. that the reply address or data byte count
* does not correspond to the request. Usually a non-fatal exception
* indicating malfunctioning field bus slave devices.
* It will need to be investigated if it occurs often.
*/ 
public class InvalidReplyException extends BusProtocolException {
  /** Internal error counter. 
  * @see #getCounter
  * @see #resetCounter
  */
  private static volatile long counter = 0;

  /** Constructs an <code>InvalidReplyException</code> with the
  * specified detail message. The string <code>s</code> can be retrieved
  * later by the <code>getMessage()</code> method of throwable class.
  * @see java.lang.Throwable
  * @see #counter
  * @param s the detail message
  */
  public InvalidReplyException(String s) {
    // super(s) also logs the exception and raises the BusProtocolException counter. The ELAM
    // register read builds this exception when the reply's byte count or length does not match the
    // request.
    super(s);
    counter++;
  }

  /** Constructs an <code>InvalidReplyException</code> with no detail message.
  * A detail message is a String that describes this particular exception.
  * @see #counter
  */
  public InvalidReplyException() {
    // The implicit super() call logs and counts in BusProtocolException before this counter is
    // raised.
    counter++;
  }

  /** Returns the internal counter for the number of communication protocol violations observed.
  * @see #resetCounter
  * @return value of the internal error counter
  */
  public static long getCounter() { return counter; }

  /** Resets the internal invalid reply exception counter to zero.
  * @see #getCounter
  */
  public static void resetCounter() { counter = 0; }
}
