/*
 * Bridges two serial ports so that bytes arriving on either one are written out of the other,
 * echoes that traffic to the console, and lets the keyboard send bytes to port 1 and toggle
 * control lines on both ports. main parses four positional arguments and the options, copies them
 * into the fields of a new instance and calls run directly, which blocks. run opens both ports
 * through initializeSerialPort, which registers this object as the listener on both, and then
 * polls System.in while serialEvent forwards data through the shared rxBuffer. M2M_IO calls, when
 * enabled, drive the LEDs, and they drive radio power and the transmitter when either port number
 * is 3. Typing ~ ends the loop, and run's finally closes both ports.
 */
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.GetOpt;
import com.brivonia.avidirector.Hardware_API;
import com.brivonia.avidirector.IllegalHardwareAddressException;
import com.brivonia.avidirector.InvalidHardwareOperationException;
import com.brivonia.avidirector.M2M_IO;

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

public class LoopBack extends Thread implements SerialPortEventListener {
	/** code version */
	static final String REVISION = "$Revision: 3 $";
	static final String DATE = "$JustDate:  5/18/07 $";
	/**
	 * Joins the fixed release prefix with text that AvidUtil extracts from REVISION and DATE; main
	 * prints the result at startup.
	 */
	static final String VERSION = "Ver. 1.7.6.0." + AvidUtil.getVersion(REVISION)
		+" "+ AvidUtil.getKeyWordString(DATE);

    /**
     * Port names in the form run parses: the digits after "serial" become the port number, and
     * number 3 marks the radio port.
     */
    public static final String SERIAL_0="serial0";
    public static final String SERIAL_1="serial1";
    public static final String SERIAL_2="serial2";
    public static final String SERIAL_3="serial3";

    /** control the flow */
    static final int NO_FLOW = 0;
    /**
     * The ^F handler cycles the mode by incrementing it and wrapping past XONXOFF_FLOW, so these
     * values must stay consecutive with XONXOFF_FLOW the highest: 0, 1, 2, then back to 0.
     */
    static final int RTSCTS_FLOW = 1;
    static final int XONXOFF_FLOW = 2;
    /**
     * Default for -s. run prints the buffer size only when it differs from this value.
     */
    static final int SERIAL_PORT_BUFFER_SIZE = 8196;

    /**
     * Printed when fewer than four arguments are given, and again for each -h.
     */
    static final String CMD_HELP_STR = "Usage: LoopBack serialPort1 baudRate1 serialPort2 baudRate2 [-options]" +
    " where options are:\n" +
    "-b bits value of 5 to 8\n" +
    "-d set DTR\n" +
    "-e no echo of traffic\n" +
    "-f Flow control of [None|Rts-cts|Xon-xoff]\n" +
    "-o Set RDD_PWRON active when LOW\n" +
    "-p parity of [Even|Odd|None|Mark|Space]\n" +
    "-s bufferSize of N\n" +
    "-x debugMode";

    /**
     * Printed once run has opened the ports, as the summary of keyboard commands.
     */
    static final String HELP_TEXT = "Press ~ to exit, Ctl-S to get RS-232 status, Ctl-R toggle RTS, Ctl-D toggle DTR\n" +
    "Ctl-P Port setup, Ctl-L toggle AutoLF, Ctl-W toggle RDD_PWRON, Ctl-X send Hex data" + "\n" +
    "Ctl-F change flowcontrol, Ctl-@ for handshake test on/off, Ctl-T to send Test string";


    /** debug flag */
    private static boolean DEBUG = false;

