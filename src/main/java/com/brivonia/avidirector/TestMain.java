package com.brivonia.avidirector;

import java.io.InputStream;
import java.io.PrintStream;

/**
	A generic main class to simplify testing of classes.
*/
public final class TestMain
{
	/** CVS Revision information. */
	public static final String REVISION = 
		"$Revision: 1 $";

	/** Standard input */
	public static InputStream in;

	/** Standard output */
	public static PrintStream out;

	/** When set to none-zero, this is command to execute */
	public static int doCommand;

	/** Set to 'false' to tell app to exit */
	public static boolean notDone;

	/** Set to true if interactive mode */
	public static boolean interactiveMode;

	/** Special command when found make last command repeat */
	public final static String REPEAT_COMMAND = "\033[A";

	/** Last command entered */
	private static String lastLine = "";

/**
	Main entry point for TestMain.
	<pre>
	Options:
	-d Debug mode
	-l Logging enabled
	-x Extra debugging
	-Z:cmd Execute command
    </pre>
	@param testMainListener Listener called for events of TestMain.
	@param args Array of parameters passed to the application via the command line.
	@param options Application specific options when command line options parsed
*/
public static void main(
			TestMainListener testMainListener, 
			String args[], 
			String options)
	{
		in = System.in;
		out = System.out;

		notDone = true;
		interactiveMode = true;
		doCommand = 0;

	   	try
	 	{
			/* Parse command input parameters */

			if (args.length >= 0)
			{
				// Application options go first. For d, x and l an application option takes
				// precedence over the built-in one.
				String opt_list  = "dlxDLXZ:";
				if (AvidUtil.isSet(options))
					opt_list = options + opt_list;

				GetOpt opt = new GetOpt(args, opt_list);
				int getopt;

				// A listener can call exit() from onOption to stop parsing. The finally block
				// still calls onExit().
				while (notDone && ((getopt = opt.getopt()) != -1))
				{				
					switch (getopt)
					{
						// If the application does not claim d, x or l, the case falls through to
						// the upper-case built-in.
						case 'd':
							if (options != null && options.indexOf('d') >= 0)
							{
								testMainListener.onOption(getopt, opt.optArgGet());
								break;
							}
							// Not an application option, handle as 'D'
						case 'D':
							System.out.println("-option D:Enable debug");
							Logger.setDebug(true);
							break;

						case 'x':
							if (options != null && options.indexOf('x') >= 0)
							{
								testMainListener.onOption(getopt, opt.optArgGet());
								break;
							}
							// Not an application option, handle as 'X'
						case 'X':
							System.out.println("-option X:Enable eXtra debug");
							Logger.setDebugLevel(2);
							break;

						case 'l':
							if (options != null && options.indexOf('l') >= 0)
							{
								testMainListener.onOption(getopt, opt.optArgGet());
								break;
							}
							// Not an application option, handle as 'L'
						case 'L':
							System.out.println("-option L:Enable Logfile");
							Logger.setLogging(true);

							// Set default logfile name to TestLog
							Logger.setLogFileName ("TestLog");

							// Open/Create logfile with default name
							Logger.openLogFile(true, true);
							break;

						case 'Z':
							// A result of Integer.MAX_VALUE counts as a bad number, and doCommand
							// stays 0.
							int val = AvidUtil.parseInt(opt.optArgGet());
							if (val != Integer.MAX_VALUE)
							{
								doCommand = val;
								System.out.println ("-option Z:Executing command: " +
											doCommand);
							}
							break;

						default:
							testMainListener.onOption(getopt, opt.optArgGet());
							break;
					}
				}
			}

			if (!notDone)
				return;

			/* Redirect Logger messages */
			Logger.setPrintStream(out);

			String commandPrompt;

			// Call user init handler here, if false then exit
			if (testMainListener.onInitialization())
			{
				// Initialization succeeded, run the command loop

				int commandInt;
				String input = "";
				String commands = "";
				String prevInput = "";
				String args2run[] = null;
				commands = "L. List Logger messages\n" +
						   "D. Debug\n" +
						   "X. Extra Debug\n" +
						   "T. List threads\n" +
						   "Q. Quit";

				// A preset doCommand runs once and then ends the loop, because notDone is cleared
				// below.
				while (notDone == true)
				{
					commandInt = 0;

					if (doCommand != 0)
					{
						commandInt = doCommand;
					}

					if (commandInt == 0)
					{
						if (interactiveMode)
						{
							// Make nice prompt in user info.
							commandPrompt = testMainListener.getCommandPrompt();
						 	out.println(commandPrompt);
						  	out.println(commands);

							// Null input prompts again. Input equal to REPEAT_COMMAND, the ANSI
							// cursor-up sequence, reruns the previous line and is never stored as
							// the previous line.
							input = AvidUtil.readLine(in);
							if (                  // No input, prompt again
							    input == null) 
								continue;
							else if (input.equals(REPEAT_COMMAND))
								input = prevInput;
							else
								prevInput = input;

							out.println();

							args2run = AvidUtil.parseString(input, ' ');

							if (
							       args2run.length >= 1 
								&& args2run[0] != null && args2run[0].length() > 0
								)
							{
								// A numeric first word goes to onCommand. Letter commands are
								// handled here and reset commandInt to 0. Any other letter leaves
								// Integer.MAX_VALUE, which is passed to onCommand.
								commandInt = AvidUtil.parseInt(args2run[0]);
								if (commandInt == Integer.MAX_VALUE)
								{
									char cmd = args2run[0].charAt(0);

									switch (cmd)
									{
										case 'q':
										case 'Q':
											commandInt = 0;
											notDone = false; 
											out.println("Quitting");
											break;

										case 'l':
										case 'L':
											commandInt = 0;
											out.println("Logger last entries:");
											out.println(
												Logger.getLastLogMessages());
											break;

										case 't':
										case 'T':
											commandInt = 0;
											out.println(
												AvidUtil.getThreadList());
											break;

										case 'd':
										case 'D':
											commandInt = 0;
											boolean debug = Logger.isDebug();
											Logger.setDebug (!debug);
											out.println("Set Debug = " +
												(!debug));
											break;

										case 'x':
										case 'X':
											commandInt = 0;
											// X toggles between level 2 and level 1, and turning
											// it on also enables debug.
											if (Logger.isDebugLevel2())
											{
												Logger.setDebugLevel(1);
												out.println("Set Extra Debug OFF");
											}
											else
											{
												Logger.setDebug(true);
												Logger.setDebugLevel(2);
												out.println("Set Extra Debug ON");
											}
											break;
									}
								}
							}
						} 
					}
					else
					{
						notDone = false;
					}

					if (commandInt != 0)
					{
						try
						{
							// An exception from the command is printed and the loop carries on.
							testMainListener.onCommand(commandInt, args2run);
						}
						catch (Exception e)
						{
							out.println(e);
							e.printStackTrace();
						}
					}

					if (!interactiveMode)
					{
						AvidUtil.waitHere(3);
					}
				}
	 		}
			else if (notDone)
				out.println("Initialization failed and exiting");

	 	}
	 	catch (Exception e)
	 	{
			out.println(e.toString());
			e.printStackTrace();
	 	}
		finally
		{
			// Runs on normal end, early return and exception alike.
			testMainListener.onExit();

			if (Logger.isLoggingEnabled()) Logger.closeLogFile();
		}
	}

	/**
		Read line from the command input stream specified.
		@return String line which was read
	*/
	public static String readLine()
	{
		String in_line = AvidUtil.readLine(in);

		// lastLine is shared by all callers of readLine().
		if (in_line.equals(REPEAT_COMMAND))
		{
			out.println();  // Step to begining of line
			in_line = lastLine;
			out.println(in_line);
		}
		else
		{
			lastLine = in_line;
			out.println();  // Step to begining of line
		}

		return in_line;
	}

	/**
		Get the input stream
		@return InputStream TestMain input stream
	*/
	public static InputStream getIn()
	{
		return in;
	}
	/**
		Get the output stream
		@return PrintStream TestMain output stream.
	*/
	public static PrintStream getOut()
	{
		return out;
	}
	/**
		Set TestMain to execute command specified.
		@param newValue Command to execute
	*/
	public static void setDoCommand(int newValue)
	{
		doCommand = newValue;
	}
	/** Exit the application via onExit()  */
	public static void exit()
	{
		notDone = false;
	}
	/**
		Set if interactive mode.
		@param b - true if interactive mode
	*/
	public static void setInteractiveMode(boolean b)
	{
		interactiveMode = b;
	}
}
