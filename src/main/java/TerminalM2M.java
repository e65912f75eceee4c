/*
 * Runs an interactive console terminal that forwards typed bytes to a serial port or, with -t, to
 * a telnet host on port 23, and shows what comes back on the console. main parses the command line
 * into fields of one instance and calls run directly, so the console loop runs on the calling
 * thread. In a serial session run maps and opens the port through initializeSerialPort, which
 * registers the instance as the port's event listener, and serialEvent prints received bytes on
 * the port's event thread; in a telnet session the console loop polls the socket and calls
 * serialEvent itself. Control keys typed at the console toggle modem lines, radio board lines and
 * LEDs through M2M_IO, change port settings by closing and reopening the port, or switch display
 * and test modes. The threads share the streams and flags such as commandDataState, rxTest and
 * displayHex, and the finally block of run closes the port when the loop ends.
 */
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.GetOpt;
import com.brivonia.avidirector.Hardware_API;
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

/**
 * A simple serial terminal for the M2M platform.
 * It drives the M2M hardware control lines and is as
 * much a device test as an application
 *
 */
public class TerminalM2M extends Thread implements SerialPortEventListener
{
    /** version control revision and date */
    final static String REVISION="$Revision: 7 $"; 
    final static String DATE="$JustDate:  5/25/07 $"; 
    /**
     * VERSION joins a fixed prefix with text the utility class extracts from the REVISION and DATE
     * keyword strings; it is printed at startup and by Ctrl-O.
     */
    final static String VERSION="Ver. 1.7.6.0." +AvidUtil.getVersion(REVISION) +" " +AvidUtil.getKeyWordString(DATE);

    /** Name of Serial Port 0 */
    public final static String SERIAL_0 = "serial0";
    /** Name of Serial Port 1 */
    public final static String SERIAL_1 = "serial1";
    /** Name of Serial Port 2 */
    public final static String SERIAL_2 = "serial2";
    /** Name of Serial Port 3 */
    public final static String SERIAL_3 = "serial3";

    /** No flow control */
    final static int NO_FLOW    = 0;
    /** RTS/CTS flow control */
    final static int RTSCTS_FLOW= 1;
    /** XON/XOFF flow control */
    final static int XONXOFF_FLOW=2;

    /** Default serial port buffer size */
    final static int SERIAL_PORT_BUFFER_SIZE = 8196;

    /** command-line options */
    final static String CMD_HELP_STR = 
        "Usage: TerminalM2M serialPort baudRate [-options] where options are:\n" +
        "\t-a used RDD_AUX for Command mode\n" +
        "\t-b Bits value of 5 to 8\n" +
        "\t-d use DTR for Command mode\n" +
        "\t-f Flow control of [None|Rts-cts|Xon-xoff]\n" +
        "\t-l Loopback mode (ignore control commands)\n" +
        "\t-m hardwarePort Map this serial port to the specified hardware port (e.g. RADIO2, RADIO3, EXT, RS232_2)\n" +
        "\t-n Use M2M I/O digital control\n" +
        "\t-o Set RDD_PWRON ON\n" +
        "\t-p Parity of [Even|Odd|None|Mark|Space]\n" +
        "\t-s Buffer Size of N\n" +
        "\t-x eXtra debugMode";

    /** help string */
    final static String HELP_TEXT = 
        "Commands available:\n" + 
        "\tEnter ~ to exit\n" +
        "\tCtrl-A toggle RDD_AUX line\n" +
        "\tCtrl-B sets BaudRate\n" +
        "\tCtrl-D toggle DTR line\n" +
        "\tCtrl-E toggle AutoLF\n" +
        "\tCtrl-F change Flowcontrol (None, RTS/CTS, XON/XOFF)\n" +
        "\tCtrl-G Garbage collect/memory display\n" +
        "\tCtrl-I to get RS-232 status\n" +
        "\tCtrl-K Receive Test mode toggle on/off\n" +
        "\tCtrl-L toggle Loopback mode to echo all characters without processing. Enter ESC then Control-L again to reset.\n" +
        "\tCtrl-N send Hex data\n" +
        "\tCtrl-P Port setup. Use to dynamically map this serial port to other serial hardware ports (e.g. RADIO2, RADIO3, EXT, RS232_2)\n" +
        "\tCtrl-O Display this list of commands\n" +
        "\tCtrl-R toggle RTS line\n" +
        "\tCtrl-T/Ctrl-U to send Test string(s)\n" +
        "\tCtrl-V toggle RDD_RESET line\n" +
        "\tCtrl-W toggle RDD_PWRON. This also pulses the RDD_RESET line\n" +
        "\tCtrl-X toggle RDD_XMIT line\n" +
        "\tCtrl-Y enter Lantronix setup mode\n" +
        "\tCtrl-Z toggle Hex display\n" +
        "\tCtrl-@ for handshake test on/off";

    /** Telnet command list */
    final static String TELNET_HELP_TEXT = 
        "Commands available:\n" + 
        "\tEnter ~ to exit\n" +
        "\tCtrl-E toggle AutoLF\n" +
        "\tCtrl-G Garbage collect/memory display\n" +
        "\tCtrl-I to get Telnet status\n" +
        "\tCtrl-L toggle Loopback mode to echo all characters without processing. Enter ESC then Control-L again to reset.\n" +
        "\tCtrl-N send Hex data\n" +
        "\tCtrl-O Display this list of commands\n" +
        "\tCtrl-Z toggle Hex display";

    /**
     * Static, so the one flag set by -x in main is seen by run, serialEvent and the RTS test
     * thread alike; it adds trace output and, in serialEvent, a 50 ms pause per received byte.
     */
    private static boolean DEBUG;

    /**
     * sin and sout are either the serial port's streams after initializeSerialPort or the telnet
     * socket's streams; the console loop, the RTS test thread and serialEvent all use them, and
     * closeSerialPort closes them only when sp is set.
     */
    InputStream                 sin;
    OutputStream                sout;
    /**
     * Null in a telnet session and after closeSerialPort; the keys that call its methods, such as
     * Ctrl-D, Ctrl-I and Ctrl-R, break out early when telnetSession is set.
     */
    SerialPort                  sp;
    String                      portName;
    /**
     * Parsed from the digits after "serial" in portName only to check and print it; the port
     * itself is opened by portName.
     */
    int                         portNumber;
    int                         baudRate;
    int                         dataBits;
    int                         stopBits;
    int                         parity;
    /**
     * Holds this class's NO_FLOW, RTSCTS_FLOW or XONXOFF_FLOW code, not a javax.comm flag set;
     * setFlowControl translates it and Ctrl-F cycles it.
     */
    int                         flowControl;
    /**
     * Applied to both the input and the output buffer each time initializeSerialPort opens the
     * port.
     */
    int                         bufferSize;
    /**
     * Trimmed and upper-cased before mapSerialPort uses it, whether it came from -m or from
     * Ctrl-P.
     */
    String                      hardwarePort;
    String                      telnetHostname;
    M2M_IO                      m2m_io;

    /** local control of M2M I/O control logic signals */
    boolean                     useM2MIO;
    /**
     * Read once at startup: when set by -o and M2M I/O is in use, run powers the radio on before
     * the terminal loop starts, and radioPowerState then tracks the line.
     */
    boolean                     radioPowerOnState;
    /**
     * Exactly one of serialSession and telnetSession is true once main has parsed the options,
     * because -t clears the first and sets the second.
     */
    boolean                     serialSession;
    boolean                     telnetSession;
    boolean                     rtsState;
    boolean                     dtrState;
    boolean                     rtsCtsHwEnabled = false;

    /** radio board control line states */
    boolean                     radioPowerState;
    /**
     * These flags record the levels the code last drove through M2M_IO; they are toggled by
     * Ctrl-X, Ctrl-A, Ctrl-V and Ctrl-W and are not read back from the hardware.
     */
    boolean                     radioXmitState;
    boolean                     radioAuxState;
    boolean                     radioResetState;

