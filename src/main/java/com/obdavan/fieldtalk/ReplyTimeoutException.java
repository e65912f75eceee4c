package com.obdavan.fieldtalk;

/**
Exception indicating that a fieldbus transaction timed out waiting for the slave reply.
*/
public class ReplyTimeoutException extends BusProtocolException {
   /**
    * Static, so it is shared by every connection in the JVM.
    */
   private static volatile long counter = 0;

   /**
    * Constructs a new ReplyTimeoutException with null as its detail message.
    */
   public ReplyTimeoutException() {
      super();
      // Counts every instance created, by either constructor, whether or not it is thrown.
      counter++;
   }

   /**
    * Constructs a new ReplyTimeoutException with the specified detail message.
    *
    * @param s the detail message
    */
   public ReplyTimeoutException(String s) {
      super(s);
      counter++;
   }

   /**
    * Returns number of reply timeout faults on all fieldbus transations.
    *
    * @return the long value number of reply timeout faults.
    */
   public static long getCounter() {
      return counter;
   }
   /**
    * Resets reply timeout faults counter to 0.
    */
   public static void resetCounter(){
      counter = 0;
   }

}