    /**
     * Entry method for command line operation.
     *
     * @param args commandline arguments.
     */
    public static void main(String[] args) {
        System.out.println("LoopBack " + VERSION + " loading...");
        /** enable debug messaging */
        DEBUG = false;

        // Declared outside the try so that the finally can clear terminalRunning on whichever
        // instance was built.
        LoopBack loop = null;
        try {
            // Four positional values are required in this order: port1, baud1, port2, baud2. With
            // fewer, only the usage text is printed and main returns.
            if (args.length < 4) {
                // not enough arguments
                System.out.println(CMD_HELP_STR);
            } else {
                String port1Name = args[0];
                // A non-numeric baud rate throws NumberFormatException here, and the outer catch
                // prints it before any port is touched.
                int baudRate1 = Integer.parseInt(args[1]);
                String port2Name = args[2];
                int baudRate2 = Integer.parseInt(args[3]);
                // Settings used when no option overrides them: 8 data bits, no parity and no flow
                // control.
                int dataBits = SerialPort.DATABITS_8;
                // stopBits stays 1 because no option changes it.
                int parity = SerialPort.PARITY_NONE;
                int stopBits = SerialPort.STOPBITS_1;
                int flowControl = NO_FLOW;

                // Both control lines start asserted, echo is on, M2M_IO is used, and true is the
                // level that means radio on. The -d, -r, -e, -m and -o options clear these in
                // turn.
                boolean dtrState = true;
                boolean rtsState = true;
                boolean echo = true;
                boolean useM2MIO = true;
                boolean radioPowerOnState = true;
                int bufferSize = SERIAL_PORT_BUFFER_SIZE;

                // Options are parsed only when something follows the four positional arguments.
                if (args.length >= 5) {

                    // In the option string, -b, -f, -p and -s carry a colon, which matches the
                    // cases below that read optArgGet; the other letters are plain flags.
                    GetOpt opt = new GetOpt(args, "b:def:hmop:rs:x");

                    int nextOpt;
                    // getopt is called until it returns -1, and each result is matched against the
                    // option letters in the switch.
                    while ((nextOpt = opt.getopt()) != -1) {

                        switch (nextOpt) {
                            case 'b':
                                // The code treats Integer.MAX_VALUE from AvidUtil.parseInt as a
                                // failed parse. For example, "-b 7" sets 7 data bits, while "-b 9"
                                // or "-b x" prints the error and keeps 8.
                                int tmp =  AvidUtil.parseInt(opt.optArgGet());
                                if (tmp != Integer.MAX_VALUE && tmp >= 5 && tmp <= 8 ) {
                                    dataBits = tmp;
                                    System.out.println("-option: Number of data bits set to " + dataBits);
                                } else {
                                    System.out.println("Illegal arguement for \"-b " +opt.optArgGet() +"\"");
                                }
                                break;
                            case 'd':
                                dtrState = false;
                                System.out.println("-option: DTR set false");
                                break;
                            case 'e':
                                echo = false;
                                System.out.println ("-option: Echo false");
                                break;
                            case 'f':
                                // get the flow control type
                                String str =  opt.optArgGet();
                                // Only the first letter is checked, and case does not matter: "-f
                                // rts" and "-f cts" both give RTS/CTS, "-f x" gives XON/XOFF, and
                                // any other letter falls back to no flow control.
                                if (str != null && str.length() > 0 ) {
                                    switch (str.charAt(0)) {
                                        case 'N' :
                                        case 'n' : {
                                            // none
                                            flowControl = NO_FLOW;
                                            System.out.println("-option: Flow control set to NONE");
                                        } break;
                                        case 'R' :
                                        case 'C' :
                                        case 'r' :
                                        case 'c' : {
                                            // rts-cts
                                            flowControl = RTSCTS_FLOW;
                                            System.out.println ("-option: Flow control set to Rts/Cts");
                                        } break;
                                        case 'X' :
                                        case 'x' : {
                                            // xon-xoff
                                            flowControl = XONXOFF_FLOW;
                                            System.out.println ("-option: Flow control set to Xon/Xoff");
                                        } break;
                                        default : {
                                            flowControl = NO_FLOW;
                                            System.out.println("Unknown flow control option of '" +str+"'");
                                        } break;
                                    }
                                } else {
                                    System.out.println("Illegal arguement for \"-f " +opt.optArgGet() +"\"");
                                }
                                break;
                            // -h prints the usage, but parsing continues and the program still
                            // runs with the given ports.
                            case 'h':
                                System.out.println( CMD_HELP_STR);
                                break;

                            // -m makes run skip every M2M_IO call, which includes LED and radio
                            // control.
                            case 'm':
                                useM2MIO = false;
                                System.out.println("-option: M2M I/O set False");
                                break;
                            // -o inverts the radio power level. run then passes false to
                            // setRadioOn to power the radio on and true to power it off.
                            case 'o':
                                radioPowerOnState = false;
                                System.out.println("-option: Power ON state is when RDD_PWRON is Low");
                                break;

                            case 'p':
                                // get the parity type
                                str =  opt.optArgGet();
                                if (str != null && str.length() > 0 ) {
                                    // Only the first letter counts. An unknown letter falls back
                                    // to no parity.
                                    switch (str.charAt(0)) {
                                        case 'E' :
                                        case 'e' : {
                                            // even
                                            parity = SerialPort.PARITY_EVEN;
                                            System.out.println ("-option: Parity set to Even");
                                        } break;
                                        case 'M' :
                                        case 'm' : {
                                            // mark
                                            parity = SerialPort.PARITY_MARK;
                                            System.out.println ("-option: Parity set to Mark");
                                        } break;
                                        case 'N' :
                                        case 'n' : {
                                            // none
                                            parity = SerialPort.PARITY_NONE;
                                            System.out.println("-option: parity set to None");
                                        } break;
                                        case 'O' :
                                        case 'o' : {
                                            // odd
                                            parity = SerialPort.PARITY_ODD;
                                            System.out.println("-option: Parity set to Odd");
                                        } break;
                                        case 'S' :
                                        case 's' : {
                                            // space
                                            parity = SerialPort.PARITY_SPACE;
                                            System.out.println ("-option: Parity set to Space");
                                        } break;
                                        default : {
                                            parity = SerialPort.PARITY_NONE;
                                            System.out.println("Unknown parity option of '" +str+"'");
                                        } break;
                                    }
                                } else {
                                    System.out.println("Illegal arguement for \"-f " +opt.optArgGet() +"\"");
                                }
                                break;

                            case 'r':
                                rtsState = false;
                                System.out.println("-option: RTS set false");
                                break;

                            case 's':
                                // No range check is applied here. The value sizes both rxBuffer in
                                // run and the driver's input and output buffers in
                                // initializeSerialPort.
                                tmp =  AvidUtil.parseInt(opt.optArgGet());
                                if (tmp != Integer.MAX_VALUE) {
                                    bufferSize = tmp;
                                }
                                break;

                            case 'x':
                                // Besides the trace messages, DEBUG adds a 200 ms pause after each
                                // echoed byte in serialEvent, which slows echo sharply.
                                DEBUG = true;
                                System.out.println("-option: Debug set true");
                                break;

                            default:
                                // Results of zero or below print nothing. Others are masked to
                                // seven bits before printing, so 0xE1 would show as 'a'.
                                if (nextOpt > 0) {
                                    System.out.println ("Unknown option '" + ((char)(nextOpt & 0x7f)) + '\'');
                                }
                        }
                    }
                }

                // The constructor takes no arguments, so every setting run reads is copied into
                // the fields here before run is called.
                loop = new LoopBack();
                loop.port1Name = port1Name;
                loop.baudRate1 = baudRate1;
                loop.port2Name = port2Name;
                loop.baudRate2 = baudRate2;
                loop.dataBits = dataBits;
                loop.parity = parity;
                loop.stopBits = stopBits;
                loop.flowControl = flowControl;
                loop.bufferSize = bufferSize;
                loop.dtrState = dtrState;
                loop.rtsState = rtsState;
                loop.echo = echo;
                loop.useM2MIO = useM2MIO;
                loop.radioPowerOnState = radioPowerOnState;
                // run is called directly rather than through start, so it executes on the main
                // thread and main blocks until the session ends.
                loop.run();
            }
        } catch (Exception e) {
            // Reports exceptions thrown in main, such as a bad baud rate; run catches and prints
            // its own exceptions.
            System.out.println(e.toString());
        } finally {
            if (loop != null) {
                // Clears the loop flag on the way out, whichever path left the try.
                loop.terminalRunning = false;
            }
        }
    }