    /** the TerminalM2M application has two states: either we are
        transmitting terminal data or command data */
    boolean                     commandDataState;
    /**
     * When true, serialEvent prints every received byte as '$' plus hex; Ctrl-Z toggles it and
     * Ctrl-Y clears it.
     */
    boolean                     displayHex;
    /**
     * Used only in loopback mode to remember that the previous console byte was ESC, so that a
     * following Ctrl-L can end loopback.
     */
    boolean                     receivedEscape;

    /** RS232 Device flags */
    boolean                     useDtrCommandMode;
    boolean                     useRddAuxCommandMode; // defaults false
    /**
     * main sets this true unconditionally, so whether the radio-line keys and the startup line
     * setup act depends on useM2MIO.
     */
    boolean                     radioBoard;

    /** terminal flags */
    boolean                     echo;
    boolean                     autoCRLF;
    boolean                     loopbackMode;
    /**
     * Records whether Ctrl-Y last entered or left setup mode; only the console thread reads and
     * writes it.
     */
    boolean                     lantronixSetupMode = false;
    /**
     * Volatile because the console thread sets it and loops on it while sending 'x', while
     * serialEvent on the port's event thread clears it when a '*' arrives.
     */
    volatile boolean            inLantronixSetupMode;

    /** control this Java application */
    volatile boolean            terminalRunning;
    /**
     * Volatile because the RTS test thread polls rtsTest and terminalRunning in its loop and
     * serialEvent reads them per byte, while the console thread changes them.
     */
    volatile boolean            rtsTest;
    /**
     * While true, serialEvent leaves received data in the port's input buffer instead of printing
     * it, so a second Ctrl-K can read it all at once.
     */
    volatile boolean            rxTest;
    volatile boolean            rxEnable;

    /** help string for STDIN commands */
    String                      helpText;


    /**
     * Starts a simple terminal command line application
     */
    public static void main( String[] args )
    {
        // Options are parsed into locals first and copied into one TerminalM2M instance only after
        // every argument has been read.
        System.out.println("TerminalM2Mb " +VERSION +" loading...");
        DEBUG = false;
        String portName = null;
        String hardwarePort = null;
        // Defaults are 9600 baud, 8 data bits, no parity, 1 stop bit, no flow control and the
        // default buffer size, each replaceable by an option or by the second argument.
        int baudRate = 9600;
        int dataBits = SerialPort.DATABITS_8;
        int parity = SerialPort.PARITY_NONE;
        int stopBits = SerialPort.STOPBITS_1;
        int flowControl = NO_FLOW;
        int bufferSize = SERIAL_PORT_BUFFER_SIZE;
        int value;

        // parameters with default values
        boolean loopback = false;
        boolean useM2MIO = true;
        boolean radioPowerOn = false;
        boolean useDtrCommandMode = false;
        boolean useRddAuxCommandMode = false; // defaults false
        boolean serialSession = true;
        boolean telnetSession = false;
        String hostname = null;
        
        // parse command line args
        if (args.length == 0)
        {
            System.out.println(CMD_HELP_STR);
            System.exit(0);
        }
        
        // The first argument is taken as the port name in every case; in a telnet session it is
        // stored but nothing opens it.
        portName = args[0];

        //----------------------------------------------------------------
        // Determine command line options 
        //----------------------------------------------------------------
        GetOpt go = new GetOpt( args, "ab:dhf:lnop:s:t:xz?m:" );
        // In the option string a letter followed by a colon takes an argument, which optArgGet
        // returns; each option is handled inside its own try, so one bad value only prints the
        // exception and parsing goes on.
        while( (value = go.getopt()) != -1 )
        {
            try
            {
                switch( value )
                {
                    case 'b':
                        int tempBits;
                        // A value the utility cannot parse comes back as Integer.MAX_VALUE and is
                        // rejected along with anything outside 5 to 8; for example "-b 7" sets 7
                        // data bits, while "-b 9" prints an error and keeps 8.
                        tempBits = AvidUtil.parseInt(go.optArgGet() );
                        if ((tempBits != Integer.MAX_VALUE) && (tempBits >= 5) && tempBits <= 8)
                        {
                            dataBits = tempBits;
                            System.out.println("option -b: Number of data bits set to " +dataBits);
                        }
                        else
                            System.out.println("Illegal arguement for \"-b " +go.optArgGet() +"\""); 
                        break;
                    case 'f':
                        String flow = go.optArgGet();
                        // Only the first letter counts, in either case, so "-f rts", "-f cts" and
                        // "-f R" all choose RTS/CTS; an unknown letter falls back to no flow
                        // control.
                        if (flow != null && flow.length() > 0)
                        {
                            switch (flow.charAt(0))
                            {
                                case 'N':
                                case 'n':
                                    // flowControl holds this class's 0 to 2 codes, which
                                    // setFlowControl understands.
                                    flowControl = NO_FLOW;
                                    System.out.println("option -f: Flow control set to NONE");
                                    break;
                                case 'X':
                                case 'x':
                                    flowControl = XONXOFF_FLOW;
                                    System.out.println("option -f: Flow control set to Xon/Xoff");
                                    break;
                                case 'R':
                                case 'r':
                                case 'C':
                                case 'c':
                                    flowControl = RTSCTS_FLOW;
                                    System.out.println("option -f: Flow control set to Rts/Cts");
                                    break;
                                default:
                                    flowControl = NO_FLOW;
                                    System.out.println("Unknown  -f flow control option of '" +flow +"'");
                            } // flow
                        }
                        else
                            System.out.println("Illegal arguement for \"-f " +go.optArgGet() +"\""); 
                        break;
                    case 'a':
                        useRddAuxCommandMode = true;
                        System.out.println("option -a: use RDD_AUX for Command Mode");
                        break;
                    case 'd':
                        useDtrCommandMode = true;
                        System.out.println("option -d: use DTR for Command Mode");
                        break;
                    case 'l':
                        loopback = true;
                        System.out.println("option -l: Loopback mode enabled. All characters sent to port");
                        break;
                    case 'n':
                        useM2MIO = false;
                        System.out.println("option -n: Don't use M2M I/O");
                        break;
                    case 'o':
                        radioPowerOn = true;
                        System.out.println("option -o: Turn Radio Power ON");
                        break;
                    case 'p':
                        String parityString = go.optArgGet();
                        // As with -f, only the first letter is checked: "-p odd" gives PARITY_ODD
                        // and an unknown letter gives PARITY_NONE.
                        if (AvidUtil.isSet(parityString))
                        {
                            switch (parityString.charAt(0))
                            {
                                case 'E':
                                case 'e':
                                    parity = SerialPort.PARITY_EVEN;
                                    System.out.println("option -p: Parity set to Even");
                                    break;
                                case 'M':
                                case 'm':
                                    parity = SerialPort.PARITY_MARK;
                                    System.out.println("option -p: Parity set to Mark");
                                    break;
                                case 'N':
                                case 'n':
                                    parity = SerialPort.PARITY_NONE;
                                    System.out.println("option -p: Parity set to None");
                                    break;
                                case 'O':
                                case 'o':
                                    parity = SerialPort.PARITY_ODD;
                                    System.out.println("option -p: Parity set to Odd");
                                    break;
                                case 'S':
                                case 's':
                                    parity = SerialPort.PARITY_SPACE;
                                    System.out.println("option -p: Parity set to Space");
                                    break;
                                default:
                                    parity = SerialPort.PARITY_NONE;
                                    System.out.println("Unknown parity option of '" +parityString +"'");
                            } // parity
                        }
                        else
                            System.out.println("Illegal arguement for \"-p " +go.optArgGet() +"\""); 
                        break;
                    case 's':
                        // value is overwritten here, which the loop allows because its condition
                        // calls getopt again before value is next tested; an unparsable size
                        // leaves the default in place.
                        value = AvidUtil.parseInt(go.optArgGet());
                        if (value != Integer.MAX_VALUE)
                        {
                            bufferSize = value;
                            System.out.println("option -s: SerialPort buffer size set to " +bufferSize);
                        }
                        break;
                    case 't':
                        // -t switches to a telnet session to this host, and the second argument is
                        // then not read as a baud rate.
                        hostname = go.optArgGet();
                        serialSession = false;
                        telnetSession = true;
                        System.out.println("option -t: Telnet Session to " +hostname);
                        break;
                    case 'm': // hardware port to map the serial port to
                        hardwarePort = go.optArgGet();
                        break;
                    case 'x':
                        // DEBUG is a static field, so it is set here directly instead of being
                        // copied to the instance later.
                        DEBUG = true;
                        System.out.println("option -x: Debug set true");
                        break;
                    case 'h':
                    case '?':
                        // System.exit ends the process here, so control does not reach the default
                        // branch below.
                        System.out.println(CMD_HELP_STR);
                        System.exit(0);
                    default:
                        break;
                }
            }
            catch (Exception e)
            {
                // An exception from any option handler is printed and the remaining options are
                // still processed.
                System.out.println(e.toString());
            }
        }

        if (serialSession)
        {
            if (args.length >= 2)
            {
                try 
                {
                    // Only a serial session reads args[1]; a value that fails to parse keeps the
                    // 9600 default without a message, while "serial1 19200" gives 19200 baud.
                    baudRate = Integer.parseInt(args[1]);
                } 
                catch (Exception e1) 
                {
                } 
            }
        }
        else
        if (!telnetSession)
        {
            System.err.println("Error - not a Serial or Telnet session");
            System.exit(1);
        }

        // start a TerminalM2M application with command line parameters
        TerminalM2M application = new TerminalM2M();
        // Fields are set directly instead of through a constructor, so run depends on all of them
        // being assigned before it is called.
        application.portName = portName;
        application.hardwarePort = hardwarePort;
        application.baudRate = baudRate;
        application.dataBits = dataBits;
        application.parity = parity;
        application.stopBits = stopBits;
        application.flowControl = flowControl;
        application.bufferSize = bufferSize;
        application.useDtrCommandMode = useDtrCommandMode;
        application.useRddAuxCommandMode = useRddAuxCommandMode;
        // DTR and RTS start high; initializeSerialPort lowers DTR again when DTR command mode is
        // selected.
        application.dtrState = true;
        application.rtsState = true;
        application.loopbackMode = loopback;
        application.useM2MIO = useM2MIO;
        application.radioPowerOnState = radioPowerOn;
        application.radioBoard = true;
        application.serialSession = serialSession;
        application.telnetSession = telnetSession;
        application.telnetHostname = hostname;

        // run is called directly, not through start, so the terminal runs on the main thread and
        // main continues only after run returns.
        application.run();
        
        if (application != null)
            application.terminalRunning = false;
    }

