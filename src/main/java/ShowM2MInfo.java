import com.brivonia.avidirector.InvalidHardwareOperationException;

/**
 * This class is intended to test the
 * firmware revision of your M2M device.
**/
public class ShowM2MInfo
{
	// Version Info
	static final String REVISION = "$Revision: 2 $";
	static final String DATE = "$JustDate:  2/22/07 $";
	
	// Main entry point
	public static void main(String[] args)
	{
		try 
    	{
			//Test the H/W API functionality
			TestHWAPI.showVersionInfo();
			// Skipped if showVersionInfo throws, since both calls share one try block.
			TestHWAPI.showMemoryInfo();
    	} 
    	catch (InvalidHardwareOperationException ex) 
    	{
    		// Caught ahead of the general handler, so only the message is printed, not a stack
    		// trace.
    		System.err.println("InvalidHardwareOperationException in ShowM2MInfo: " + ex.getMessage());
    	}
    	catch (Exception ex) 
    	{
    		System.err.println("Exception in ShowM2MInfo");
			ex.printStackTrace();
		}
    }
}
