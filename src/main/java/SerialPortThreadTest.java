/*
 * Runs a serial-port load test, intended for an embedded Java system that offers a serial comm
 * API. main reads the port count, period and options, fills a shared byte pattern, then starts one
 * thread per port, each owning one opened port. Each thread writes a random-length slice of the
 * pattern every period. Its serialEvent listener, called on the port's event thread, counts the
 * bytes that come back and drains the input on overruns. A console loop runs commands until Q
 * stops every thread and prints per-port sent/received totals and throughput.
 */
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.GetOpt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import se.imsys.system.Ish;

/*****************************************************************************************
*
*   DESCRIPTION:    Tests SerialPortEvent and receive timeout mechanism on serial I/O under Threads
*
*****************************************************************************************
*/

public class SerialPortThreadTest extends Thread implements SerialPortEventListener
{
	static final String REVISION = "$Revision: 3 $";
	static final String DATE =     "$JustDate:  3/01/07 $";

	/**
	 * Built once at class load from the two keyword strings, through the AvidUtil helpers.
	 */
	public static final String VERSION = (new StringBuffer("Ver. 1.7.6.0.")).append(AvidUtil.getVersion(REVISION)).append(" ").append(AvidUtil.getKeyWordString(DATE)).toString();
	public static final String SERIAL_0 = "serial0";
	public static final String SERIAL_1 = "serial1";
	public static final String SERIAL_2 = "serial2";
	public static final String SERIAL_3 = "serial3";
	
	public static final int NO_FLOW = 0;
	public static final int RTSCTS_FLOW = 1;
	public static final int XONXOFF_FLOW = 2;
	
	/**
	 * Taken from the first argument and capped at 16; threads use ports "serial1" to "serialN".
	 */
	public static int numPorts;
	public static int baudrate;
	public static int buffersize;
	/**
	 * One of NO_FLOW, RTSCTS_FLOW or XONXOFF_FLOW; the constructor maps it to the port's
	 * flow-control mode.
	 */
	public static int flowControl = NO_FLOW;
	public static final int DATABITS = 8;
	public static final int PARITY = 0;
	public static final int STOPBITS = 1;
		
	public static boolean useM2MIO;
	
	/**
	 * Marker returned by parseInt for null, blank or non-numeric text, so an input of exactly
	 * Integer.MAX_VALUE is also treated as invalid.
	 */
	public static final int NON_NUMERIC = Integer.MAX_VALUE;
	
	/** newline chars */
	public static final String NEWLINE  = "\n";
	
	/** Array of characters to send */
	public static byte CHAR_ARRAY[] = null;
	/**
	 * Length of CHAR_ARRAY and of each thread's rxBuffer; each send is shorter than this.
	 */
	public static int charArraySize;
	
	public static int testPeriod;
	/**
	 * Shared by all sender threads to pick each burst length.
	 */
	public static Random random;
	
	static long startTime;

	/**
	 * Indexed 0 to numPorts-1; printStats and the Q command walk it.
	 */
	static SerialPortThreadTest testThreads[];
	
	/**
	 * Read by every sender and listener on each burst and toggled from the console by E, so it is
	 * volatile.
	 */
	static volatile boolean echoOutput;
	
	static Runtime runTime;
	static boolean background = false;
	static int numberThreads;
	
	static final boolean DEBUG = false;
	
	/**
	 * Opened in the constructor and left null if opening fails; stopThread closes it and sets it
	 * back to null.
	 */
	SerialPort sp;
	InputStream sin;
	OutputStream sout;

	String portName;		// "serial0"
	int portNumber;			// 0 to n
	int baudRate;			// baud rate
	String name;
	String serialPortName;
	
	/**
	 * Milliseconds between sends; the port's receive timeout is also derived from it.
	 */
	long period;
	
	/**
	 * Stays 0 until the first loop pass, so getThreadStatus reports the age of a thread that has
	 * not run as time since the epoch.
	 */
	volatile long lastTimeRan;		// in milliseconds, when the last run of the thread occurred
	byte[] rxBuffer;
	
	/**
	 * Length of the latest burst; the listener prints it next to numberCharsReceived as
	 * received/sent.
	 */
	volatile int numberCharsSent;
	volatile long totalCharsSent;
	
