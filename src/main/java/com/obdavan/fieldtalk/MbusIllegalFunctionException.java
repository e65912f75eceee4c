package com.obdavan.fieldtalk;

/** A <code>MbusResponseException</code> that is likely to
* indicate a configuration error in the field bus master software. 
* An error counter is maintained that is increased with every
* <code>MbusIllegalFunctionException</code> constructed. This enables reporting
* of the number of exceptions occurred in a time interval that is known
* to the user.
*/ 
public class MbusIllegalFunctionException extends MbusResponseException {
  /** Internal error counter. 
  * @see #getCounter
  * @see #resetCounter
  */
  private static volatile long counter = 0;

  /** Constructs an <code>MbusIllegalFunctionException</code> with the
  * specified detail message. The string <code>s</code> can be retrieved
  * later by the <code>getMessage()</code> method of throwable class.
  * @see java.lang.Throwable
  * @see #counter
  * @param s the detail message
  */
  public MbusIllegalFunctionException(String s) {
    // Passes through MbusResponseException to BusProtocolException, so one error raises three
    // counters and is logged once. ASCII messaging builds this exception for exception code 1.
    super(s);
    counter++;
  }

  /** Constructs an <code>MbusIllegalFunctionException</code> with no detail message.
  * A detail message is a String that describes this particular exception.
  * @see #counter
  */
  public MbusIllegalFunctionException() {
    // The implicit super() chain likewise raises the MbusResponseException and
    // BusProtocolException counters before this one.
    counter++;
  }

  /** Returns the internal counter for the number of unimplemented slave device function calls.
  * @see #resetCounter
  * @return value of the internal counter
  */
  public static long getCounter() { return counter; }

  /** Resets the internal slave device calls of unimplemented slave device functions exception counter to zero.
  * @see #getCounter
  */
  public static void resetCounter() { counter = 0; }
}
