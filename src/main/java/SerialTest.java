/*
 * A console terminal for one javax.comm serial port. main parses the port name, baud rate and
 * options, the constructor opens and configures the port, and run() is then called on the same
 * thread. run() registers this object as the port's event listener and polls stdin, either
 * forwarding keystrokes or acting on control keys, and its finally block closes the port.
 * serialEvent prints received bytes; in the loopback test it instead checks them against
 * rtsTestTxBuffer, which RtsCtsSender fills, and while rxTest is set it leaves them for
 * BackgroundReceiver. run() must assign sin and sout before registering for events or starting
 * either helper thread, because all of them use those streams.
 */
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.GetOpt;
import com.brivonia.avidirector.Hardware_API;
import com.brivonia.avidirector.InvalidHardwareOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/** This program sends characters entered on the console to a serial port on
 * an Avidirector box and displays characters received from the serial port.
 * The program responds to the following control keys:
 *    a) Ctl-W  displays the RS-232 status
 *    b) Ctl-R  toggles RTS output
 *    c) Ctl-D  toggles DTR output
 *    d) Ctl-L  toggles Auto CR-LF
 *    e) Ctl-F  cycles the flow control mode
 *    f) Ctl-P  Port setup
 *    g) Ctl-T  Send a string of Test chars
 *    h) Ctl-Y  Start Loop test between TX/RX and RTS/CTS
 *    i) Ctl-@  Same as Ctl-Y
 *    j) ~      Exit
 */
public class SerialTest extends Thread implements SerialPortEventListener {
    static final String REVISION = "$Revision: 4 $";
    static final String DATE = "$JustDate:  5/17/07 $";
    /**
     * Computed once when the class is initialized, from a fixed prefix and the text AvidUtil
     * extracts from the two keyword strings.
     */
    public static final String VERSION ="Ver. 1.7.6.0:" +
        AvidUtil.getVersion(REVISION) + " " + AvidUtil.getKeyWordString(DATE);
    public static final String SERIAL_0 = "serial0",
                               SERIAL_1 = "serial1",
                               SERIAL_2 = "serial2",
                               SERIAL_3 = "serial3";
    /**
     * The three flow modes are consecutive (1 to 3) so Ctl-F can cycle by incrementing and
     * wrapping back to NO_FLOW. SERIAL_PORT_BUFFER_SIZE is the default for -b, and the constructor
     * reports the size only when it differs from this value.
     */
    static final int NO_FLOW = 1,
                     RTSCTS_FLOW = 2,
                     XONXOFF_FLOW = 3,
                     SERIAL_PORT_BUFFER_SIZE = 32;
    static final String HELP_TEXT =
        "Press ~ to exit\n" +
        "Ctl-W to get RS-232 status, " +
        "Ctl-R toggle RTS, " +
        "Ctl-D toggle DTR, " +
        "Ctl-Y to start RTS-CTS Loopback tests\n" +
        "Ctl-P Port setup, " +
        "Ctl-L toggle AutoLF, " +
        "Ctl-F change flowcontrol\n" +
        "Ctl-@ for handshake test on/off, " +
        "Ctl-T to send Test string";
    /**
     * Test pattern sent by Ctl-T and by RtsCtsSender. It is 50 bytes long and contains no zero
     * byte, which the loopback check relies on, because there a zero slot marks where valid data
     * ends.
     */
    static final byte[] TEST_ARRAY =
        "1234567890ABCEDFGHIJKLMNOPQRSTUVWXYZRYRY1234567890".getBytes();
    /**
     * With 50-byte blocks the 300-byte loopback buffer holds exactly six copies: the sender writes
     * at 0, 50, up to 250, reaches 300, and wraps because 300 + 50 > 300.
     */
    static final int TEST_ARRAY_SIZE = TEST_ARRAY.length,
                     RTSCTS_ARRAY_SIZE = 300; 
    /**
     * Set by -d. It adds trace output to run() and serialEvent and a 200 ms pause after each
     * displayed received byte.
     */
    private static boolean DEBUG = false;
    SerialPort sp;
    InputStream sin;
    OutputStream sout;
    String portRef;
    int portNumber;
    /**
     * imsysJavaComm is true only for serialN names; it enables Ctl-P and changes the wording of
     * some event messages. rtsState and dtrState mirror the lines so that Ctl-R and Ctl-D can
     * toggle them.
     */
    boolean rtsState, dtrState, imsysJavaComm, commandDataState;
    int flowControl, bufferSize;
    boolean echo, autoCRLF;
    /**
     * Loop flag of run(). It is cleared by '~', by run's finally block and by main's finally
     * block.
     */
    private volatile boolean terminalRunning;
    /**
     * Allocated in run(); serialEvent reads at most this many bytes (128) for each data event.
     */
    byte[] rxBuffer;
    /**
     * Written by run() and by the event callback respectively; volatile so each write is seen
     * across threads.
     */
    volatile byte lastCharEntered, lastCharReceived;
    /**
     * Polled by the RtsCtsSender and BackgroundReceiver loops; clearing a flag ends that thread
     * after its current pass.
     */
    volatile boolean rtsCtsTest, rxTest;
    /**
     * Ring of the bytes sent during the loopback test. doRtsCtsTest allocates it only when needed,
     * RtsCtsSender fills it, serialEvent compares received data against it, and run() drops it on
     * exit.
     */
    byte rtsTestTxBuffer[];
    /**
     * rtsTestRxBufferPtr is serialEvent's compare position and rtsTestTxBufferPtr is the sender's
     * write position. The sender resets both to 0 each time it starts.
     */
    int rtsTestRxBufferPtr, rtsTestTxBufferPtr;
    