    /** 
     * Serial port transmission and processing
     */
    public void run()
    {
        // Names the current thread, which is the main thread because main calls run directly.
        Thread.currentThread().setName("TerminalM2M.run");
        
        // Exceptions from opening the port or socket end the terminal through the catch blocks at
        // the end, and the finally block then closes the serial port whether or not the loop ever
        // ran.
        try
        {
            // start the command I/O
            echo = true;
            commandDataState = false;
            displayHex = false;
            receivedEscape = false;
            rtsTest = false;
            rxTest = false;
            rxEnable = true;
            inLantronixSetupMode = false;
            // The 50-byte pattern sent by Ctrl-T, Ctrl-U and the RTS test; it is final so the
            // anonymous test thread can use it.
            final byte testData[] = "1234567890ABCEDFGHIJKLMNOPQRSTUVWXYZRYRY1234567890".getBytes();

            // Serial sessions map, open and configure the port and its control lines; telnet
            // sessions only open a socket.
            if (serialSession)
            {
                // map to the alternate hardware port?
                if (AvidUtil.isSet(hardwarePort))
                {
                    // The name is normalised before mapping, so " radio2" is passed on as
                    // "RADIO2".
                    hardwarePort = hardwarePort.trim().toUpperCase();
                    mapSerialPort();
                }

                // determine port number from serialX syntax
                int serialPort = portName.indexOf("serial");
                try
                {
                    // The digits after "serial" give the port number: for "serial2" indexOf
                    // returns 0 and substring(6) is "2"; a non-numeric tail becomes a
                    // NoSuchPortException, which ends run through the outer catch.
                    portNumber = Integer.parseInt(portName.substring(serialPort + 6));
                    System.out.print("Port serial" +portNumber +" at " +baudRate +" baud, " +dataBits +" databits, " +stopBits +" stopBits," );
                    switch (parity)
                    {
                        case SerialPort.PARITY_EVEN:
                            System.out.print(" Even");
                            break;
                        case SerialPort.PARITY_MARK:
                            System.out.print(" Mark");
                            break;
                        case SerialPort.PARITY_NONE:
                            System.out.print(" None");
                            break;
                        case SerialPort.PARITY_ODD:
                            System.out.print(" Odd");
                            break;
                        case SerialPort.PARITY_SPACE:
                            System.out.print(" Space");
                            break;
                    }
                    System.out.print(" parity," );
                }
                catch (NumberFormatException nfe)
                {
                    portNumber = 0;
                    throw new NoSuchPortException("Invalid portNumber of " +portName.substring(serialPort + 6));
                }

                // The buffer size is printed only when -s changed it from the default.
                if (bufferSize != SERIAL_PORT_BUFFER_SIZE)
                {
                    System.out.print(" BufferSize=" +bufferSize +"," );
                }

                // need the M2M I/O object, set the LEDs
                if (useM2MIO)
                {
                    try
                    {
                        // An Error while creating M2M_IO disables M2M I/O for the rest of the
                        // session instead of ending the terminal.
                        m2m_io = new M2M_IO();
                        // The system LED is green here and again when command mode ends, while
                        // Ctrl-N makes it red, so the LED shows which mode is active.
                        M2M_IO.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_COLOR_GREEN);
                        M2M_IO.setLED(M2M_IO.RADIO_LED, M2M_IO.LED_OFF);
                    }
                    catch (Error e)
                    {
                        // Clearing useM2MIO here makes every later LED and radio-line step skip
                        // M2M_IO.
                        System.err.println("\nERROR initializing M2M_IO in TerminalM2M.run. " +e.toString());
                        m2m_io = null;
                        useM2MIO = false;
                    } // catch
                }
                else
                {
                    m2m_io = null;
                }
        
                // open the serial port
                if (!initializeSerialPort())
                    System.out.println("Error initializing Serial port " +portName);

                // start with DTR low when DTR is used for command mode
                if (useDtrCommandMode)
                {
                    // Repeats what initializeSerialPort already did in DTR command mode, leaving
                    // DTR low as the idle level outside command mode.
                    System.out.print("DTR=False ");
                    sp.setDTR(false);
                    dtrState = false;
                }
                
                // set RDD_AUX and optionally power up the radio
                if (radioBoard && useM2MIO)
                {
                    // RDD_AUX idles high; Ctrl-N lowers it for command mode when -a is given, and
                    // the next key other than Ctrl-X raises it again.
                    radioAuxState = true;
                    System.out.print("RadioAux=True ");
                    M2M_IO.setRadioAuxOn(true);
                    if (radioPowerOnState)
                    {
                        System.out.print("RadioPower=ON ");
                        // Powering on marks reset as released, as Ctrl-W does, so a later Ctrl-V
                        // starts from the released state.
                        M2M_IO.setRadioPwrOn(true, true);
                        radioPowerState = true;
                        radioResetState = false;
                    }
                }
                
                // The help text depends on the session because most control keys do nothing over
                // telnet.
                helpText = HELP_TEXT;
            } // serialSession
            else
            {
                // the host's telnet connection serves where the serial port's streams do
                java.net.Socket telnet = new java.net.Socket(telnetHostname, 23);
                // These socket streams take the place of the serial port's, so the same writes in
                // the console loop go to the telnet host while sp stays null.
                sin = telnet.getInputStream();
                sout = telnet.getOutputStream();
                helpText = TELNET_HELP_TEXT;
            }

            System.out.println();
            System.out.println(helpText);
            System.out.println("Enter characters:");

            // Set only now, after the port or socket is ready; serialEvent and the RTS test thread
            // stop their loops once it goes false.
            terminalRunning = true;
            // Each pass handles at most one console byte; after a byte the loop continues at once
            // so typed bursts are not slowed, and with no byte it polls the telnet socket if there
            // is one and sleeps 50 ms.
            while (terminalRunning)
            {
                try
                {
                    // save CPU until we have data to process
                    if (System.in.available() > 0)
                    {
                        if (DEBUG) System.out.print("!"); // indicator of data available
                        // a character is available
                        int value = System.in.read();
                        
                        //--------------------------------------------------------
                        // Process control characters when in Loopback mode
                        //--------------------------------------------------------
                        if (useM2MIO) M2M_IO.setRadioGreenLedOn(true);

                        // In loopback mode every console byte, control keys included, is written
                        // to the port unprocessed; the only way out is ESC followed by Ctrl-L.
                        if (loopbackMode)
                        {
                            if (receivedEscape)
                            {
                                // Example: ESC then 'a' sends both bytes and stays in loopback,
                                // while ESC then Ctrl-L sends the ESC but not the Ctrl-L and turns
                                // loopback off.
                                switch (value)
                                {
                                    case 12: // control-l
                                        loopbackMode = false;
                                        System.out.println("\nLoopback off");
                                        break;
                                    default:
                                        sout.write(value);
                                } // switch
                                receivedEscape = false;
                            } // receivedEscape
                            else
                            {
                                // all characters sent to serial port
                                sout.write(value);
                                // Any byte other than ESC clears the flag, so ESC must come
                                // immediately before Ctrl-L.
                                if (value == 27) // ESC
                                    receivedEscape = true;
                                else
                                    receivedEscape = false;
                            }
                            if (useM2MIO) M2M_IO.setRadioGreenLedOn(false);
                            // continue skips the command switch and the idle sleep.
                            continue;
                        } // loopback
                        
                        //--------------------------------------------------------
                        // Leave command mode on any key except control-x
                        //--------------------------------------------------------
                        if (commandDataState && value != 24)
                        {
                            // now that we have received data, go back to terminal mode
                            if (useM2MIO) 
                                M2M_IO.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_COLOR_GREEN);

                            if (useRddAuxCommandMode && useM2MIO) // return RDD_AUX to default
                                M2M_IO.setRadioAuxOn(true);

                            if (useDtrCommandMode)  // return the DTR
                            {
                                sp.setDTR(false);
                                dtrState = false;
                            }

                            // The key that ended command mode is not consumed: it goes on to the
                            // switch below and is handled or sent like any other key. Ctrl-X is
                            // excluded so the transmit line can be toggled without leaving command
                            // mode.
                            commandDataState = false;
                            System.out.println();
                        } // no longer in commandDataState

                        // Most control keys below break out at once in a telnet session, which
                        // keeps sp unused there; Ctrl-E, Ctrl-G, Ctrl-L, Ctrl-N, Ctrl-O, Ctrl-T,
                        // Ctrl-U, Ctrl-Z, CR and ~ work in both kinds of session.
                        switch (value)
                        {
                            case 0: // control-@ for handshake test
                                if (telnetSession) break;

                                // The first Ctrl-@ starts a new sending thread; the next one
                                // clears rtsTest, and that thread stops after its current write.
                                rtsTest = !rtsTest;
                                if (rtsTest)
                                {
                                    System.out.println("\nStarting RTS Test. Loop TX to RX and RTS to CTS");
                                    new Thread()
                                    {
                                        public void run()
                                        {
                                            int count = 0;
                                            // Each pass writes the 50-byte pattern and after every
                                            // second pass (count 2, 4, 6 and so on) a linefeed, so
                                            // each output line carries 100 bytes; the loop also
                                            // ends when terminalRunning goes false.
                                            while (rtsTest && terminalRunning)
                                            {
                                                try
                                                {
                                                    // A '*' on the console marks each pattern sent while
                                                    // echo is on.
                                                    if (echo) System.out.write('*');
                                                    // sout is shared with the console thread, which can
                                                    // write to it while this test runs.
                                                    sout.write(testData);
                                                    count++;
                                                    // add a linefeed after every second string
                                                    if (count % 2 == 0)
                                                        sout.write(10);
                                                }
                                                catch (IOException e)
                                                {
                                                    System.err.println("\nIOException sending RTS Test string");
                                                }
                                                catch (Exception e)
                                                {
                                                    System.err.println("\nException sending RTS Test string" +e.toString());
                                                }
                                            }
                                        }
                                    }.start();
                                }
                                else
                                    System.err.println("\n\nStopping RTS Test");
                                break;

                            case 1: // control-a to toggle AUX
                                if (telnetSession) break;

                                if (radioBoard)
                                {
                                    // The flag flips on a radio board, and the line itself is
                                    // driven only when M2M I/O is in use.
                                    radioAuxState = !radioAuxState;
                                    if (useM2MIO)
                                    {
                                        // set the radioAuxState
                                        if (radioAuxState)
                                            M2M_IO.setRadioAuxOn(true);
                                        else
                                            M2M_IO.setRadioAuxOn(false);
                                        System.out.println("\nSet Radio AUX to " +radioAuxState);
                                    }
                                    else System.out.println("\nM2M I/O disabled");
                                }
                                else System.out.println("\nCtrl-A only valid on a Radio Board");
                                break;

                            case 2: // control-b to set baudrate
                                if (telnetSession) break;

                                // Reading the line blocks the console loop until Enter, while
                                // incoming data still shows because serialEvent runs on the port's
                                // event thread.
                                System.out.print("\nEnter baud rate? ");
                                String baudString = AvidUtil.readLine(System.in);
                                if (AvidUtil.isSet(baudString))
                                {
                                    // The old rate is kept so a failed change can restore it.
                                    int tempBaudRate = baudRate;
                                    try 
                                    {
                                        baudRate = Integer.parseInt(baudString);
                                        // The port is closed and reopened at the new rate rather
                                        // than reconfigured in place; reopening also turns AutoLF
                                        // off and reapplies the flow control and the DTR and RTS
                                        // states.
                                        closeSerialPort();
                                        if (initializeSerialPort())
                                            System.out.println("\nBaud rate for " +portName +" set to " +baudRate);
                                        else 
                                            System.out.println("\nERROR setting Baud rate for " +portName +" set to " +baudRate);
                                    } 
                                    catch (NumberFormatException nfe) 
                                    {
                                        // parseInt fails before the port is closed, so only the
                                        // field needs restoring here.
                                        System.err.println("\nBaudrate must be a number: " +baudString);
                                        baudRate = tempBaudRate;
                                    } 
                                    catch (Exception e)
                                    {
                                        System.err.println("\nException in TerminalM2M.run setting baud rate. " +e.toString());
                                        // Any other failure, for example a rate the driver
                                        // rejects, restores the previous rate and tries once to
                                        // reopen the port; an exception from that retry other than
                                        // an IOException leaves the loop and ends run.
                                        baudRate = tempBaudRate;
                                        initializeSerialPort();
                                    }
                                }
                                break;

                            case 4: // control-d to toggle DTR line
                                if (telnetSession) break;

                                // DTR is toggled directly; in DTR command mode, leaving command
                                // mode later forces it low again.
                                dtrState = !dtrState;
                                sp.setDTR(dtrState);
                                System.out.println("\nSet DTR to " +dtrState);
                                break;
                                
                            case 5: // control-e to toggle AutoLF
                                // AutoLF only affects the console: serialEvent and Ctrl-K print an
                                // extra LF after each received CR.
                                autoCRLF = !autoCRLF;
                                System.out.println("\nAutoLF set to " +autoCRLF);
                                break;
                                
                            case 6: // control-f to toggle flowControl
                                if (telnetSession) break;

                                // Cycles 0, 1, 2, 0: from XON/XOFF (2) the increment gives 3,
                                // which wraps to no flow control (0).
                                flowControl++;
                                if (flowControl > XONXOFF_FLOW)
                                    flowControl = NO_FLOW;
                                setFlowControl(flowControl);
                                break;

                            case 7: // control-g to do garbage collect
                                System.out.println("\nRunning Garbage collector");
                                // Free and total memory are printed before and after System.gc so
                                // the effect of the collection can be compared.
                                Runtime r = Runtime.getRuntime();
                                System.out.print("RAM free(before): " +r.freeMemory() +" / " +r.totalMemory() +" ...");
                                System.gc();
                                System.out.println(" (after): " +r.freeMemory() +" / " +r.totalMemory());
                                break;
                            
                            case 9:  // control-i for status
                                if (telnetSession) break;

                                // Reads the modem lines and settings back from the driver, so it
                                // shows the port's reported state rather than the rtsState and
                                // dtrState fields.
                                StringBuffer sb = new StringBuffer(256);
                                sb.append("\nStatus: Serial port " +portName);
                                if (AvidUtil.isSet(hardwarePort))
                                    sb.append(" using hardware port ").append(hardwarePort);
                                sb.append("\n  RTS=").append(sp.isRTS());
                                sb.append(" CTS=").append(sp.isCTS());
                                sb.append(" DTR=").append(sp.isDTR());
                                sb.append(" DSR=").append(sp.isDSR());
                                sb.append(" CD=").append(sp.isCD());
                                sb.append(" RI=").append(sp.isRI());

                                sb.append("\n  Flow Control=");
                                // getFlowControlMode returns a bit set; only the two in-and-out
                                // combinations that setFlowControl uses have names, and any other
                                // combination is printed as its number.
                                switch (sp.getFlowControlMode())
                                {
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

                                // The sizes are shown as the driver reports them after the
                                // bufferSize request.
                                sb.append(" Buffer Size Input=").append(sp.getInputBufferSize());
                                sb.append(" Output=").append(sp.getOutputBufferSize());

                                sb.append("\n  Recv Timeout ");
                                if (sp.isReceiveTimeoutEnabled())
                                {
                                    sb.append(" Enabled ");
                                    sb.append(sp.getReceiveTimeout()).append(" ms.");
                                }
                                else
                                    sb.append(" Disabled");

                                sb.append("\n  Recv Threshold ");
                                if (sp.isReceiveThresholdEnabled())
                                {
                                    sb.append(" Enabled ");
                                    sb.append(sp.getReceiveThreshold()).append(" ms.");
                                }
                                else
                                    sb.append(" Disabled");

                                System.out.println(sb.toString());
                                break;

                            case 11: // control-k for receive test
                                if (telnetSession) break;

                                // The first Ctrl-K sets rxTest so serialEvent stops printing and
                                // data collects in the port's input buffer; the second reads
                                // whatever is waiting in one call and prints it.
                                if (rxTest)
                                {
                                    // Only the bytes counted here are read, into a buffer sized to
                                    // that count.
                                    int available = sin.available();
                                    System.out.println("\nRestarting receive. " +available +" characters waiting on serial port");
                                    if (DEBUG) System.out.println("Rcvd count=" +available);
                                    if (available > 0)
                                    {
                                        byte[] buffer = new byte[available];
                                        if (useM2MIO) M2M_IO.setRadioRedLedOn(true);

                                        // read may return fewer bytes than requested, so the loop
                                        // below prints only the read count.
                                        int read = sin.read(buffer, 0, available);

                                        if (echo)
                                        {
                                            for (int c = 0; (c < read) && (terminalRunning); c++)
                                            {
                                                byte b = buffer[c];
                                                // Unlike serialEvent, this ignores displayHex:
                                                // printable bytes, CR and LF print as text, and
                                                // control bytes or bytes of 0x80 and above, negative
                                                // as Java bytes, print as '$' and hex; in command
                                                // mode every byte is shown in hex.
                                                if (!commandDataState && (b >= 0) && (b >= 0x20 || (b == 0x0d) || (b == 0x0a)))
                                                    System.out.write(b);
                                                else
                                                {
                                                    System.out.print("$");
                                                    System.out.print(AvidUtil.getUnsignedByteAsHexString(b));
                                                }
                                                // While the RTS test runs, yielding after each byte
                                                // gives its sending thread a chance to run.
                                                if (rtsTest) Thread.yield();
                                                // received 0x0d when autoLF set?
                                                if (b == 0x0d && autoCRLF)
                                                    System.out.write(0x0a);
                                            } // for
                                            System.out.flush();
                                        } // echo
                                        if (useM2MIO) M2M_IO.setRadioRedLedOn(false);
                                    }
                                    // Clearing rxTest lets serialEvent resume printing new data.
                                    rxTest = false;
                                }
                                else
                                {
                                    rxTest = true;
                                    System.out.println("\nPausing receiving data");
                                }
                                break;
                                
                            case 12: // control-l to toggle Loopback
                                // Entering loopback here needs only Ctrl-L, but leaving it needs
                                // ESC first, because in loopback a bare Ctrl-L is sent to the
                                // port.
                                loopbackMode = !loopbackMode;
                                System.out.println("\nLoopback set to " +loopbackMode);
                                if (loopbackMode)
                                    System.out.println("Enter ESC then Control-L to exit it");
                                break;
                                
                            case 13:  // carriage return: add a linefeed on the console
                                // The CR goes to the port unchanged, while the console gets an LF
                                // so its cursor moves to a new line.
                                System.out.write(10); // send LF to console
                                sout.write(value);
                                break;

                            case 14:  // control-n to enter hex CMD data
                                System.out.print("\nEnter CMD bytes (e.g. CC 00 12) > ");
                                // Like Ctrl-B, this reads a whole line and blocks the console loop
                                // until Enter.
                                String cmd = AvidUtil.readLine(System.in);
                                System.out.println();
                                
                                if (AvidUtil.isSet(cmd))
                                {
                                    // The line is split on spaces and each token is parsed as hex
                                    // below.
                                    String[] tokens = AvidUtil.parseString(cmd, ' '); // space delimited
                                    if (useM2MIO) M2M_IO.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_COLOR_RED); // indicate command
                                    if (tokens.length > 0)
                                    {
                                        // commandDataState makes serialEvent print every reply
                                        // byte in hex until the next console key other than Ctrl-X
                                        // ends command mode.
                                        commandDataState = true; // signal the Serial listener 
                                        if (serialSession)
                                        {
                                            // switch the control lines to command mode
                                            if (useRddAuxCommandMode && useM2MIO)
                                                M2M_IO.setRadioAuxOn(false);
                            
                                            if (useDtrCommandMode)
                                            {
                                                sp.setDTR(true); 
                                                dtrState = true;
                                            }
                                            // The 100 ms wait lets the lowered RDD_AUX or raised
                                            // DTR settle before the command bytes are written;
                                            // telnet sessions skip it along with the line changes.
                                            waitHereMs(100);
                                        } // serialSession

                                        // add the bytes to a temporary array
                                        byte[] buffer = new byte[tokens.length];
                                        // index counts only tokens that parsed, so unparsable
                                        // tokens leave no gaps: "CC zz 12" sends the two bytes
                                        // 0xCC and 0x12 if "zz" fails to parse.
                                        int index = 0;
                                        for (int i = 0; i < tokens.length; i++)
                                        {
                                            // The cast keeps only the low 8 bits, so "1FF" is sent
                                            // as 0xFF.
                                            int value2 = AvidUtil.parseIntHex(tokens[i]);
                                            if (value2 != Integer.MAX_VALUE)
                                                buffer[index++] = (byte) value2; // truncate to 8 bit value
                                        } // i
                                        
                                        // write the parsed bytes to the serial port
                                        sout.write(buffer, 0, index);
                                        // Flushing pushes the command bytes out at once.
                                        sout.flush();
                                    }
                                }
                                break;
                                
                              
                            case 15: // control-o for help string
                                System.out.println("\nTerminalM2M Application " +VERSION);
                                System.out.println(helpText);
                                break;

                            case 16: // control-p to map a serial port to a hardware port
                                if (telnetSession) break;

                                System.out.print("\nSelect Hardware port for " +portName +". CONSOLE, RJ12, RS232, RADIO, EXT, RS232_2, RADIO2, TTL34\n? ");
                                // The typed name replaces hardwarePort even when it is empty, in
                                // which case nothing is remapped and the open port is kept as it
                                // is.
                                hardwarePort = AvidUtil.readLine(System.in);
                                if (AvidUtil.isSet(hardwarePort))
                                {
                                    hardwarePort = hardwarePort.trim().toUpperCase();
                                    System.out.println("Remapping serial port to " +hardwarePort + ". Closing existing serial port connection");
                                    // The port is closed before mapSerialPort and reopened after
                                    // it, so the mapping changes while no handle is open;
                                    // exceptions from reopening other than IOException end run
                                    // through the outer catch.
                                    closeSerialPort();
                                    mapSerialPort();
                                    System.out.println("Re-initializing the serial ports");
                                    initializeSerialPort();
                                }
                                break;
                                
                            case 18: // control-r to toggle RTS line
                                if (telnetSession) break;

                                // The new state printed is the field's; Ctrl-I shows what the
                                // driver reports.
                                rtsState = !rtsState;
                                sp.setRTS(rtsState);
                                System.out.println("\nSet RTS to " +rtsState);
                                break;
                                
                            case 20: // control-t to send ASCII test data
                                // Ctrl-T sends the pattern with one write call, while Ctrl-U below
                                // writes it one byte per call.
                                if (echo) System.out.write(testData); // echo
                                sout.write(testData); // transmit
                                break;

                            case 21: // control-u to send the test data byte by byte
                                for (int c = 0, size = testData.length; c < size; c++)
                                {
                                    if (echo) System.out.write(testData[c]); // echo
                                    sout.write(testData[c]);
                                }
                                break;
                              
                            case 22: // control-v for radio RESET
                                if (telnetSession) break;

                                if (radioBoard)
                                {
                                    if (useM2MIO)
                                    {
                                        // Each press flips the reset line and leaves it there
                                        // until the next press, rather than pulsing it.
                                        radioResetState = !radioResetState;
                                        M2M_IO.setRadioResetOn(radioResetState);
                                        System.out.println("\nRadio Reset toggled to " +radioResetState);
                                    }
                                    else System.out.println("\nM2M I/O disabled");
                                } // radio Board
                                else System.out.println("\nCtrl-V only valid on a Radio Board");
                                break;

                            case 23: // control-w for radio POWER
                                if (telnetSession) break;

                                if (radioBoard)
                                {
                                    // Power on lights the system LED red while the radio powers up
                                    // and green afterwards; power off turns the LED off.
                                    radioPowerState = !radioPowerState;
                                    if (useM2MIO)
                                    {
                                        if (radioPowerState)
                                        {
                                            M2M_IO.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_COLOR_RED);
                                            M2M_IO.setRadioPwrOn(true, true);
                                            radioResetState = false;
                                            M2M_IO.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_COLOR_GREEN);
                                        }
                                        else
                                        {
                                            M2M_IO.setRadioPwrOn(false, true);
                                            M2M_IO.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_OFF);
                                        }
                                        System.out.println("\nSet Radio power to " +radioPowerState);
                                    }
                                    else System.out.println("\nM2M I/O disabled");
                                } // radio Board
                                else System.out.println("\nCtrl-W only valid on a Radio Board");
                                break;

                            case 24: //^X for radio XMIT
                                if (telnetSession) break;

                                if (radioBoard)
                                {
                                    // Ctrl-X is the one key that does not end command mode, so the
                                    // transmit line can be toggled between a Ctrl-N command and
                                    // its reply without switching the display back to text.
                                    radioXmitState = !radioXmitState;
                                    if (useM2MIO)
                                    {
                                        // set the radioXmitState
                                        if (radioXmitState)
                                            M2M_IO.setRadioXmitOn(true);
                                        else
                                            M2M_IO.setRadioXmitOn(false);
                                        System.out.println("\nSet Radio XMIT to " +radioXmitState);
                                    }
                                    else System.out.println("\nM2M I/O disabled");
                                } // radio Board
                                else System.out.println("\nCtrl-X only valid on a Radio Board");
                                break;
                                
                            case 25: // ^Y for Lantronix set up mode
                                if (telnetSession) break;
                                
                                // The first Ctrl-Y enters setup mode and the second leaves it;
                                // entering needs M2M I/O because it power-cycles the radio.
                                if (!lantronixSetupMode)
                                {
                                    if (useM2MIO)
                                    {
                                        // Replies in setup mode are shown as text.
                                        displayHex = false; // ASCII rather than Hex
                                        System.out.println("\nEntering Lantronix Setup Mode. Please wait...");
                                        lantronixSetupMode = true;

                                        //-------------------------------------
                                        // switch to 9600 baud and power-cycle the radio
                                        //-------------------------------------
                                        if (baudRate != 9600)
                                            sp.setSerialPortParams(9600, dataBits, stopBits, parity);
                                        // Setup mode runs at 9600 baud; the port is reconfigured
                                        // in place with setSerialPortParams instead of being
                                        // reopened, and the configured rate is restored on exit.
                                        M2M_IO.setRadioPwrOn(false, true);
                                        M2M_IO.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_OFF);
                                        // The radio is held off for 250 ms, then powered on with
                                        // the system LED red during power-up and green afterwards.
                                        waitHereMs(250);
                                        M2M_IO.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_COLOR_RED);
                                        M2M_IO.setRadioPwrOn(true, true);
                                        M2M_IO.setLED(M2M_IO.SYSTEM_LED, M2M_IO.LED_COLOR_GREEN);
                                        radioPowerState = true;
                                        radioResetState = false;
                                        
                                        //-------------------------------------
                                        // send x until the unit answers with '*' or the attempts run out
                                        //-------------------------------------
                                        inLantronixSetupMode = true;
                                        // Up to 50 'x' bytes are sent about 50 ms apart, roughly
                                        // 2.5 seconds in all: after the 50th write limit reaches 0
                                        // and the loop gives up. It ends sooner when serialEvent,
                                        // on the event thread, sees a '*' and clears the flag.
                                        int limit = 50;
                                        do
                                        {
                                            // echo the x and send it to the serial port
                                            System.out.write('x');
                                            sout.write('x');
                                            limit--;
                                            if (limit == 0)
                                            {
                                                System.out.println("\nTimeout waiting for response from Lantronix unit");
                                                inLantronixSetupMode = false;
                                            } 
                                            else
                                                AvidUtil.waitHereMs(50);
                                        }
                                        while (inLantronixSetupMode);
                                        
                                        // Lantronix is waiting for CR
                                        AvidUtil.waitHereMs(100);
                                        // A CR follows 100 ms after the loop ends, whether the
                                        // unit answered or the attempts ran out.
                                        sout.write(13);
                                        System.out.println("\n");
                                    }
                                    else System.out.println("\nM2MIO must be enabled to enter Lantronix Setup Mode");
                                }
                                else
                                {
                                    System.out.println("\nExiting Lantronix Setup Mode.");
                                    // The rate is reset only if entry changed it; a configured
                                    // rate of 9600 was never altered.
                                    if (baudRate != 9600)
                                        sp.setSerialPortParams(baudRate, dataBits, stopBits, parity);
                                    lantronixSetupMode = false;
                                }
                                break;

                            case 26: // control-z for hex display
                                // Toggles how serialEvent shows received bytes; Ctrl-K ignores
                                // this flag.
                                displayHex = !displayHex;
                                System.out.println("\nHex mode=" +displayHex );
                                break;

                            case '~':
                                // Clearing these stops the RTS test thread and serialEvent's print
                                // loop; return then leaves run, and its finally block closes the
                                // port.
                                terminalRunning = false;
                                rtsTest = false;
                                rxTest = false;
                                rxEnable = true;
                                return;

                            //----------------------------------------------------
                            // send all non-command characters typed at console
                            //----------------------------------------------------
                            default:
                                // Any other byte, including control codes without a case such as
                                // Ctrl-C, is written to the port unchanged.
                                sout.write(value);
                                break;
                            
                        } // switch
                        // The green LED is lit while each console byte is handled and cleared
                        // here; keys that break out early in a telnet session also reach this
                        // line.
                        if (useM2MIO) M2M_IO.setRadioGreenLedOn(false);
                        continue;
                    } // System.in has data

                    // show what the telnet host sends
                    if (telnetSession && sin.available() > 0)
                        serialEvent(sin, SerialPortEvent.DATA_AVAILABLE);
                    // Telnet data is polled here between keystrokes, so in a telnet session it is
                    // shown at most about every 50 ms while the console is idle.
                    waitHereMs(50);
                }
                catch (IOException e)
                {
                    // An IOException from a single read or write is printed and the loop keeps
                    // running; other exceptions leave the loop through the outer catch.
                    System.out.println("\nIOException in terminalRunning");
                    e.printStackTrace();
                }
            } // while (terminalRunning)
        }
        catch( Exception ex )
        {
            System.err.println("\nEXCEPTION in TerminalM2M.run");
            ex.printStackTrace();
        }
        catch( Error er )
        {
            System.err.println("\nERROR in TerminalM2M.run");
            er.printStackTrace();
        }
        finally
        {
            // Runs after '~', an exception or an Error alike: the flags are reset so the other
            // threads stop, and the serial port is released.
            terminalRunning = false;
            autoCRLF = false;
            rtsTest = false;
            System.out.write(10); // send LF to console
            // In a telnet session sp is null, so closeSerialPort does nothing and the socket is
            // not closed here.
            closeSerialPort();
            System.out.println("\nExiting");
        } 
    } // run


    /** Receives serial port events. This is called by the service routine when a 
     * serial port event occurs. 
     * @see javax.comm.SerialPortEventListener#serialEvent(javax.comm.SerialPortEvent)
     * @param event The SerialPortEvent object passed to this method
     */
    public void serialEvent(SerialPortEvent event)
    {
        // A null event is passed on as type 0, so the two-argument version reports it with '!'.
        serialEvent(event, event == null ? 0 : event.getEventType());
    }

    /** Shows what arrives and reports the port's other events. In a telnet session the console
     * loop calls this with the host's stream as event and type 1, so telnet data is shown as
     * serial data is.
     * @param event The SerialPortEvent, or the telnet stream; null when the port is closed
     * @param eventType The event's type
     */
    void serialEvent(Object event, int eventType)
    {
        // event serves only as a null check; the data always comes from sin, which is either the
        // serial stream or the telnet socket's stream.
        if (event != null)
        {
            byte value;
            
            if (DEBUG)
                 System.out.println("#SerialPortEvent " +eventType);
    
            try
            {
                // sanity check - the stream is closed
                if (sin == null)
                    return;

                // check the received data available flag
                switch (eventType)
                {
                    case 1: // data available
                        // keep command flag to determine if we display character as hex or ASCII
                        // serial data of what was sent to the serial port into System.out
                        if (!rxTest)
                        {
                            // All bytes available at this moment are read in one call into a
                            // buffer of exactly that size; later bytes arrive with the next event
                            // or, in telnet, the next poll.
                            int available = sin.available();
                            if (DEBUG) System.out.println("Rcvd count=" +available);
                            if (available > 0)
                            {
                                byte[] buffer = new byte[available];
                                if (useM2MIO) M2M_IO.setRadioRedLedOn(true);
                                int read = sin.read(buffer, 0, available);

                                // process the read buffer contents
                                for (int c = 0; (c < read) && (terminalRunning); c++)
                                {
                                    value = buffer[c];
                                    // A byte is shown as '$' plus hex when hex display or command
                                    // mode is on, when it is 0x80 or above (negative as a Java
                                    // byte), or when it is a control byte other than CR and LF; so
                                    // 0x41 prints 'A', 0x1B prints as '$' and hex, and 0x0D prints
                                    // as a CR.
                                    if (displayHex || commandDataState ||  (value < 0) || (value < 0x20 && value != 0x0d && value != 0x0a))
                                    {
                                        System.out.print("$");
                                        System.out.print(AvidUtil.getUnsignedByteAsHexString(value));
                                    } 
                                    else 
                                        System.out.write(value);

                                    // check to see if the Lantronix unit responded to the 'x', indicating setup mode 
                                    if (inLantronixSetupMode)
                                    {
                                        // Seeing '*' clears the flag that the console thread's
                                        // Ctrl-Y loop is waiting on, which ends the sending of
                                        // 'x'.
                                        if (value == '*')
                                            inLantronixSetupMode = false;
                                    }

                                    // In debug mode each byte is delayed 50 ms, so a 100-byte
                                    // block takes about 5 seconds to show.
                                    if (DEBUG) waitHereMs(50);
                                    if (rtsTest) Thread.yield();
                                    
                                    // received 0x0d when autoLF set?
                                    if (value == 0x0d && autoCRLF)
                                        System.out.write(0x0a);
                                }
                                // Flushing after the whole buffer makes the bytes written with
                                // write appear on the console.
                                System.out.flush();
                                if (useM2MIO) M2M_IO.setRadioRedLedOn(false);
                            }
                        } // rxTest
                        break;
                        
                    case 4: // CTS
                        System.out.println("\nSerialPort CTS event");
                        break;

                    case 32: // carrier detect
                        System.out.println("\nSerialPort Carrier Detect event");
                        break;

                    case 8: // DSR
                        System.out.println("\nSerialPort DSR event");
                        break;

                    case 256: // framing error
                        System.out.println("\nSerialPort Framing Error event");
                        break;
                        
                    case 64: // overrun error
                        // clear the input buffer
                        System.out.println("\nSerialPort Overrun Error event-clearing input");
                        // On an overrun the input already buffered is discarded, repeating skip
                        // until available reports nothing left.
                        while (sin.available() > 0)
                            sin.skip(sin.available());
                        break;

                    case 128: // parity error
                        System.out.println("\nSerialPort Parity Error event");
                        break;
                        
                    case 16: // ring indicator
                        System.out.println("\nSerialPort Ring Indicator event");
                        break;

                    case 512: // break interrupt
                        System.out.println("\nBreak Interrupt Detect event");
                        break;

                    case 2: // output buffer empty
                        System.out.println("\nSerialPort output buffer empty event");
                        break;

                    default:
                        System.out.println("\nSerialPort Event:" +eventType);
                        break;
                } // switch
            } // try
            catch (IOException ex)
            {
                System.err.println("\nIOException in SerialEvent " +ex.toString());
            }
            catch (Exception ex)
            {
                System.err.println("\nException in SerialEvent " +ex.toString());
            }
        } // event != null
        else
        {
            // serial port is closed?
            System.out.write('!');
        }

        if (DEBUG) System.out.println("#SerialPortEvent exit");
    } // serialEvent


    /** 
     * Initialize the serial port 
     *
     * @return boolean whether port initialized
     */
    private boolean initializeSerialPort() throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, IOException
    {
        // Opens portName, applies the line settings, buffer sizes, DTR and RTS levels and flow
        // control, and registers this object for port events; it returns true on success and false
        // only after a TooManyListenersException, while the other listed exceptions are printed
        // and rethrown.
        boolean retval = false;
        try
        {
            // get a handle to the serial port as a CommPortIdentifier
            CommPortIdentifier port = CommPortIdentifier.getPortIdentifier(portName);

            // get a reference as a Comm (serial port)
            sp = (SerialPort) port.open("TerminalM2M",5000);

            // set the BaudRate, Data, StopBits and Parity
            sp.setSerialPortParams(baudRate, dataBits, stopBits, parity);
            // Both buffers are given the same size.
            sp.setInputBufferSize(bufferSize);
            sp.setOutputBufferSize(bufferSize);

            // get input and output streams from the serial port
            sin = sp.getInputStream();
            // sin and sout are replaced with the new port's streams, so after a reopen every user
            // of these fields works on the new handle.
            sout = sp.getOutputStream();

            // In DTR command mode DTR is forced low on every open, so reopening the port also
            // drops a DTR that command mode had raised.
            if (useDtrCommandMode)
                dtrState = false;

            // initialize the RTS and DTR
            sp.setDTR(dtrState);
            // RTS follows the field as it stands here; the flow control mode is applied at the end
            // of the method.
            sp.setRTS(rtsState);

            // Set the read timeout
            sp.enableReceiveTimeout(4*1000);

            // register this serial port for serial event notifications
            sp.addEventListener(this);
            // The listener is added before notifications are enabled, and the events chosen here
            // are the ones serialEvent reports by type.
            sp.notifyOnBreakInterrupt(true);
            sp.notifyOnDataAvailable(true);
            sp.notifyOnCarrierDetect(true);
            sp.notifyOnCTS(true);
            sp.notifyOnDSR(true);
            sp.notifyOnFramingError(true);
            sp.notifyOnOverrunError(true);
            sp.notifyOnParityError(true);
            sp.notifyOnRingIndicator(true);
            
            // AutoLF is reset on every open, so changing the baud rate or remapping the port turns
            // it off.
            autoCRLF = false;

            // set the flow control now
            setFlowControl(flowControl);
            
            retval = true;
        }
        catch (NoSuchPortException e)
        {
            System.err.println("\nSpecified serial port (" +portName +") does not exist");
            // The exception is rethrown after printing, so the caller decides whether the terminal
            // goes on.
            throw e;
        }
        catch (PortInUseException e)
        {
            System.err.println("\nSerial port " +portName +" is in use by another application");
            throw e;
        }
        catch (UnsupportedCommOperationException e)
        {
            System.err.println("\nUnable to configure port:" +portName);
            // A port that is opened but cannot be configured is closed and dropped before the
            // exception is rethrown, so it is not left held and closeSerialPort skips it.
            if (sp != null)
            {
                sp.close();
                sp = null;
            } // sp
            throw e;
        }
        catch (TooManyListenersException e)
        {
            // An already registered listener is only reported; the port stays open and the method
            // returns false.
            System.err.println("\nTooManyListenersException in TerminalM2M.run");
            e.printStackTrace();
        }
        return retval;
    } // initializeSerialPort

    /** 
     * Shutdown serialPort and close
     */
    private void closeSerialPort()
    {
        // Does nothing when no port is open, so it can be called again after a failed open, in a
        // telnet session and from run's finally block.
        if (sp != null)
        {
            if (DEBUG) System.out.println( "removing Event Listeners" );
            // Removing the listener first keeps serialEvent from being called while the streams
            // close.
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

            try
            {
                if (DEBUG) System.out.println( "sin.close" );
                // The streams are closed before the port they came from.
                sin.close();
                if (DEBUG) System.out.println( "sout.close" );
                sout.close();
                if (DEBUG) System.out.println( "sp.close" );
                sp.close();
            }
            catch (IOException ioe)
            {
                System.out.println(ioe);
            }
            finally
            {
                // Whether or not closing the streams failed, the port is closed and sp cleared so
                // a later call returns at once; sin and sout keep their closed streams until the
                // next open.
                if (sp != null)
                {
                    sp.close();
                    sp = null;
                } // sp != null
            }
        } // serialPort != null
    } // closeSerialPort


    /**
     * Helper routine to set the flow control
     * Currently supports the 3 mode variables.
     * Updates the rtsCtsHwEnabled flag also
     *
     * @param mode Mode requested
     */
    private void setFlowControl(final int mode)
    {
        try 
        {
            // Translates this class's 0 to 2 codes into javax.comm flag sets, setting both
            // directions for RTS/CTS and for XON/XOFF; sp must already be open.
            switch (mode)
            {
                case NO_FLOW:
                    sp.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                    System.out.println(" No flow control");
                    rtsCtsHwEnabled = false;
                    // Each known mode marks rtsState true without calling setRTS, so only the
                    // field changes here.
                    rtsState = true;
                    break;
                    
                case RTSCTS_FLOW:
                    sp.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
                    rtsCtsHwEnabled = true;
                    rtsState = true;
                    System.out.println(" RTS-CTS flow control");
                    break;

                case XONXOFF_FLOW:
                    sp.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT);
                    rtsCtsHwEnabled = false;
                    rtsState = true;
                    System.out.println(" XON-XOFF flow control");
                    break;
                    
                // An unknown code changes nothing and prints nothing.
                default:
                    break;
            }
        }
        catch (UnsupportedCommOperationException e)
        {
            // The failure is only printed, so the caller carries on and initializeSerialPort still
            // returns true.
            System.err.println("\nUnable to configure port:" +portName +" for flow control mode " +mode);
        }        
    } // setFlowControl


    /**
     * Map the serial port to the hardware
     */
    private void mapSerialPort()
    {
        try
        {
            // The result chooses the message: true is reported as a mapping with RTS/CTS
            // handshaking.
            if (Hardware_API.mapSerialPortHardware(portName, hardwarePort, true))
                System.out.println("option -m: " +portName +" mapped to device " +hardwarePort +" with RTS/CTS Handshaking");
            else
                System.out.println("option -m: " +portName +" mapped to device " +hardwarePort);
        }
        catch(InvalidHardwareOperationException ihoe)
        {
            // A failed mapping is only printed; both callers go on to open the port by its name.
            System.err.println("InvalidHardwareOperationException in MapSerialPort: " +ihoe.getMessage());
        }
    }


    /**
     * Delay 'this' thread. 
     *
     * @param millisecs Number of milliseconds to sleep
     */
    public static final void waitHereMs(final int millisecs)
    {
        try
        {
            // An interrupt ends the sleep early and is ignored, so the delay can be shorter than
            // asked.
            Thread.sleep(millisecs);
        } 
        catch (InterruptedException ie)
        {
            // interruption ignored
        } 
    }
       

    /**
     * Delay 'this' thread. 
     *
     * @param numberOfSeconds Number of seconds to sleep
     */
    public static final void waitHere(final int numberOfSeconds)
    {
        // Seconds are converted to milliseconds, so waitHere(3) sleeps 3000 ms; values above
        // 2147483 seconds overflow int.
        waitHereMs(numberOfSeconds*1000);
    }
       

} // class TerminalM2M
