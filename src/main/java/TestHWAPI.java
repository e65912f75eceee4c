/*
 * Runs an interactive console for exercising the device's I/O hardware. main reads one line at a
 * time, turns the up-arrow escape into a repeat of the previous line, splits the line on spaces
 * and dispatches on the first word to a handler. Before dispatch, main looks up the second word in
 * M2M_IO.PORT_NAMES and stores the result in shared static fields (parsedCommand, namedPort,
 * m2m_port, portName). Each handler reads these fields and uses M2M_IO port-object calls for a
 * named port, or raw Hardware_API port/pin calls for numbers. A separate factory mode, entered
 * only after a model has been set, runs fixed pass/fail sequences over the I/O lines and the first
 * serial port, and every exception from a command is printed while the loop keeps running until a
 * quit word clears running.
 */
import com.brivonia.avidirector.ADLibrary;
import com.brivonia.avidirector.AVIDirectorApp;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Hardware_API;
import com.brivonia.avidirector.IllegalHardwareAddressException;
import com.brivonia.avidirector.InvalidHardwareOperationException;
import com.brivonia.avidirector.M2M_IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import se.imsys.system.Ish;

/**
 * All state lives in static fields, so one command's parsed words and resolved port are visible to
 * whichever handler main calls; every handler assumes main has already filled parsedCommand for
 * the current line.
 */
public class TestHWAPI
{
   /**
    * REVISION and MODTIME are passed through AvidUtil when VERSION is built below.
    */
   static final String REVISION = "$Revision: 9 $";
   static final String MODTIME = "$Modtime: 5/17/07 9:01p $";
   static final String DATE = "$JustDate:  5/17/07 $";

   /**
    * Built once when the class loads by joining the fixed prefix with what AvidUtil.getVersion
    * returns for three revision keyword strings and what getKeyWordString returns for MODTIME;
    * printed at start-up and by the version command.
    */
   public static final String VERSION = "Ver. 1.7.6.0:" +
      AvidUtil.getVersion(REVISION) +
      AvidUtil.getVersion("$Revision: 19 $") + "." +
      AvidUtil.getVersion("$Revision: 12 $") + " " +
      AvidUtil.getKeyWordString(MODTIME);

   /**
    * Shown at start-up and for ? or help; the port words it lists are matched by main against
    * M2M_IO.PORT_NAMES after upper-casing, so this text itself drives nothing.
    */
   static final String HELP = "Enter \"command\" port pin value where \"command\" is one of:\n" +
        "read, write, setdin, setdout, setain, setaout [PORT] where \n" +
        "PORT is TTL1-18, HVC1-4, SERIAL2RX/TX/RTS/CTS, EXT1-3 or the PSoC port and pin\n" +
        "Other commands are: led [System,Radio], model [100,200], setpsocpinmode, programpsoc, resetpsoc\n" +
        "debug, debughwapi, memory, version, quit\n";

   /**
    * Menu for factory mode: main's factory branch maps 1, 2 and 3 to doFactoryTest1/2/3 and 9 to
    * doAllFactoryTests, and any word starting with q leaves the mode.
    */
   static final String FACTORY_TEST_HELP = "Select test to run:\n" +
      "   1. Test Hardware I/O Lines\n" +
      "   2. Test Serial Port 1\n" +
      "   3. Test Serial Port 2\n" +
      "   9. Perform all above tests\n" +
      "   Q. Exit factory test mode";

   /**
    * ANSI cursor-up sequence that a terminal sends for the up-arrow key; when a whole line equals
    * exactly this, main replays lastCommand instead of parsing it.
    */
   static final String REPEAT_COMMAND = "\033[A";   // 0x1B,0x5B,0x41

   /**
    * Console streams set at the start of main; showVersionInfo and showMemoryInfo write to
    * System.out directly rather than through out.
    */
   static InputStream in;
   static PrintStream out;

   /**
    * lastCommand is replaced only by a non-empty line that is not the repeat sequence, so pressing
    * up-arrow several times keeps replaying the same command.
    */
   static String command;
   static String lastCommand;
   /**
    * Space-separated words of the current line, with element 0 trimmed and lower-cased by main;
    * each handler checks its length before indexing.
    */
   static String[] parsedCommand;
   /**
    * Single M2M_IO instance created in main and shared by the named-port handlers, the LED and
    * model commands and the factory I/O test.
    */
   static M2M_IO m2m_io;
   /**
    * Port configuration resolved from parsedCommand[1] when that word names a port, otherwise
    * null; doFactoryTTLIO also overwrites it while walking ports.
    */
   static M2M_IO.PortConfiguration m2m_port;
   /**
    * Scratch fields reused by every handler for parsed arguments and call results; only port and
    * pin are reset by main, to -1, at the start of each line.
    */
   static int value;
   static int port;
   static int pin;
   static int retValue;
   static int direction;
   /**
    * Index returned by AvidUtil.matchString for portName; it is not reset per line, so after a
    * numeric second word the debug dump shows the value left by an earlier line.
    */
   static int portIndex;
   static String portName;
   static String device;
   static String state;
   static boolean flag;
   static boolean retFlag;
   static boolean running;
   /**
    * True only when parsedCommand[1] matched a port name; it selects between M2M_IO port-object
    * calls and raw Hardware_API port/pin calls in the handlers.
    */
   static boolean namedPort;

   /**
    * While set, main sends lines to the factory-test menu instead of the normal commands; the
    * factory command sets it and a q word in factory mode clears it.
    */
   static boolean factoryTestMode;
   static int factoryTest;

   /**
    * isDebugMode prints each parsed command before dispatch; turning isDebugHWAPI on also forces
    * isDebugMode on, but turning it off leaves isDebugMode unchanged.
    */
   static boolean isDebugMode;
   static boolean isDebugHWAPI;
   /**
    * Set by doSetModel for 100 or 200 and never cleared; it gates factory mode because
    * doFactoryTTLIO picks ports by model.
    */
   static boolean modelNumberSet;

