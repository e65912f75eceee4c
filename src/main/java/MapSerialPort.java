import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Hardware_API;
import com.brivonia.avidirector.InvalidHardwareOperationException;
import com.brivonia.avidirector.M2M_IO;

/**
 * This Java class is the main interface for the Hardware_API functionality.
 * Can be used to remap radio port on modem board to any serial port HW location.
 * @version $Revision: 10 $ $JustDate:  5/17/07 $

 */

public class MapSerialPort
{
	// this revision is the version of the class and the last changed date
	static final String REVISION = "$Revision: 10 $";
	static final String DATE = "$JustDate:  5/17/07 $";

	/** class version from AvidIrector revision */
	public static final String VERSION = "Ver. 1.7.6.0:" +
        AvidUtil.getVersion(REVISION) + AvidUtil.getVersion("$Revision: 19 $") +
        " " + AvidUtil.getKeyWordString(DATE);        
       
	//------------------------
	// MapSerialPort Body
	//------------------------
	
	/**
	 * Main method for MapSerialPort.
	 * Parses user args and maps the serial port.
	 * @param args : the command-line args; the serial port, the device and options.
	 */
	public static void main(String args[])
	{
		try {
		    int nArgs = args.length;
		    // With no arguments the usage text is printed and nothing is changed.
		    if(nArgs < 1) {
		        System.err.println("Usage: MapSerialPort serialN Port [-hw|-no|]" +
		        "[-o]" +
		        " where N is 0..4, Port is one of CONSOLE, RJ12/TTL2021, RS232, RADIO, " +
		        "EXTA, RADIO2, RADIO3, RS232_2, EXTB, TTL910, TTL1112, TTL1314, TTL1617 or DISCONNECT" +
		        "\n\t-hw is optional to enable hardware handshaking" +
				"\n\t-no disables hardware handshaking lines" +
		        "\n\t-o turns power on the Radio Board"
		        );		        
		    } else {
		        // With one argument, "-v" prints VERSION. Anything else is read as a port name,
		        // and its current mapping is shown without changing it.
		        if(nArgs == 1) {
		            if(args[0].equalsIgnoreCase("-v")) {
		                System.out.println("MapSerialPort " + VERSION);
		            } else {
				        // return current mapping
				        System.out.println(args[0] + " mapped to device " + 
				                Hardware_API.getSerialPortHardwareStr(args[0]));
		            }
		        } else if(Hardware_API.mapSerialPortHardware(args[0], args[1])) {
		            System.out.println(args[0] + " mapped to device " + 
		                    args[1].toUpperCase());
				    // Handshaking defaults to on. Options are handled left to right, so the last
				    // -hw or -no decides the final enable step below.
				    boolean enableHwHandshake = true;
				    if(nArgs >= 3) {
				        // process rest of args
				        for(int i=2; i<nArgs; i++) {
				            if(args[i].equalsIgnoreCase("-hw")) {
				                enableHwHandshake = true;
				            } else if(args[i].equalsIgnoreCase("-no")) {
							    enableHwHandshake = false;
					            // Each -no disables the lines right away, even if a later -hw
					            // turns them back on.
					            if(Hardware_API.setSerialPortHardwareRtsCtsDtr(args[0], args[1], enableHwHandshake)) {
							        System.out.println("RTS/CTS/DTR disabled for " + args[0] + 
							                " on " + args[1].toUpperCase());
							    }
				            } else {
				                // Both -on and -o power the radio. Unrecognised options are
				                // ignored without a message.
				                if(args[i].equalsIgnoreCase("-on") || args[i].equalsIgnoreCase("-o")) {
				                    if(M2M_IO.setRadioPwrOn(true)) {
				                        System.out.println("Radio Power ON");
				                    } else {
				                        System.out.println("ERROR turning Radio Power ON");
				                    }
					            }
				            }
				        }
				    }
		            // enable RTS/CTS pins
				    if(enableHwHandshake == true) {
			            // This runs after all options, so a trailing -hw re-enables lines that an
			            // earlier -no disabled.
			            if(Hardware_API.setSerialPortHardwareRtsCtsDtr(args[0], args[1], enableHwHandshake)) {
			                System.out.println("RTS/CTS/DTR enabled for " + args[0] + 
			                        " on " + args[1].toUpperCase());
			            }
			        }
		        } else {
		            // When mapping fails, the handshake and radio power options are not applied.
		            System.err.println("ERROR mapping " + args[0] + " to device " + 
		                    args[1].toUpperCase());
		        }
		    }
		} catch(InvalidHardwareOperationException e) {
		    // This exception prints only its message, with no stack trace.
		    System.err.println("InvalidHardwareOperationException in MapSerialPort: " + e.getMessage());
		} catch(Exception e) {
		    System.err.println("Exception in MapSerialPort remapping serial ports");
		    e.printStackTrace();
		}
	}

} //end MapSerialPort
