package com.obdavan.fieldtalk;

/**
This class implements Modbus slave failure exception.
*/
public class MbusSlaveFailureException extends MbusResponseException {
   /**
    * Static, so it is shared by every master in the JVM.
    */
   private static volatile long counter = 0;

   /**
    Constructs a new MbusSlaveFailureException with null as its detail message.
    */
   public MbusSlaveFailureException() {
      super();
      // Counts every instance created, by either constructor, whether or not it is thrown.
      counter++;
   }

   /**
    Constructs a new MbusSlaveFailureException with the specified detail message.

    @param s the detail message
    */
   public MbusSlaveFailureException(String s) {
      super(s);
      counter++;
   }

   /**
    Returns number of slave failure fault responses received by all Modbus protocol masters.

    @return the long value number of slave failure fault responses.
    */
   public static long getCounter() {
      return counter;
   }

   /**
    Resets counter of slave failure fault responses to 0.
    */
   public static void resetCounter() {
      counter = 0;
   }
}