   /**
    * Runs the read-and-dispatch loop until running is cleared; each pass is wrapped in its own
    * try, so a failing command only prints its exception and the next prompt still appears.
    */
   public static void main(String[] args)
   {
      in = System.in;
      out = System.out;

      out.println("AVIDirector-M2M Hardware API Tester " + VERSION);

      running = true;
      namedPort = false;
      // Created once before the loop so every command works on the same M2M_IO object.
      m2m_io = new M2M_IO();
      lastCommand = null;
      modelNumberSet = false;

      out.println(HELP);

      while(running)
      {
         try
         {
            // reset state
            command = null;
            // Clearing these on each line keeps a handler from seeing the previous line's words;
            // -1 in port and pin marks them as not yet parsed.
            parsedCommand = null;
            port = -1;
            pin = -1;

            // prompt the user
            if (!factoryTestMode)
               out.print("TestHWAPI > ");
            else
               out.print("Factory Test > ");

            // get line from console
            command = AvidUtil.readLine(in);

            // handle command at the user's console
            if (command != null && command.length() >= 1)
            {
               // check for up arrow repeat command
               if (lastCommand != null && command.equals(REPEAT_COMMAND) )
               {
                  // On an exact match with the escape sequence the previous command is echoed, so
                  // the console shows what is being run; with no previous command, the escape is
                  // instead stored and run as an ordinary line.
                  command = lastCommand;
                  out.println(lastCommand);
               }
               else
               {
                  out.println();
                  // Only non-empty lines reach here, so pressing Enter on an empty line does not
                  // change the repeat target.
                  lastCommand = command;
               }
            }

            // check if we have a string that is not null
            if (command != null && command.length() >= 1)
            {
               // Both modes split on single spaces, but only normal mode resolves a named port,
               // because the factory menu takes no port argument.
               if (!factoryTestMode)
               {
                  // parse the command and parameters that follow seperated by a space
                  parsedCommand = AvidUtil.parseString(command, ' ');
                  // Only the command word is normalised; the arguments keep their case, and
                  // portName is upper-cased separately before lookup.
                  parsedCommand[0] = parsedCommand[0].trim().toLowerCase();

                  // assume we will use the low level API calls
                  namedPort = false;
                  // Reset on every line so that a port named on an earlier line cannot carry over
                  // into a numeric command.
                  m2m_port = null;
                  portName = null;
                  // A second word starting with a digit is left for the handlers to parse as a raw
                  // port number. Any other second word is looked up as a port name; an unknown
                  // name leaves namedPort false, so the handler takes its raw-API path with that
                  // word.
                  if (parsedCommand.length >= 2)
                  {
                     // check if we are a number assume we are a port
                     if ( isNumber(parsedCommand[1].charAt(0)) )
                     {
                     }
                     else
                     {
                        portName = parsedCommand[1].toUpperCase();
                        // Only a non-negative result counts as a match, and that index is used
                        // directly into PORT_CONFIGURATION, so the two arrays must list ports in
                        // the same order.
                        portIndex = AvidUtil.matchString(portName, M2M_IO.PORT_NAMES);
                        if (portIndex >= 0)
                        {
                           m2m_port = M2M_IO.PORT_CONFIGURATION[portIndex];
                           namedPort = true;
                        }
                     }
                  }
                  // Debug dump of the parse, printed before the command runs so that it appears
                  // even when the handler throws.
                  if (isDebugMode)
                  {
                     out.print(parsedCommand.length + " Parm[0]=" + parsedCommand[0]);
                     if (parsedCommand.length >= 2)
                     {
                        out.print(" Parm[1]=" + parsedCommand[1] + " index=" + portIndex + " namedPort=" + namedPort);
                        if (namedPort)
                        {
                           // Configuration masks are printed in hex; doRead and doWrite use the
                           // low four bits of currentConfiguration as the mode.
                           out.print(" Port=" + m2m_port.portName +" configuration=0x" + Integer.toHexString(m2m_port.currentConfiguration) + " allowedConfiguration=0x" + Integer.toHexString(m2m_port.allowedConfiguration));
                        }
                     }
                     out.println();
                  }

                  // process the command while recognizing r,w,h or q
                  if ( parsedCommand[0].equals("read") || parsedCommand[0].equals("r") )
                  {
                     doRead();
                  }
                  else if( parsedCommand[0].equals("write") || parsedCommand[0].equals("w") )
                  {
                     doWrite();
                  }
                  // use Hardware API or M2M_IO depening on if we have a named port
                  else if( parsedCommand[0].equals("setdin") )
                  {
                     doSetDigitalIn();
                  }
                  else if( parsedCommand[0].equals("setdout") )
                  {
                     doSetDigitalOut();
                  }
                  else if( parsedCommand[0].equals("setain") )
                  {
                     doSetAnalogIn();
                  }
                  else if( parsedCommand[0].equals("setaout") )
                  {
                     doSetAnalogOut();
                  }
                  // do with PSoC specific functions
                  else if( parsedCommand[0].equals("setpsocpinmode") )
                  {
                     doSetPSoCPinMode();
                  }
                  else if( parsedCommand[0].equals("programpsoc") )
                  {
                     programPSoC();
                  }
                  else if( parsedCommand[0].equals("resetpsoc") )
                  {
                     resetPSoC();
                  }
                  else if( parsedCommand[0].equals("led") )
                  {
                     doSetLed();
                  }
                  else if( parsedCommand[0].equals("model") )
                  {
                     doSetModel();
                  }
                  // print out our version info
                  else if( parsedCommand[0].startsWith("ver") )
                  {
                     // startsWith lets ver, version or any longer word starting with ver reach
                     // here; the same prefix rule applies to mem below.
                     out.println("AVIDirector-M2M Hardware API Tester " + VERSION);
                     showVersionInfo();
                  }
                  else if( parsedCommand[0].startsWith("mem") )
                  {
                     showMemoryInfo();
                  }
                  else if( parsedCommand[0].startsWith("q") || parsedCommand[0].startsWith("ex"))
                  {
                     // Any word starting with q or ex stops the loop after this pass, for example
                     // q, quit or exit.
                     out.println("Exiting TestHWAPI");
                     running = false;
                  }
                  else if( parsedCommand[0].equals("factory") )
                  {
                     // A model must be set first because doFactoryTTLIO chooses which ports to
                     // test from M2M_IO.isModel100Device().
                     if (modelNumberSet)
                     {
                        factoryTestMode = true;
                        out.println(FACTORY_TEST_HELP);
                     }
                     else
                     {
                        out.println("You must first set the model number. Usage: model 100|200");
                     }
                  }
                  // print out our commands help
                  else if( parsedCommand[0].equals("?") || parsedCommand[0].equals("help") )
                  {
                     out.println(HELP);
                  }
                  else if( parsedCommand[0].equals("debughwapi") )
                  {
                     // debughwapi must be tested before the startsWith("debug") branch below,
                     // which would otherwise catch it.
                     isDebugHWAPI = !isDebugHWAPI;
                     if (isDebugHWAPI)
                     {
                        // setup required debug level and set hardware API debug
                        isDebugMode = true;
                        // The Hardware API debug level is 1 while the toggle is on and 0 while it
                        // is off; isDebugMode is forced on so the parse dump also appears.
                        Hardware_API.setDebug(1);
                     }
                     else
                     {
                        Hardware_API.setDebug(0);
                     }
                     out.println("Hardware API Debug set to " + isDebugHWAPI);
                  }
                  else if( parsedCommand[0].startsWith("debug") )
                  {
                     // Matches debug and any other word beginning with it, apart from debughwapi,
                     // which is handled above.
                     isDebugMode = !isDebugMode;
                     out.println("Debug set to " + isDebugMode);
                  }
                  else
                  {
                     out.println("Invalid command: " + command);
                  }
               }
               else if (factoryTestMode)
               {
                  // parse the command and parameters that follow seperated by a space
                  parsedCommand = AvidUtil.parseString(command, ' ');
                  // Factory mode uses only the command word; it shares isDebugMode with normal
                  // mode through the debug toggle below.
                  parsedCommand[0] = parsedCommand[0].trim().toLowerCase();

                  if( parsedCommand[0].equals("?") || parsedCommand[0].equals("help") )
                  {
                     out.println(FACTORY_TEST_HELP);
                  }
                  else if( parsedCommand[0].startsWith("debug") )
                  {
                     isDebugMode = !isDebugMode;
                     out.println("Debug set to " + isDebugMode);
                  }
                  else if( parsedCommand[0].equals("1") )
                  {
                     doFactoryTest1();
                  }
                  else if( parsedCommand[0].equals("2") )
                  {
                     doFactoryTest2();
                  }
                  else if( parsedCommand[0].equals("3") )
                  {
                     doFactoryTest3();
                  }
                  else if( parsedCommand[0].equals("9") )
                  {
                     // 9 runs tests 1, 2 and 3 in that order.
                     doAllFactoryTests();
                  }
                  else if( parsedCommand[0].startsWith("q") )
                  {
                     // Leaving factory mode keeps modelNumberSet, so the factory command can be
                     // used again straight away.
                     factoryTestMode = false;
                  }
                  else
                  {
                     out.println("Invalid command: " + command);
                  }
               }
            } // if line not empty

         }
         catch(IOException ioe)
         {
            // Each catch prints a label and the message and then returns to the prompt; the
            // hardware exceptions are caught before Exception so that their own labels are
            // printed.
            out.println("IOException:" + ioe.getMessage());
         }
         catch(IllegalHardwareAddressException iae)
         {
            out.println("IllegalHardwareAddressException:" + iae.getMessage());
         }
         catch(InvalidHardwareOperationException iho)
         {
            out.println("InvalidHardwareOperationException:" + iho.getMessage());
         }
         catch(Exception ex)
         {
            out.println("Exception:" + ex.toString());
         }
      } // while running
   } // main