    /**
     * Ports opened by initializeSerialPort. closeSerialPort sets them back to null, so null means
     * the port is closed.
     */
    SerialPort sp1;
    SerialPort sp2;
    /**
     * Streams of sp1 and sp2. serialEvent copies sin1 into sout2 and sin2 into sout1, and keyboard
     * bytes go to sout1.
     */
    java.io.InputStream sin1;
    java.io.InputStream sin2;
    java.io.OutputStream sout1;
    java.io.OutputStream sout2;
    /**
     * Names passed to CommPortIdentifier. The number run parses from each name decides radioBoard.
     */
    String port1Name;
    String port2Name;
    int port1Number;
    int port2Number;
    /**
     * Each port has its own baud rate, but the two share data bits, stop bits, parity, flow
     * control and buffer size.
     */
    int baudRate1;
    int baudRate2;
    int dataBits;
    int stopBits;
    int parity;
    /**
     * Holds one of NO_FLOW, RTSCTS_FLOW or XONXOFF_FLOW; setFlowControl applies it to both ports.
     */
    int flowControl;
    int bufferSize;
    /**
     * Copy buffer shared by both directions in serialEvent. run allocates it with bufferSize
     * bytes, which caps the size of one read.
     */
    byte[] rxBuffer;


    /**
     * Stays null when useM2MIO is false, which is why every M2M_IO call in this class sits behind
     * a useM2MIO check.
     */
    M2M_IO m2m_io;
    boolean useM2MIO;
    boolean rtsState;
    boolean dtrState;
    /**
     * radioPowerState records whether the radio is currently powered (set by run and by ^W).
     * radioPowerOnState is the setRadioOn argument that means powered.
     */
    boolean radioPowerState;
    boolean radioPowerOnState;
    /**
     * Set after ^X sends raw bytes with the radio transmitter off. The next keystroke clears it,
     * restores the green LED and turns the transmitter back on.
     */
    boolean commandDataState;
    /**
     * True when either port number is 3. It gates radio setup, ^W, and the transmitter switching
     * around ^X.
     */
    boolean radioBoard;
    /**
     * When true, each CR echoed to the console is followed by an LF. initializeSerialPort and
     * run's finally both reset it to false.
     */
    boolean autoCRLF;
    boolean echo;
    /**
     * Loop condition of run's keyboard loop. It is cleared by ~, by run's finally and by main's
     * finally.
     */
    private volatile boolean terminalRunning;

    /**
     * The last byte typed and sent to port 1, and the last byte echoed from either port. run
     * starts them at -1 and 0. serialEvent, which the comm driver calls, writes lastCharReceived.
     */
    volatile int lastCharEntered;
    volatile int lastCharReceived;

    /** public constructor
     */
    public LoopBack() {

    }