    /** Main test program.
     * Creates an SerialTest class then calls SerialTest.run() */
    public static void main(String[] args) {
        // Stays null unless the constructor succeeds, so the finally block touches only a fully
        // built instance.
        SerialTest thisClass = null;
        try {
            // Both the port and the baud rate are required. A non-numeric baud rate throws
            // NumberFormatException, which the catch below prints.
            if (args.length >= 2) {
                String serialPort = args[0];
                int baudRate = Integer.parseInt(args[1]),
                    flowControl = NO_FLOW,
                    bufferSize = SERIAL_PORT_BUFFER_SIZE,
                    opt;
                boolean rtsCtsTest = false;
                // Options are only parsed when a third argument exists. The loop runs until getopt
                // returns -1.
                if (args.length >= 3) {
                    // Look for the options
                    GetOpt go = new GetOpt(args, "b:dhnrxt");
                    while ((opt = go.getopt()) != -1) {
                        switch(opt) {
                            case 'b':
                                // Set the serial port buffer size
                                int newSize = AvidUtil.parseInt(go.optArgGet());
                                // Integer.MAX_VALUE from AvidUtil.parseInt is treated as no usable
                                // value, so the 32-byte default stays.
                                if(newSize != Integer.MAX_VALUE) {
                                    bufferSize = newSize;
                                }
                                break;
                            case 'd':
                                // Run SerialTest in debugger mode
                                DEBUG = true;
                                break;
                            // -h prints the usage but does not stop the program; the port is still
                            // opened afterward.
                            case 'h':
                                // Display the usage
                                System.out.println("Usage: SerialTest " +
                                    "serialPort baudRate [-options] where options are:\n" +
                                    "-b bufferSize\n" +
                                    "-d debugMode\n" +
                                    "-r use RTS/CTS\n" +
                                    "-x use XON/XOFF\n" +
                                    "-n No flow control\n" +
                                    "-t Start RTS-CTS tests");
                                break;
                            // Flow options overwrite one another, so the last one given wins: "-t
                            // -n" ends with NO_FLOW but still starts the loopback test.
                            case 'n':
                                // No Flow control
                                flowControl = NO_FLOW;
                                break;
                            case 'r':
                                // RTS/CTS flow control
                                flowControl = RTSCTS_FLOW;
                                break;
                            case 't':
                                // RTS/CTS flow control and loopback test
                                flowControl = RTSCTS_FLOW;
                                rtsCtsTest = true;
                                break;
                            case 'x':
                                // XON/XOFF flow control
                                flowControl = XONXOFF_FLOW;
                                break;
                            // Unknown option letters are ignored.
                            default:
                                break;
                        }
                    }
                }
                // The test flag is copied after construction because run() checks it to decide
                // whether to start the loopback test at once.
                thisClass = new SerialTest(
                    serialPort, baudRate, flowControl, bufferSize);
                thisClass.rtsCtsTest = rtsCtsTest;
                // run() is called directly rather than through start(), so it runs on the main
                // thread and main returns only when the terminal loop ends.
                thisClass.run();
            }
            else {
                System.out.println(
                    "Usage: SerialTest serialPort baudRate [-r|x|n] [-b nnnn]");
            }
        }catch(Exception e) {
            System.out.println(e.toString());
        } finally {
            if (thisClass != null) {
                // Clears the loop flag after run() returns or after any exception, including a
                // constructor failure once an instance exists.
                thisClass.terminalRunning = false; // Exit SerialTest
            }
        }
    } // End main
    