   /**
    * Reads a named port through M2M_IO according to its configured mode, or a raw port/pin through
    * Hardware_API; a raw port with no pin is read as a whole and printed as an unsigned byte in
    * hex.
    */
   static void doRead() throws Exception
   {
      if (parsedCommand.length >= 2)
      {
         if (namedPort)
         {
            // The low four bits of currentConfiguration hold the port's mode. Any value other than
            // DIGITAL_IN or ANALOG_IN, including combined bits, is reported as not configured for
            // input.
            switch(m2m_port.currentConfiguration & 0xf)
            {
               case M2M_IO.PortConfiguration.DIGITAL_IN:
                  retValue = m2m_io.readPinDig(m2m_port);
                  out.println("readPinDig(" + portName + ") = " + retValue);
                  break;
               case M2M_IO.PortConfiguration.ANALOG_IN:
                  // With 5 V spread over 4096 counts, a reading of 2048 prints 5.0*2048/4096.0 =
                  // 2.5 V, and 4095 prints about 4.9988 V.
                  retValue = m2m_io.readPinAnalog(m2m_port);
                  // 12-bit ADC
                  out.println("readPinAnalog(" + portName + ") = " + retValue + " " + AvidUtil.doubleToString(5.0*retValue/4096.0,4) + " V");

                  break;
               default:
                  out.println("Port " + portName + " not configured for input");
            }
         }
         else
         {
            // Here parsedCommand[1] is either a numeric word or a name that matched no port; both
            // go through AvidUtil.parseInt.
            port = AvidUtil.parseInt(parsedCommand[1]);

            if (parsedCommand.length >= 3)
            {
               pin = AvidUtil.parseInt(parsedCommand[2]);

               try
               {
                  // When readPortPin throws with a message containing startAnalogReadPortPin, a
                  // conversion is started and polled instead of a direct read; any other
                  // InvalidHardwareOperationException is rethrown to main.
                  retValue = Hardware_API.readPortPin(port,pin);
               }
               catch(InvalidHardwareOperationException ihoe)
               {
                  if (ihoe.getMessage().indexOf("startAnalogReadPortPin") > 0)
                  {
                     if (Hardware_API.startAnalogReadPortPin(port,pin))
                     {
                        // try to read for 100 milliseconds or until a valid value is returned
                        for(int i=0; i < 10; i++)
                        {
                           // Polls up to 10 times at 10 ms, about 100 ms in all, and stops at the
                           // first value other than -1; if every poll returns -1, then -1 is
                           // printed as the reading.
                           AvidUtil.waitHereMs(10);
                           retValue = Hardware_API.getAnalogReading();
                           if (retValue != -1)
                              break;
                        }
                     }
                     else
                     {
                        // A failed start is reported through main's
                        // InvalidHardwareOperationException handler.
                        throw new InvalidHardwareOperationException("Error starting Analog reading");
                     }
                  }
                  else
                  {
                     throw ihoe;
                  }
               }

               out.println("readPortPin("+port+", "+pin+") = " + retValue);
            }
            else
            {
               // Without a pin, the whole port is read and shown through
               // getUnsignedByteAsHexString.
               retValue = Hardware_API.readPort(port);
               out.println("readPortPin("+port+") = 0x" + AvidUtil.getUnsignedByteAsHexString(retValue));
            }
         }
      }
      else
      {
         out.println("Too few arguements or unknown port " + (parsedCommand.length >= 2 ? parsedCommand[1] : "") + ". Usage read port [pin]");
      }
   } // doRead

