import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.Vector;

import se.imsys.system.FileSystem;

public class ted 
{
	static final String REVISION = "$Revision: 10 $";
	static final String DATE = "$JustDate:  4/29/07 $";
	static final String VERSION = "Ver. " + REVISION + " " + DATE;
	
	/**
	 * When true, input lines end with CR alone and a newline is echoed after each read. The -lf
	 * option clears it. It is static, like isDebug and NUM_LIST_LINES, so the options affect every
	 * instance.
	 */
	private static boolean ISH = true;
	private static final boolean DEBUG = false;
	private static boolean isDebug = false;
	private static int NUM_LIST_LINES = 25;
	
	//{{COMPILE_VERSION_INFO
	public static final String PROGRAM_INFO = "ted Version 0.81 (AVIDirector-M2M)";
	public static final String COPYRIGHT = "Copyright (C) 1999,2000,2001 Acme Tools Ltd.";
	public static final String HELP_1 = "ted FILENAME [-d|-lf|-p NN]";
	public static final String HELP_2 = "Edits FILENAME using ted.";
	public static final String HELP_3 = "For more information, see 'http://www.acme.example/tini/ted'.";
	public static final char NL = '\n';
	public static final String USAGE = PROGRAM_INFO + " " + COPYRIGHT + NL + NL + HELP_1 + NL + HELP_2 + NL + HELP_3 + NL;
	//}} COMPILE_VERSION_INFO

	public static final String COMMANDHELP = 
	"Available commands are: (first letter is all that is required)\n" +
	"a)ppend <text to append on current line>\n" +
	"c)hange <old text> <new text> {g)obal} ^=start of line $=end of line\n" +
	"d)el line_range\n" +
	"f)ind pattern\n" +
	"g)o line\n" +
	"i)nsert {<text to insert at current line>}\n" +
	"l)ist line_range\n" +
	"o)pen filename\n" +
	"q)uit\n" +
	"r)ead filename\n" +
	"w)rite\n" +
	"NN will go to line NN, NN followed by a command will execute that command after going to that line.\n" +
	"Each command is followed by line_range which is either a single line or a range of lines (n,m).\n" +
	"    * = current line";
	
	public static final String PROMPT = "ted> ";

	public static final String APPEND = "append";
	public static final String CHANGE = "change";
	public static final String DELETE = "del";
	public static final String GO = "go";
	public static final String HELP = "help";
	public static final String INSERT = "insert";
	public static final String LIST = "list";
	public static final String FIND = "find";
	public static final String OPEN = "open";
	public static final String QUIT = "quit";
	public static final String READ = "read";
	public static final String STAR = "*";
	public static final String WRITE = "write";

	/**
	 * ANSI cursor-up sequence; readLine returns it as a complete three-byte line.
	 */
	public static final String UP_ARROW = "\033[A";
	
	InputStream in = null;
	PrintStream out = null;
	PrintStream err = null;
	boolean modified = false;
	boolean quit = false;
	String filename = null;
	boolean readOnly = false;
	/**
	 * 0-based index into lines, while users see 1-based numbers. -1 means there is no current
	 * line, and the next insertLine goes to index 0.
	 */
	int currentLine = -1;
	/**
	 * Holds one StringBuffer per line, without line terminators.
	 */
	Vector lines = new Vector(400);
	String lastCommand = "";	
	String findText = null;	
	String lastChangeCommand = null;

	
	/**
	* Called from java
	*/
	public static void main(String[] args)
	{
		// The constructor runs the whole editing session.
		new ted(System.in, System.out, System.err, args);
	}