    /**
     * Create a new serial port connection to the terminal. The port name
     * must be in the serialN (Imsys javax.comm) or comN format.
     */
    public SerialTest(String portRef, int baudRate, int flowControl, int bufferSize)
            throws NoSuchPortException, PortInUseException, 
                        UnsupportedCommOperationException, IOException {
        // Parse portRef
        this.portRef = portRef;
        // Only this lowercase copy is parsed; the field keeps the original spelling, which is used
        // for the port lookup and in messages.
        portRef = portRef.toLowerCase();
        int start;
        try {
            // indexOf finds "serial" anywhere in the name, so any text before it is ignored and
            // only the text after it is parsed as the number.
            if ((start = portRef.indexOf("serial")) > -1) {
                // Port is in the serialN format
                // Everything after "serial" must be digits, so "serial2" gives port 2; other text
                // raises NumberFormatException.
                portNumber =
                    Integer.parseInt(portRef.substring(start + "serial".length()));
                imsysJavaComm = true;
            }
            else if ((start = portRef.indexOf("com")) > -1) {
                // Port is in the com2 format
                // comN is one-based, so "com2" gives port number 1.
                portNumber =
                    Integer.parseInt(portRef.substring(start + "com".length())) - 1;
                imsysJavaComm = false;
            }
            else {
                System.err.println("Error in serial port name \"" + this.portRef
                    + "\" - Illegal name. Must be 'serialN' or 'comN' where N is the port number.");
                // An unrecognized name ends the whole process here, so the constructor never
                // returns in that case.
                System.exit(1);
            }
            System.out.print("Starting SerialTest on port " + this.portRef + " at "
                 + baudRate + " baud"); 
        }catch(NumberFormatException e) {
            portNumber = 0;
            // A non-numeric suffix becomes NoSuchPortException, so main handles it like a port
            // that does not exist.
            throw new NoSuchPortException("Invalid portNumber of " + portNumber +
                " in " + this.portRef);
        }
        this.flowControl = flowControl;
        this.bufferSize = bufferSize;
        try {
            // Open the comm port
            CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(this.portRef);
            // Waits up to 5000 ms for the port to be released before open gives up with
            // PortInUseException.
            sp = (SerialPort) cpi.open("SerialTest", 5000);
            // Eight data bits, one stop bit and no parity at the requested baud rate.
            sp.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                SerialPort.PARITY_NONE);
            sp.setInputBufferSize(bufferSize);
            sp.setOutputBufferSize(bufferSize);
            
            if (bufferSize != SERIAL_PORT_BUFFER_SIZE) {
                System.out.print(" BufferSize=" + bufferSize);
            }
            // DTR is asserted and dtrState is set to match, so the first Ctl-D turns it off.
            sp.setDTR(true);
            dtrState = true;
            autoCRLF = false; // Default to no auto crlf
            // setFlowControl prints the mode name, which finishes the "Starting SerialTest ..."
            // line that was started without a newline.
            setFlowControl(flowControl);
        } catch(NoSuchPortException e) {
            System.out.println("Specified serial port (" + this.portRef +
                           ") does not exist");
            // The exception is rethrown so main prints it and ends.
            throw e; // Force client exit
        } catch(PortInUseException e) {
            System.out.println("Serial port " + this.portRef + " is in use by another application");
            throw e; // Force client exit
        } catch (UnsupportedCommOperationException e) {
            System.out.println("Unable to configure port:" + this.portRef);
            // Here the port is already open, so it is closed before rethrowing.
            if (sp != null) { sp.close(); }
            throw e; // Force client exit
        }
    } // End constructor
    
    /**
     * This method receives characters from the serial port through serial
     * port events and sends characters entered on stdin to the serial port.
     * The method terminates when the '~' character is entered.
     */
    public void run() {
        // This renames the main thread, because main calls run() directly.
        Thread.currentThread().setName("SerialTest.run");
        try {
            // Both streams must exist before the listener and the helper threads start, because
            // serialEvent, RtsCtsSender and BackgroundReceiver all use them.
            sin = sp.getInputStream();
            sout = sp.getOutputStream();
            echo = true;
            lastCharEntered = -1;
            lastCharReceived = 0;
            // Blocking reads on the port return after at most 4000 ms even if no data arrives.
            sp.enableReceiveTimeout(4000);
            rxBuffer = new byte[128]; // Allocate a receive buffer not to exceed 128 bytes
            // Register for serial port events
            sp.addEventListener(this);
            // Report Break Interrupts
            sp.notifyOnBreakInterrupt(true);
            // Report when characters arrive in the rx buffer
            sp.notifyOnDataAvailable(true);
            // Report Carrier Detect Events
            sp.notifyOnCarrierDetect(true);
            // Report CTS Events
            sp.notifyOnCTS(true);
            // Report Data Set Ready (DSR) Events
            sp.notifyOnDSR(true);
            // Report Framing Errors
            sp.notifyOnFramingError(true);
            // Report Overrun Errors
            sp.notifyOnOverrunError(true);
            // Report parity Errors
            sp.notifyOnParityError(true);
            // Report Ring Indicator Events
            sp.notifyOnRingIndicator(true);
            // Clear command data state
            commandDataState = false;
            
            System.out.println("Enter characters, " + HELP_TEXT);
            // Set before the loopback test starts so the loop below runs.
            terminalRunning = true;
            // Start the loopback test if requested
            if (rtsCtsTest) {
                // Only starts the sender thread; serialEvent does the checking as data arrives.
                doRtsCtsTest();
            }

            while(terminalRunning) {
                try {
                    // stdin is polled so the read never blocks; when no input is waiting, the loop
                    // sleeps 100 ms.
                    if (System.in.available() > 0) {
                        byte b = (byte) System.in.read();
                        // Drops end of stream (-1) and also every byte of 0x80 or above, since the
                        // cast makes those negative; for example 0xE9 becomes -23 and is skipped.
                        if (b < 0) { continue; }
                        // Leave the command data state
                        if(commandDataState) {
                            commandDataState = false;
                        }
                        // Check tokens that do not get sent to serial port
                        switch(b) {
                            // Ctl-D toggles the DTR state
                            case 4:
                                dtrState = !dtrState;
                                sp.setDTR(dtrState);
                                System.out.println("Set DTR to " + dtrState);
                                break; // Toggle DTR
                                // Ctl-E toggles the echo
                            case 5:
                                echo = !echo;
                                System.out.println("Set Echo to " + echo);
                                break; // Toggle Echo
                                // Ctl-L toggles the Auto CRLF
                            case 12:
                                autoCRLF = !autoCRLF;
                                System.out.println("AutoLF set to " + autoCRLF);
                                break; // Toggle AutoCRLF
                                // Ctl-R toggles the RTS state (change RTS)
                            case 18:
                                rtsState = !rtsState;
                                sp.setRTS(rtsState);
                                System.out.println("Set RTS to " + rtsState);
                                break; // Toggle RTS
                            case 23:
                                // Ctl-W
                                StringBuffer s = new StringBuffer(256);
                                s.append("\nStatus:\n  RTS=").append(sp.isRTS());
                                s.append(" CTS=").append(sp.isCTS());
                                s.append(" DTR=").append(sp.isDTR());
                                s.append("\n  DSR=").append(sp.isDSR());
                                s.append(" CD=").append(sp.isCD());
                                s.append(" RI=").append(sp.isRI());
                                
                                s.append("\n  Flow Control=");
                                // Each named case matches only when both the IN and OUT bits are
                                // set; a mode with one direction falls through to the raw number.
                                switch(sp.getFlowControlMode()) {
                                    case SerialPort.FLOWCONTROL_NONE:
                                        s.append("No control"); break;
                                    case SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT:
                                        s.append("RTS/CTS control"); break;
                                    case SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT:
                                        s.append("XON/XOFF control"); break;
                                    default:
                                        s.append("Flow control=").append(
                                            sp.getFlowControlMode());
                                        break;
                                }
                                s.append(" Buffer Size Input=").
                                    append(sp.getInputBufferSize());
                                s.append(" Output=").
                                    append(sp.getOutputBufferSize());
                                s.append("\n  Recv Timeout=");
                                if(sp.isReceiveTimeoutEnabled()) {
                                    s.append("Enabled ").
                                        append(sp.getReceiveTimeout()).append(" ms.");
                                }
                                else {
                                    s.append("Disabled");
                                }
                                s.append(" Recv Threshold=");
                                if(sp.isReceiveThresholdEnabled()) {
                                    s.append("Enabled ").
                                        append(sp.getReceiveThreshold()).append(" ms.");
                                }
                                else {
                                    s.append("Disabled");
                                }
                                s.append("\n  AutoCRLF=");
                                if(autoCRLF) { s.append("true"); }
                                else { s.append("false"); }
                                if(imsysJavaComm) {
                                    s.append(" Imsys javax.comm");
                                }
                                else {
                                    s.append(" Sun javax.comm");
                                }
                                System.out.println(s.toString());
                                break;
                                // Ctl-@ or Ctl-Y toggles the RTS-CTS Test
                            case 0:
                            case 25:
                                // The assignment flips the flag and then tests its new value.
                                // Turning it off ends the sender on its next loop check and puts
                                // serialEvent back into display mode.
                                if (rtsCtsTest = !rtsCtsTest) {
                                    doRtsCtsTest();
                                }
                                else {
                                    System.out.println("\n\nStopping RTS Test");
                                }
                                break;
                                // Ctl-F toggles between flow control modes
                            case 6:
                                // Increment flow control
                                flowControl++;
                                if (flowControl > XONXOFF_FLOW) {
                                    flowControl = NO_FLOW;
                                }
                                // Choosing NO_FLOW also asserts RTS and sets rtsState to true.
                                setFlowControl(flowControl);
                                break;
                                // Configure serial Rx input port mapping
                            case 16:
                                // Ctl-P
                                if(imsysJavaComm) {
                                    System.out.print("\nSelect Hardware port for " +
                                        portRef + ". CONSOLE, RJ12, RS232, RADIO, EXT, "
                                        + "RS232_2, RADIO_2\n" + "? ");
                                    String str = AvidUtil.readLine(System.in);
                                    if(AvidUtil.isSet(str)) {
                                        // The answer is upper-cased so input in either case
                                        // matches the listed names.
                                        str = str.toUpperCase();
                                        if(Hardware_API.mapSerialPortHardware(
                                            portRef, str)) {
                                            System.out.println("Set" +
                                                " Serial" + portNumber + " to " + 
                                                    str);
                                        }
                                        else {
                                            System.out.println("ERROR" +
                                                " setting Serial" + portNumber +
                                                    " to " + str);
                                        }
                                    } // End if isSet
                                } // end imsysJavaComm
                                else {
                                    System.out.println("\nThis only works " +
                                        "on AVIDirector-M2M\n");
                                } // End Else
                                break;
                                // Ctl-T Sends a set of Test chars over serial port
                            case 20:
                                // Each byte is echoed to the console and written to the port one
                                // at a time, 50 single-byte writes in all.
                                int stop = TEST_ARRAY.length;
                                for (int n=0; n < stop; n++) {
                                    System.out.write(TEST_ARRAY[n]);
                                    sout.write(TEST_ARRAY[n]);
                                }
                                break;
                                // Ctl-G runs garbage collector
                            case 7:
                                System.out.println("Running Garbage collector");
                                Runtime r = Runtime.getRuntime();
                                System.out.print("RAM free(before): " + r.freeMemory() +
                                    " / " + r.totalMemory() + " ...");
                                System.gc();
                                System.out.println(" (after): " + r.freeMemory() +
                                    " / " + r.totalMemory());
                                break;
                                // Toggle receive loop handler
                            case 1:
                                /* Start async receiver of data in addition to
                                   the current receive method. This starts up a 
                                   separate async thread that loops and polls
                                   to see if there is data to write to the screen
                                 */
                                if (rxTest = !rxTest) {
                                    System.out.println("Starting background receive loop");                                  
                                    BackgroundReceiver receiver = new BackgroundReceiver(
                                        this);
                                    receiver.start();
                                }
                                else {
                                    System.out.println("\n\nStopping Background receive Test");
                                }
                                break;
                                // Exit main loop when '~' (tilde) is entered
                            case 126: // ~
                                // Clearing both test flags stops the sender and background
                                // threads. The return then runs the finally block, which closes
                                // the port.
                                rtsCtsTest = false;
                                rxTest = false;
                                terminalRunning = false;
                                return; // Exit
                                // Line feeds are not forwarded
                            case '\n' :
                                break;
                                // Echo a carriage return locally and forward it
                            case '\r' :
                                System.out.write('\r');
                                System.out.flush();
                                sout.write(b);
                                break;
                            default:
                                // Any other byte from 0 to 127 not handled above goes to the port
                                // unchanged and is remembered in lastCharEntered.
                                lastCharEntered = b;
                                sout.write(b);
                                break;
                        }
                    }
                    else {
                        waitHereMs(100);
                    }
                }
                catch(IOException e) {
                    System.out.println("IOException in terminalRunning");
                    e.printStackTrace();
                }
                catch(InvalidHardwareOperationException e) {
                    System.out.println("InvalidHardwareOperationException in SerialTest.run");
                }
            } // End while
        }
        catch(IOException e) {
            // Exceptions reaching the outer catches end the terminal, and the finally block still
            // releases the port.
            System.out.println("IOException in SerialTest.run");
            e.printStackTrace();
        }
        catch(TooManyListenersException e) {
            System.out.println("TooManyListenersException in SerialTest.run");
            e.printStackTrace();
        }
        catch(Exception e) {
            System.out.println("Exception in SerialTest.run");
            e.printStackTrace();
        }
        catch(Error e) {
            System.out.println("Error in SerialTest.run");
            e.printStackTrace();
        }
        finally {
            // Decouple and close port
            terminalRunning = false;
            autoCRLF = false;
            rtsCtsTest = false;
            System.out.write('\n');
            if (DEBUG) {
                System.out.println("removing Event Listeners");
            }
            // The listener is removed and every notification is switched off before the streams
            // and the port are closed.
            sp.removeEventListener();
            sp.notifyOnBreakInterrupt(false);
            sp.notifyOnDataAvailable(false);
            sp.notifyOnCarrierDetect(false);
            sp.notifyOnCTS(false);
            sp.notifyOnDSR(false);
            sp.notifyOnFramingError(false);
            sp.notifyOnOverrunError(false);
            sp.notifyOnParityError(false);
            sp.notifyOnRingIndicator(false);
            sp.notifyOnOutputEmpty(false);
            try {
                if (DEBUG) { System.out.println("sin.close"); }
                sin.close();
                if (DEBUG) { System.out.println("sout.close"); }
                sout.close();
                if (DEBUG) { System.out.println("sp.close"); }
                // sp is set to null only after a successful close, so the inner finally block
                // retries the close if any earlier close threw.
                sp.close();
                sp = null;
            }catch(IOException e) {
                System.out.println(e);
            }
            finally {
                if (sp != null) {
                    sp.close();
                    sp = null;
                }
            }
            // Released here; a later doRtsCtsTest allocates a fresh buffer.
            rtsTestTxBuffer = null;
            System.out.println("Exiting");
        }
    } // End run()
    
    /**
     * This method is called by the serial port when an event occurs
     * @param serEvent SerialPortEvent
     */
    public void serialEvent(SerialPortEvent serEvent) {
        // A null event only prints '!'.
        if (serEvent != null) {
        	if(DEBUG) {
        		System.out.println(">>>>SerialPortEvent "
					+  serEvent.getEventType());
        	}
	        try {
	            int len,x;
	            switch(serEvent.getEventType()) {
	                // Several cases also accept a raw numeric code next to the named constant and
	                // print the same message for it.
	                case SerialPortEvent.BI: case 512:
	                    System.out.println("Break Interrupt Detect event");
	                    break;
	                case SerialPortEvent.PE:
	                    // On serialN ports this constant is reported with DSR wording; on other
	                    // ports it is reported as a parity error.
	                    if(imsysJavaComm) {
	                        System.out.println("SerialPort DSR event");
	                    }
	                    else {
	                        System.out.println("SerialPort Parity Error event");
	                    }
	                    break;
	                case 128:
	                    System.out.println("SerialPort Parity Error event");
	                    break;
	                case SerialPortEvent.FE: case 256:
	                    System.out.println("SerialPort Framing Error event");
	                    break;
	                case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
	                    System.out.println("SerialPort output buffer empty event");
	                    break;
                    // Check the available Rx buffer and display the received data
	                case SerialPortEvent.DATA_AVAILABLE:
	                    // When the background receiver is active the data is left in the stream
	                    // for it, so the two readers do not split the same bytes.
	                    if (!rxTest) {
                            byte b;
                            len = sin.available();
                            if(DEBUG) {
                                System.out.println("Rcvd count=" + len);
                            }
	                        if (len > 0) {
	                            if (!rtsCtsTest) {
    	                            // Reads no more than the 128-byte rxBuffer per event, so x can
    	                            // be smaller than len; any bytes left over stay in the stream.
    	                            x = sin.read(rxBuffer, 0, Math.min(len, rxBuffer.length));
    	                            for (int n=0; n < x; n++) {
    	                                // Show control and non-ASCII chars as hex
    	                                if (((b = rxBuffer[n]) < 0) ||
                                            ((b < 0x20) && 
    	                                     (b != '\r') && (b != '\n'))
                                          ) {
                                            System.out.print("$");
                                            System.out.print(
                                                AvidUtil.
                                                getUnsignedByteAsHexString(
                                                    b));
                                        }
    	                                else {
    	                                    System.out.write(b);
    	                                }
                                        if (DEBUG) {
                                            waitHereMs(200);
                                        }
        	                            // With autoCRLF on, each received CR is followed by an LF
        	                            // on the console, so a device that sends only CR still
        	                            // starts new lines.
        	                            if (b  == '\r') {
        	                                if (autoCRLF) { System.out.write('\n'); }
        	                                System.out.flush();
                                        }
        	                            lastCharReceived = b;
        	                            System.out.flush();
        	                        }
        	                        System.out.flush();
	                            }
	                            else {
	                                // Wait until the test buffer has been allocated
	                                while(rtsTestTxBuffer == null) {
	                                    waitHere(1);
	                                }
    	                            // Verify the received loopback data
	                                for (int n=0; n < len; n++) {
	                                    b = (byte) sin.read();
	                                    // The starting slot is remembered so the resync scan below
	                                    // can tell when it has gone all the way around the ring.
	                                    int start = rtsTestRxBufferPtr;
	                                    byte b1 = rtsTestTxBuffer[rtsTestRxBufferPtr++];
	                                    // Wraps at 300 or at a zero slot, which marks the unfilled
	                                    // part of the buffer. Example: after one 50-byte block,
	                                    // slot 50 still holds 0, so the check of slot 49 moves the
	                                    // pointer back to 0.
	                                    if (rtsTestRxBufferPtr >= RTSCTS_ARRAY_SIZE ||
	                                        rtsTestTxBuffer[rtsTestRxBufferPtr] == 0) {
	                                        rtsTestRxBufferPtr = 0;
	                                    }
                                        // Find a match
	                                    if (b != b1) {
                                            System.out.write('!');
                                            System.out.flush();
	                                        boolean found = false;
	                                        while(!found) {
                                                if (b == (b1 = rtsTestTxBuffer[rtsTestRxBufferPtr++])) {
	                                                found = true;
	                                                if (rtsTestRxBufferPtr >= RTSCTS_ARRAY_SIZE ||
	                                                				   rtsTestTxBuffer[rtsTestRxBufferPtr] == 0) {
	                                                    rtsTestRxBufferPtr = 0;
	                                                }
	                                            }
	                                            else { // Still no match
	                                                // Wrap in buffer
	                                                if (rtsTestRxBufferPtr >= RTSCTS_ARRAY_SIZE ||
	                                                				   rtsTestTxBuffer[rtsTestRxBufferPtr] == 0) {
	                                                    rtsTestRxBufferPtr = 0;
	                                                }
	                                                // Scanned buffer and found nothing
	                                                if (rtsTestRxBufferPtr == start) {
	                                                    System.out.println("\nCannot find match");
	                                                    found = true; // End loop
	                                                }
	                                            }
                                            }
                                            System.out.write('_');
                                            System.out.flush();
                                        }
	                                    // Yields after each byte so the maximum-priority sender
	                                    // thread and other threads get to run.
	                                    Thread.yield();
	                                }
	                            }
	                        }
	                    }
	                    break;
	                                   
	                case SerialPortEvent.CD: case 32:
	                    System.out.println("SerialPort Carrier Detect event");
	                    break;
	                case SerialPortEvent.CTS:
	                    System.out.println("SerialPort CTS event");
	                    break;
	                case SerialPortEvent.DSR:
	                    if(imsysJavaComm) {
	                        System.out.println("SerialPort CTS event");
	                    }
	                    else {
	                        System.out.println("SerialPort DSR event");
	                    }
	                    break;
	                case SerialPortEvent.RI: case 16:
	                    System.out.println("SerialPort Ring Indicator event");
	                    break;
	                case SerialPortEvent.OE: case 64:
	                    System.out.println("SerialPort Overrun Error event-clearing input");
                        // On an overrun, everything that available() reports is skipped until
                        // nothing remains, so checking starts over on fresh data.
                        while(sin.available() > 0) {
                            sin.skip(sin.available());
                        }
	                    break;
	                default:
	                    // Unrecognized event types print their numeric code.
	                    System.out.println("SerialPort Event: Other type " +
	                            serEvent.getEventType());
	                    break;
	            } // End switch
	        }
	        catch(IOException e) {
	            System.out.println("IOException in SerialEvent " + e.toString());
	        }
	        catch(Exception e) {
	            System.out.println("Exception in SerialEvent " + e.toString());
	            e.printStackTrace();
	        }
        }
        else {
            System.out.write('!');
        }
        
    } // End serialEvent
    
    /**
     * Set the desired flow control method
     */
    private void setFlowControl(int mode) {
        try {
            // RTS/CTS and XON/XOFF are each enabled in both directions.
            if (mode == RTSCTS_FLOW) {
                sp.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
                System.out.println(" RTS-CTS flow control");
            }
            else if (mode == XONXOFF_FLOW) {
                sp.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT);
                System.out.println(" XON-XOFF flow control");
            }
            else { // Default to disable flowcontrol
                // Any other mode value, including NO_FLOW, turns flow control off.
                sp.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                System.out.println(" No flow control");
                // Assert RTS when flow control is off
                sp.setRTS(true);
                // rtsState is kept in step with the line, so the next Ctl-R turns RTS off.
                rtsState = true;
            }
        }
        catch (UnsupportedCommOperationException e) {
            // A failure is only printed; the caller's flowControl value still holds the requested
            // mode.
            System.out.println("Unable to configure port:" + portRef
                + " for flow control mode " + mode);
        }
    } // End setFlowControl
    
    /**
     * Start the RTS/CTS loopback test
     */
    void doRtsCtsTest() {
        // An existing buffer is reused when the test restarts, and its old contents stay until the
        // sender overwrites them.
        if (rtsTestTxBuffer == null) {
            rtsTestTxBuffer = new byte[RTSCTS_ARRAY_SIZE];
        }
        // The flag is set before the thread starts because the sender's loop checks it right away
        // and would exit if it were false.
        rtsCtsTest = true;       
        // Start the sender on another thread
        System.out.println("Starting RTS Test. Loop TX to RX and RTS to CTS");
        Thread p = new RtsCtsSender(this);
        // The sender runs at maximum priority so that it keeps data flowing while the event thread
        // checks it.
        p.setPriority(Thread.MAX_PRIORITY);
        p.start();
    }
    
    // Wait the given number of milliseconds
    public static final void waitHereMs(int ms) {
        try {
           // An interrupt ends the sleep early and is ignored, so the caller may return before the
           // full delay.
           Thread.sleep(ms);
        } catch(InterruptedException g) {
            // Someone woke us up
        }
    } // End waitHereMs
    
    public static final void waitHere(int seconds) {
        // The wait is given in seconds; waitHere(1) in serialEvent sleeps 1000 ms.
        waitHereMs(seconds * 1000);
    }
    
} // End class SerialTest