    /**
     * Open both serial ports and handle keyboard input until ~ is entered.
     */
    public void run() {
        // When called from main, this renames the main thread, because run is not started as a
        // separate thread.
        Thread.currentThread().setName("LoopBack.run");

        try {
            // The port number is the text after "serial". "serial3" gives index 0 and parses "3";
            // a name without "serial" gives index -1, so parsing starts at offset 5.
            int portIndex = port1Name.indexOf("serial");
            try {
                port1Number = Integer.parseInt(port1Name.substring(portIndex + 6));
                System.out.print("Serial Port 1 serial" + port1Number + " at " + baudRate1 + " baud, "+ dataBits + " databits, " + stopBits + " stopBits,");
                switch (parity) {
					case SerialPort.PARITY_EVEN: System.out.print(" Even"); break;
					case SerialPort.PARITY_MARK: System.out.print(" Mark"); break;
					case SerialPort.PARITY_NONE: System.out.print(" None"); break;
					case SerialPort.PARITY_ODD:  System.out.print(" Odd");  break;
					case SerialPort.PARITY_SPACE: System.out.print(" Space"); break;
                }
                System.out.println(" parity,");
            } catch (NumberFormatException e) {
                // A non-numeric suffix is turned into NoSuchPortException. run's outer catch
                // reports it, and the session ends before any port is opened.
                port1Number = 0;
                throw new NoSuchPortException("Invalid Serial Port 1 portNumber of "
                                              + port1Name.substring(portIndex+6));
            }


            // Parsed the same way as port 1. Port 2 shares the data bits, stop bits and parity
            // printed for port 1.
            portIndex = port2Name.indexOf("serial");
            try {
                port2Number = Integer.parseInt(port2Name.substring(portIndex + 6));

                System.out.print("Serial Port 2 serial" + port2Number + " at " + baudRate2 + " baud, "+ dataBits + " databits, " + stopBits + " stopBits,");

                switch (parity) {
					case SerialPort.PARITY_EVEN: System.out.print(" Even"); break;
					case SerialPort.PARITY_MARK: System.out.print(" Mark"); break;
					case SerialPort.PARITY_NONE: System.out.print(" None"); break;
					case SerialPort.PARITY_ODD:  System.out.print(" Odd");  break;
					case SerialPort.PARITY_SPACE: System.out.print(" Space"); break;
                }
                System.out.println(" parity,");
            } catch (NumberFormatException e) {
                port2Number = 0;
                throw new NoSuchPortException("Invalid Serial Port 2 portNumber of "
                                              + port2Name.substring(portIndex+6));
            }


            // set the global buffer which is
            // used to copy the data from one port to the other.
            rxBuffer = new byte[bufferSize];
            // Only a non-default size from -s is reported.
            if (bufferSize != SERIAL_PORT_BUFFER_SIZE) {
                System.out.println(" BufferSize=" + bufferSize + ",");
            }

            lastCharEntered = -1;
            lastCharReceived = 0;

            // Opens both ports and enables data events. rxBuffer is allocated before this call
            // because serialEvent can fire as soon as notification is turned on.
            initializeSerialPort();

            // If constructing M2M_IO or setting its LEDs throws an Error, the session carries on
            // with useM2MIO false, so every later M2M_IO call is skipped.
            if (useM2MIO) {
                try {
                    m2m_io = new M2M_IO();
                    m2m_io.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_COLOR_GREEN);
                    m2m_io.setLED(M2M_IO.RADIO_LED, M2M_IO.LED_OFF);
                } catch (Error err) {
                    System.out.println("Error initializing M2M_IO in TerminalM2M.run. " + err.toString());
                    m2m_io = null;
                    useM2MIO = false;
                }
            }

            // determine if we are a radio port
            radioBoard = (port1Number == 3) || (port2Number == 3);

            // setup Radio port for rs232 use
            if (radioBoard & useM2MIO) {
                // On the radio port, the transmitter is enabled and power is set to the level that
                // means on. Setting radioPowerState true makes run's finally power the radio off
                // again.
                m2m_io.setRadioXmitOn(true);
                m2m_io.setRadioXmitOn(true);
                m2m_io.setRadioOn(radioPowerOnState);
                radioPowerState = true;
            }

            commandDataState = false;

            System.out.println("Enter characters, "+HELP_TEXT);

            // test data sent by Ctl-T
            byte[] txBuffer = "1234567890ABCEDFGHIJKLMNOPQRSTUVWXYZRYRY1234567890".getBytes();

            // loop waiting for incoming; send outgoing
            terminalRunning = true;
            // Polls the keyboard: a ready byte is handled by the switch, otherwise the loop sleeps
            // 50 ms. Data between the two ports is moved by serialEvent, not by this loop.
            while (terminalRunning) {
                try  {
                    if (System.in.available() > 0) {
                        // send character when available
                        if (DEBUG) System.out.print("!");
                        int ch = System.in.read();
                        // The green radio LED is lit while a keystroke is handled and turned off
                        // after the switch. ~ returns before that point, so the LED stays lit.
                        if (useM2MIO) m2m_io.setRadioGreenLedOn(true);
                        // The first keystroke after a ^X command restores the green system LED and
                        // re-enables the radio transmitter that ^X switched off.
                        if (commandDataState) {
                            commandDataState = false;
                            if (useM2MIO) {
                                m2m_io.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_COLOR_GREEN);
                                if (radioBoard) {
                                    m2m_io.setRadioXmitOn(true);
                                }
                            }
                        }
                        switch(ch) {
                            // return passes through the finally below, which powers off the radio
                            // and closes both ports.
                            case '~':
                                terminalRunning = false;
                                return;

                            // Both ports are set together, so they keep the same DTR state.
                            case 4: // EOT,^D,ldisc, toggle dtr
                                dtrState = !dtrState;
                                sp1.setDTR(dtrState);
                                sp2.setDTR(dtrState);
                                System.out.println("Set DTR to " + dtrState);
                                break;
                            case 5: // ENQ,^E,echo
                                echo = !echo;
                                System.out.println("Set Echo to " + echo);
                                break;
                            case 6: //ACK,^F,cycle flow
                                // Cycles 0, 1, 2, 0 (none, RTS/CTS, XON/XOFF) and applies the new
                                // mode to both ports at once.
                                flowControl++;
                                if (flowControl > XONXOFF_FLOW) {
                                    flowControl = NO_FLOW;
                                }
                                setFlowControl(flowControl);
                                break;
                            // Prints free and total memory before and after a System.gc call.
                            case 7 : { // BEL,(^G)
                                System.out.println("Running Garbage collector");
                                Runtime rt = Runtime.getRuntime();
                                System.out.print("RAM free(before): " +  rt.freeMemory() + " / " + rt.totalMemory() + " ...");
                                System.gc();
                                System.out.println(" (after): " +  rt.freeMemory() + " / " + rt.totalMemory());
                                break;
                            }
                            case 12: // FF,^L, toggle autoCRLF
                                autoCRLF = !autoCRLF;
                                System.out.println("AutoLF set to " + autoCRLF);
                                break;
                            // Enter: a line feed goes to the console and the CR itself goes to
                            // port 1.
                            case 13:
                                System.out.write(10);
                                sout1.write(ch);
                                break;
                            case 16: // DLE,^P, remap the serial port hardware
                                // Only port 1 is remapped. Both ports are closed first and
                                // reopened in the finally, whatever the remapping did.
                                System.out.print ("\nSelect Hardware port for " +port1Name+". CONSOLE, RJ12, RS232, RADIO, EXT, RS232_2, RADIO_2, TTL34\n? ");

                                String line = AvidUtil.readLine(System.in);
                                // When AvidUtil.isSet rejects the reply, the ports stay open and
                                // nothing changes.
                                if (AvidUtil.isSet(line)) {
                                    String mapping = line.toUpperCase();
                                    System.out.println ("Remapping serial port to "+ mapping +". Closing existing serial port connection");
                                    closeSerialPort();
                                    try {
                                        if (Hardware_API.mapSerialPortHardware(port1Name, mapping)) {
                                            System.out.println("Set Serial" + port1Name + " to " + mapping);
                                            // set hw flow
                                            if (flowControl == RTSCTS_FLOW) {
                                                if (Hardware_API.setSerialPortHardwareRtsCtsDtr(port1Name, mapping, true)) {
                                                    System.out.println("RTS/CTS/DTR enabled for " +port1Name + " on " + mapping.toUpperCase());
                                                }
                                            } else {
                                                if (Hardware_API.setSerialPortHardwareRtsCtsDtr(port1Name, mapping, false)) {
                                                    System.out.println ("RTS/CTSDTR disabled for " +port1Name + " on " + mapping.toUpperCase());
                                                }
                                            }
                                        } else {
                                            System.err.println("ERROR mapping " + port1Name + " to device " + mapping);
                                        }
                    				} catch (IllegalHardwareAddressException illegalHardwareAddressException) {
                    					System.out.println("IllegalHardwareAddressException in LoopBack.run");
                                    } catch (InvalidHardwareOperationException invalidHardwareOperationException) {
                    					System.out.println("InvalidHardwareOperationException in LoopBack.run");
                                    } catch (Exception e) {
                    					System.out.println("Exception in LoopBack.run remapping serial ports");
                    					e.printStackTrace();
                                    } finally {
                                        // the exceptions can really mess up the serial ports
                                        System.out.println ("Re-initializing the serial ports");
                                        // Runs after success or failure. If reopening throws, an
                                        // IOException is caught by the keyboard loop's catch,
                                        // while other exceptions reach run's outer catch and end
                                        // the session.
                                        initializeSerialPort();
                                    }
                                }
                                break;
                            case 18: // DC2,^R, toggle RTS
                                rtsState = !rtsState;
                                // Like DTR, RTS is set on both ports together.
                                sp1.setRTS(rtsState);
                                sp2.setRTS(rtsState);
                                System.out.println("Set RTS to " + rtsState);
                                break;
                            case 19: // DC3, ^S,getStatus
                                System.out.println("Serial Port1:\n" + getStatusStr(sp1));
                                System.out.println("Serial Port2:\n" + getStatusStr(sp2));
                                break;
                            case 20: // DC4, ^T, send test data
                                // Sends the fixed test string to port 1 one byte at a time and
                                // copies each byte to the console.
                                int nn = txBuffer.length;
                                for (int i=0;i<nn; i++) {
                                    System.out.write(txBuffer[i]);
                                    sout1.write(txBuffer[i]);
                                }
								break;

                            case 23: // ETB,^W toggle radio power
                                // Ignored unless one of the ports is the radio port. Powering on
                                // turns the LED red, holds reset for 200 ms, then turns it green.
                                // Powering off drives the opposite of radioPowerOnState and turns
                                // the LED off.
                                if (radioBoard) {
                                    radioPowerState = !radioPowerState;
                                    if (useM2MIO) {
                                        if (radioPowerState) {
                                            m2m_io.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_COLOR_RED);
                                            m2m_io.setRadioResetOn(true);
                                            m2m_io.setRadioOn(radioPowerOnState);
                                            waitHereMs(200);
                                            m2m_io.setRadioResetOn(false);
                                            m2m_io.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_COLOR_GREEN);
                                        } else {
                                            m2m_io.setRadioOn(!radioPowerOnState);
                                            m2m_io.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_OFF);
                                        }
                                    }
                                    System.out.println("Set Radio power to " + radioPowerState);
                                }
                            break;
                            case 24: // CAN,^X
                                System.out.print ("Enter CMD bytes (e.g. CC 00 12) > ");

                                // The reply is split on spaces and each token is parsed by
                                // parseIntHex, so "CC 00 12" sends three bytes. Tokens that give
                                // Integer.MAX_VALUE are skipped.
                                line = AvidUtil.readLine(System.in);
                                if (AvidUtil.isSet(line)) {
                                    String [] args = AvidUtil.parseString(line, ' ');
                                    if (useM2MIO) {
                                        // The red LED stays on until the next keystroke clears
                                        // commandDataState.
                                        m2m_io.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_COLOR_RED);
                                    }
                                    if (args.length > 0 ) {
                                        // On the radio port, the transmitter is switched off and
                                        // the code waits 100 ms before the bytes are written. The
                                        // next keystroke switches the transmitter back on.
                                        commandDataState = true;
                                        if (radioBoard) {
                                            if (useM2MIO) {
                                                m2m_io.setRadioXmitOn(false);
                                            }
                                            waitHereMs(100);
                                        }


                                        for (int i = 0; i < args.length; i++) {
                                            int theByte = AvidUtil.parseIntHex(args[i]);
                                            if (theByte != Integer.MAX_VALUE) {
                                                // The cast keeps the low eight bits, so 0x1CC would
                                                // be sent as 0xCC.
                                                sout1.write((byte) theByte);
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                // Any other byte goes to port 1 only, with no local echo. Data
                                // that later arrives on either port is echoed by serialEvent.
                                lastCharEntered = ch;
                                sout1.write(ch);
                                break;
                        }
                        if (useM2MIO) {
                            m2m_io.setRadioGreenLedOn(false);
                        }
                    } else {
                        // With no key waiting, the loop sleeps 50 ms instead of spinning.
                        waitHereMs (50);
                    }
                } catch (IOException e) {
                    System.out.println("IOException in terminalRunning");
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            System.out.println("Exception in LoopBack.run");
            e.printStackTrace();

        } catch (Error e) {
            System.out.println("Error in LoopBack.run");
            e.printStackTrace();
        } finally {
            // Runs on every exit from run: ~, a failed port open, or an exception that escaped the
            // loop.
            terminalRunning = false;
            autoCRLF = false;  // turn off
            System.out.write(10);
            // turn off radio
            if (radioPowerState) {
                if (useM2MIO) {
                    m2m_io.setRadioOn(!radioPowerOnState);
                    m2m_io.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_OFF);
                }
                radioPowerState = false;
            }
            // closeSerialPort skips any port that is already null, so this is fine even if opening
            // failed.
            closeSerialPort();
            System.out.println("Exiting");
        }
    }



    /**
     * Handle a serial port event
     */
    public void serialEvent(SerialPortEvent event) {
        // Both ports register this listener, so a data event from either port drains both inputs.
        // A null event only prints '!'.
        if (event != null) {
            // if there is an event string then display it
            if (DEBUG) {
                System.out.println("#SerialPortEvent " + event.getEventType());
            }
            try {
                // The event codes are javax.comm SerialPortEvent type values, matched by number.
                switch(event.getEventType()) {
                    case 1: // data available
                        // bytes are available at a serial port so read them into a byte array
                        // and send them out of the other serial port
                        int length;
                        byte rxByte;
                        // A read takes at most rxBuffer.length bytes; the rest waits for the next
                        // data event.
                        length = sin1.available();
                        if (DEBUG) {
                            System.out.println("Sin1 rcvd count=" + length);
                        }
                        // Data from port 1 is forwarded to port 2, with the red radio LED lit
                        // meanwhile.
                        if (length > 0) {
                            if (useM2MIO) {
                                m2m_io.setRadioRedLedOn(true);
                            }
                            // For example, with 10000 bytes pending and an 8196-byte buffer, this
                            // call reads 8196 bytes.
                            length = sin1.read(rxBuffer, 0, Math.min(length, rxBuffer.length));
                            if (echo) {
                                rxByte =0;
                                for (int i =0; i < length; i++) {
                                    rxByte = rxBuffer[i];
                                    // print ascii data only
                                    if (rxByte < 0 || (rxByte < ' ' && (rxByte !='\r' && rxByte !='\n'))) {
                                        // Bytes of 0x80 and up, and control bytes other than CR
                                        // and LF, print as '$' followed by AvidUtil's hex text.
                                        // For example, 7 or 0xFF become hex, while 'A', CR and LF
                                        // print as they are.
                                        System.out.print("$");
                                        System.out.print(AvidUtil.getUnsignedByteAsHexString(rxByte));
                                    } else {
                                        System.out.write(rxByte);
                                    }
                                    if (DEBUG) {
                                        waitHereMs(200);
                                    }
                                    // auto LF
                                    if (rxByte == '\r' && autoCRLF) {
                                        System.out.write('\n');
                                    }

                                }
                                System.out.flush();
                                // Records the last byte of this chunk, or 0 if the read returned
                                // no bytes.
                                lastCharReceived = rxByte;
                            }
                            // loop data back
                            sout2.write(rxBuffer, 0, length);

                            if (useM2MIO) {
                                m2m_io.setRadioRedLedOn(false);
                            }
                        }
                        // Port 2 is drained the same way into port 1, with the green LED lit. Both
                        // directions share rxBuffer, so they run one after the other within this
                        // call.
                        length = sin2.available();
                        if (DEBUG) {
                            System.out.println("Sin2 rcvd count=" + length);
                        }
                        if (length > 0) {
                            if (useM2MIO) {
                                m2m_io.setRadioGreenLedOn(true);
                            }
                            length = sin2.read(rxBuffer, 0, Math.min(length, rxBuffer.length));
                            if (echo) {
                                rxByte =0;
                                for (int i =0; i < length; i++) {
                                    rxByte = rxBuffer[i];
                                    // print ascii data only
                                    if (rxByte < 0 || (rxByte < ' ' && (rxByte !='\r' && rxByte !='\n'))) {
                                        System.out.print("$");
                                        System.out.print(AvidUtil.getUnsignedByteAsHexString(rxByte));
                                    } else {
                                        System.out.write(rxByte);
                                    }
                                    if (DEBUG) {
                                        waitHereMs(200);
                                    }
                                    // auto LF
                                    if (rxByte == '\r' && autoCRLF) {
                                        System.out.write('\n');
                                    }

                                }
                                System.out.flush();
                                lastCharReceived = rxByte;
                            }
                            // loop data back
                            sout1.write(rxBuffer, 0, length);

                            if (useM2MIO) {
                                m2m_io.setRadioGreenLedOn(false);
                            }
                        }
                        break;

                    case 32: // carrier detect
                 		System.out.println("SerialPort Carrier Detect event");
                   	break;
                   case 4: // CTS
                 		System.out.println("SerialPort CTS event");
                   	break;
                   case 8: // DSR
                 		System.out.println("SerialPort DSR event");
                   	break;
                   case 16: // ring indicator
                 		System.out.println("SerialPort Ring Indicator event");
                   	break;
                    case 64: // overrun error
                 		System.out.println("SerialPort Overrun Error event-clearing input");
                        // An overrun drains only port 1's input. skip is repeated because it can
                        // skip fewer bytes than available reported.
                        while (sin1.available() > 0) {
                            sin1.skip(sin1.available());
                        }
                   	break;
                   case 128: // parity error
                 		System.out.println("SerialPort Parity Error event");
                   	break;
                   case 256: // framing error
                 		System.out.println("SerialPort Framing Error event");
                   	break;
                   case 512: // break interrupt
                 		System.out.println("Break Interrupt Detect event");
                   	break;

                    case 2: // output buffer empty
                 		System.out.println("SerialPort output buffer empty event");
                   	break;

	               	default: // unknown event of any kind
                 		System.out.println("SerialPort Event:" + event.getEventType());
                        break;
                }



            } catch (IOException e) {
                // A failure while forwarding is printed and the event ends there. Bytes already
                // read into rxBuffer are not sent again.
                System.out.println("IOException in SerialEvent " + e.toString());
            } catch (Exception e) {
                System.out.println("Exception in SerialEvent " + e.toString());
            }
        } else {
            System.out.write('!');
        }
        if (DEBUG) {
            System.out.println("#SerialPortEvent exit");
        }
    }

    /**
     * Opens and configures both serial ports and registers this object
     * as their event listener.
     */
    private void initializeSerialPort()
        throws NoSuchPortException,
               PortInUseException,
               UnsupportedCommOperationException,
               IOException {
        // portName tracks which port is being opened, so the catch blocks name the right one.
        String portName = port1Name;
        try {
        	CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(port1Name);
            // Waits up to 5000 ms for the port to become free and registers "LoopBack" as the
            // owner name.
            sp1 = (SerialPort) portId.open("LoopBack", 5000);
            sp1.setSerialPortParams(baudRate1, dataBits,stopBits, parity);
            // The driver buffers get the same size as rxBuffer.
            sp1.setInputBufferSize(bufferSize);
            sp1.setOutputBufferSize(bufferSize);
            sin1 = sp1.getInputStream();
            sout1 = sp1.getOutputStream();

            sp1.setDTR(dtrState);
            sp1.setRTS(rtsState);

            sp1.enableReceiveTimeout(4000); // 4 seconds


            // Registering this object sends port 1's events to serialEvent. Data-available,
            // status-line and error events are enabled; output-empty is not.
            sp1.addEventListener(this) ;
            sp1.notifyOnBreakInterrupt(true);
            sp1.notifyOnDataAvailable(true);
            sp1.notifyOnCarrierDetect(true);
            sp1.notifyOnCTS(true);
            sp1.notifyOnDSR(true);
            sp1.notifyOnFramingError(true);
            sp1.notifyOnOverrunError(true);
            sp1.notifyOnParityError(true);
            sp1.notifyOnRingIndicator(true);

            // initialize serial port2
            portName = port2Name;
            // Port 2 is configured like port 1 except for its baud rate, and it uses this same
            // object as its listener.
            CommPortIdentifier portId2 = CommPortIdentifier.getPortIdentifier(port2Name);
            sp2 = (SerialPort) portId2.open("LoopBack", 5000);
            sp2.setSerialPortParams(baudRate2, dataBits,stopBits, parity);
            sp2.setInputBufferSize(bufferSize);
            sp2.setOutputBufferSize(bufferSize);
            sin2 = sp2.getInputStream();
            sout2 = sp2.getOutputStream();

            sp2.setDTR(dtrState);
            sp2.setRTS(rtsState);

            sp2.enableReceiveTimeout(4000); // 4 seconds


            sp2.addEventListener(this) ;
            sp2.notifyOnBreakInterrupt(true);
            sp2.notifyOnDataAvailable(true);
            sp2.notifyOnCarrierDetect(true);
            sp2.notifyOnCTS(true);
            sp2.notifyOnDSR(true);
            sp2.notifyOnFramingError(true);
            sp2.notifyOnOverrunError(true);
            sp2.notifyOnParityError(true);
            sp2.notifyOnRingIndicator(true);

            // turn off the auto line feed
            autoCRLF = false;

            // Applied last, after both ports are open. For NO_FLOW it forces RTS on for both ports
            // and sets rtsState true, so -r only takes effect with RTS/CTS or XON/XOFF.
            setFlowControl(flowControl);

        } catch (NoSuchPortException e) {
            // A missing or busy port is reported and rethrown, and run's outer catch then ends the
            // session.
            System.out.println("\nSpecified serial port ("+portName+") does not exist");
            throw e;
        } catch (PortInUseException e) {
            System.out.println("\nSerial port " + portName +" is in use by another application");
            throw e;
        } catch (UnsupportedCommOperationException e) {
            // A configuration failure closes any port already opened before the exception is
            // rethrown.
            System.out.println("\nUnable to configure port:" + portName);
            if (sp1 != null) {
                sp1.close();
            }
            if (sp2 != null) {
                sp2.close();
            }
            throw e;
        } catch (TooManyListenersException e) {
			// This exception is printed and not rethrown, so the caller continues as if
			// initialization had finished.
			System.out.println("TooManyListenersException in LoopBack.run");
			e.printStackTrace();
        }
    }

    /**
     * Removes the listener and notifications before closing the streams, so serialEvent stops
     * being called before its streams close. Each field is set to null afterwards, which lets a
     * second call skip that port.
     */
    private void closeSerialPort() {
        if (sp1 != null) {
            if (DEBUG) {
                System.out.println("removing Event Listeners");
            }
            sp1.removeEventListener();
            sp1.notifyOnBreakInterrupt(false);
            sp1.notifyOnDataAvailable(false);
            sp1.notifyOnCarrierDetect(false);
            sp1.notifyOnCTS(false);
            sp1.notifyOnDSR(false);
            sp1.notifyOnFramingError(false);
            sp1.notifyOnOverrunError(false);
            sp1.notifyOnParityError(false);
            sp1.notifyOnRingIndicator(false);
            sp1.notifyOnOutputEmpty(false);


            try {
                if (DEBUG) {
                    System.out.println("sin1.close");
                }
                sin1.close();
                if (DEBUG) {
                    System.out.println("sout1.close");
                }
                sout1.close();
                if (DEBUG) {
                    System.out.println("sp1.close");
                }
                sp1.close();
            } catch (IOException e) {
                System.out.println(e);
            } finally {
                // Closes the port even if closing a stream threw, then clears the field so that
                // initializeSerialPort can reopen it.
                if (sp1 != null) {
                    sp1.close(); // close anyway
                    sp1 = null;
                }
            }
        }
        // Port 2 is released the same way, whatever happened while closing port 1.
        if (sp2 != null) {
            if (DEBUG) {
                System.out.println("removing Event Listeners");
            }
            sp2.removeEventListener();
            sp2.notifyOnBreakInterrupt(false);
            sp2.notifyOnDataAvailable(false);
            sp2.notifyOnCarrierDetect(false);
            sp2.notifyOnCTS(false);
            sp2.notifyOnDSR(false);
            sp2.notifyOnFramingError(false);
            sp2.notifyOnOverrunError(false);
            sp2.notifyOnParityError(false);
            sp2.notifyOnRingIndicator(false);
            sp2.notifyOnOutputEmpty(false);



            try {
                if (DEBUG) {
                    System.out.println("sin2.close");
                }
                sin2.close();
                if (DEBUG) {
                    System.out.println("sout2.close");
                }
                sout2.close();
                if (DEBUG) {
                    System.out.println("sp2.close");
                }
                sp2.close();
            } catch (IOException e) {
                System.out.println(e);
            } finally {
                if (sp2 != null) {
                    sp2.close(); // close anyway
                    sp2 = null;
                }
            }
        }
    }

    /**
     * If sp1 rejects a mode, sp2 is left unchanged. An unknown value changes nothing.
     */
    private void setFlowControl(int flowControl) {
        // Called from initializeSerialPort and from the ^F key, and always applies the mode to
        // both ports.
        try {
            switch (flowControl) {
                case NO_FLOW:
                    sp1.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                    sp2.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                    System.out.println(" No flow control");
                    // turn RTS on for no flow control units
                    sp1.setRTS(true);
                    sp2.setRTS(true);
                    // Keeps the field in step with the line, so the next ^R toggles from true.
                    rtsState = true;
                    break;

                case RTSCTS_FLOW:
                    // RTS/CTS in and out
                    sp1.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
                    sp2.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
                    System.out.println(" RTS-CTS flow control");
                    break;

                case XONXOFF_FLOW:
                    // XON/XOFF in and out
                    sp1.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT);
                    sp2.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT);
                    System.out.println(" XON-XOFF flow control");
                    break;
            }
        } catch (UnsupportedCommOperationException e) {
            // The failure is only printed. The flowControl field keeps the requested value even if
            // the ports rejected it.
            System.out.println("Unable to configure port for flow control mode " + flowControl);
        }
    }

    /**
     * Builds the ^S report: modem line states, flow mode, buffer sizes, receive timeout and
     * receive threshold.
     */
    final String getStatusStr(SerialPort sp) {
        StringBuffer sb = new StringBuffer(256);
        sb.append("\nStatus:\n  RTS=").append(sp.isRTS());
        sb.append(" CTS=").append(sp.isCTS());
        sb.append(" DTR=").append(sp.isDTR());
        sb.append("\n  DSR=").append(sp.isDSR());
        sb.append(" CD=").append(sp.isCD());
        sb.append(" RI=").append(sp.isRI());
        sb.append("\n  Flow Control=");
        // Only the exact in-plus-out combinations that setFlowControl sets get a name. Any other
        // mask, such as RTS/CTS in only, is printed as its number.
        switch (sp.getFlowControlMode()) {
            case SerialPort.FLOWCONTROL_NONE:
                sb.append("No control");
                break;
            case SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT:
                sb.append("RTS/CTS control");
                break;
            case SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT:
                sb.append("XON/XOFF control");
                break;
            default:
                sb.append("Flow control=").append(sp.getFlowControlMode());
                break;
        }
		sb.append(" Buffer Size Input=").append(sp.getInputBufferSize());
		sb.append(" Output=").append(sp.getOutputBufferSize());
        sb.append("\n  Recv Timeout ");
        if (sp.isReceiveTimeoutEnabled())  {
            sb.append(" Enabled ");
            sb.append(sp.getReceiveTimeout()).append(" ms.");
        } else {
            sb.append(" Disabled");
        }
        sb.append("\n  Recv Threshold ");
        if (sp.isReceiveThresholdEnabled()) {
            sb.append(" Enabled ");
            sb.append(sp.getReceiveThreshold()).append(" ms.");
        } else {
            sb.append(" Disabled");
        }

        return sb.toString();
    }




    /**
     * put this thread to sleep for a delay in milliseconds
     * @param delay time in milliseconds to sleep
     */
    public final static void waitHereMs (int delay) {
        // An interrupt ends the sleep early and is discarded, so callers cannot tell a short wait
        // from a full one.
        try { Thread.sleep(delay); } catch (InterruptedException ie) {}
    }
    /**
     * put this thread to sleep for a delay in seconds
     * @param delay time in seconds to sleep
     */
    public final static void waitHere (int delay) {
        // Seconds times 1000, so 3 gives 3000 ms. Above 2147483 seconds the int product overflows.
        waitHereMs (delay * 1000); // convert second into milliseconds
    }



}
