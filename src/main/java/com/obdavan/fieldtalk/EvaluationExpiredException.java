package com.obdavan.fieldtalk;

/** An <code>BusProtocolException</code> indicating that a
* fieldbus communication attempt was made after the evaluation
* period had expired.
* An error counter is maintained that is increased with every
* <code>EvaluationExpiredException</code> constructed. This enables reporting
* of the number of exceptions occurred in a time interval that is known
* to the user.
*/ 
public class EvaluationExpiredException extends BusProtocolException {
  /** Internal error counter. 
  * @see #getCounter
  * @see #resetCounter
  */
  private static volatile long counter = 0;

  /** Constructs an <code>EvaluationExpiredException</code> with the
  * specified detail message. The string <code>s</code> can be retrieved
  * later by the <code>getMessage()</code> method of throwable class.
  * @see java.lang.Throwable
  * @param s the detail message
  */
  public EvaluationExpiredException(String s) {
    // super(s) also logs and raises the BusProtocolException counter, so each expired-evaluation
    // error counts twice.
    super(s);
    counter++;
  }

  /** Constructs an <code>EvaluationExpiredException</code> with no detail message.
  * A detail message is a String that describes this particular exception.
  */
  public EvaluationExpiredException() {
    // The implicit super() call logs and counts in BusProtocolException before this counter is
    // raised.
    counter++;
  }

  /** Returns the internal counter for the number of expired evaluation exceptions observed.
  * @see #resetCounter()
  * @return value of the internal counter
  */
  public static long getCounter() { return counter; }

  /** Resets the internal expired evaluation error counter to zero.
  * @see #getCounter()
  */
  public static void resetCounter() { counter = 0; }
}
