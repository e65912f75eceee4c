import com.dalsemi.system.DataPort;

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

import se.imsys.system.SNAP;

/**
 * A very basic terminal program for testing the Xpress Engine serial ports.
 * It is useful for diagnosing issues with cables, pass-through equipment or
 * settings on the Xpress Engine or equipment connected to it.
 * <p>
 * It uses the javax.comm library and requires running the jvm with the
 * Xpress Engine native library and the javax.comm classes.
 * <p>
 * Called with the following arguments:<br><br>
 *      java TerminalXE SERIAL_PORT BAUD [CTS/RTS flow control]<br><br>
 * where the SERIAL_PORT argument is a valid serial port to use. "serial2" and
 * "serial3" enable the corresponding external serial port first, "0xhex-address"
 * maps the external serial port at that hex address to "serial3", and any other
 * name is opened as is.<br>
 *<br><br>
 * The BAUD argument should be the baud you want to run the port at, it should match
 * anything that you are connecting to the port.<br>
 *<br><br>
 * The flow control argument is optional and if present sets RTS/CTS flow control
 * on the serial port. By default there is no flow control.<br>
 * 
 * <p>
 * When running, press the '~' key to exit.<br>
 */
public class TerminalXE extends Thread implements SerialPortEventListener {

	static final String REVISION = 
		"$Revision: 1 $";
        static final String DATE = "$JustDate: 12/05/06 $";
        
        /**
         * The name to use with JavaComm to identify the "terminal and console" port.
         */
        public static final String TERMINAL_CONSOLE_SERIAL_PORT_NAME = "serial0";
        
        /**
         * The address of the slot 1 serial port.
         */
        public static final int SLOT1_SERIAL_PORT_ADDRESS = 0x380000;
        
        /**
         * The name of the slot 1 serial port.
         */
        public static final String SLOT1_SERIAL_PORT_NAME = "serial5";
        
        /**
         * The address of the slot 2 serial port.
         */
        public static final int SLOT2_SERIAL_PORT_ADDRESS = 0x380008;
        
        /**
         * The name of the slot 2 serial port.
         */
        public static final String SLOT2_SERIAL_PORT_NAME = "serial6";

        /**
         * The address of the slot 3 serial port.
         */
        public static final int SLOT3_SERIAL_PORT_ADDRESS = 0x380010;
        
        /**
         * The name of the slot 3 serial port.
         */
        public static final String SLOT3_SERIAL_PORT_NAME = "serial7";
        
        /**
         * The address of the slot 4 serial port.
         */
        public static final int SLOT4_SERIAL_PORT_ADDRESS = 0x380018;
        
        /**
         * The name of the slot 4 serial port.
         */
        public static final String SLOT4_SERIAL_PORT_NAME = "serial8";
        
        /**
         * The address of the second terminal serial port.
         */
        public static final int TERMINAL_2ND_SERIAL_PORT_ADDRESS = 0x380020;
        
        /**
         * The name of the second terminal serial port.
         */
        public static final String TERMINAL_2ND_SERIAL_PORT_NAME = "serial9";
        
        /**
         * The address of the first external serial port.
         */
        public static final int EXT_SERIAL_PORT_1_ADDRESS = 0x380028;
        
        /**
         * The name of the first external serial port.
         */
        public static final String EXT_SERIAL_PORT_1_NAME = "serial10";
        
        /**
         * The address of the second external serial port.
         */
        public static final int EXT_SERIAL_PORT_2_ADDRESS = 0x380030;
        
        /**
         * The name of the second external serial port.
         */
        public static final String EXT_SERIAL_PORT_2_NAME = "serial11";
        
        /**
         * The address of the third external serial port.
         */
        public static final int EXT_SERIAL_PORT_3_ADDRESS = 0x380038;
        
        /**
         * The name of the third external serial port.
         */
        public static final String EXT_SERIAL_PORT_3_NAME = "serial12";
        
        /**
         * The address of the radio and control signals.
         */
        public static final int RADIO_CONTROL_PORT_ADDRESS = 0x390004;
        
	// SerialPort serial port returned by openPort
	SerialPort sp;
	// InputStream to get serial input
	InputStream sin;
	// OutputStream to write to serial port
	OutputStream sout;
	private volatile boolean terminalRunning;
	
