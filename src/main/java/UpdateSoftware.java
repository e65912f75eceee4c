import com.brivonia.avidirector.AvidUtil;

import se.imsys.system.Ish;
import se.imsys.system.SNAP;

/**
 * Downloads a .SNP update file from a TFTP server through SNAP.updateTFTP
 * and optionally reboots the system afterwards.
 */
public class UpdateSoftware {

	static final String REVISION = 
		"$Revision: 3 $";
        static final String DATE = "$JustDate:  5/17/07 $";
        public static final String VERSION = "Ver. 1.7.6.0:" +
						AvidUtil.getVersion(REVISION)+ " " +
						AvidUtil.getKeyWordString(DATE);
        
	/**
	 * @param args HOST and FILE, or "-v" to print the version
	 */
	public static void main(String[] args) {
		String host = null;
		String file = null;
		if (args.length != 2) {
			if (args.length == 1 && args[0].equalsIgnoreCase("-v")) {
					System.err.println("UpdateSoftware " + VERSION);
			}
			else
			System.err.println("Usage: UpdateSoftware HOST FILE where HOST " +
								"is the host TFTP Server address and FILE is " +
								"the .SNP file to download and update");
		}
		else {
			host = args[0];
			file = args[1];
			if (host != null && host.length() > 2) {
				if (file != null && file.length() > 2) {
					host = host.trim();
					file = file.trim();
					if (file.toUpperCase().endsWith(".SNP")) {
			        	int status = -1;
			        	try {
			        		System.out.println("Attempting to download "+file+
			        						" from server "+host);
			        		status = downloadUpdate(host, file);
			        		if (status == 0) {
			        			System.out.println("UpdateSoftware: File " +
			        							"downloaded successfully. "+
			        							"Do you want to reboot (Y/N)? ");
			        			if (AvidUtil.parseBoolean(AvidUtil.readLine(System.in))) {
									System.out.println("Rebooting in 2 " +
													"seconds");
									Ish.reboot(2000);
			        			}
			        			else
			        				System.out.println("You may have to reboot "+
			        									"or restart the Java JVM"+
			        									" for the new files to "+
			        									"be recognized");
			        		}
			        		else
			        			System.err.println("UpdateSoftware: Status = " +
			        						status);
			        	} catch (UpdateException ue) {
			        		System.err.println("Exception performing " +
			        						"UpdateSoftware: " + ue.getMessage());
			        	} catch (Exception e) {
							System.err.println("Exception in UpdateSoftware");
							e.printStackTrace();
			        	}
					}
					else
						System.err.println("UpdateSoftware: FILE specified must"+
										" have a .SNP suffix - " + file);
				}
				else
					System.err.println("UpdateSoftware: Invalid .SNP FILE "+
									"specified - "+file);
			}
			else
				System.err.println("UpdateSoftware: Invalid HOST system "+
									"specified - "+host);
		}
	}
	
	/** TFTP update exception thrown to a client when an error occurs. */
	public static class UpdateException extends Exception {
		/**
		 * Construct an UpdateException with a custom message
		 * @param msg Contains detailed information relating to the exception.
		 */
		public UpdateException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Download and apply the update file from the TFTP server.
	 * 
	 * @param host
	 *            host address in DNS format or in canonical form.
	 * @param file
	 *            full filename to load.
	 * @exception UpdateException
	 *           thrown if any error occurs.
	 */
	public static int downloadUpdate(String host, String file)
					throws UpdateException {
		int tftpUpdateReturn = SNAP.updateTFTP(host, file);
		switch (tftpUpdateReturn) {
			case 0: // no error
				break;
			case -1: // timeout
				throw new UpdateException("Receive data timeout");
			case -2: // Server not found
				throw new UpdateException("Server not found");
			case -3: // File not found
				throw new UpdateException("File not found");
			case -4: // access violation
				throw new UpdateException("Access violation");
			case -5: // no memory
				throw new UpdateException("Not enough memory");
			case -6: // create dir failed
				throw new UpdateException("Failed to create directory");
			case -7: // create file failed
				throw new UpdateException("Failed to create file");
			case -8: // write file failed
				throw new UpdateException("Failed to write to file");
			case -9: // write microprogram
				throw new UpdateException("Failed to write microprogram");
			case -10: // write microprogram boot loader
				throw new UpdateException("Failed to write microprogram "
						+ "boot loader");
			case -11: // write boot loader
				throw new UpdateException("Failed to write boot loader program");
			case -12: // write fpga
				throw new UpdateException("Failed to write FPGA file");
			case 2: // error in SNAP file
				throw new UpdateException("Invalid or Error in .SNP file " + file);
			case -13: // invalid parameter
				throw new UpdateException("Invalid parameter");
			case -100: // internal error
				throw new UpdateException("Unknown error");
			default:
				throw new UpdateException("Unknown SNAP.updateTFTP return of " +
									tftpUpdateReturn);
		}//switch
		return tftpUpdateReturn;
	}//downloadUpdate

}//UpdateSoftware
