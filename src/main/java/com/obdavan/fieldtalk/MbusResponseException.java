package com.obdavan.fieldtalk;

/** An <code>BusProtocolException</code> indicating that a 
* Modbus&trade; exception response was received from a slave device.
* An error counter is maintained that is increased with every
* <code>MbusResponseException</code> constructed. This enables reporting
* of the number of exceptions occurred in a time interval that is known
* to the user.
* @see MbusIllegalFunctionException 
* @see MbusIllegalAddressException 
* @see MbusIllegalValueException 
* @see MbusSlaveFailureException 
*/ 
public class MbusResponseException extends BusProtocolException {
  /** internal error counter.
  * @see #getCounter
  * @see #resetCounter
  */
  private static volatile long counter = 0;

  /** Constructs a <code>MbusResponseException</code> with the
  * specified detail message. The string <code>s</code> can be retrieved
  * later by the <code>getMessage()</code> method of throwable class.
  * @see java.lang.Throwable
  * @param s the detail message
  */
  public MbusResponseException(String s) {
    // super(s) also logs and raises the BusProtocolException counter.
    super(s);
    counter++;
  }

  /** Constructs an <code>MbusResponseException</code> with a detail
  * message that reflects the exception code attached to this response.
  * @param exceptionCode Modbus&trade; exception code returned by the slave
  * @see #counter
  */
  public MbusResponseException(byte exceptionCode) {
    // The code is printed as a signed byte, so codes above 127 appear negative. Example: code 5
    // gives "Exception response 5".
    super("Exception response "+exceptionCode);
    // Every specific response exception passes through one of these constructors, so this counter
    // covers all exception replies, not only unknown codes.
    counter++;
  }

  /** Constructs an <code>MbusResponseException</code> with no detail message.
  * A detail message is a String that describes this particular exception.
  * @see #counter
  */
  public MbusResponseException() {
    // The implicit super() call logs and counts in BusProtocolException first.
    counter++;
  }

  /** Returns the internal counter for the number of exception messages 
  * received from remote devices.
  * @see #resetCounter
  * @return value of the internal counter for MbusResponseExceptions
  */
  public static long getCounter() { return counter; }

  /** Resets the internal counter of <code>MbusResponseException</code>s to zero.
  * @see #getCounter
  */
  public static void resetCounter() { counter = 0; }
}
