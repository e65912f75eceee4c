package com.brivonia.avidirector;

/** Interface to implement call backs important to the TestMain class.
*/
public interface TestMainListener {
	/** CVS Revision information. */
	public static final String REVISION = 
		"$Revision: 1 $";
/** Called by TestMain for each option provided on the command line.
	@param option Option character with its parameter, if any.
	@param value Option parameter if any
*/
	public void onOption(int option, String value);

	/** TestMain calls this at the begining of initialization after options.
	@return boolean true if initialization OK to proceed
*/
	public boolean onInitialization();

	/** TestMain calls this to obtain a string with the command prompt
	@return String containing the prompt
	*/
	public String getCommandPrompt();

	/** TestMain calls this to execute a command
	
	@param  command Command executed by TestMain
	@param  arguements Other arguements not parsed out as commands 
	@exception Exception if Command Failed
	*/
	public void onCommand(int command, String arguements[])
		throws Exception;

	/** TestMain calls upon exit of the application as the last 
	call before application exit processing in the finally block.
	*/
	public void onExit();
}
