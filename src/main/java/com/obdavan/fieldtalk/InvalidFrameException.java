package com.obdavan.fieldtalk;

/** A <code>BusProtocolException</code> indicating that a
* received frame did not conform to the rules of the underlying frame
* structure.
* An error counter is maintained that is increased with every
* <code>InvalidFrameException</code> constructed. This enables reporting
* of the number of exceptions occurred in a time interval that is known
* to the user.
* It could indicate e.g. frame overruns
* or incomplete frames in case of ASCII transmissions.
* It will normally be a non-fatal exception
* that tends to indicate malfunctioning message framing. It will need
* to be investigated if it occurs often.
*/ 
public class InvalidFrameException extends BusProtocolException {
  /** Internal error counter. 
  * @see #getCounter
  * @see #resetCounter
  */
  private static volatile long counter = 0;

  /** Constructs an <code>InvalidFrameException</code> with the
  * specified detail message. The string <code>s</code> can be retrieved
  * later by the <code>getMessage()</code> method of throwable class.
  * @see java.lang.Throwable
  * @see #counter
  * @param s the detail message
  */
  public InvalidFrameException(String s) {
    // super(s) also logs the exception and raises the BusProtocolException counter. ASCII
    // messaging builds this exception for a missing ':', non-hex characters, or a mismatched
    // address, function code or length.
    super(s);
    counter++;
  }

  /** Constructs an <code>InvalidFrameException</code> with no detail message.
  * A detail message is a String that describes this particular exception.
  * @see #counter
  */
  public InvalidFrameException() {
    // The implicit super() call logs and counts in BusProtocolException before this counter is
    // raised.
    counter++;
  }

  /** Returns the internal counter for the number of invalid frame exceptions observed.
  * @see #resetCounter
  * @return value of the internal counter
  */
  public static long getCounter() { return counter; }

  /** Resets the internal invalid frame error counter to zero.
  * @see #getCounter
  */
  public static void resetCounter() { counter = 0; }
}