   /**
    * Needs at least a port and a value. A named port is written with parsedCommand[2] according to
    * its configured output mode, while a raw port writes one pin when four words are given and the
    * whole port when three are.
    */
   static void doWrite() throws Exception
   {
      if (parsedCommand.length >= 3)
      {
         if (namedPort)
         {
            value = AvidUtil.parseInt(parsedCommand[2]);

            // The same low nibble selects the write call; anything other than DIGITAL_OUT or
            // ANALOG_OUT is refused as not configured for output.
            switch(m2m_port.currentConfiguration & 0xf)
            {
               case M2M_IO.PortConfiguration.DIGITAL_OUT:
                  retFlag = m2m_io.writePinDig(m2m_port,value);
                  out.println("writePinDig("+portName+", value="+value+") = "+retFlag);
                  break;
               case M2M_IO.PortConfiguration.ANALOG_OUT:
                  // An analog write returns a number rather than a success flag, so retValue is
                  // printed here instead of retFlag.
                  retValue = m2m_io.writePinAnalog(m2m_port,value);
                  out.println("writePinAnalog("+portName+", value="+value+") = "+retValue);
                  break;
               default:
                  out.println("Port " + portName + " not configured for output");
            }
         }
         else
         {
            port = AvidUtil.parseInt(parsedCommand[1]);

            // For example, write 2 5 1 sets pin 5 of port 2 to 1, while write 2 5 writes the value
            // 5 to the whole of port 2.
            if (parsedCommand.length >= 4)
            {
               pin = AvidUtil.parseInt(parsedCommand[2]);
               value = AvidUtil.parseInt(parsedCommand[3]);
               retValue = Hardware_API.writePortPin(port,pin,value);
               out.println("writePortPin("+port+", "+pin+", value="+value+") = " + retValue);
            }
            else
            {
               value = AvidUtil.parseInt(parsedCommand[2]);
               retValue = Hardware_API.writePort(port,value);
               out.println("writePort("+port+", value="+value+") = 0x" + AvidUtil.getUnsignedByteAsHexString(retValue));
            }
         }
      }
      else
      {
         out.println("Too few arguements or unknown port " + (parsedCommand.length >= 2 ? parsedCommand[1] : "") + ". Usage write port [pin]");
      }
   } // doWrite

   /**
    * A named port is switched with M2M_IO.setDigitalInput without further arguments; otherwise
    * both port and pin are required, so a raw port alone prints the usage text.
    */
   static void doSetDigitalIn() throws Exception
   {
      if (namedPort)
      {
         retFlag = m2m_io.setDigitalInput(m2m_port);
         out.println("setDigitalInput("+portName+") = " + retFlag);
      }
      else if(parsedCommand.length >= 3)
      {
         port = AvidUtil.parseInt(parsedCommand[1]);
         pin = AvidUtil.parseInt(parsedCommand[2]);
         retFlag = Hardware_API.setPortPinDigitalIn(port,pin);
         out.println("setPortPinDigitalIn("+port+", "+pin+") = " + retFlag);
      }
      else
      {
         out.println("Too few arguements or unknown port " + (parsedCommand.length >= 2 ? parsedCommand[1] : "") + ". Usage setdin port [pin]");
      }
   } // doSetDigitalIn

   /**
    * Same dispatch as doSetDigitalIn, but switches the port or pin to digital output.
    */
   static void doSetDigitalOut() throws Exception
   {
      if (namedPort)
      {
         retFlag = m2m_io.setDigitalOutput(m2m_port);
         out.println("setDigitalOutput("+portName+") = " + retFlag);
      }
      else if(parsedCommand.length >= 3)
      {
         port = AvidUtil.parseInt(parsedCommand[1]);
         pin = AvidUtil.parseInt(parsedCommand[2]);
         retFlag = Hardware_API.setPortPinDigitalOut(port,pin);
         out.println("setPortPinDigitalOut("+port+", "+pin+") = " + retFlag);
      }
      else
      {
         out.println("Too few arguements or unknown port " + (parsedCommand.length >= 2 ? parsedCommand[1] : "") + ". Usage setdout port [pin]");
      }
   } // doSetDigitalOut

