import com.brivonia.avidirector.Hardware_API;

/**
 * This Java class is the main testbed interface for the 
 * Hardware_API functionality.
 * @version $Revision: 2 $ $JustDate:  4/29/07 $

 */

public class HardwareAPIDebug
{
	// this revision is the version of the class and the last changed date
	static final String REVISION = "$Revision: 2 $";
	static final String DATE = "$JustDate:  4/29/07 $";
       
	//------------------------
	// HardwareAPIDebug Body
	//------------------------
	
	/**
	 * Main method for HardwareAPIDebug.
	 * Parses user args and sets the Hardware_API debug value.
	 * @param args : the command-line args; the first character selects the debug value.
	 */
	public static void main(String args[])
	{
		try {
		    // Debugging stays on with no argument, or when the first character is anything other
		    // than 0, F or f.
		    boolean setDebug = true;
		    // An empty or blank argument makes charAt(0) throw; the catch below reports it and
		    // setDebug is never called. Subtracting 32 turns 'f' (0x66) into 'F' (0x46).
		    if(args.length >= 1) {
		        // first letter is debug value. If the first character of the argument
		        // is zero or F (false/off) disable debugging.
		        int first = args[0].trim().charAt(0);
		        // convert to upper case
		        if(first >= 'a') first -= 32;
		        // 0=0x30 F=0x46 === { 0 and F }
		        if((first == 0x30) || (first == 0x46)) setDebug = false; 
		    }
		    // The flag is passed as 1 or 0.
		    Hardware_API.setDebug(setDebug ? 1 : 0);
		    if(setDebug == false) {
		        System.out.println("Java_Psoc_API_setDebug value=0");
		    }
		} catch(Exception e) {
		    System.err.println("Exception in HardwareAPIDebug");
		    e.printStackTrace();
		}
	}

} //end HardwareAPIDebug