	/**
	 * Reset before each write and increased by the listener, so it counts only the bytes of the
	 * current burst.
	 */
	volatile int numberCharsReceived;
	/**
	 * Written on the port's event thread and read by printStats on the console thread.
	 */
	volatile long totalCharsReceived;
	long threadStartTime;
	long threadStopTime;
	volatile long runCounter;
	
	/**
	 * Loop flag for run(). It is set only at the end of a successful constructor, so after any
	 * failure run() skips its loop.
	 */
	volatile boolean runThread;
	/**
	 * True only while run() is between its start and exit; stopThread polls it to know when the
	 * thread has finished.
	 */
	volatile boolean isRunning;
	
	/**
	 * Lets a second call to main, while a test is already active, pass one command character to
	 * performCommand.
	 */
	static volatile boolean testRunning = false;
	
	/**
	 * Raised on entry to serialEvent and lowered on exit, so it is nonzero only while a handler is
	 * running; error messages print it.
	 */
	volatile int serialEventCounter;
	/**
	 * Counts overrun events plus buffer-overflow IOExceptions; bytes drained on these paths are
	 * not added to the received totals.
	 */
	volatile int overRunErrorCounter;


	/*****************************
	* Initialize thread and serial port
	******************************/
	public SerialPortThreadTest(
		String threadName,					// unique thread name
		String portName,					// "serial0"
		int baudRate,						// baud rate
		int flowMode,						// NONE/RTS/XON
		int bufferSize,						// IPC/SIO buffer size
		long period							// run period in ms
		)
	{
		this.name = threadName;
		this.setName(threadName);
		this.period = period;
		this.portName = portName;
		this.baudRate = baudRate;		

		try
		{
			System.out.print("Creating "+name+" on "+portName+" @ "+baudRate+" baud");

			// open the comport
			sp = (SerialPort)CommPortIdentifier.getPortIdentifier(portName).open(name, 5000);

			// configure it
			sp.setSerialPortParams(baudRate, DATABITS, STOPBITS, PARITY);
			// Input and output buffers both get the same size, taken from the -b option.
			sp.setInputBufferSize(bufferSize);
			sp.setOutputBufferSize(bufferSize);

			sin = sp.getInputStream();
			sout = sp.getOutputStream();

			// Any unknown mode falls to the default branch and gets no flow control, with nothing
			// printed.
			switch (flowMode)
			{
				case XONXOFF_FLOW:
					sp.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT);
					System.out.print(" XON-XOFF flow control");
					break;
										
				case RTSCTS_FLOW:
					sp.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
					System.out.print(" RTS-CTS flow control");
					break;
										
				case NO_FLOW:
					sp.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
					System.out.print(" No flow control");
					break;

				default:
					sp.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
					break;
			}
			
			// raise DTR and RTS
			sp.setDTR(true);
			sp.setRTS(true);

			// The timeout is ten periods; for a 1000 ms period, reads wait at most 10000 ms.
			sp.enableReceiveTimeout((int)(period*10));

			// The listener is registered here, before the thread starts, so data events can arrive
			// before run(); the rx buffer is there for them.
			rxBuffer = new byte[charArraySize];
			// A port takes one listener; a second one raises TooManyListenersException, which the
			// catch below reports.
			sp.addEventListener(this);
			sp.notifyOnBreakInterrupt(true);
			sp.notifyOnDataAvailable(true);
			sp.notifyOnCarrierDetect(true);
			sp.notifyOnCTS(true);
			sp.notifyOnDSR(true);
			sp.notifyOnFramingError(true);
			sp.notifyOnOverrunError(true);
			sp.notifyOnParityError(true);
			sp.notifyOnRingIndicator(true);
			serialEventCounter = 0;
			overRunErrorCounter = 0;
	
			System.out.println(" bufferSize="+bufferSize+" for a Thread period of "+period+" ms");
			
			// With runThread set next, this is the state that stopThread and getThreadStatus
			// expect before start().
			isRunning = false;		// not yet
			runThread = true;

			return;
		}
		catch (NoSuchPortException nspe)
		{
			System.out.println(name+": Specified serial port ("+portName+") does not exist");
		}
		catch (PortInUseException piue)
		{
			System.out.println(name+": Serial port "+portName+" is in use by another application");
		}
		catch (UnsupportedCommOperationException ucoe)
		{
			System.out.println(name+": Unable to configure port:"+portName);
			if (sp != null)
				sp.close();		// forget it
		}
		catch (TooManyListenersException e)
		{
			System.out.println(name+": TooManyListenersException "+e.toString());
			e.printStackTrace();
		}
		catch (IOException e)
		{
			System.out.println(name+": IOException "+e.toString());
			e.printStackTrace();
		}
		catch (Exception e)
		{
			System.out.println(name+": Exception "+e.toString());
			e.printStackTrace();
		}

		
	}	// end constructor



	/*****************************
	* Periodically sends a random number of characters on the serial port
	******************************/
	public void run()
	{
		// Counters are reset here, not in the constructor, so printStats measures only from the
		// start of this run.
		runCounter = 0L;
		lastTimeRan = 0L;
		System.out.println("Starting "+name+" on port "+portName+" at "+getDateTimeStringNow()+" running period = "+period+" ms.");

		isRunning = true;

		int numberCharsToSend;
		
		numberCharsSent = 0;
		numberCharsReceived = 0;
		totalCharsSent = 0L;
		totalCharsReceived = 0L;
		threadStartTime = 0L;
		threadStopTime = 0L;
		
		// pre-allocate the TX message buffer; the rx buffer is allocated with the port
		StringBuffer sb = new StringBuffer(charArraySize);
		
		// printStats uses this as the start of the throughput interval.
		threadStartTime = System.currentTimeMillis();
		
		while (runThread)
		{
			try
			{
				lastTimeRan = System.currentTimeMillis();
				runCounter++;
				
				// get random # bytes to send, between 1 and charArraySize-1
				numberCharsToSend = 0;
				// The first random value is drawn and discarded.
				random.nextInt();
				// Redraws until the length is between 1 and charArraySize-1. With a size of 600, a
				// draw of -1205 gives -1205 % 600 = -5, negated to 5, which is accepted.
				while (numberCharsToSend <= 0 || numberCharsToSend >= charArraySize)
				{
					numberCharsToSend = random.nextInt() % charArraySize;
					if (numberCharsToSend < 0)
						numberCharsToSend = -numberCharsToSend;		// positive only

				}

				if (echoOutput)
				{
					sb.setLength(0);
					sb.append("TX>").append(name).append(" ").append(numberCharsToSend).append(" chars ");
					sb.append("#=").append(runCounter);
					sb.append(" at ").append(getDateTimeStringNow());
					System.out.println(sb.toString());
				}
				
				// Counters are set before the write, so a fast echo reaching the listener is
				// counted against this burst.
				numberCharsSent = numberCharsToSend;
				totalCharsSent += numberCharsSent;
				numberCharsReceived = 0;
				// Bytes are always taken from the start of the shared pattern; threads only read
				// CHAR_ARRAY, so they can share it.
				sout.write(CHAR_ARRAY, 0, numberCharsToSend);	// send numberCharsToSend bytes of CHAR_ARRAY

				// Skips the wait once a stop was asked for, so the loop exits right away.
				if (runThread)
				{
					synchronized (this)
					{
						// Waits on this thread's own monitor; stopThread's notify() ends the wait
						// early, otherwise it times out after period ms.
						wait(period);	// wait before next run
					}
				}
			}
			catch (Exception e)
			{
				// The loop goes on after an error, so a failed write only ends this pass.
				System.err.println("Exception ERROR in "+name+" "+e.toString()+" at "+getDateTimeStringNow()+" on run# "+runCounter);
				e.printStackTrace();
			}
		}

		// Records the end time that printStats uses instead of the current time.
		threadStopTime = System.currentTimeMillis();
		System.out.println("Exiting "+name+" at "+getDateTimeStringNow()+" runThread="+runThread);

		isRunning = false;
		
	}



	/*****************************
	* Handles serial port events, including received data
	******************************/
	public void serialEvent(SerialPortEvent evt)
	{
		int avail;
		// Paired with the decrement at the end; every path through the method, including caught
		// exceptions, reaches it.
		serialEventCounter++;
		if (evt != null)
		{
			try
			{
				// Event types are matched against the integer codes as written; any code not
				// listed is printed by the default branch.
				switch (evt.getEventType())
				{
					// Handle event or ignore it

					case 1:											// Data available
						// Reads until available() reports none, at most rxBuffer.length bytes per
						// read, so one event can cover several reads.
						while ((avail=sin.available()) > 0)
						{
							int inCount = sin.read(rxBuffer, 0, Math.min(avail, rxBuffer.length));
							numberCharsReceived += inCount;
							totalCharsReceived += inCount;
							if (echoOutput)
								System.out.println("RX<"+name+": Received "+inCount+" chars "+numberCharsReceived+"/"+numberCharsSent);
						}
						break;
					case 2:											// SerialPort Output Buffer Empty event
						System.out.println(name+"-SerialPort output buffer empty event");
						break;
					case 4: 										// SerialPort CTS event
						System.out.println(name+"-SerialPort CTS event");
						break;
					case 8: 										// SerialPort DSR event
						System.out.println(name+"-SerialPort DSR event");
						break;
					case 16: 										// SerialPort Ring Indicator event
						System.out.println(name+"-SerialPort Ring Indicator event");
						break;
					// Buffered input is discarded so reception can resume; those bytes then show
					// up as DIFF in printStats.
					case 64: 										// SerialPort Overrun Error event
						// Dump data in buffer so we can continue
						if ((avail=sin.available()) > 0)
						{
							System.out.println(name+"-SerialPort Overrun Error event-clearing input of "+avail+" chars");
							byte buff[] = new byte[avail];
							sin.read(buff, 0, avail);
							buff = null;
						}
						overRunErrorCounter++;
						break;
					case 256: 										// SerialPort Framing Error event
						System.out.println(name+"-SerialPort Framing Error event");
						break;
					case 128: 										// SerialPort Parity Error event
						System.out.println(name+"-SerialPort Parity Error event");
						break;
					case 32: 										// Carrier Detect
						System.out.println(name+"-SerialPort Carrier Detect event");
						break;
					case 512: 										// Break Interrupt Detect
						System.out.println(name+"-Break Interrupt Detect event");
						break;
					default: 										// Other event
						System.out.println(name+"-SerialPort Event:"+evt.getEventType());
						break;
				}	// end switch
			}
			catch (IOException ioe)
			{
				System.out.println(name+": IOException in SerialEvent "+ioe.toString()+" "+serialEventCounter);
				// Only an IOException with this exact message is treated as an overrun; others are
				// just printed.
				if ("Serial port input buffer overflow".equals(ioe.getMessage()))
				{
					try
					{
						if ((avail=sin.available()) > 0)
						{
							System.out.println(name+"-SerialPort Overrun IOException-clearing input of "+avail+" chars");
							byte buff[] = new byte[avail];
							sin.read(buff, 0, avail);
							buff = null;
						}
					}
					catch (IOException e)
					{
					}
					overRunErrorCounter++;

				}
			}	// end catch
			catch (Exception e)
			{
				System.out.println(name+": Exception in SerialEvent "+e.toString()+" "+serialEventCounter);
			}
		}
		// Runs for null events too, keeping the counter balanced.
		serialEventCounter--;

	}	// end serialEvent()



	/*****************************
	* Get a status line for this thread
	******************************/
	public String getThreadStatus()
	{
		// Age is whole seconds since the last pass, from integer division of the millisecond gap
		// by 1000.
		return (new StringBuffer(name)).append(" run# ").append(runCounter).append(" last ran at ").append(getDateTimeString(lastTimeRan)).append(" ").append(((System.currentTimeMillis()-lastTimeRan)/1000L)).append(" seconds ago. isRunning=").append(isRunning).append(" isAlive=").append(this.isAlive()).toString();
		
	}	// end getThreadStatus()




	/***********************************
		stopThread
	************************************/
	public void stopThread()
	{
		// Cleared first, so a thread whose run() has not begun yet never enters its loop
		runThread = false;
		// Skipped when run() never started or already ended; the port is still released below.
		if (isRunning)
		{
			System.out.println("Stopping Thread "+name);
			// 300 polls of 100 ms, so at most about 30 seconds before giving up.
			int wait = 300;		// 30 secs.
			// Each pass notifies the monitor, waking the sender from wait(period) so it can see
			// runThread is false.
			while (isRunning && wait-- > 0)
			{
				// wake up the Thread
				synchronized (this)
				{
					notify();
				}
				// give the Thread a chance to stop itself
				waitHereMs(100);
			}
			// Now allow Thread time to exit
			waitHereMs(3000);
		}
		
		// Null when the constructor could not open the port, or after an earlier stopThread.
		if (sp != null)
		{
			System.out.println(name+" removing SerialPort Event Listeners");
			// Listeners are removed before the streams close, so no new serialEvent call can start
			// reading a closed stream.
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

			// Release SIO
			try
			{
	 			sin.close();
				sout.close();
				sp.close();
			}
			catch (IOException ioe)
			{
				System.out.println(ioe);
			}
			finally
			{
				// Runs whether or not a close threw, so the port is closed and cleared on both
				// paths; a later call skips this block.
				if (sp != null)
				{
					sp.close();		// forget it
					sp = null;
				}
			}			
		}	

		System.out.println("Stopped "+name+" at "+getDateTimeStringNow()+" after "+runCounter+" runs");
		
	}	// end stopThread()



	/*****************************************
	 *	main
	 *****************************************/
	public static void main(String[] argv)
	{

		// Only the first call to main starts the test; later calls act as a command channel.
		if (testRunning)
		{
			// If testRunning, see if we were called with a command
			if (argv.length == 1)
				performCommand((byte)argv[0].charAt(0));
		}
		else if (argv.length < 2)
		{
			System.err.println("Usage: SerialPortThreadTest #serialPorts period_in_milliseconds [-r baudrate -b buffer_size -a array_size -f [xon|rts] ]");
		}
		else
		{
			try
			{
				// Defaults used when no option overrides them.
				baudrate = 57600;
				buffersize = 1024;
				charArraySize = 600;
				numPorts = 1;
				testPeriod = 1000;
				echoOutput = true;
				
				flowControl = NO_FLOW;
				
				if (argv.length >= 1)
				{
					numPorts =  Integer.parseInt(argv[0]);
					// At most 16 threads and ports are created.
					if (numPorts > 16)
						numPorts = 16;
					numberThreads = numPorts;
					
					if (argv.length >= 2)
					{
						// A non-numeric second argument keeps the 1000 ms default; a -p option
						// read later replaces this value.
						int period = parseInt(argv[1]);
						if (period != NON_NUMERIC)
							testPeriod = period;
						// Process any command line options
						GetOpt opts = new GetOpt(argv, "a:b:ef:hmp:r:s:");
											
						int opt;
						// getopt returns -1 when no options are left; each option is handled once,
						// in the order given.
						while ((opt=opts.getopt()) != -1)
						{
							switch (opt)
							{
								case 'a':		// Array (message) size
									int a = parseInt(opts.optArgGet());
									if (a != NON_NUMERIC)
									{
										charArraySize = a;
										System.out.println("-option: array test size = "+charArraySize);
									}
									break;

								case 'b':		// buffer size
									int b = parseInt(opts.optArgGet());
									if (b != NON_NUMERIC)
									{
										buffersize = b;
										System.out.println("-option: buffer size = "+buffersize);
									}
									break;
									
								case 'e':		// don't echo
									// Only the initial value is set here; the E console command
									// can turn echo back on.
									echoOutput = false;
									System.out.println("-option: don't echo results");
									break;
									
								case 'f':		// flow control
									String flow = opts.optArgGet();
									// Only the first letter counts, so "rts", "R" and "cts" all
									// choose RTS/CTS.
									if (flow != null && flow.length() > 0)
									{
										switch (flow.charAt(0))
										{
											case 'n':		// none
											case 'N':
												flowControl = NO_FLOW;
												System.out.println("-option: flow control set to NONE");
												break;
												
											case 'r':		// rts/cts
											case 'R':
											case 'c':
											case 'C':
												flowControl = RTSCTS_FLOW;
												System.out.println("-option: flow control set to RTS/CTS");
												break;
												
											case 'x':		// xon/xoff
											case 'X':
												flowControl = XONXOFF_FLOW;
												System.out.println("-option: flow control set to Xon/Xoff");
												break;
												
											default:
												flowControl = NO_FLOW;
												System.out.println("Unknown flow control option of '"+flow+"'");
												break;
										}
									}
									else
										System.out.println("Illegal arguement for \"-f "+opts.optArgGet()+"\"");
									break;
									
								case 'h':		// help
									System.out.println("options:\n   -a arraysize\n   -b buffersize\n   -e don't echo results\n   -f [none|rts|xon]\n   -m don't use M2M I/O\n   -r baudrate");
									break;
									
								case 'm':		// don't use M2M I/O
									useM2MIO = false;
									System.out.println("-option: don't use M2M I/O");
									break;
									
								case 'p':		// period
									int p = parseInt(opts.optArgGet());
									if (p != NON_NUMERIC)
									{
										testPeriod = p;
										// A period of zero or less is replaced by 5 ms; the
										// positional period gets no such check.
										if (testPeriod <= 0)
											testPeriod = 5;			// in milliseconds
										System.out.println("-option: repeat period = "+testPeriod+" milliseconds");
									}
									break;
									
								case 'r':		// baudrate
									int r = parseInt(opts.optArgGet());
									if (r != NON_NUMERIC)
									{
										baudrate = r;
										System.out.println("-option: baudrate = "+baudrate);
									}
									break;
									
								default:
									// Non-positive codes are skipped; the code is masked to 7 bits
									// before printing.
									if (opt > 0)
										System.out.println("Unknown option '"+(char)(opt & 0x7f)+'\'');
									break;	
							}	// end switch
						}	// end while
					}	// end if
				}
						
				// Chooses the console command loop below.
				background = false;		// process keyboard commands


				System.out.println("Starting SerialPortThreadTest for "+numPorts+ " serial Ports, running every "+testPeriod+" ms. baudrate="+baudrate+" bufferSize="+buffersize+" maximum array size="+charArraySize);

				// used for memory statistics
				runTime = Runtime.getRuntime();

				// Filled before any thread is made, since sends read this array and the
				// constructor sizes rxBuffer from charArraySize.
				CHAR_ARRAY = new byte[charArraySize];
				char ch = 'A';
				for (int i = 0; i< charArraySize; i++)
				{
					// Bytes run from 'A' upward; when ch reaches '~' it restarts at '!', so stored
					// bytes stay in '!'..'}' and '~' is never sent.
					CHAR_ARRAY[i] = (byte)ch++;		// filling up the array with printable ASCII characters
					if (ch >= '~')
						ch = '!';
				}

				random = new Random();
				
				// Set before the threads start, so a second call to main already goes to the
				// command branch.
				testRunning = true;
				startTime = System.currentTimeMillis();


				/******************************
				*	Now start all the threads 
				*******************************/
				testThreads = new SerialPortThreadTest[numberThreads];
				String name;
				
				// Thread c opens port "serial"+c, so thread 1 opens serial1 and no thread opens
				// serial0.
				for (int c = 1; c <= numPorts; c++)
				{
					name = (new StringBuffer("Thread")).append(c).append("_Serial").append(c).toString();
					// The thread is started even when its constructor failed; its run() then skips
					// its loop, since runThread stays false.
					testThreads[c-1] = new SerialPortThreadTest(name, "serial"+c, baudrate, flowControl, buffersize, testPeriod);

					// Now start the Thread
					testThreads[c-1].start();
				}
								

				// wait for Commands to do various things, call performCommand() to act them.
				if (!background)
				{
					// Ends once performCommand('Q') clears testRunning.
					while (testRunning)
					{
						byte cmdByte;
						try
						{
							System.out.print("Command (E,G,M,S,T,Q)? ");
							int read = System.in.read();
							// End of input is handled like a typed Q, so the test stops instead of
							// looping forever on -1.
							if (read == -1)		// the end of console input quits as Q does
								read = 'Q';
							// Only bytes from 'A' to 'z' are passed on; newlines and other bytes
							// are silently skipped.
							if ((cmdByte = (byte)read) >= 'A' && cmdByte <= 'z')
							{
								System.out.println();
								performCommand(cmdByte);
							}
						}
						catch (Exception e)
						{
							System.out.println("ERROR(main) "+e.getMessage());
						}
					}

					System.out.println("Ending Thread test");
					testRunning = false;
				}
			}
			catch (Throwable t)
			{
				System.err.println("ERRORt "+t.toString());
				t.printStackTrace();
			}

		}	// end else

	}	// end main()


	
	/*****************************************
	 *	performCommand
	 *****************************************/
	static void performCommand(byte cmd)
	{
		// Upper- and lower-case letters select the same command; anything else does nothing.
		switch (cmd)
		{
			case 'E':
			case 'e':
				// Toggle echo output
				echoOutput = !echoOutput;
				System.out.println("Echo set to: "+echoOutput);
				break;
				
			case 'G':
			case 'g':
				// run garbage collector
				System.out.println("System operating since "+getDateTimeString(startTime));
				System.out.println("Memory Status Display before GC:");
				printMemory();
				System.gc();
				System.out.println("Memory Status Display after GC:");
				printMemory();
				break;
			
			case 'M':
			case 'm':
				// print memory stats
				System.out.println("System operating since "+getDateTimeString(startTime));
				System.out.println("Memory Status Display:");
				printMemory();
				break;
				
			case 'Q':
			case 'q':
				// quit
				System.out.println("System operating since "+getDateTimeString(startTime));
				System.out.println("Stopping "+numberThreads+" Threads");
				// Threads are stopped one by one, each taking up to about 33 seconds to wait out.
				for (int c = 0; c < testThreads.length; c++)
				{
					testThreads[c].stopThread();	// stop running threads
				}
				System.out.println("All threads stopped");
				
				// Clearing this ends the console loop in main after printStats below.
				testRunning = false;
				printStats();
				break;

			case 'S':
			case 's':
				// print stats
				printStats();
				break;
			
			case 'T':
			case 't':
				// print Thread list
				System.out.println("System operating since "+getDateTimeString(startTime));
				System.out.println(getThreadList());
				break;
				
			default:
				// unknown command
				break;
		}

		
	}	// end performCommand()


	/*****************************************
	* 	printStats
	*****************************************/
	public final static void printStats()
	{
		// print stats
		System.out.println("Serial Port Statistics:");
		for (int c =0; c < testThreads.length; c++)
		{
			long tx = testThreads[c].totalCharsSent;
			long rx = testThreads[c].totalCharsReceived;
			// Zero means the thread has not exited yet, so the interval runs up to now.
			long et = testThreads[c].threadStopTime;
			
			// if not stopped yet, stop clock now
			if (et == 0)
				et = System.currentTimeMillis();

			// Seconds as a double; for 60000 characters over 120 s, throughput is 500 cps.
			double secs = (et - testThreads[c].threadStartTime)/1000.0;
			
			double txCps = tx/secs;
			double rxCps = rx/secs;
			
			// A positive DIFF means bytes were sent but not counted as received, for example bytes
			// dropped on overrun.
			long diff = tx - rx;
			if (diff == 0L)
				System.out.println(testThreads[c].name+" Runs="+testThreads[c].runCounter+" #Chars = "+rx+" DIFF="+diff+" Overruns="+testThreads[c].overRunErrorCounter+" Thruput = "+rxCps+" cps");
			else
				System.out.println(testThreads[c].name+" Runs="+testThreads[c].runCounter+" #Chars (TX/RX)= "+tx+"/"+rx+" DIFF="+diff+" Overruns="+testThreads[c].overRunErrorCounter+" Thruput(TX/RX)= "+txCps+"/"+rxCps+" cps");
		}
		
	}	// end printStats()


	/*****************************************
	* 	printMemory
	*****************************************/
	public final static void printMemory()
	{
		// print memory stats
		System.out.print("Heap free: "+runTime.freeMemory()+"/"+runTime.totalMemory());
		// Free and total figures come straight from the Ish calls and are printed as returned.
		System.out.print("  SNAP RAM free: "+Ish.getFreeRAM()+"/"+Ish.getRAMSize());
		System.out.println("  Flash free: "+Ish.getFreeFlash()+"/"+Ish.getFlashSize());
		
	}	// end printMemory()



	/******************************************
	 *	getDateTimeString
	 * Generate a String representation of the date/time
	 * Return format "mm/dd/yyyy hh:mm:ssAM[PM]"
	 *****************************************/
	public static final String getDateTimeString(long tod)
	{
		Calendar cal;
		cal = Calendar.getInstance();
		cal.setTime(new Date(tod));
		StringBuffer buf = new StringBuffer(32);
		// Calendar.MONTH counts from 0, so 1 is added; month, day and hour are not zero-padded.
		buf.append(cal.get(Calendar.MONTH)+1).append('/');
		buf.append(cal.get(Calendar.DATE)).append('/');
		buf.append(cal.get(Calendar.YEAR));
		buf.append(' ');
		// HOUR gives 0 to 11, and 0 is printed as 12; for 14:05:09 on 3 January the result is
		// "1/3/<year> 2:05:09PM".
		int c = cal.get(Calendar.HOUR);
		if (c == 0)
			c = 12;
		buf.append(c).append(':');
		c = cal.get(Calendar.MINUTE);
		if (c < 10)
			buf.append('0');
		buf.append(c).append(':');
		c = cal.get(Calendar.SECOND);
		if (c < 10)
			buf.append('0');
		buf.append(c);
		// AM_PM is 0 for AM and 1 for PM.
		buf.append((cal.get(Calendar.AM_PM) > 0)? "PM" : "AM");
		return buf.toString();
		
	}	// end getDateTimeString()


	/*****************************
	* Get local system date & time
	*
	* Return format "mm/dd/yyyy hh:mm:ssAM[PM]"
	******************************/
	public final static String getDateTimeStringNow()
	{
		return getDateTimeString(System.currentTimeMillis());
		
	}	// end getDateTimeStringNow()




	/*****************************
	* Wait here for ms milliseconds
	******************************/
	public final static void waitHereMs(int ms)
	{
		try
		{
			// An interrupt just ends the sleep early and is ignored.
			Thread.sleep(ms);	// in milliseconds
		}
		catch (InterruptedException ie)
		{
		}

	}	// end waitHereMs()



	/*****************************
	* getThreadList - display the system's active Thread list (useful for
	* seeing who is active and their priorities).
	******************************/
	public static String getThreadList()
	{
		StringBuffer buff = new StringBuffer(1024);
		
		Thread t;
		// The count from Thread.activeCount() can differ from the number of rows listed below.
		buff.append("Running ").append(Thread.activeCount()).append(" Threads/Processes:\n");			
		int pid;
		// Each pid is mapped to its Thread; pids with no Thread are skipped.
		int[] procs = Ish.getProcesses();
		for (int i = 0; i < procs.length; i++)
		{
			pid = procs[i];
			t = Ish.getThreadFromPid(pid);
			
			if (t != null)
			{
				// Pads the pid to three characters, so pid 7 becomes "  7".
				if (pid < 100)
					buff.append(' ');
				if (pid < 10)
					buff.append(' ');	// pad up to 4 bytes
				buff.append(pid).append(' ');
				String name = t.getName();
				buff.append(name);
				int length = name.length();
				// Thread names are space-filled to 32 characters; longer names are not cut.
				while (length++ < 32)
					buff.append(' ');	// fill to 32
				
				buff.append(' ');
				int prio = t.getPriority();
				// Priorities other than the three standard ones print as "Pr=", padded to two
				// digits.
				switch (prio)
				{
					case Thread.MIN_PRIORITY:
						buff.append("MIN ");
						break;
						
					case Thread.NORM_PRIORITY:
						buff.append("NORM");
						break;
						
					case Thread.MAX_PRIORITY:
						buff.append("MAX ");
						break;
						
					default:
						buff.append("Pr=");
						if (prio < 10)
							buff.append(' ');
						buff.append(String.valueOf(prio));
						break;
				}
				
				if (t.isAlive())
					buff.append(" Alive");
				else
					buff.append(" Dead");
				
				// The cast fails for threads that are not test threads, and the empty catch then
				// leaves their row without a status.
				try
				{
					// display any specific Thread info beyond the norm
					buff.append(' ').append(((SerialPortThreadTest)t).getThreadStatus());
				}
				catch (Exception e)
				{
				}
				
				buff.append('\n');
				
			}
		}
		t = null;
		procs = null;
		return buff.toString();
					
	}	// end getThreadList()



	/*************************************************************
	* Parse an integer value from the given string
	***************************************************************/
	public final static int parseInt(String s)
	{
		// Starts as the error marker, so null or blank input returns NON_NUMERIC.
		int val = NON_NUMERIC;
		if (s != null)
		{
			// Surrounding spaces are removed, so " 42 " parses as 42.
			s = s.trim();
			try
			{
				if (s.length() > 0)
					val = Integer.parseInt(s);
			}
			catch (NumberFormatException nfe)
			{
				val = NON_NUMERIC;		// error marker
			}
		}
		return val;

	}	// end parseInt()



} // end class SerialPortThreadTest
