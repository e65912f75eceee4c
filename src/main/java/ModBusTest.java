/*
 * Reads one block of coils, discrete inputs, input registers or holding registers from a Modbus
 * device and prints it, repeating the read a chosen number of times. The three positional
 * arguments give the serial port or TCP host, the device address and a six-digit start address
 * whose leading digit picks the table. Options are parsed first. Then one connection is opened
 * over RTU serial or TCP, the start address is split into table and offset, and the read loop
 * runs. The connection variable is shared with the finally block, which closes it on every path
 * that reaches it.
 */
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.GetOpt;
import com.obdavan.fieldtalk.BusProtocolException;
import com.obdavan.fieldtalk.MbusMasterFunctions;
import com.obdavan.fieldtalk.MbusRtuMasterProtocol;
import com.obdavan.fieldtalk.MbusSerialMasterProtocol;
import com.obdavan.fieldtalk.MbusTcpMasterProtocol;

// Test ModBus communications

public class ModBusTest
{
	static final String REVISION = "$Revision: 3 $";
	static final String DATE = "$JustDate:  5/25/07 $";
	
	/**
	 * Built once when the class loads; it is printed in the usage text and by the -v option.
	 */
	static final String VERSION = "Ver. 1.7.6.0." + AvidUtil.getVersion(REVISION) + " " + AvidUtil.getKeyWordString(DATE);
	
