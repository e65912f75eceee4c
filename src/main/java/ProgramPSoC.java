import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.M2M_IO;

/**
 * This class programs the PSoC
 * of your AvidIRector device from a file.
**/
public class ProgramPSoC
{
	// Version Info
	static final String REVISION = "$Revision: 3 $";
	static final String DATE = "$JustDate:  5/17/07 $";
	
	/**
	 * Printed with the usage message when no file name is given.
	 */
	public static final String VERSION = "Ver. 1.7.6.0:" + AvidUtil.getVersion(REVISION) + " " + AvidUtil.getKeyWordString(DATE);

    /**
	 * @param args the command line arguments
	 */
	public static void main(String[] args)
	{
		try 
    	{
			// A file name is required
			if (args.length > 0)
			{
				// The constructor runs before the static programPSoC call. The instance is not
				// kept.
				new M2M_IO();
				// Only a positive status counts as success. Zero or negative is printed as the
				// error code.
				int stat = M2M_IO.programPSoC(args[0], true);
				
				// Check for a good status
				if (stat > 0)
					System.out.println("Programmed Successfully.");
				else
					System.err.println("Error programming PSoC. Error code = " + stat);
			}
			else
				System.err.println("Usage: ProgramPSoC filename\n" + VERSION);
		} 
    	catch (Exception ex) 
    	{
    		System.err.println("Exception in ProgramPSoC");
			ex.printStackTrace();
		}
    }
}