   /**
    * Same dispatch as doSetDigitalIn, but switches the port or pin to analog input.
    */
   static void doSetAnalogIn() throws Exception
   {
      if (namedPort)
      {
         retFlag = m2m_io.setAnalogInput(m2m_port);
         out.println("setAnalogInput("+portName+") = " + retFlag);
      }
      else if(parsedCommand.length >= 3)
      {
         port = AvidUtil.parseInt(parsedCommand[1]);
         pin = AvidUtil.parseInt(parsedCommand[2]);
         retFlag = Hardware_API.setPortPinAnalogIn(port,pin);
         out.println("setPortPinAnalogIn("+port+", "+pin+") = " + retFlag);
      }
      else
      {
         out.println("Too few arguements or unknown port " + (parsedCommand.length >= 2 ? parsedCommand[1] : "") + ". Usage setain port [pin]");
      }
   } // doSetAnalogIn

   /**
    * Same dispatch as doSetDigitalIn, but switches the port or pin to analog output.
    */
   static void doSetAnalogOut() throws Exception
   {
      if (namedPort)
      {
         retFlag = m2m_io.setAnalogOutput(m2m_port);
         out.println("setAnalogOutput("+portName+") = " + retFlag);
      }
      else if(parsedCommand.length >= 3)
      {
         port = AvidUtil.parseInt(parsedCommand[1]);
         pin = AvidUtil.parseInt(parsedCommand[2]);
         retFlag = Hardware_API.setPortPinAnalogOut(port,pin);
         out.println("setPortPinAnalogOut("+port+", "+pin+") = " + retFlag);
      }
      else
      {
         out.println("Too few arguements or unknown port " + (parsedCommand.length >= 2 ? parsedCommand[1] : "") + ". Usage setaout port [pin]");
      }
   } // doSetAnalogOut

   /**
    * Takes a raw port, a pin and a drive mode, and passes the mode's low three bits to
    * setPortPinDriveMode as separate values, most significant first.
    */
   static void doSetPSoCPinMode() throws Exception
   {
      if (parsedCommand.length >= 4)
      {
         port = AvidUtil.parseInt(parsedCommand[1]);
         pin = AvidUtil.parseInt(parsedCommand[2]);
         // 3 bit drive mode value, split into its individual bits
         int mode = AvidUtil.parseInt(parsedCommand[3]);
         // For mode 6 (binary 110) the bits are 1, 1, 0; mode 9 (binary 1001) keeps only its low
         // three bits and gives 0, 0, 1.
         int driveBit2 = (mode&0x04) >>> 2;
         int driveBit1 = (mode&0x02) >>> 1;
         int driveBit0 = (mode&0x01);

         retFlag = Hardware_API.setPortPinDriveMode(port,pin,driveBit2,driveBit1,driveBit0);
         out.println("setPortPinDriveMode(Port="+port + " Pin=" + pin + " Mode=" + mode + " (" + driveBit2 + "," +driveBit1 + "," + driveBit0 + ")) = " + retFlag);
      }
      else
      {
         out.println("Too few arguements. Usage setpsocpin port pin mode (0 to 7)");
      }
   } // doSetPSoCPinMode

   /**
    * Passes the file name and true to M2M_IO.programPSoC; the result is stored in retValue, and
    * nothing further is printed here.
    */
   static void programPSoC() throws Exception
   {
      if (parsedCommand.length >= 2)
      {
         String fileName = parsedCommand[1];
         retValue = M2M_IO.programPSoC(fileName,true);
      }
      else
      {
         out.println("Too few arguements. Usage programpsoc filename");
      }
   }

   /**
    * Prints a notice and then asks Hardware_API to reset the PSoC; takes no arguments beyond the
    * command word.
    */
   static void resetPSoC()
   {
      if (parsedCommand.length >= 1)
      {
         out.println("Resetting pSOC");
         Hardware_API.resetPSOC();
      }
      else
      {
         out.println("Too few arguements. Usage reset");
      }
   } // resetPSoC

   /**
    * Needs a device, a colour and 0 or 1; the device must be system or radio, while any colour
    * word other than green selects the red LED.
    */
   static void doSetLed() throws Exception
   {
      if(parsedCommand.length >= 4)
      {
         device = parsedCommand[1].toLowerCase();
         state = parsedCommand[2].toLowerCase();
         value = AvidUtil.parseInt(parsedCommand[3]);
         // Values other than 0 and 1 only print the usage, so no LED call is made.
         if (value == 0 || value == 1)
         {
            flag = (value == 1);

            retFlag = false;

            if (device.equals("system"))
            {
               if (state.equals("green"))
               {
                  retFlag = m2m_io.setSystemGreenLedOn(flag);
               }
               else
               {
                  retFlag = m2m_io.setSystemRedLedOn(flag);
               }
               out.println("led("+device+", "+state+", value="+value+") = " + retFlag);
            }
            else if (device.equals("radio"))
            {
               if (state.equals("green"))
               {
                  retFlag = m2m_io.setRadioGreenLedOn(flag);
               }
               else
               {
                  retFlag = m2m_io.setRadioRedLedOn(flag);
               }
               out.println("led("+device+", "+state+", value="+value+") = " + retFlag);
            }
            else
            {
               out.println("Invalid LED name of " + device);
            }
         }
         else
         {
            out.println("Usage led radio|system green|red 0|1");
         }
      }
      else
      {
         out.println("Too few arguements. Usage led radio|system green|red 0|1");
      }

   } // doSetLed

   /**
    * Only the exact words 100 and 200 set the model and mark modelNumberSet; any other word prints
    * usage and leaves the current model and flag as they were.
    */
   static void doSetModel() throws Exception
   {
      if(parsedCommand.length >= 2)
      {
         String model = parsedCommand[1];

         if (AvidUtil.isSet(model))
         {
            if (model.equals("100"))
            {
               m2m_io.setModel100Device();
               modelNumberSet = true;
            }
            else if (model.equals("200"))
            {
               m2m_io.setModel200Device();
               modelNumberSet = true;
            }
            else
            {
               out.println("Unknown model of '" + model + "'. Usage model 100|200");
            }
         }
         else
         {
            out.println("Usage model 100|200");
         }
      }
      else
      {
         out.println("Too few arguements. Usage model 100|200");
      }
   } // doSetModel