	ted(InputStream in, PrintStream out, PrintStream err, String[] args)
	{
		final int length = args.length;
		// Prints usage and returns without a session when there are no arguments or the first
		// argument contains '?'.
		if ( length < 1 || ((args[0].indexOf("?")) != -1) )
		{
			err.println(USAGE);
			return;
		}

		out.println(PROGRAM_INFO);
		out.println(COPYRIGHT);
		this.in = in;
		this.out = out;
		this.err = err;

		filename = args[0];
		if (length > 1)
		{
			int i = 1;
			out.print("Options:");
			do
			{
				try
				{
					if ((args[i]).equalsIgnoreCase("-d"))
					{
						isDebug = true;
						out.print(" -d)ebug");
					}
					else if ((args[i]).equalsIgnoreCase("-lf"))
					{
						ISH = false;
						out.print(" -linefeed");
					}
					else if (args[i].equalsIgnoreCase("-p") && (i + 1 < length) )
					{
						i++;
						NUM_LIST_LINES = Integer.parseInt(args[i]);
						out.print(" -p)age=" + NUM_LIST_LINES);
					}
				}
				catch (Exception exc)
				{
					out.println("Error: " + exc.getMessage());
				}
				finally
				{
					i++;
				}
			}
			while (i < length);
		}
		out.println();
		try
		{
			modified = false;
			open();
			run();
		}
		catch (Exception exc)
		{
			err.println("ted: Got exception: " + exc.toString());
		}
	}
		
	

	/**
	* This opens a file. It is called by the constructor initially and by the open command.
	*/
	final void open() throws java.io.IOException
	{
		// Offers to save the old buffer before clearBuffer discards it.
		saveChanges();
		clearBuffer();

		File f = new File(filename);
			
		filename = f.getAbsolutePath();
		if (f.isDirectory())
		{
			throw new IOException("Can't edit directory!");
		}
		// Read file
		if (f.exists())
		{
			int flen = (int)f.length();
			out.println("Reading file '" + filename + "' " + flen + " bytes");
			readFile(f);
			modified = false;	// we just read the file, so it isn't modified
			readOnly = false;
			if (!f.canWrite())
			{
				out.println("Opening in read-only mode.");
				readOnly = true;
			}
			// If we got here, we've successfully read! An empty file keeps no current line.
			setCurrentLine(0);
		}
		else
		{
			// A new file starts modified so quitting still asks whether to create it.
			modified = true;
			readOnly = false;
			out.print("New file '");
			out.print(filename);
			out.println("'");
		}
	}

	final void readFile(File file) throws IOException
	{
		BufferedReader reader = null;
		// Lines are inserted after the current line, so the same code serves open and the read
		// command. The count printed is currentLine - begLines.
		final int begLines = currentLine;
		try
		{
			int bufferSize=(int)file.length();
			// The reader buffer is the file size, but never under 100 chars.
			if (bufferSize<100) bufferSize=100;
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), bufferSize);

			// Do not try to trim, since this code is also used by the read command.
			String line = reader.readLine();
			while (line!=null)
			{
				insertLine(line);
				line = reader.readLine ();
			}
			modified = true;