	boolean useSerial2 = false;
	boolean useSerial3 = false;
	boolean useAddress = false;
	int portAddress;
	String portRef;
	private DataPort radioDataPort0;
	private DataPort radioDataPort1;

	/**
	 * This is the entry point for the console application which is mostly a wrapper
	 * around the real controls in the <code>TerminalXE</code> constructor and
	 * the <code>TerminalXE.run</code> method.
	 */
	public static void main (String args[])
	{
		TerminalXE terminal = null;
	    try	{

	    	if (args.length < 2 || args.length > 3) {
				System.out.println("Usage: TerminalXE serialPort baudRate [use RTS/CTS]");
				return;
			}

	    	String portName = args[0];
	    	int baudRate = Integer.parseInt(args[1]);
	    	boolean useFlowControl = false;
	    	if (args.length == 3)
	    		useFlowControl = true;

	    	terminal = new TerminalXE(portName, baudRate, useFlowControl);
		    terminal.run();
	  	} 
	    catch (Exception e) 
	    {
                System.out.println(e.getMessage());
                e.printStackTrace();
	    } finally 
	    {
	    	if (terminal != null)
	    		terminal.terminalRunning = false;
	    }           
	} //main()

	/**
	 * Start the terminal at the specified port, baud and flow control settings.
	 * @param portRef
	 * @param baudRate
	 * @param useFlowControl
	 * @throws NoSuchPortException
	 * @throws PortInUseException
	 * @throws UnsupportedCommOperationException
	 * @throws IOException
	 */
	public TerminalXE(String portRef, int baudRate,boolean useFlowControl) 
	throws NoSuchPortException, PortInUseException, 
				UnsupportedCommOperationException, IOException
	{
		System.out.println("Starting TerminalXE on port " + portRef + " at " + baudRate + " baud");
		this.portRef = portRef;
		
		if (portRef.equals("serial2"))
			useSerial2 = true;
		else if (portRef.equals("serial3"))
			useSerial3 = true;
		else if (portRef.startsWith("0x"))
			useAddress = true;

		try {
			// If using the external serial port, enable it
			if (useSerial2) {
				portAddress = SLOT1_SERIAL_PORT_ADDRESS;
				SNAP.setExternalSerialPortAddress(2, portAddress);
				System.out.println("Serial port 0x"+Integer.toHexString(SNAP.getExternalSerialPortAddress(2)) + " enable is " + 
					SNAP.getExternalSerialPortEnable(2)+
					""); 
				SNAP.setExternalSerialPortEnable(2, true);
				System.out.println("Serial port 0x"+Integer.toHexString(SNAP.getExternalSerialPortAddress(2)) + " enable now is " + 
					SNAP.getExternalSerialPortEnable(2)+
					"");
				if (useFlowControl)
					SNAP.setRTSCTSFlowControlEnable (2, true);
			}
			else if (useSerial3) {
				portAddress = SLOT3_SERIAL_PORT_ADDRESS;
				SNAP.setExternalSerialPortAddress(3, portAddress);
				System.out.println("Serial port 0x"+Integer.toHexString(SNAP.getExternalSerialPortAddress(3)) + " enable is " + 
					SNAP.getExternalSerialPortEnable(3)+
					""); 
				SNAP.setExternalSerialPortEnable(3, true);
				System.out.println("Serial port 0x"+Integer.toHexString(SNAP.getExternalSerialPortAddress(3)) + " enable now is " + 
					SNAP.getExternalSerialPortEnable(3)+
					"");
				if (useFlowControl)
					SNAP.setRTSCTSFlowControlEnable (3, true);
			}
			else if (useAddress) {
				int v = portRef.indexOf("0x") + 2;
				String s = portRef.substring(v);
				portAddress = Integer.parseInt(s, 16);
				// A hard-coded "serial3" will be used for this address
				this.portRef = "serial3";
				SNAP.setExternalSerialPortAddress(3, portAddress);
				System.out.println("Serial port 0x"+Integer.toHexString(portAddress) + " enable is " + 
					SNAP.getExternalSerialPortEnable(3)+
					"");
				SNAP.setExternalSerialPortEnable(3, true);
				System.out.println("Serial port 0x"+Integer.toHexString(portAddress) + " enable now is " + 
						SNAP.getExternalSerialPortEnable(3) + "");
				if (useFlowControl)
					SNAP.setRTSCTSFlowControlEnable (3, true);
			}
			
			// Now that the External Serial Port is enabled, configure the port
			CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier (this.portRef);
			sp = (SerialPort) cpi.open ("TerminalXE", 5000);
			sp.setSerialPortParams (baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
				SerialPort.PARITY_NONE);
			sp.setInputBufferSize (2048);
			sp.setOutputBufferSize (2048);
			// Set DTR on
			sp.setDTR(true);
			if (useFlowControl) {
				sp.setFlowControlMode (SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
				System.out.println("RTS/CTS flow control");
			}
			else {
				sp.setFlowControlMode (SerialPort.FLOWCONTROL_NONE);
				System.out.println("No flow control");
			}
		} catch (NoSuchPortException e) {
			System.out.println ("Specified serial port (" + portRef + ") does not exist");
			if (sp != null)
				sp.close ();
			throw e;
		} catch (PortInUseException e) {
			System.out.println ("Serial port " + portRef + " is in use by another application");
			if (sp != null)
				sp.close ();
			throw e;
		} catch (UnsupportedCommOperationException e) {
			System.out.println ("Unable to configure port:" + portRef);
			if (sp != null)
				sp.close ();
			throw e;
		}
	}

	/**
	 * Run the terminal: characters typed on the console are sent to the serial
	 * port and received characters are shown through the serial event listener.
	 * 
	 * The char 0x14 (decimal 20) will cause a test string to be sent to the
	 * serial port.
	 */
	public void run() 
	{
		Thread.currentThread().setName("TerminalXE.run");
        try	{
	        sin = sp.getInputStream();
	        sout  = sp.getOutputStream();
	        sp.addEventListener (this);
	        sp.notifyOnDataAvailable(true);
	        sp.notifyOnCarrierDetect(true);
	        sp.notifyOnCTS(true);
	        sp.notifyOnDSR(true);
	        sp.notifyOnFramingError(true);
	        sp.notifyOnOverrunError(true);
	        sp.notifyOnParityError(true);
	        sp.notifyOnRingIndicator(true);
			System.out.println("Enter characters, press ~ to exit, Ctl-O on radio, Ctl-R toggle RTS, Ctl-D toggle DTR, Ctl-T to send Test string");
			byte defaultXEConfigString[] = "1234567890ABCEDFGHIJKLMNOPQRSTUVWXYZRYRYRYRY".getBytes();

			// Start reading characters from the console and send them to the comm port
			terminalRunning = true;
			while (terminalRunning) {
				try {
					int readInt = System.in.read();
					if (readInt == -1) { // end of console input ends the terminal as ~ does
						terminalRunning = false;
						return;
					}
					byte readChar = (byte) readInt;
					switch (readChar) {
					case (byte)0x12: // Ctl-R
						sp.setRTS(!sp.isRTS());
						System.out.println("Set RTS to " + sp.isRTS());
						break;
					case (byte)0x04: // Ctl-D
						sp.setDTR(!sp.isDTR());
						System.out.println("Set DTR to " + sp.isDTR());
						break;
					case (byte)0x14: // Ctl-T
						for (int i = 0, m = defaultXEConfigString.length; i < m; i++) {
							System.out.write(defaultXEConfigString[i]);
							sout.write(defaultXEConfigString[i]);
						}
						break;
					case (byte)'~':
						terminalRunning = false;
						return;
					case (byte)0x0f:// CTL-O
						radioDataPort0 = new DataPort(RADIO_CONTROL_PORT_ADDRESS);
						radioDataPort1 = new DataPort(RADIO_CONTROL_PORT_ADDRESS+1);

						radioDataPort0.setStretchCycles ((byte) 7);
						radioDataPort1.setStretchCycles ((byte) 7);

					    radioDataPort0.setFIFOMode (true);
						radioDataPort1.setFIFOMode (true);

					    radioDataPort1.write(0xf0); // Set bit pattern
					    radioDataPort0.write(0xfd);
					    radioDataPort0.write(0xfc);
					    try {Thread.sleep(400);} catch (Exception e) {};
					    
					    // Pulse the control bit to turn the modem on
					    radioDataPort0.write(0xfe);
					    try {Thread.sleep(200);} catch (Exception e) {};
					    radioDataPort0.write(0xfc);
					    try {Thread.sleep(200);} catch (Exception e) {};
					    radioDataPort0.write(0xfe);
					    try {Thread.sleep(1000);} catch (Exception e) {};
					    System.out.println("Turned Modem on");
					    break;
					case (byte)'\r':
						System.out.write ('\n');
						sout.write(readChar);
						break;
					default:
						sout.write(readChar);
						break;
					}
				} catch (IOException e) {
					System.out.println("IOException in terminalRunning");
					e.printStackTrace();
				}
			}//while terminalRunning
        } catch (IOException e) {
            System.out.println("IOException in TerminalXE.run");
            e.printStackTrace();
        } catch (TooManyListenersException e) {
            System.out.println("TooManyListenersException in TerminalXE.run");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("Exception in TerminalXE.run");
            e.printStackTrace();
        }catch (Error e) {
            System.out.println("Error in TerminalXE.run");
            e.printStackTrace();
        }finally {
			terminalRunning = false;

	        System.out.write ('\n');
	        System.out.println("removeEventListener");
	        sp.removeEventListener ();
	        sp.notifyOnDataAvailable(false);
		sp.notifyOnCarrierDetect(false);
	        sp.notifyOnCTS(false);
	        sp.notifyOnDSR(false);
	        sp.notifyOnFramingError(false);
	        sp.notifyOnOverrunError(false);
	        sp.notifyOnParityError(false);
		sp.notifyOnRingIndicator(false);
		try {
                    System.out.println("sin.close");
		    sin.close ();
                    System.out.println("sout.close");
		    sout.close ();
		} catch (IOException e) {
		}
                System.out.println("sp.close");
		sp.close ();
		if (useSerial2) {
			System.out.println("Release serial port 2");
			SNAP.setExternalSerialPortEnable(2, false);
		}
		if (useSerial3 || useAddress) {
			System.out.println("Release serial port 3");
			SNAP.setExternalSerialPortEnable(3, false);
		}
                System.out.println("Exiting"); 
		} //finally 
	} //run()

	public void serialEvent (SerialPortEvent event) 
	{
                try {
		if (event != null) {
			int eventType = event.getEventType ();
			switch (eventType) {
			case SerialPortEvent.DATA_AVAILABLE:
				int bytesToReceive = sin.available ();
				if (bytesToReceive > 0) {
					byte [] rcv = new byte [bytesToReceive];
					int bytesReceived = sin.read(rcv, 0, bytesToReceive);
					// Write to console as 8-bit ASCII
					for (int i = 0; i < bytesReceived; i++) {
						System.out.write (rcv, i, 1);
						if (rcv [i] == (byte) '\r') {
							System.out.write ('\n');
						}
					}
					rcv = null;
				}
				break;
			case 32: // Carrier Detect
				System.out.println ("SerialPort Carrier Detect event");
				break;
			case 4: // CTS
				System.out.println ("SerialPort CTS event");
				break;
			case 8: // DSR
				System.out.println ("SerialPort DSR event");
				break;
			case 256: // Framing Error
				System.out.println ("SerialPort Framing Error event");
				break;
			case 64: // Overrun Error
				System.out.println ("SerialPort Overrun Error event");
				// Read the comm buffer to reset it
				while (sin.available() > 0)
					sin.skip(sin.available());
				break;
			case 128: // Parity Error
				System.out.println ("SerialPort Parity Error event");
				break;
			case 16: // Ring Indicator
				System.out.println ("SerialPort Ring Indicator event");
				break;
			default:
				System.out.println ("SerialPort Event:" + eventType);
			}
		} else {
			System.out.write('*');
		}
                } catch (IOException e) {
                    System.out.println("IOEXception in serialEvent");
                    e.printStackTrace();
                }
	} //serialEvent
	
	public static final void waitHereMs(int numMs) { try { Thread.sleep(numMs); } catch (InterruptedException ie) {} };
	public static final void waitHere(int numSecs) { waitHereMs(numSecs*1000); };

} //TerminalXE