   /**
    * Prints one line per component. These are the library and application VERSION constants, each
    * with its jar's modification time when that file exists, the firmware version in hex and the
    * Ish version, followed by the date and size of two system files or a Missing line for each
    * absent one.
    */
   static void showVersionInfo() throws Exception
   {
      StringBuffer sb = new StringBuffer(512);

      // print out the version of all the software, add in a date if we can do it easily
      sb.append(ADLibrary.VERSION);
      File checkFile = new File("/brivonia/ADM2MLib.jar");
      if (checkFile.exists())
      {
         sb.append(" File Date: ").append(AvidUtil.getDateTimeString(checkFile.lastModified()));
      }
      System.out.println(sb.toString());

      // setLength(0) lets the single 512-character buffer be reused for each printed line.
      sb.setLength(0);
      sb.append(AVIDirectorApp.VERSION);
      checkFile = new File("/root/M2MApp.jar");
      if (checkFile.exists())
      {
         sb.append(" File Date: ").append(AvidUtil.getDateTimeString(checkFile.lastModified()));
      }
      System.out.println(sb.toString());

      sb.setLength(0);
      sb.append("PSoC Firmware Ver ");
      // The firmware version comes from Hardware_API and is printed through
      // getUnsignedWordAsHexString.
      int version = Hardware_API.getFirmwareVersion();
      sb.append( AvidUtil.getUnsignedWordAsHexString(version) );
      System.out.println(sb.toString());

      sb.setLength(0);
      sb.append("Imsys Software Ver ").append(Ish.getVersion());
      System.out.println(sb.toString());

      checkFile = new File("/system/snap.jar");

      if (checkFile.exists())
      {
         sb.setLength(0);
         sb.append("/system/snap.jar File Date: ").append(AvidUtil.getDateTimeString(checkFile.lastModified()));
         sb.append(" Size: ").append(checkFile.length());
         System.out.println(sb.toString());
      }
      else
      {
         System.out.println("Missing /system/snap.jar");
      }

      checkFile = new File("/system/snap.gpx");

      if (checkFile.exists())
      {
         sb.setLength(0);
         sb.append("/system/snap.gpx File Date: ").append(AvidUtil.getDateTimeString(checkFile.lastModified()));
         sb.append(" Size: ").append(checkFile.length());
         System.out.println(sb.toString());
      }
      else
      {
         System.out.println("Missing /system/snap.gpx");
      }

   } // showVersionInfo

   /**
    * Prints free/total pairs on one line: the Java heap from Runtime, and RAM and flash from Ish.
    */
   static void showMemoryInfo() throws Exception
   {
      Runtime runtime = Runtime.getRuntime();
      System.out.print("Memory:  Heap free: " + runtime.freeMemory() + "/" + runtime.totalMemory());
      System.out.print("  SNAP RAM free: " + Ish.getFreeRAM() + "/" + Ish.getRAMSize());
      System.out.println("  Flash free: " +  Ish.getFreeFlash() + "/" + Ish.getFlashSize());
   } // showMemoryInfo

   /**
    * ASCII digit test that main applies to the first character of the second word; a sign such as
    * '-' does not count, so -1 is looked up as a port name.
    */
   static boolean isNumber(char c)
   {
      return (c >= '0' && c <= '9');
   } // isNumber

   /**
    * Test 1 runs doFactoryTTLIO over the non-serial ports.
    */
   static void doFactoryTest1() throws Exception
   {
      doFactoryTTLIO(false);
   }

   /**
    * Test 3 runs doFactoryTTLIO over the serial ports.
    */
   static void doFactoryTest3() throws Exception
   {
      doFactoryTTLIO(true);
   }

   /**
    * For each port that fits the model and the serial filter, switches it to digital output,
    * writes 0 then 1 and returns it to input, with a 400 ms pause after each step. A failed step
    * prints a message, pauses with waitHere(2) and moves on to the next port.
    */
   static void doFactoryTTLIO(boolean serial) throws Exception
   {
      out.println("Test Hardware I/O Lines");

      // This walks the first PORT_CONFIGURATION_LENGTH entries of PORT_CONFIGURATION, the distinct
      // ports. The local portIndex hides the static one, which the command parser uses. The shared
      // static m2m_port is overwritten and left on the last port visited; the command loop clears
      // it before every command.
      for (int portIndex = 0; portIndex<M2M_IO.PORT_CONFIGURATION_LENGTH; portIndex++)
      {
         m2m_port = M2M_IO.PORT_CONFIGURATION[portIndex];

         // model 100 skips model 200 ports, otherwise HVC ports are skipped
         if ( M2M_IO.isModel100Device() ? !m2m_port.isModel200Port() : !m2m_port.isHVCPort() )
         {
            // serial selects only serial ports and !serial only non-serial ones, so tests 1 and 3
            // together cover each port that passes the model check exactly once.
            if ( (serial && m2m_port.isSerialPort()) || (!serial && !m2m_port.isSerialPort()))
            {
               // This local portName hides the static field of the same name.
               String portName = m2m_port.portName;
               out.print("Testing "+portName + " : ");

               // PORT_TTL20 and PORT_TTL21 take the shorter branch below; every other port also
               // has 0 and 1 written to it.
               if (m2m_port != M2M_IO.PORT_TTL20 && m2m_port != M2M_IO.PORT_TTL21)
               {
                  // Each step runs only if the previous one returned true, so the printed words
                  // SetDout, 0 and 1 show how far a port got before it failed.
                  retFlag = m2m_io.setDigitalOutput(m2m_port);

                  if (retFlag)
                  {
                     out.print("SetDout ");

                     AvidUtil.waitHereMs(400);

                     retFlag = m2m_io.writePinDig(m2m_port,0);

                     if (retFlag)
                     {
                        out.print("0 ");

                        AvidUtil.waitHereMs(400);

                        retFlag = m2m_io.writePinDig(m2m_port,1);

                        if (retFlag)
                        {
                           out.print("1 ");

                           AvidUtil.waitHereMs(400);

                           retFlag = m2m_io.setDigitalInput(m2m_port);

                           if (retFlag)
                           {
                              out.println("In - Passed");
                              AvidUtil.waitHereMs(400);
                           }
                           else
                           {
                              out.println("Failed setting port back to Input");
                              AvidUtil.waitHere(2);
                           }
                        }
                        else
                        {
                           out.println("Failed setting port high (1)");
                           AvidUtil.waitHere(2);
                        }
                     }
                     else
                     {
                        out.println("Failed setting port low (0)");
                        AvidUtil.waitHere(2);
                     }
                  }
                  else
                  {
                     out.println("Failed setting port to digital Output");
                     AvidUtil.waitHere(2);
                  }
               }
               else
               {
                  // ports 20 and 21 are only switched between output and input, no values written
                  retFlag = m2m_io.setDigitalOutput(m2m_port);

                  if (retFlag)
                  {
                     out.print("SetDout ");

                     AvidUtil.waitHereMs(400);

                     retFlag = m2m_io.setDigitalInput(m2m_port);

                     if (retFlag)
                     {
                        out.println("SetDin - Passed");
                        AvidUtil.waitHereMs(400);
                     }
                     else
                     {
                        out.println("Failed setting port back to Input");
                        AvidUtil.waitHere(2);
                     }
                  }
                  else
                  {
                     out.println("Failed setting to Digital Output");
                     AvidUtil.waitHere(2);
                  }
               }
            } // if test for tests 1 and 3 only
         } // if is port valid
      } // for all ports
   } // doFactoryTTLIO

