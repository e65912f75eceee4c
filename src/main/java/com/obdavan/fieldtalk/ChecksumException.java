package com.obdavan.fieldtalk;

/** A <code>BusProtocolException</code> indicating that a data
* integrity check had failed.
* An error counter is maintained that is increased with every
* <code>ChecksumException</code> constructed. This enables reporting
* of the number of exceptions occurred in a time interval that is known
* to the user.
*/ 
public class ChecksumException extends BusProtocolException {
  /** Internal counter.
  * @see #getCounter
  * @see #resetCounter
  */
  private static volatile long counter = 0;

  /** Constructs a <code>ChecksumException</code> with the
  * specified detail message. The string <code>s</code> can be retrieved
  * later by the <code>getMessage()</code> method of throwable class.
  * @see java.lang.Throwable
  * @see #counter
  * @param s the detail message
  */
  public ChecksumException(String s) {
    // super(s) also logs the exception and raises the BusProtocolException counter, so one
    // checksum error counts in both counters.
    super(s);
    counter++;
  }

  /** Constructs a <code>ChecksumException</code> with no detail message.
  * A detail message is a String that describes this particular exception.
  * @see #counter
  */
  public ChecksumException() {
    // The implicit super() call logs and counts in BusProtocolException first; this counter holds
    // checksum errors only.
    counter++;
  }

  /** Returns the internal counter for checksum errors observed.
  * @see #resetCounter
  * @return value of the internal error counter
  */
  public static long getCounter() { return counter; }

  /** Resets the internal checksum error counter to zero.
  * @see #getCounter
  */
  public static void resetCounter() { counter = 0; }
}
