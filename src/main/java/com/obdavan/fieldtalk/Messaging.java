package com.obdavan.fieldtalk;

import com.obdavan.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;

/**
This class implements the Modbus message layer functions.
*/
abstract class Messaging {
   static String banner =
         "Copyright (c) 2002-2003 Example Automation Co.";
   static String ver = "$Revision: 1 $";

   /**
    * Volatile, so readers on other threads see the latest value.
    */
   protected volatile long totalCounter = 0;
   protected volatile long successCounter = 0;

   protected InputStream inpStream;
   protected OutputStream outpStream;
   /**
    * Each instance gets its own SEND and RECV loggers.
    */
   protected Logger sendLogger = new Logger("SEND");
   protected Logger recvLogger = new Logger("RECV");

   /**
    Constructor for the Messaging class.

    @param inpStream the Modbus inpStream.
    @param outpStream the Modbus outpStream.
    */
   public Messaging(InputStream inpStream, OutputStream outpStream) {
      // The streams are stored as given, and every read and write of this object goes through
      // them.
      this.inpStream = inpStream;
      this.outpStream = outpStream;
   }

   /**
    Returns the total number of Modbus messages sent.

    @return the total number of Modbus messages sent.
    */
   public synchronized long getTotalCounter() {
      return totalCounter;
   }

   /**
    Resets the total counter of messages sent to 0.
    */
   public void resetTotalCounter() {
      // Not synchronized, unlike the getter.
      totalCounter = 0;
   }

   /**
    Returns the number of Modbus message responses received.

    @return the number of Modbus message responses received.
    */
   public synchronized long getSuccessCounter() {
      return successCounter;
   }

   /**
    Resets the total counter of messages responded to 0.
    */
   public void resetSuccessCounter() {
      successCounter = 0;
   }
}