   /**
    * Checks serial port 1 through raw port 3 pins, mapped in the block below: outputs are driven
    * and the inputs that should follow them are read back. The expected pairs are RTS1 to CTS1,
    * DTR1 to DSR1 and DCD1, and TX1 to RX1. Each stage records failures in failed, pauses with
    * waitHere(2) on failure and copies the result into anyFailed, which alone decides the final
    * success line.
    */
   static void doFactoryTest2() throws Exception
   {
      /*
      P3.0 Serial Port 1 - TX
      P3.1 Serial Port 1 - RTS
      P3.2 Serial Port 1 - DTR
      P3.3 Serial Port 1 - RX
      P3.4 Serial Port 1 - CTS
      P3.5 Serial Port 1 - DSR
      P3.6 Serial Port 1 - DCD

      TX, RTS and DTR are outputs, RX, CTS, DSR and DCD are inputs.
       */

      boolean failed = false;
      boolean anyFailed = false;

      out.println("Testing Serial Port 1");

      // test setting of ports

      // initialize TX, RTS and DTR as digital out and RX, CTS, DSR and DCD as digital in
      out.println("Initialing Serial 1");

      // All seven pins are configured even when an earlier one fails, so one run reports every pin
      // that could not be set.
      retFlag = Hardware_API.setPortPinDigitalOut(3,0);

      if (!retFlag)
      {
         out.println("Error setting TX1, PSoC Port 3,0 to Dout");
         failed = true;
      }

      retFlag = Hardware_API.setPortPinDigitalOut(3,1);

      if (!retFlag)
      {
         out.println("Error setting RTS1, PSoC Port 3,1 to Dout");
         failed = true;
      }

      retFlag = Hardware_API.setPortPinDigitalOut(3,2);

      if (!retFlag)
      {
         out.println("Error setting DTR1, PSoC Port 3,2 to Dout");
         failed = true;
      }

      retFlag = Hardware_API.setPortPinDigitalIn(3,3);

      if (!retFlag)
      {
         out.println("Error setting RX1, PSoC Port 3,3 to Din");
         failed = true;
      }

      retFlag = Hardware_API.setPortPinDigitalIn(3,4);

      if (!retFlag)
      {
         out.println("Error setting CTS1, PSoC Port 3,4 to Din");
         failed = true;
      }

      retFlag = Hardware_API.setPortPinDigitalIn(3,5);

      if (!retFlag)
      {
         out.println("Error setting DSR1, PSoC Port 3,5 to Din");
         failed = true;
      }

      retFlag = Hardware_API.setPortPinDigitalIn(3,6);

      if (!retFlag)
      {
         out.println("Error setting DCD1, PSoC Port 3,6 to Din");
         failed = true;
      }

      if (failed)
      {
         anyFailed = true;
         AvidUtil.waitHere(2);
      }
      else
         out.println("Passed initializing");

      // Set RTS and DTR low, then RX should read 1 and CTS, DSR and DCD should read 0

      failed = false;
      // TX1 is never written in this stage, so the RX1 check passes only if TX1 already reads 1
      // after being made an output.
      AvidUtil.waitHereMs(400);

      out.println("Set RTS1 and DTR1 Low(0)");

      // Each write is judged by whether its returned value equals the value written: 0 here, and 1
      // in the stages that raise a line.
      retValue = Hardware_API.writePortPin(3,1,0);
      if (retValue != 0)
      {
         out.println("Error setting RTS1, PSoC Port 3,1 to 0");
         failed = true;
      }

      retValue = Hardware_API.writePortPin(3,2,0);
      if (retValue != 0)
      {
         out.println("Error setting DTR1, PSoC Port 3,2 to 0");
         failed = true;
      }

      retValue = Hardware_API.readPortPin(3,3);
      if (retValue != 1)
      {
         out.println("Error RX1 should be a 1 since TX1 is a 1");
         failed = true;
      }

      retValue = Hardware_API.readPortPin(3,4);
      if (retValue != 0)
      {
         out.println("Error CTS should be a 0 since RTS1 is a 0");
         failed = true;
      }

      retValue = Hardware_API.readPortPin(3,5);
      if (retValue != 0)
      {
         out.println("Error DSR1 should be a 0 since DTR1 is a 0");
         failed = true;
      }

      retValue = Hardware_API.readPortPin(3,6);
      if (retValue != 0)
      {
         out.println("Error DCD1 should be a 0 since DTR1 is a 0");
         failed = true;
      }

      if (failed)
      {
         anyFailed = true;
         AvidUtil.waitHere(2);
      }
      else
         out.println("Passed RTS1 and DTR1 set low");

      /*
         Set from low to high each of the RTS1 and DTR1
      */
      failed = false;
      // Raises RTS1 alone, so only CTS1 is expected to read 1 while DSR1 and DCD1 stay 0; RTS1 is
      // lowered again before the DTR1 stage.
      AvidUtil.waitHereMs(400);

      out.println("Set RTS1 High(1)");
      retValue = Hardware_API.writePortPin(3,1,1);
      if (retValue != 1)
      {
         out.println("Error setting RTS1, PSoC Port 3,1 to 1");
         failed = true;
      }

      AvidUtil.waitHereMs(400);

      retValue = Hardware_API.readPortPin(3,3);
      if (retValue != 1)
      {
         out.println("Error RX1 should be a 1 since TX1 is a 1");
         failed = true;
      }

      retValue = Hardware_API.readPortPin(3,4);
      if (retValue != 1)
      {
         out.println("Error CTS should be a 1 since RTS1 is a 1");
         failed = true;
      }

      retValue = Hardware_API.readPortPin(3,5);
      if (retValue != 0)
      {
         out.println("Error DSR1 should be a 0 since DTR1 is a 0");
         failed = true;
      }

      retValue = Hardware_API.readPortPin(3,6);
      if (retValue != 0)
      {
         out.println("Error DCD1 should be a 0 since DTR1 is a 0");
         failed = true;
      }

      out.println("Set RTS1 Low(0)");
      retValue = Hardware_API.writePortPin(3,1,0);
      if (retValue != 0)
      {
         out.println("Error setting RTS1, PSoC Port 3,1 to 0");
         failed = true;
      }

      if (failed)
      {
         anyFailed = true;
         AvidUtil.waitHere(2);
      }
      else
         out.println("Passed RTS1 set high");

      failed = false;
      AvidUtil.waitHereMs(400);

      // Raises DTR1 alone, so CTS1 is expected to stay 0 while both DSR1 and DCD1 read 1; DTR1 is
      // lowered again at the end of the stage.
      out.println("Set DTR1 High(1)");
      retValue = Hardware_API.writePortPin(3,2,1);
      if (retValue != 1)
      {
         out.println("Error setting DTR1, PSoC Port 3,2 to 1");
         failed = true;
      }

      AvidUtil.waitHereMs(400);

      retValue = Hardware_API.readPortPin(3,3);
      if (retValue != 1)
      {
         out.println("Error RX1 should be a 1 since TX1 is a 1");
         failed = true;
      }

      retValue = Hardware_API.readPortPin(3,4);
      if (retValue != 0)
      {
         out.println("Error CTS should be a 1 since RTS1 is a 0");
         failed = true;
      }

      retValue = Hardware_API.readPortPin(3,5);
      if (retValue != 1)
      {
         out.println("Error DSR1 should be a 0 since DTR1 is a 1");
         failed = true;
      }

      retValue = Hardware_API.readPortPin(3,6);
      if (retValue != 1)
      {
         out.println("Error DCD1 should be a 0 since DTR1 is a 1");
         failed = true;
      }

      out.println("Set DTR1 Low(0)");
      retValue = Hardware_API.writePortPin(3,2,0);
      if (retValue != 0)
      {
         out.println("Error setting DTR1, PSoC Port 3,2 to 0");
         failed = true;
      }

      if (failed)
      {
         anyFailed = true;
         AvidUtil.waitHere(2);
      }
      else
         out.println("Passed DTR1 set high");

      /*
         Test TX1
         Set TX1 to a digital Din of 0, then monitor RX1 it should also read 0
         Set TX1 to a digital Dout of 1 so it can be monitored by RX1
      */
      failed = false;
      // With TX1 made an input, RX1 is expected to read 0 after waitHere(3); TX1 is then made an
      // output again, leaving the pins as they were initialised.
      AvidUtil.waitHereMs(400);

      out.println("Set TX1 to Digital Input(0)");
      retFlag = Hardware_API.setPortPinDigitalIn(3,0);
      if (!retFlag)
      {
         out.println("Error setting TX1, PSoC Port 3,0 to Din");
         failed = true;
      }

      Hardware_API.readPortPin(3,0);

      AvidUtil.waitHere(3);

      retValue = Hardware_API.readPortPin(3,3);
      if (retValue != 0)
      {
         out.println("Error RX1 should be a 0 since TX1 is a 0-Digital In");
         failed = true;
      }

      out.println("Set TX1 to Digital Output(1)");
      retFlag = Hardware_API.setPortPinDigitalOut(3,0);
      if (!retFlag)
      {
         out.println("Error setting TX1, PSoC Port 3,0 to Dout");
         failed = true;
      }

      if (failed)
      {
         anyFailed = true;
         AvidUtil.waitHere(2);
      }
      else
         out.println("Passed TX1 Setting");

      failed = false;
      AvidUtil.waitHereMs(400);

      // The success line is printed only when no stage failed; failures are reported only through
      // their own error lines.
      if (!anyFailed)
      {
         out.println("Successfully passed all tests");
      }
   } // doFactoryTest2

   /**
    * Runs the I/O-line test, serial port 1 and then the serial-port lines in menu order; an
    * exception from any of them ends the sequence and reaches main's handlers.
    */
   static void doAllFactoryTests() throws Exception
   {
      out.println("Doing all factory tests");
      doFactoryTest1();
      doFactoryTest2();
      doFactoryTest3();
   } // doAllFactoryTests
} // TestHWAPI