	// Entry point
	public static void main(String[] args)
	{
		// Check command line
		if (args.length < 3)
		{
			// Fewer than three arguments prints usage and exits with status 1 before any
			// connection exists.
			System.out.println(
		        "ModBusTest: Usage - ModBusTest CommPort|TCPAddress ModBusDevice StartAddress [-b baudrate][-f][-h][-n numRegisters][-p None|Even|Odd parity][-r repeatCount][-x]\n" +
		        "	Version " + VERSION);
	    	System.exit(1);
		}
		
		// Declared outside the try so the finally block can close it; it stays null until a
		// protocol object is created, and null means there is nothing to close.
		MbusMasterFunctions modbusConnection = null;
		boolean debug=false;
		
		try
		{
			int numArgs = args.length;
		
			// Get the COM port, device address and starting address
			String commPort = args[0];
			// A non-numeric device or start address throws NumberFormatException, which the outer
			// Exception catch prints; no connection has been made at that point.
			int deviceAddress = Integer.parseInt(args[1]);
			int startAddress = Integer.parseInt(args[2]);
			
			// These defaults hold when no option overrides them: 9600 baud, 8 data bits, no
			// parity, 1 stop bit, one pass and 10 values. Data bits and stop bits have no option,
			// so they are always 8 and 1.
			int baudrate = 9600;
			int databits = MbusSerialMasterProtocol.DATABITS_8;
			int parity = MbusSerialMasterProtocol.PARITY_NONE;
			int stopbits = MbusSerialMasterProtocol.STOPBITS_1;
			int repeatCount = 1;
			int numToRead = 10;
			boolean floatValues = false;
			boolean evenReg = false;
			
			// Check for any options
			if (numArgs >= 4)
			{
		    	// Parse the command line and process the parameter
				GetOpt getOpt = new GetOpt(args, "b:efhn:p:r:vx?");
				
		    	int c;
		    	while ((c = getOpt.getopt()) != -1)
		    	{
		    		// Because each option has its own try, a bad value such as -b abc prints the
		    		// error and leaves the setting at its previous value, and parsing continues.
		    		try
		    		{
			    		switch (c)
			    		{
			    			case '?':
			    			// -h prints the help and goes on parsing; only '?' returns, and at
			    			// that point no connection has been created.
			    			case 'h':
			    				System.out.println("StartAddress is a 6 digit number where the first digit is a 0,1,3,4 or 8. ModBusDevice is a number from 1 to 247.\n" + 
			    						"	Valid options on the command line are:\n"+
			    						"	-b BAUDRATE Set to this baudrate\n"+
			    						"	-f Read as Floating point values\n"+
			    						"	-n NUMBER Number of Registers to read\n"+
			    						"	-p PARITY Set Parity to None|Even|Odd|Mark|Space\n"+
			    						"	-r COUNT Repeat reads this number times\n"+
			    						"	-x Enable Debug mode");
			    				// '?' ends the program after showing the help
			    				if (c == '?')
			    					return;
			    				break;
			    				
			    			case 'b':
		    					baudrate = Integer.parseInt(getOpt.optArgGet());
		    					System.out.println("-option: baudrate set to "+baudrate);
			    				break;
			    				
			    			// With -e, numToRead is rounded up to an even count after parsing,
			    			// e.g. -n 7 reads 8 values while 10 stays 10.
			    			case 'e':
		    					evenReg = true;
		    					System.out.println("-option: reading an even number of registers");
			    				break;
			    				
			    			case 'f':
			    				floatValues = true;
			    				System.out.println("-option: floating point values");
			    				break;
			    				
			    			case 'n':
			    				numToRead = Integer.parseInt(getOpt.optArgGet());
			    				System.out.println("-option: number of registers to read set to "+numToRead);
			    				break;
			    				
			    			case 'p':
			    			{
			    				String parityStg = getOpt.optArgGet();
		    					// An unrecognized parity is only reported. parity keeps its
		    					// previous value, which is None by default.
		    					String parityName = "";	
		    					if ( parityStg.equalsIgnoreCase("EVEN") )
		    					{
		    						parityName = "Even";
		    						parity = MbusSerialMasterProtocol.PARITY_EVEN;
		    					}
		    				    else if ( parityStg.equalsIgnoreCase("ODD") )
		    				    {
		    				    	parityName = "Odd";
		    				    	parity = MbusSerialMasterProtocol.PARITY_ODD;
		    				    }
		    				    else if ( parityStg.equalsIgnoreCase("NONE") )
		    				    {
		    				    	parityName = "None";
		    				    	parity = MbusSerialMasterProtocol.PARITY_NONE;
		    				    }
		    				    else if ( parityStg.equalsIgnoreCase("MARK") )
		    				    {
		    				    	parityName = "Mark";
		    				    	parity = MbusSerialMasterProtocol.PARITY_MARK;
		    				    }
		    				    else if ( parityStg.equalsIgnoreCase("SPACE") )
		    				    {
		    				    	parityName = "Space";
		    				    	parity = MbusSerialMasterProtocol.PARITY_SPACE;
		    				    }
		    				    else
		    				    	parityName = "Unknown - " + parityStg;
		    					System.out.println("-option: Parity " + parityName);
			    			}
			    				break;
			    				
			    			case 'r':
			    				repeatCount = Integer.parseInt(getOpt.optArgGet());
			    				System.out.println("-option:Repeat count set to "+repeatCount);
			    				break;
			    				
			    			case 'v':
			    				System.out.println("ModBusTest: Version " + VERSION);
			    				break;
			    				
			    			case 'x':
			    				debug = true;
			    				System.out.println("-option: Set debug ON");
			    				break;
			    				
			    			default:
			    				// Only positive codes are reported; the code is masked to its low
			    				// 7 bits before being shown as a character.
			    				if (c > 0)
			    					System.out.println("Unknown option '" + ((char) (c & 0x7F)) + '\'');
			    				break;
			    		}
		    		}
		    		catch (Exception e)
		    		{
		    			System.err.println("ModBusTest: Exception-" + e.toString() + " on option " + (char)c);
		    		}
		    	}
			}
			
			// If COM port, open it
			if (commPort.startsWith("serial") || commPort.startsWith("COM"))
			{
				// Names starting with serial or COM are tested before the dot check, so they
				// always go to the RTU branch.
				if (debug)
					System.out.println("ModBusTest: Opening Serial Port "+commPort+" at "+baudrate);
				
				// Create a connection. It is set before openProtocol, so that if opening throws, the
				// finally block still closes it.
				modbusConnection = new MbusRtuMasterProtocol();
				// One retry per request; the serial poll delay of 500 is larger than the 100 used
				// for TCP.
				modbusConnection.setRetryCnt(1);
				modbusConnection.setPollDelay(500);
				((MbusRtuMasterProtocol)modbusConnection).openProtocol(commPort, baudrate, databits, stopbits, parity);
			}
			// Is it a TCP connection?
			else if (commPort.indexOf(".") > 0)
			{
				int tcpPort = 0;
				
				// Split off an optional ":port" suffix
				int port = commPort.indexOf(":");
				if (port > 0)
				{
					String tempStg = "";
					try
					{
						tempStg = commPort.substring(port + 1);
						// If the suffix is not a number, only a message is printed; tcpPort stays
						// 0 and the host is still cut at the colon below.
						tcpPort = Integer.parseInt(tempStg);
					}
					catch (NumberFormatException e1)
					{
						System.out.println("ModBusTest: " + tempStg + " is not a valid port number");
					}
					commPort = commPort.substring(0, port);
				}
				if (debug)
					System.out.println("ModBusTest: Opening TCP Port "+commPort+":"+tcpPort);
				
				modbusConnection = new MbusTcpMasterProtocol();
				modbusConnection.setRetryCnt(1);
				modbusConnection.setPollDelay(100);
				// tcpPort 0 means no usable port was given, so setPort is not called. The port is
				// set before the connection opens.
				if (tcpPort != 0)
					((MbusTcpMasterProtocol)modbusConnection).setPort(tcpPort);
				((MbusTcpMasterProtocol)modbusConnection).openProtocol(commPort);
			}
			else
			{
				// The name is neither a serial name nor a dotted host, so usage is printed and the
				// program exits with status 1 before any read.
				System.out.println("Usage: ModBusTest CommPort|TCPAddress ModBusDevice StartAddress\n"+commPort+" is not a valid CommPort or TCPAddress");
				System.exit(1);
			}

			// The leading digit of the six-digit start address selects the table, and the last
			// five digits are the offset sent to the device. For example, 400010 gives type 4
			// (holding registers) and offset 10, and 865535 gives type 8 and offset 65535. The
			// connection is already open when this is checked.
			int typeDevice = startAddress / 100000;
			int setToAddress = startAddress % 100000;
			
			// The switch below sets at most one of these flags, and the read loop tests them in
			// this order.
			boolean readCoils = false;
			boolean readDiscrInp = false;
			boolean readInpRegisters = false;
			boolean readSregs = false;
			boolean readDregs = false;
			
			if (evenReg)
				numToRead += (numToRead % 2);
			
			switch (typeDevice)
			{
				case 0:
					readCoils = true;
					System.out.println("Reading "+numToRead+" Discrete Outputs (Coils)");
					break;
				case 1:
					readDiscrInp = true;
					System.out.println("Reading "+numToRead+" Discrete Inputs");
					break;
				case 3:
					readInpRegisters = true;
					System.out.println("Reading "+numToRead+" Input Registers");
					break;
				case 4:
					readSregs = true;
					System.out.println("Reading "+numToRead+" Output Registers (Holding Registers)");
					break;
				// Type 8 reads holding registers into a float array with -f or an int array
				// without it; the element type of the array selects which readMultipleRegisters
				// overload runs.
				case 8:
					readDregs = true;
					if (floatValues)
						System.out.println("Reading "+numToRead+" Output Registers (Holding Registers) as a 32 bit float value (double registers)");
					else
						System.out.println("Reading "+numToRead+" Output Registers (Holding Registers) as a 32 bit intvalue (double registers)");
					break;
				// Any other leading digit, such as 2 or 5, ends the program with status 1.
				default:
					System.out.println("Address " + startAddress+" is not a recognized type. Must be between 000000 to 865535");
					System.exit(1);
			}

    		// Repeat the read the requested number of times
    		for (int loop = 0; loop < repeatCount; loop++ )
    		{
				// A BusProtocolException during one pass is printed and the loop moves on to the
				// next pass; any other exception leaves the loop for the outer catches.
				try
				{	
					if (debug)
						System.out.println("ModBusTest: Reading data from device "+deviceAddress+" starting addr="+startAddress);
					
					if (readCoils)
					{
						// A fresh array is made each pass; no count is passed to the read, so the
						// array length of numToRead sets how many values are requested.
						boolean[] data = new boolean[numToRead];
						modbusConnection.readCoils(deviceAddress, setToAddress, data);
						
						// Output
						System.out.print("Coil Data =");
						for (int index=0; index < data.length; index++)
							System.out.print(" "+data[index]);
						System.out.println();
					}
					else if (readDiscrInp)
					{
						boolean[] data = new boolean[numToRead];
						modbusConnection.readInputDiscretes(deviceAddress, setToAddress, data);
						
						// Output
						System.out.print("Discrete Data =");
						for (int index=0; index < data.length; index++)
							System.out.print(" "+data[index]);
						System.out.println();
					}
					else if (readInpRegisters)
					{
						short[] data = new short[numToRead];
						modbusConnection.readInputRegisters(deviceAddress, setToAddress, data);
						
						// Output
						System.out.print("Input Data =");
						for (int index=0; index < data.length; index++)
							System.out.print(" "+data[index]);
						System.out.println();
					}
					else if (readSregs)
					{
						short[] sData = new short[numToRead];
			    		modbusConnection.readMultipleRegisters(deviceAddress, setToAddress, sData);
			    		
			    		// Output
			    		System.out.print("Short Data =");
						for (int index=0; index < sData.length; index++)
							System.out.print(" "+sData[index]);
						System.out.println();
					}
					else if (readDregs)
					{
						if (floatValues)
						{
							float[] dData = new float[numToRead];
				    		modbusConnection.readMultipleRegisters(deviceAddress, setToAddress, dData);
				    		
				    		// Output
				    		System.out.print("Float32 Data =");
							for (int index=0; index < dData.length; index++)
								System.out.print(" "+dData[index]);
							System.out.println();
						}
						else
						{
				    		int [] dData = new int[numToRead];
				    		modbusConnection.readMultipleRegisters(deviceAddress, setToAddress, dData);
				
				    		// Output
							System.out.print("Int32 Data =");
							for (int index=0; index < dData.length; index++)
								System.out.print(" "+dData[index]);
							System.out.println();
						}
					}
				}
				catch (BusProtocolException e)
				{
					System.out.println("ModBusTest: Short16 BusProtocolException: " + e.toString());
				}
    		}
		}
		catch (BusProtocolException e)
		{
			// Catches failures from opening the protocol or from outside the read loop, such as a
			// bad positional number; Error is caught too, so it is printed instead of propagating.
			System.out.println("ModBusTest: BusProtocolException: " + e.toString());
		}
		catch (Exception e)
		{
			System.out.println("ModBusTest: Exception: " + e.toString());
		}
		catch (Error e)
		{
			System.out.println("ModBusTest: Error: " + e.toString());
		}
		finally
		{
			// A failure while closing is only printed.
			try
			{
				// close the connection
				if (modbusConnection != null)
					modbusConnection.closeProtocol();
			}
			catch (Exception e)
			{
				System.out.println("ModBusTest: Exception at exit: " + e.toString());
			}
		}
	}
}