			out.print("Read ");
			out.print(currentLine - begLines);
			out.print(" line");
			if (lines.size() != 1)
			{
				out.print("s");
			}
			out.println();
			// Restores the current line to where reading began, so the read lines follow it.
			currentLine = begLines;
		}
		catch (IOException e)
		{
			// Remove the lines read so far
			while (currentLine>begLines)
			{
				lines.removeElementAt(currentLine--);
			}
			throw e;
		}
		finally
		{
			if (reader!=null)
			{
				reader.close();
				reader=null;
			}
		}
	}


	public void run()
	{
		quit = false;
		while (!quit)
		{
			// Any failure in a command is reported and the prompt loop continues.
			try
			{
				out.print(PROMPT);
				String command = readLine(in);
				if (ISH)
				{
					out.println();
				}
				parseCommand(command);
			}
			catch (Exception e)
			{
				if (isDebug)
				{
					out.println(e.toString() + " currentLine=" + currentLine + " lastCommand=" + lastCommand);
				}
				else
				{
					out.println("Invalid command");
				}
			}
		}	// While
	}

	/**
	* Parses a line from the user.
	* @throws IllegalArgumentException
	*/
	final void parseCommand(String text) throws IllegalArgumentException
	{
		
		final int beg = 1;
		int exp_beg = beg;

		// An empty line advances one line (clamped at the end) and shows it.
		if (text == null || text.length() == 0)
		{
			setCurrentLine(currentLine + 1);
			list(currentLine, currentLine);
			return;
		}

		// User wants previous command
		if (text.equals(UP_ARROW))
		{
			if (lastCommand.length() > 0)
			{
				out.println(lastCommand);
				text = lastCommand;
			}
		}
		else	// Remember this command
		{
			lastCommand = text;
		}
		
		// text is not empty.
		// Only need to check first few bytes.
		switch (text.charAt(0))
		{
			case '?':
				out.println(COMMANDHELP);
				out.print("\nFile=" + filename);
				if (readOnly)
				{
					out.print(" ReadOnly");
				}
				out.print(" " + lines.size());
				out.print(" line");
				if (lines.size() != 1)
				{
					out.print("s");
				}
				out.println(" " + STAR + "=" + (currentLine + 1));
				break;
			case '#':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				// "12" lists line 12. "12 d" makes line 12 current and then runs "d" on it.
				int end = text.indexOf(' ');
				if (end == -1)
				{
					int num = Integer.parseInt(text);
					list(num - 1, num - 1);	// List a single line
				}
				else
				{
					// Line number up to the first space, command after it
					int num = Integer.parseInt(text.substring(0, end));
					setCurrentLine(num - 1);
					parseCommand(text.substring(end + 1));
				}
				break;
			case 'a':
				// Index of the space before the text: 1 for "a x", 6 for "append x". Any exception
				// here reaches run() and prints "Invalid command".
				int spacei = beg;
				if (text.startsWith(APPEND))
				{
					spacei = APPEND.length();
				}
				if (text.charAt(spacei) != ' ')
				{
					throw new IllegalArgumentException();
				}
				append(text.substring(spacei + 1));
				break;
			case 'c':
				if (text.startsWith(CHANGE))
				{
					exp_beg = CHANGE.length();
				}

				// "cl..." clears the whole buffer. A plain "c" repeats the last change on the next
				// line.
				if (text.length() >= 2 && text.charAt(1) == 'l')
				{
					clearBuffer();
				}
				else
				{
					if (exp_beg == text.length())
					{
						change(null);
					}
					else
					{
						change(new String(text.substring(exp_beg)));
					}
				}
				break;
			case 'd':
				if (text.startsWith(DELETE))
				{
					exp_beg = DELETE.length();
				}
				if (exp_beg == text.length())
				{
					delete();
				}
				else
				{
					delete(new String(text.substring(exp_beg).trim()));
				}
				break;
			case 'f':
				if (text.startsWith(FIND))
				{
					exp_beg = FIND.length();
				}
				if (exp_beg == text.length())
				{
					find(null);
				}
				else
				{
					find(new String(text.substring(exp_beg).trim()));
				}
				break;
			case 'g':
				if (text.startsWith(GO))
				{
					exp_beg = GO.length();
				}
				go(new String(text.substring(exp_beg).trim()));
				break;
			case 'h':
				out.println(COMMANDHELP);
				break;
			case 'i':
				if (text.startsWith(INSERT))
				{
					exp_beg = INSERT.length();
				}
				if (exp_beg == text.length())
				{
					insert();
				}
				else
				{
					if (text.charAt(exp_beg) != ' ')
					{
						throw new IllegalArgumentException();
					}
					insertLine(text.substring(1 + exp_beg).trim());
					listCurrentLine();
				}
				break;
			case 'l':
				if (text.startsWith(LIST))
				{
					exp_beg = LIST.length();
				}
				list(new String(text.substring(exp_beg).trim()));
				break;
			case 'o':
				if (text.startsWith(OPEN))
				{
					exp_beg = OPEN.length();
				}
				if (text.charAt(exp_beg) != ' ')
				{
					throw new IllegalArgumentException();
				}
				String fn = text.substring(1 + exp_beg).trim();
				if (fn.startsWith("\""))
				{
					fn = fn.substring(1, fn.length() - 1);
				}
				try
				{
					saveChanges();	// under the old name, before the new one is taken
					modified = false;
					filename = fn;
					open();
				}
				catch (java.io.IOException e)
				{
					out.print("Error opening file '");
					out.print(fn);
					out.print("' (");
					out.print(e.getMessage());
					out.println(")");
					// A failed open ends the session.
					quit = true;
				}
				break;
			case 'q':
				saveChanges();
				quit = true;
				break;
			case 'r':
				// Read command
				if (text.startsWith(READ))
				{
					exp_beg = READ.length();
				}
				if (text.charAt(exp_beg) != ' ')
				{
					throw new IllegalArgumentException();
				}
				fn = text.substring(1 + exp_beg).trim();
				if (fn.startsWith("\""))
				{
					fn = fn.substring(1, fn.length() - 1);
				}
				if (fn.length() == 0)
				{
					out.println("No filename given.");
					break;
				}
				File f = new File(fn);
				try
				{
					fn = f.getAbsolutePath();
					if (f.isDirectory())
					{
						out.println("Can't edit directory!");
						throw new IllegalArgumentException();
					}
					if (f.exists())
					{
						int flen = (int)f.length();
						out.println("Reading file '" + fn + "' " + flen + " bytes");
						readFile(f);
						modified = true;
					}
					else
					{
						out.println("File '" + fn + "' doesn't exist");
					}
				}
				catch (IOException e)
				{
					out.print("Error reading file '");
					out.print(f.getAbsolutePath());
					out.print("' (");
					out.print(e.getMessage());
					out.println(")");
				}
				break;
			case 'v':
				out.println(PROGRAM_INFO + " " + VERSION);
				break;
			case 'w':
				if (text.startsWith(WRITE))
				{
					exp_beg = WRITE.length();
				}
				fn = filename;
				// The read-only check applies only to writing under the current name. An explicit
				// name is still written.
				if (exp_beg == text.length() && readOnly)
				{
					out.print("File '");
					out.print(filename);
					out.println("' is read-only.");
					break;
				}
				else
				if (exp_beg < text.length())
				{
					if (text.charAt(exp_beg) != ' ')
					{
						throw new IllegalArgumentException();
					}
					fn = text.substring(1 + exp_beg).trim();
					if (fn.startsWith("\""))
					{
						fn = fn.substring(1, fn.length() - 1);
					}
				}
				write(fn);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	* This handles the append command/
	* @throws IllegalArgumentException
	*/
	final void append(String text) throws IllegalArgumentException
	{
		if (text.length() > 0)
		{
			StringBuffer buf = getCurrentLine();
			buf.append(text);
			modified = true;
		}
		listCurrentLine();
	}

	/**
	* This handles the go command/
	* @throws IllegalArgumentException
	*/
	final void go(String text) throws IllegalArgumentException
	{
		text = text.trim();
		final StringTokenizer st = new StringTokenizer(text, " ,");
		String token = st.nextToken();
		if (token != null)
		{
			// The number is 1-based and values below 1 are rejected. An overlarge number is
			// clamped by list(), which resets currentLine.
			int indexOfBeg = Integer.parseInt(token) - 1;
			if (indexOfBeg >= 0)
			{
				currentLine = indexOfBeg;
				list(currentLine, currentLine);
			}
			else
			{
				throw new IllegalArgumentException();
			}
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	* This handles the list command/
	* @throws IllegalArgumentException
	*/
	final void list(String text) throws IllegalArgumentException
	{
		// Get arguments
		text = text.trim();
		final StringTokenizer st = new StringTokenizer(text, " ,");
		if (!st.hasMoreTokens())
		{
			int len = lines.size();
			try
			{
				// With no range, pages NUM_LIST_LINES lines at a time from the current line. Only
				// CR or LF continues; any other key stops.
				for (int i = currentLine; i < len; i += NUM_LIST_LINES)
				{
					int end_i = i + (NUM_LIST_LINES - 1);
					list(i, end_i);
					if (end_i + 1 < lines.size())
					{
						out.println("-- More? (CR=yes) --");
						int chr = in.read();
						// Without ISH, the LF after the answer is read so it is not taken as the
						// next command.
						if (!ISH)
						{
							in.read();	// gobble \n
						}
						if (chr == '\r' || chr == '\n')
						{
							// Just keep  going
						}
						else
						{
							break;
						}
					}
				}
				if (ISH)
				{
					out.println();
				}
			}
			catch (IOException e)
			{
			}
		}
		else
		{
			String tok = st.nextToken();
			int beg = currentLine;
			int end = currentLine;
			if (!STAR.equals(tok))
			{
				end = beg = Integer.parseInt(tok) - 1;
			}
			if (!st.hasMoreTokens())
			{
				list(beg, end);
			}
			else
			{
				tok = st.nextToken();
				end = currentLine;
				if (!STAR.equals(tok))
				{
					end = Integer.parseInt(tok) - 1;
				}
				if (!st.hasMoreTokens())
				{
					list(beg, end);
				}
				else
				{
					throw new IllegalArgumentException();
				}
			}
		}
	}

	/**
	* This is a guts function for the list command.
	*/
	final void list(int beg, int end)
	{
		// Both bounds are clamped into 0..size-1. On an empty buffer beg ends at -1 and nothing is
		// printed.
		if (beg < 0)
		{
			beg = 0;
		}
		if (end < 0)
		{
			end = 0;
		}
		if (beg >= lines.size())
		{
			beg = lines.size() - 1;
		}
		if (end >= lines.size())
		{
			end = lines.size() - 1;
		}
		if (beg < 0)
		{
			return;
		}
		
		// The current line becomes the clamped second bound before any swap, so "l 10,5" leaves
		// line 5 current.
		currentLine = end;
		if (beg > end)
		{
			// Swap beg and end.
			int tmp = beg;
			beg = end;
			end = tmp;
		}

		for (int i = beg; i <= end; i++)
		{
			// Pads numbers 1-9 to two columns.
			if (i < 9)
			{
				out.print(' ');
			}
			out.print(i + 1);
			out.print(": ");
			if (i == currentLine)
			{
				out.print(STAR);
			}
			else
			{
				out.print(' ');
			}
			out.println((StringBuffer)(lines.elementAt(i)));
		}
		out.println();
	}

	/**
	* This shows the current line.
	*/
	final void listCurrentLine()
	{
		list(currentLine, currentLine);
	}


	/**
	* This handles the delete command/
	* @throws IllegalArgumentException
	*/
	final void delete(String text) throws IllegalArgumentException
	{
		// Get arguments
		final StringTokenizer st = new StringTokenizer(text, " ,");
		if (!st.hasMoreTokens())
		{
			delete(currentLine, currentLine);
		}
		else
		{
			String tok = st.nextToken();
			int beg = currentLine;
			int end = currentLine;
			if (!STAR.equals(tok))
			{
				end = beg = Integer.parseInt(tok) - 1;
			}
			if (!st.hasMoreTokens())
			{
				delete(beg, end);
			}
			else
			{
				tok = st.nextToken();
				end = currentLine;
				if (!STAR.equals(tok))
				{
					end = Integer.parseInt(tok) - 1;
				}
				if (!st.hasMoreTokens())
				{
					// Only the two-number form reports how many lines were deleted.
					int del = delete(beg, end);
					out.println("Deleted " + del + " lines");
				}
				else
				{
					throw new IllegalArgumentException();
				}
			}
		}
	}

	/**
	* This deletes the current line.
	*/
	final void delete()
	{
		delete(currentLine, currentLine);
	}

	/**
	* This is a guts function for the delete command.
	* @return the number of lines deleted.
	*/
	final int delete(int beg, int end)
	{
		if (beg < 0)
		{
			beg = 0;
		}
		if (end < 0)
		{
			end = 0;
		}
		if (beg >= lines.size())
		{
			beg = lines.size() - 1;
		}
		if (end >= lines.size())
		{
			end = lines.size() - 1;
		}
		if (beg < 0)
		{
			return 0;
		}

		// *** This function deletes at least one line ******
		
		if (beg > end)
		{
			// Swap beg and end.
			int tmp = beg;
			beg = end;
			end = tmp;
		}
		int ret = 0;
		// Removes from the high end downward so the remaining indices in the range stay valid.
		for (int i = end; i >= beg; i--)
		{
			lines.removeElementAt(i);
			ret++;
		}
		if (end >= beg)
		{
			modified = true;
		}
		// Fix current line
		currentLine = beg - 1;
		if (currentLine < 0 && lines.size() > 0)
		{
			currentLine = 0;
		}
		return ret;
	}

	/**
	* This deletes the current line.
	*/
	final void deleteCurrentLine()
	{
		delete(currentLine, currentLine);
	}


	/**
	* This clear out the entire buffer from memory
	*/
	final void clearBuffer()
	{
		// Does nothing on an already empty buffer, so its modified flag is left alone.
		if (currentLine != -1)
		{
			lines.removeAllElements();
			currentLine = -1;	// So that next line added will be at line 0
			modified = true;    
		}
	}

	/**
	* This handles the change command.
	*/
	final void change(String text)
	{
		String nex_str = null;
		String pre_str = null;
		String delimiter = null;
		boolean isGlobal = false;

		if (text == null)
		{
			text = lastChangeCommand;
			setCurrentLine(currentLine + 1);	// On the next line, or the last
		}
		lastChangeCommand = text;
		// The first character is the delimiter. For "c/foo/bar/g" it is '/', giving foo, bar and
		// the option g. For "c /a/b" it is a space. StringTokenizer skips empty tokens, so a
		// missing replacement becomes "".
		delimiter = text.substring(0,1);
		final StringTokenizer st = new StringTokenizer(text, delimiter);
		if (st.hasMoreTokens())
		{
			pre_str = st.nextToken();
		}
		if (st.hasMoreTokens())
		{
			nex_str = st.nextToken();
		}
		if (st.hasMoreTokens())
		{
			String opts = st.nextToken();
			if (opts.indexOf('g') != -1)
			{
				isGlobal = true;
			}
		}
		else
		{
			// With fewer than three tokens, an empty replacement and g still select global
			// replacement, as in c/foo//g; the g is then no replacement.
			if (text.endsWith(delimiter + delimiter + "g"))
			{
				isGlobal = true;
				nex_str = null;
			}
		}
		boolean c = false;
		changeFrom = -1;
		do
		{
			c = change(pre_str, nex_str);
		}
		while (isGlobal && c);
		listCurrentLine();
	}
	/** Where the next change of a global change looks from; -1 for the first change. */
	int changeFrom = -1;

	/**
	* This is the guts of the change command
	*/
	final boolean change(String pre_str, String nex_str)
	{
		if (nex_str == null)
		{
			nex_str = "";
		}
		String origLine = getCurrentLine().toString();
		int i = origLine.indexOf(pre_str, Math.max(changeFrom, 0));
		int len = origLine.length();
		boolean atBol = false;
		
		if ( i == -1 )	// Not found?
		{
			if (changeFrom >= 0)	// the anchors change a line once
				return false;
			// "^" and "$" act as anchors only when the line does not contain them literally. "^"
			// yields nex_str + line, and "$" yields line + nex_str.
			if (pre_str.equals("^")) // Insert at the start of the line
			{
				atBol = true;
				i = len;
			}
			else if (pre_str.equals("$")) // Append at the end of the line
			{
				i = len;
			}
			else return false;
		}
		StringBuffer newLine = new StringBuffer(len - pre_str.length() + nex_str.length());
		
		
		if (atBol) newLine.append(nex_str);
		newLine.append(origLine.substring(0, i));
		
		if (!atBol) newLine.append(nex_str);
		if (i + pre_str.length() < len)
		{
			newLine.append(origLine.substring(i + pre_str.length()));
		}
		setCurrentLine(newLine);
		modified = true;
		// a global change goes on after the text it put in
		changeFrom = (atBol ? 0 : i) + nex_str.length();
		return true;
	}
	
	/**
	* This handles the find command
	*/
	final void find(String text)
	{
		String del;
		int beg = currentLine;
		int end = lines.size();

		if (text!=null)
		{
			// "/str/" and plain "str" both set the pattern. With no argument the last pattern is
			// searched for again from the next line.
			del=text.substring(0,1);
			if (del.equals("/")) // find /str/
			{
				final StringTokenizer st = new StringTokenizer(text, del);
				if (st.hasMoreTokens())
				{
					findText = st.nextToken();
				}
				// Do not increment current line
			}
			else
			{
				// find str
				findText = text;
				// Do not increment current line
			}
		}
		else
		{
			// Start on the next line
			beg++;
		}

		if (findText==null || findText.length()==0) return;  // No need to search

		if (beg < 0)
		{
			return;
		}
		if (beg > end)
		{
			// Swap beg and end.
			int tmp = beg;
			beg = end;
			end = tmp;
		}

		int i = beg;
		// The search runs to the last line without wrapping around.
		while ( i < end )
		{
			StringBuffer s = (StringBuffer) lines.elementAt(i);
			if ( (s.toString()).indexOf(findText) != -1)
			{
				setCurrentLine(i);
				listCurrentLine();
				return;
			}
			else
			{
				i++;
			}
		}
		out.println("'"+findText+"'"+" not found between lines " + (beg + 1) + " to " + end );
	}
	
	/**
	* This handles the insert command/
	*/
	final void insert()
	{
		out.println("Enter lines to insert at current position, enter a . to end.");
		while (true)
		{
			try
			{
				// This is not the same as list (*'s etc.)
				out.print((currentLine + 2)+"i: ");
				String line = readLine(in);
				if (ISH)
				{
					out.println();
				}
				if (".".equals(line))
				{
					return;
				}
				// A leading ".." loses one dot, so a line of just "." can be entered as "..".
				if (line.startsWith(".."))	// Strip extra .
				{
					insertLine(line.substring(1));
				}
				else
				{
					insertLine(line);
				}
				modified = true;
			}
			catch (Exception e)
			{
				err.println("Error inserting");
			}
		}
	}
	
	/**
	* This handles the write command
	*/
	final void write(String fn)
	{
		if (fn.length() == 0)
		{
			out.println("No filename given.");
			return;
		}
		File f = new File(fn);
		if (f.isDirectory())
		{
			out.println("Cannot write directories.");
			return;
		}
		if (f.exists())
		{
			if (!f.canWrite())
			{
				out.print("Cannot write to '");
				out.print(f.getAbsolutePath());
				out.println("'");
				return;
			}
		}
		BufferedWriter writer = null;
		try
		{
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fn)), 4096);
			for (int i = 0; i < lines.size(); i++)
			{
				writer.write(lines.elementAt(i).toString());
				// Lines are written with the platform line separator.
				writer.newLine();
			}
			// A successful write makes fn the current file name and clears modified.
			writer.flush();
			filename = fn;
			modified = false;
			out.print("Wrote ");
			out.print(lines.size());
			out.print(" line");
			if (lines.size() != 1)
			{
				out.print("s");
			}
			out.print(" to '");
			out.print(f.getAbsolutePath());
			out.println("'");
		}
		catch (IOException e)
		{
			out.println("Error writing to '");
			out.print(f.getAbsolutePath());
			out.println("'");
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
	
	/**
	* This handles when the user quits but changes were made.
	*/
	final void saveChanges()
	{
		if (modified)
		{
			// Prompt for y/n
			String line = "";
			// Asks again until a non-empty answer is given. Any answer not starting with y or Y
			// discards the changes.
			while (line.length() == 0)
			{
				try
				{
					out.print("Save changes to '");
					out.print(filename);
					out.print("'? [y/n] ");
					line = readLine(in).trim();
					if (ISH)
					{
						out.println();
					}
					if (line.length() > 0)
					{
						switch (line.charAt(0))
						{
							case 'Y':
							case 'y':
								write(filename);
								if (ISH)
								{
									// Called only in ISH mode, after writing.
									FileSystem.syncCache();
								}
								break;
							default:
								// Nothing
						}
					}
				}
				catch (IOException e)
				{
					err.println("Error inserting");
				}
			}
		}	// If modified.
	}	// SaveChanges()

//================================================== Guts ==========================================

	/**
	* This is a guts function for getting a current line
	*/
	final StringBuffer getCurrentLine()
	{
		return(StringBuffer)(lines.elementAt(currentLine));
	}
	/**
	* This is a guts function for setting a current line
	*/
	final void setCurrentLine(StringBuffer line)
	{
		// With no current line, the text is inserted as the first line instead of replaced.
		if (currentLine < 0)
		{
			insertLine(line);
		}
		else
		{
			lines.setElementAt(line, currentLine);
		}
		modified = true;
	}

	/**
	* This is a guts function for setting a current line
	*/
	final void setCurrentLine(String line)
	{
		setCurrentLine(new StringBuffer(line));
	}

	/**
	* This is a guts function for setting a current line by number
	*/
	final void setCurrentLine(int lineNum)
	{
		// Has no effect on an empty buffer. Otherwise clamps to 0..size-1.
		if (lines.size() > 0)
		{
			currentLine = lineNum;
			if (currentLine < 0)
			{
				currentLine = 0;
			}
			if (currentLine >= lines.size())
			{
				currentLine = lines.size() - 1;
			}
		}
	}

	/**
	* This inserts a line at the current position
	*/
	final void insertLine(StringBuffer line)
	{
		// Inserts after the current line, and the new line becomes current. For example, current 4
		// puts the line at index 5.
		lines.insertElementAt(line, ++currentLine);
		modified = true;
	}
	final void insertLine(String line)
	{
		insertLine(new StringBuffer(line));
	}

	/**
	* Read one line of data at a time from the console.  Waits until 
	* an end character is found or until the buffer is full.
	*/
	static final String readLine(InputStream in)
	{
		// 13 is carriage return
		return readLine(in, (char)13, 256);
	}
	/**
	* Read one line of data at a time from the console.  Waits until 
	* an end character is found or until the buffer is full.
	* 
	* @param in The InputStream to read from.
	* @param term The end character that terminates the data read.
	* @param maxLen The maximum length of the buffer.
	* @return a String representing the data read from the InputStream
	*/
	static final String readLine(InputStream in, char term, int maxLen)
	{
		// Reads raw bytes until the terminator, EOF or maxLen stored bytes, polling available()
		// and sleeping 200 ms when nothing is waiting. Returns "" when nothing was stored,
		// including on an immediate EOF.
		int ch = 0;
		int bufPos = 0;
		// Get end term character
		byte end = (byte)term;
		boolean done = false;
		// Remember how long maximum length of the line buffer can be
		int len = maxLen;
		// Create the buffer
		byte[] buffer = new byte[maxLen];
		do
		{
			try
			{
				int avail = in.available();
				if (avail > 0)
				{
					do
					{
						ch = in.read();
						avail--;
						if (ch < 0)
						{
							done = true;
							break;	// done also ends the outer loop
						}
						// Handle backspace etc.
						// A backspace is \b or 8 in ASCII
						// Return is \r or 13 and ends the input
						// Linefeed is \n or 10 and will be ignored
						// meta-key (really the escape) could start a special macro which started with esc
						if (ch == end)
						{
							done = true;
							// With -lf each CR is followed by a LF, which is consumed here so it
							// does not start the next read.
							if (!ISH && end == 13)
							{
								in.read();	// consume linefeed
							}
						}
						else if (ch == 8)	// This is a backspace
						{
							if (bufPos > 0)
							{
								bufPos--;
								// A backspace frees the slot again, so room is counted in len
								// rather than derived from bufPos.
								len++;
							}
						}
						else if (ch != 10)	// Linefeeds are ignored
						{
							if (ch == 27 && bufPos == 0)	// An escape at the beginning of the line
							{
								// An ESC at the start of the line caps the read at three bytes:
								// this one plus two more (len 3, then 2 after storing). That
								// delivers ESC [ A as one "line" without waiting for CR, which
								// parseCommand compares against UP_ARROW.
								len = 3;	// For now, assume 3 characters
							}
							// Store character
							buffer[bufPos++] = (byte)ch;
							len--;
						}
					}	// In most cases we will stay in this loop and read until done
					while (!done && len > 0 && avail > 0);
				}
				else
				{
					// Wait a little for data to become available
					waitHereMs(200);
				}
			}
			catch (IOException ex)
			{
			}
		} 
		while (!done && len > 0);
		if (bufPos > 0)
		{
			return new String(buffer, 0, bufPos);
		}
		return "";
	} // End method readLine
	
	static final void waitHereMs(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ec)
		{
		}
	}
} // End class
