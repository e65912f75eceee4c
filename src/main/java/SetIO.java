import com.brivonia.avidirector.InvalidHardwareOperationException;

/**
 * This class is intended to test the
 * firmware revision of your M2M_IO modules.
**/
public class SetIO
{
	// Version Info
	static final String REVISION = "$Revision: 1 $";
	static final String DATE = "$JustDate: 12/05/06 $";
	
	// Entry point
	public static void main(String[] args)
	{
		try 
    	{
			//Test the H/W API functionality
			TestHWAPI.showVersionInfo();
			// Memory info is shown only if the version info call did not throw.
			TestHWAPI.showMemoryInfo();
    	} 
    	catch (InvalidHardwareOperationException ex) 
    	{
    		// Handled ahead of the general Exception, printing just the message without a stack
    		// trace.
    		System.err.println("InvalidHardwareOperationException in SetIO: " + ex.getMessage());
    	}
    	catch (Exception ex) 
    	{
    		System.err.println("Exception in SetIO");
			ex.printStackTrace();
		}
    }
}
