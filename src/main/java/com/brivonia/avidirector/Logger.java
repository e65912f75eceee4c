package com.brivonia.avidirector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;

import se.imsys.system.FileSystem;
import se.imsys.system.Ish;
import se.imsys.system.Network;

/**
 * Title:        Logger for AvidCom
 * Description:  Prints stats and information to the console and a file.
 * AvidDirectorApp uses this class for debug and log messages.
 */
public class Logger implements ADConstants {
    /**
     * @version $Revision: 8 $ Define version of this class for use with the Version class.
     */
    public final static String REVISION = "$Revision: 8 $";

    /**
     * @version $Modtime: 4/23/07 5:44p $ Define the modtime of this class for use with the Version class.
     */
    public final static String MODTIME = "$Modtime: 4/23/07 5:44p $";

    /**
     * @version $JustDate:  4/23/07 $ Define the date of this class for use with the Version class.
     */
    public final static String DATE = "$JustDate:  4/23/07 $";

    /**
     * Maximum allowed size of logfile till it's rotated (in bytes).
     */
    private static int logfileMaxSize = 64000;

    /**
     * Minimum amount of free flash needed.
     */
    private final static int MIN_FREE_FLASH_SPACE = 128000;

    /**
     * Number of times logFile is written to before it's
     * checked if it needs to be rotated.
     */
    private final static int LOG_FILE_WRITE_COUNTER_MAX = 250;

    public static PrintStream out = null;

    /**
     * When true, enables debug statements.
     * Without this flag only log messages are displayed.
     */
    public static volatile boolean debugMode = false;

    /**
     * Specifies the level of debug level
     */
    public static volatile int debugLevel = 0;

    /**
     * When true, also write all log text to the output console stream.
     * Debugging messages will only be output to the console
     */
    public static boolean logToConsole = true;

    /**
     * When true display the name of the origin of the debug.log message
     */
    public static boolean displayNames = true;

    public static boolean loggingEnabled = false;

    /**
     * Set to true to display the timestamp with debug messages
     */
    private static boolean timestampDebugMessages = false;

    /**
     * How many rows of log messages to save and publish
     */
    private final static int LOG_BUFFER_SIZE = 50;
    /**
     * Buffer of log entries saved and viewable
     */
    private static String[] logBuffer = null;
    private static int logBufferPtr = -1;
    private static int numLogBuffer = 0;

    /*
    ** Setup Logfile variables.
    */
    private static String logFileName = null;
    private static File logFileHandle = null;
    private static RandomAccessFile logFile = null;
    private static volatile int logFileWriteCounter = 0;

    private final static char DEBUG_SEPARATOR = '-';

    private final static boolean PRINT_STACK_TRACE = true;

    public final static boolean ENABLE_DEBUG_MODE = true;

    // Setup variables to remotely view log messages
    private static Queue remoteHostMessageQueue = null;
    private static int REMOTE_HOST_MESSAGE_QUEUE_SIZE = 50;
    private static String remoteHostName = null;
    private static int remoteHostPort = 5000;
    private static String remoteHostIdentifier = null;
    private static InetAddress remoteHostAddress = null;
    private static Socket remoteHostSocket = null;
    private static InputStream remoteHostIn = null;
    private static OutputStream remoteHostOut = null;
    public static volatile boolean echoToRemoteHost = false;
    private static volatile boolean restartRemoteconnection = false;
    private static long lastTimeSent = 0;

    private static RemoteMonitoringListener remoteMonitoringListener = null;
    private static Thread remoteMonitoringListenerThread = null;

    //==========================================================================
    //==========================================================================
    /**
     * Sets up console and buffer variables. Called the first time
     * debug or log information is displayed.
     */
    public static void initialize() {
        out = null;
        out = System.out;

        logBuffer = null;
        logBuffer = new String[LOG_BUFFER_SIZE];
        logBufferPtr = -1;
        numLogBuffer = 0;

        logFileWriteCounter = 0;
        displayNames = true;
        logToConsole = true;
        echoToRemoteHost = false;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Change logging and debugging mStream to another stream
     * (ie. to socket). Flushes the old stream first.
     *
     * @param mStream - PrintStream to use
     */

    public final static synchronized void setPrintStream(PrintStream mStream) {
        if (out == null) // Initialize if first call to Logger
            initialize();
        // If an out stream is already open then flush it
        // before switching to ANOTHER stream
        if (out != null) {
            out.flush();
            out = null;
        }
        out = mStream;
    }

    //==========================================================================
    //==========================================================================
    //==========================================================================
    /**
     * Enables monitoring using the internal method sendDebugStringToRemoteHost().
     * Connects to the remote host, starts the listener thread and sends the
     * identifier of this host terminated by a carriage return.
     *
     * @param remoteHostName Name of server to connect to
     * @param rHostPort PortNumber, where server is waiting
     * @param remoteHostIdentifier identify this host to the remote host
     *
     * @returns true if connection is successfully established
     */
    public final static boolean startRemoteMonitoring(String remoteHostName, int rHostPort,
                                                      String remoteHostIdentifier) {
        boolean stat = false;
        // Set the flag echoToRemoteHost so messages are not sent
        echoToRemoteHost = false;

        // If socket open then close it first
        if (remoteHostSocket != null) {
            try {
                if (remoteHostIn != null)
                    remoteHostIn.close();
                if (remoteHostOut != null)
                    remoteHostOut.close();
                remoteHostSocket.close();
            } catch (IOException e) {
                log("Logger.startRemoteMonitoring", "Exception closing open socket", e);
            } // end catch closing, continue anyway.
            remoteHostSocket = null;
        }

        try {
            if ((Logger.remoteHostName != null) && (Logger.remoteHostName.equals(remoteHostName))
                    && (Logger.remoteHostPort == rHostPort)) {
                if (isDebug()) {
                    debugln("Logger.startRemoteMonitoring",
                            "Reopening connection to " + remoteHostAddress.toString() + ":" + Logger.remoteHostPort + "#" + Logger.remoteHostIdentifier);
                }

                remoteHostSocket = new Socket(remoteHostAddress, Logger.remoteHostPort);
            } else {
                if (isDebug()) {
                    debugln("Logger.startRemoteMonitoring",
                            "Opening connection to " + remoteHostName + ":" + rHostPort + " with identifier " + remoteHostIdentifier);
                }

                remoteHostSocket = new Socket(remoteHostName, rHostPort);
                Logger.remoteHostName = remoteHostName;
                Logger.remoteHostPort = rHostPort;
                remoteHostAddress = remoteHostSocket.getInetAddress();
            }

            remoteHostSocket.setSendBufferSize(1024);
            remoteHostSocket.setReceiveBufferSize(1024);
            remoteHostSocket.setSoTimeout(30000); // 30sec timeout

            remoteHostIn = remoteHostSocket.getInputStream();
            remoteHostOut = remoteHostSocket.getOutputStream();

            // if the remoteMonitoringListenerThread is active
            // stop it to start another one
            if (remoteMonitoringListener != null) {
                remoteMonitoringListener.stopThread();
                remoteMonitoringListener = null;
            }
            // Start the remoteMonitoringListenerThread
            remoteMonitoringListener = new RemoteMonitoringListener(remoteHostIn);
            remoteMonitoringListenerThread = new Thread(remoteMonitoringListener, "Logger.RemoteMonitoringListener");
            remoteMonitoringListenerThread.start();

            if (remoteHostIdentifier != null) {
                Logger.remoteHostIdentifier = remoteHostIdentifier;
            } else {
                if (Logger.remoteHostIdentifier == null) {
                    Logger.remoteHostIdentifier = Network.getHostname();
                }
            }

            remoteHostOut.write(Logger.remoteHostIdentifier.getBytes());
            remoteHostOut.write(13); // Terminator
            remoteHostOut.flush();
            log("Logger.startRemoteMonitoring", "RemoteLogging started to " + Logger.remoteHostName
                    + ':' + Logger.remoteHostPort + '#' + Logger.remoteHostIdentifier);

            stat = true;
            // Set the flag echoToRemoteHost so messages are sent
            echoToRemoteHost = true;
            restartRemoteconnection = false;
        } // end try
        catch (Exception e) {
            log("Logger.startRemoteMonitoring", "Exception opening socket", e);
        } // end catch startConnectData
        return stat;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Enables monitoring using the internal method sendDebugStringToRemoteHost().
     *
     * If remoteHostIdentifier is null, then the hostname will be used.
     *
     * @param remoteHostName Name of server to connect to
     * @param RHportNumberStr PortNumber String, where server is waiting
     * @param remoteHostIdentifier identify this host to the remote host
     *
     * @returns true if connection is successfully established
     */
    public final static boolean startRemoteMonitoring(String remoteHostName, String RHportNumberStr,
                                                      String remoteHostIdentifier) {
        boolean stat = false;
        try {
            int portNumber = Integer.parseInt(RHportNumberStr);
            stat = startRemoteMonitoring(remoteHostName, portNumber, remoteHostIdentifier);
        } // end try
        catch (Exception e) {
            // error silently
        } // end catch parse Int of port number
        return stat;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Starts connection using RemoteMonitoring thread, which handles connection,
     * reception of messages and parsing of messages. sendDebugStringToRemoteHost()
     * only handles transmission
     *
     * @param remoteHostNameAndPort Name of server to connect to and PortNumber,
     *     where server is waiting, separated by colon (:)
     * @param remoteHostIdentifier identify this host to the remote host
     *
     * @returns true if connection is successfully established
     */
    public final static boolean startRemoteMonitoring(String remoteHostNameAndPort, String remoteHostIdentifier) {
        boolean stat = false;
        try {
            String remoteHostName = AvidUtil.getLeftStringOperand(remoteHostNameAndPort, ':');
            String remoteHostPortString = AvidUtil.getRightStringOperand(remoteHostNameAndPort, ':');

            int portNumber = Integer.parseInt(remoteHostPortString);
            stat = startRemoteMonitoring(remoteHostName, portNumber, remoteHostIdentifier);
        } // end try
        catch (Exception e) {
            log("Logger.startRemoteMonitoring", "Error in hostname " + remoteHostNameAndPort, e);
        } // end catch parse Int of port number
        return stat;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Pause or resume the data transmission to the remote host.
     * Nothing will be transmitted when paused.
     *
     * @param paused Whether to pause or not
     */
    public final static void pauseRemoteMonitoring(boolean paused) {
        echoToRemoteHost = !paused;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Check if we can try to open the connection again.
     */
    public final static boolean checkRemoteMonitoringConnection() {
        boolean connected = false;
        if (echoToRemoteHost) {
            connected = true;
            if (restartRemoteconnection || ! remoteMonitoringListener.isThreadRunning()) {
                stopRemoteMonitoring();
                connected = startRemoteMonitoring(remoteHostName, remoteHostPort, remoteHostIdentifier);
            } // end if start monitoring
        } // end if enabled
        return connected;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Stops connection using RemoteMonitoring thread, which handles reception
     * and parsing of messages. sendDebugStringToRemoteHost() only handles transmission
     *
     */
    public final static void stopRemoteMonitoring() {
        echoToRemoteHost = false;
        // if the remoteMonitoringListenerThread is active
        // stop it
        if (remoteMonitoringListener != null) {
            remoteMonitoringListener.stopThread();
            AvidUtil.waitHere(2);
            remoteMonitoringListener = null;
        } // end if thread running
        try {
            if (remoteHostIn != null)
                remoteHostIn.close();
            if (remoteHostOut != null)
                remoteHostOut.close();
            if (remoteHostSocket != null)
                remoteHostSocket.close();
        } // end try close
        catch (Exception e) {
            log("Logger.stopRemoteMonitoring", "Error stopping RemoteMonitoring", e);
        } // end catch closing
        finally {
            remoteHostIn = null;
            remoteHostOut = null;
            remoteHostSocket = null;
        }
    }

    //==========================================================================
    //==========================================================================
    /**
     * Writes debug messages to remote host and adds a tag at the begining.
     *
     * Format:
     *   Bytes    Data
     *   -----    -----------------
     *   0        tag: 0x03 with newline, 0x02 without (1Byte tag)
     *   1-2      len (2Byte) (network byte order)
     *   3-n      Data to print
     *
     * @param data String to send
     * @param newline true if the string ends a line
     */
    public final static void sendDebugStringToRemoteHost(String data, boolean newline) {
        try {
            // If it's been too long since the last transmit then
            // test the connection first
            if (System.currentTimeMillis() - lastTimeSent >= 5000) {
                // Send a bogus character to test for connection
                try {
                    remoteHostOut.write((byte) '\0');
                    remoteHostOut.flush();
                } catch (Exception e) {
                    out.println("Logger.sendDebugStringToRemoteHost:flush() " + e.toString());
                    restartRemoteconnection = true;
                }
            }

            // if the connection is good then TX the data
            if (checkRemoteMonitoringConnection()) {
                int len;
                StringBuffer buf = new StringBuffer(data.length() + 4);

                buf.append(newline ? '\u0003' : '\u0002');

                // tag the string with length
                len = data.length();
                buf.append((char) ((len >> 8) & 0xFF)); // 2bytes
                buf.append((char) (len & 0xFF));
                buf.append(data);
                remoteHostOut.write(buf.toString().getBytes("ISO-8859-1")); // one byte a char, as len counts
                lastTimeSent = System.currentTimeMillis();
                buf = null;
            } // end if connected
        } catch (Exception e) {
            out.println("Logger.sendDebugStringToRemoteHost:" + e.toString());
            restartRemoteconnection = true;
        } // end catch TX data
    }

    //==========================================================================
    //==========================================================================
    public final static String getLastLogMessage() {
        if (numLogBuffer > 0)
            return logBuffer[logBufferPtr];
        else
            return "";
    }

    //==========================================================================
    //==========================================================================
    public final static int getNumberLogMessages() {
        return LOG_BUFFER_SIZE;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Returns the x last line of saved log messages
     *
     * @param number The number of lines to return
     */
    public final static String[] getLastLogMessagesToStrArray(int number) {
        if (number > numLogBuffer)
            number = numLogBuffer;

        if (numLogBuffer > 0) {
            String[] retArr = new String[number];
            int bufPtr = 0; // start at the oldest thing

            if (numLogBuffer == LOG_BUFFER_SIZE) {
                // We must start on the oldest entry and rewrap so go to ptr+1
                bufPtr = logBufferPtr + 1;
                if (bufPtr >= LOG_BUFFER_SIZE)
                    bufPtr = 0;
            } // end if full buffer
            // skip the older entries, so the last number of them are returned
            bufPtr = (bufPtr + numLogBuffer - number) % LOG_BUFFER_SIZE;

            for (int i = 0; i < number; i++) {
                retArr[i] = logBuffer[bufPtr++];
                if (bufPtr >= LOG_BUFFER_SIZE)
                    bufPtr = 0;
            } // end for
            return retArr;
        } // end if not empty
        return new String[0]; // empty
    }

    //==========================================================================
    //==========================================================================
    public final static String[] getLastLogMessagesToStrArray() {
        return getLastLogMessagesToStrArray(numLogBuffer);
    }

    //==========================================================================
    //==========================================================================
    public final static String getLastLogMessages() {
        if (numLogBuffer > 0) {
            // build string with all messages, each terminated with a newline
            StringBuffer strBuf = new StringBuffer(1024);
            int bufPtr = 0; // start at the oldest thing

            if (numLogBuffer == LOG_BUFFER_SIZE) {
                // We must start on the oldest entry and rewrap so go to ptr+1
                bufPtr = logBufferPtr + 1;
                if (bufPtr >= LOG_BUFFER_SIZE)
                    bufPtr = 0;
            } // end if full buffer

            for (int i = 0; i < numLogBuffer; i++) {
                strBuf.append(logBuffer[bufPtr++]).append('\n');
                if (bufPtr >= LOG_BUFFER_SIZE)
                    bufPtr = 0;
            } // end for
            return strBuf.toString();
        } // end if not empty
        return "(empty)";
    }

    //==========================================================================
    //==========================================================================
    /**
     * Enables or disables logging to the console.
     * @param logToConsole True to log to the console.
     */
    public final static void setInteractiveMode(boolean logToConsole) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        Logger.logToConsole = logToConsole;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Enables or disables logging to the console.
     * @param logToConsole True to log to the console.
     */
    public final static void setEchoLogToConsole(boolean logToConsole) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        Logger.logToConsole = logToConsole;
    }

    //==========================================================================
    //==========================================================================
    /**
     * @see #setEchoLogToConsole(boolean)
     */
    public final static void setEchoLogToConsole() {
        setEchoLogToConsole(true);
    }

    //==========================================================================
    //==========================================================================
    /**
     * Opens logfile with specified name.
     *
     * If no filename specified, default log file "Logfile.log" will be used instead.
     * Any existing log file will be deleted.
     *
     * @param newName String containing the name to use for the log file.
     *                Either full path or relative path to working directory.
     */
    public final static synchronized void openLogFile(String newName) {
        logFileName = newName;
        openLogFile(false, true);
    }

    //==========================================================================
    //==========================================================================
    /**
     * Opens logfile. If no filename specified, "Logfile.log" will be used instead.
     * Any existing log file will be deleted if append is not enabled.
     *
     * If append is set, new messages will be written after existing messages.
     *
     * @param newName String containing the name to use for the log file.
     *                Either full path or relative path to working directory.
     * @param append boolean telling whether to append to existing file contents
     */
    public final static synchronized void openLogFile(String newName, boolean append) {
        logFileName = newName;
        openLogFile(append, true);
    }

    //==========================================================================
    //==========================================================================
    /**
     * Opens log file using existing name. If no filename specified,
     * "Logfile.log" will be used instead.
     *
     * @param append if true append messages to the end of the log file,
     *   otherwise erase any existing log file
     */
    public final static synchronized void openLogFile(boolean append) {
        openLogFile(append, true);
    }

    //==========================================================================
    //==========================================================================
    /**
     * Opens log file using existing name. If no filename specified,
     * "Logfile.log" will be used instead.
     *
     * @param append if true append messages to the end of the log file,
     *   otherwise erase any existing log file
     * @param addTimeDate boolean that when true writes a "Log started at" line with the time
     */
    public final static synchronized void openLogFile(boolean append, boolean addTimeDate) {
        if (out == null) // Initialize the logger if first time
            initialize();

        loggingEnabled = true;
        if (debugMode)
            debugln("Logger.openLogFile", "Opening up log file: "
                    + logFileName + " append=" + append);


        // Don't create any logFileHandle if already opened
        if (logFileHandle == null) {
            if (!AvidUtil.isSet(logFileName)) {
                logFileName = "Logfile.log";
                if (debugMode)
                    debugln("Logger.openLogFile", "Setting name for log file: " + logFileName);
            }

            try {
                logFileHandle = new File(logFileName);

                // See if we don't already have a parent directory
                String parDir = logFileHandle.getParent();
                if (parDir != null) {
                    // OK - we should have a parent dir
                    File parentDir = new File(parDir);
                    if (! parentDir.exists() || ! parentDir.isDirectory()) {
                        // Doesn't exist or is not a directory
                        if (parentDir.mkdir()) {
                            if (debugMode)
                                debugln("Logger.openLogFile", "Created parent directory: " + parDir);
                        } else if (debugMode)
                            debugln("Logger.openLogFile", "Error creating parent directory: " + parDir);
                    } // end if need to create parent dir
                } // end if parent dir
            } catch (Exception e) {
                debugln("Logger.openLogFile", "Exception opening " + logFileName, e);
            } // end catch creating logFileHandle
        } else if (debugMode)
            debugln("Logger.openLogFile", "Log file already open");

        try {
            if (!append && logFileHandle.exists()) {
                // Then delete old file and create a new one
                logFileHandle.delete();
            } // Old logfile will be deleted

            // File will be opened read/write
            logFile = new RandomAccessFile(logFileHandle, "rw");

            if (append && logFileHandle.exists()) {
                // Seek to proper place
                long pos = logFile.length(); // Position is needed in
                // case of error
                if (pos > 0) {
                    try {
                        logFile.seek(pos);
                    } catch (Exception e) {
                        debugln("Logger.openLogFile", "Exception seeking " + pos + " bytes : ", e);
                    } // Seek to end of file
                } // Only seek when the file is not empty
            } // Seek to end if appending


            if (addTimeDate) {
                logFile.writeBytes("+++++++++++++++++++++++++++++++++++++++++++++++++++");
                logFile.write(ADConstants.NEWLINE_BYTE);
                logFile.writeBytes("Log started at ");
                logFile.writeBytes(AvidUtil.getCalendarDateTimeString(Calendar.getInstance()));
                logFile.write(ADConstants.NEWLINE_BYTE);
            }
        } catch (Exception e) {
            print("Logger.openLogFile-ERROR:Exception opening " + logFileName + " ");
            println(e);
            logFileHandle = null;
            logFile = null;
        } // end catch opening logFileHandle
        finally {
            try {
                FileSystem.syncCache();
            } catch (Exception e) {
                debugln("Logger.openLogFile", "Exception(syncCache):", e);
            }
        } // end finally sync the system
    }

    //==========================================================================
    //==========================================================================
    /**
     * Closes the current log file.
     */
    public final static void closeLogFile() {
        closeLogFile(true);
    }

    //==========================================================================
    //==========================================================================
    /**
     * Closes the current log file.
     *
     * @param addTimeDate boolean that when true writes a "Log closed at" line with the time
     */
    public final static void closeLogFile(boolean addTimeDate) {
        if (logFile != null) {
            try {
                // make sure no one writes to file while closing
                synchronized (logFile) {
                    if (addTimeDate) {
                        logFile.writeBytes("Log closed at ");
                        logFile.writeBytes(AvidUtil.getCalendarDateTimeString(Calendar.getInstance()));
                        logFile.write(ADConstants.NEWLINE_BYTE);
                        logFile.writeBytes("===================================================");
                        logFile.write(ADConstants.NEWLINE_BYTE);
                    } // end if add time/date
                    logFile.close();
                    FileSystem.syncCache();
                }
            } // end try closing
            catch (Exception e) {
                print("Logger.closeLogFile-");
                println(e);
            }
        } // end if
        logFile = null;
        logFileHandle = null;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Backs up an old log file to another file name
     */
    public final static void backupLogFile() {
        if (out == null) // Initialize the logger if first time
            initialize();

        if (loggingEnabled) {
            try {
                if (logFileHandle == null) {
                    logFileHandle = new File(logFileName);
                } // end if not open

                // If it's already there then rename it to the backup name
                if (logFileHandle.exists()) {
                    if (debugMode)
                        debugln("Logger.backupLogFile", "Backing up log file");

                    // Rename the old file to .bak
                    if (logFile != null)
                        logFile.close();

                    File bakfile = new File(logFileName + ".bak");

                    if (bakfile.exists()) bakfile.delete();

                    // Log rename result
                    if (logFileHandle.renameTo(bakfile)) {
                        logFileHandle = null;
                        bakfile = null;
                    } else {
                        System.err.println("ERROR: Logger already running on this system. Cannot start two AvidDirectorApps");
                    } // end if unable to rename
                } // end if exists
            } catch (Exception e) {
                print("Logger.backupLogFile-ERROR:Exception opening " + logFileName + " ");
                println(e);
                e.printStackTrace();
                logFileHandle = null;
                logFile = null;
            } // end catch opening logFileHandle
            finally {
                try {
                    FileSystem.syncCache();
                } catch (Exception e) {
                    if (debugMode)
                        debugln("Logger.backupLogFile", "Exception(syncCache):" + e.getMessage());
                }
            } // end finally sync the system
        } // end if logging enabled
    }

    //==========================================================================
    //==========================================================================
    /**
     * Logs information to either console and/or logfile.
     * logToConsole, loggingEnabled and debugMode flags control this method.
     *
     * The difference between debug() and log() messages is that debug messages are
     * only output when debug mode is on, and only to the console.
     *
     * @param buf <Class StringBuffer>  Buffer including the text to log.
     */
    public final static void log(StringBuffer buf) {
        if (debugMode ||
                loggingEnabled ||
                logToConsole) {
            // Remember buffers original length so it can be cut back later.
            int origLen = buf.length();

            // Did we forget to initialise the logger?
            if (out == null) // Initialize if first call to Logger
            {
                initialize();
            } // end if out not initialized

            // first log to the file
            if (loggingEnabled && logFile != null) {
                synchronized (logFile) { // make sure no one closes file while writing
                    try {
                        if ((logFileWriteCounter == 0) ||
                                ((logFileWriteCounter++) > LOG_FILE_WRITE_COUNTER_MAX)) {
                            logFileWriteCounter = 0;
                            // Check size of log file for backup
                            if (logFile.length() > logfileMaxSize) {
                                // we have enough flash to keep a backup of the logfile
                                if (Ish.getFreeFlash() > (logFile.length() + MIN_FREE_FLASH_SPACE)) {
                                    backupLogFile();
                                } else { // Should always try to make space
                                    logFile.close();
                                    logFileHandle.delete();
                                } // end else delete oldest file
                                openLogFile(false, true);
                            } // end if too large
                        } // end if every so often

                        // Add time to message
                        buf.insert(0, AvidUtil.getCalendarDateTimeString(Calendar.getInstance()) + " ");

                        // write date string
                        logFile.writeBytes(buf.toString());
                        logFile.write(ADConstants.NEWLINE_BYTE); // newline
                    } catch (Exception e) {
                        debugln("Logger.log", "Exception(backup): " + e.getMessage());
                    } //
                } // synch block
            } // Should we log messages to the file

            // then log to console
            if (logToConsole || debugMode) {
                if (buf.length() > origLen)
                    buf.delete(0, buf.length() - origLen); // Remove stuff at the beginning
                if (timestampDebugMessages)
                    buf.insert(0, AvidUtil.getTimeStampHHMMSS() + " L:");
                else
                    buf.insert(0, "L:");
                String logStr = buf.toString();
                out.println(logStr);

                synchronized (logBuffer) {
                    // Save into internal buffer for others to fetch and look at
                    logBufferPtr++;
                    if (logBufferPtr == LOG_BUFFER_SIZE)
                        logBufferPtr = 0; // circular
                    logBuffer[logBufferPtr] = null;
                    logBuffer[logBufferPtr] = logStr;
                    if (numLogBuffer < LOG_BUFFER_SIZE) numLogBuffer++; // increase nbr
                } // end synch update to logBuffer

                if (echoToRemoteHost) sendDebugStringToRemoteHost(logStr, true);

                logStr = null;
            } // end if log to console
            buf = null;
        } // Should we show log messages at all?
    }

    //==========================================================================
    //==========================================================================
    /**
     * Logs information to either console and/or logfile.
     * logToConsole, loggingEnabled and debugMode control this method.
     *
     * @param text <Class String> Text to log.
     */
    public final static void log(String text) {
        if (debugMode ||
                loggingEnabled ||
                logToConsole) {
            log( new StringBuffer( text ) );
            text = null;
        } // Should we show log messages at all?
    }
    
    //==========================================================================
    //==========================================================================
    /**
     * Combines caller name with the log message.
     * @param caller The name information about the origin of the log call
     * @param text The log message to append
     */
    public final static void log(String caller, String text) {
        if (debugMode ||
                loggingEnabled ||
                logToConsole) {
            StringBuffer trmsg = new StringBuffer(128);
            if (displayNames) {
                trmsg.append(caller);
                trmsg.append(DEBUG_SEPARATOR);
            }
            trmsg.append(text);
            log(trmsg);
            text = null;
            trmsg = null;
        }
    }

    //==========================================================================
    //==========================================================================
    /**
     * Combines caller and exception information w/ the log message.
     * @param caller The name information about the origin of the log call
     * @param e The exception to log
     */
    public final static void log(String caller, Throwable e) {
        if (loggingEnabled ||
                logToConsole ||
                debugMode) {
            StringBuffer trmsg = new StringBuffer(128);
            if (displayNames) {
                trmsg.append(caller);
            }
            trmsg.append(" Exception:");
            trmsg.append(e.toString());
            log(trmsg);

            if (PRINT_STACK_TRACE) {
                e.printStackTrace();
            }
            e = null;
            trmsg = null;
        }
    }

    //==========================================================================
    //==========================================================================
    /**
     * Combines caller name, text and exception information w/ the log message.
     * @param caller The name information about the origin of the log call
     * @param text The log message to append
     * @param e The exception to log
     */
    public final static void log(String caller, String text, Throwable e) {
        if (loggingEnabled ||
                logToConsole ||
                debugMode) {
            StringBuffer trmsg = new StringBuffer(128);

            if (displayNames) {
                trmsg.append(caller);
                trmsg.append(DEBUG_SEPARATOR);
            }

            trmsg.append(text);
            trmsg.append(" Exception:");
            trmsg.append(e.toString());
            log(trmsg);

            if (PRINT_STACK_TRACE) {
                e.printStackTrace();
            }
            e = null;
            trmsg = null;
        }
    }

    //==========================================================================
    //==========================================================================
    /**
     * Combines caller name, text and data information w/ the log message.
     * @param caller The name information about the origin of the log call
     * @param text The log message to append
     * @param buffer The buffer of data to print in HEX
     * @param start The postion to start in the buffer
     * @param len The length of the buffer to print
     */
    public final static void log(String caller,
                                 String text,
                                 byte[] buffer,
                                 int start,
                                 int len) {
        if (loggingEnabled ||
                logToConsole ||
                debugMode) {
            StringBuffer trmsg = new StringBuffer(128);

            if (displayNames) {
                trmsg.append(caller);
                trmsg.append(DEBUG_SEPARATOR);
            }

            if (text != null) {
                trmsg.append(text).append(' ');
            }

            if (buffer != null) {
                trmsg.append(AvidUtil.getByteArrayAsHexString(buffer, start, len, ' '));
            } else
                trmsg.append("null");

            log(trmsg);
            trmsg = null;
        }
    }

    //==========================================================================
    //==========================================================================
    /**
     * Combines caller name, text and data information w/ the log message.
     *
     * @param caller The name information about the origin of the log call
     * @param text The log message to append
     * @param buffer The buffer of data to print in HEX
     */
    public final static void log(String caller,
                                 String text,
                                 byte[] buffer) {
        log(caller, text, buffer, 0, buffer.length);
    }

    //==========================================================================
    //==========================================================================
    /**
     * Logs and displays text.
     *
     * @param text <Class String> Text to log/write to console.
     */
    public final static void displayAndLog(String text) {
        boolean loggingTemp = loggingEnabled;
        log(text);
        loggingEnabled = loggingTemp;
    }

    //==========================================================================
    //==========================================================================
    public final static void displayAndLog(String caller,
                                           String text) {
        boolean loggingTemp = loggingEnabled;
        log(caller, text);
        loggingEnabled = loggingTemp;
    }

    //==========================================================================
    //==========================================================================
    /**
     * @param caller
     * @param e
     */
    public final static void displayAndLog(String caller, Throwable e) {
        boolean loggingTemp = loggingEnabled;
        log(caller, e);
        loggingEnabled = loggingTemp;
    }

    //==========================================================================
    //==========================================================================
    public final static void displayAndLog(String caller,
                                           String text,
                                           Throwable e) {
        boolean loggingTemp = loggingEnabled;
        log(caller, text, e);
        loggingEnabled = loggingTemp;
    }

    //==========================================================================
    //==========================================================================
    /**
     * @param caller
     * @param text
     * @param buffer
     * @param start
     * @param len
     */
    public final static void displayAndLog(String caller,
                                           String text,
                                           byte[] buffer,
                                           int start,
                                           int len) {
        boolean loggingTemp = loggingEnabled;
        log(caller, text, buffer, start, len);
        loggingEnabled = loggingTemp;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Combines caller name, text and data information w/ the log message.
     *
     * @param caller The name information about the origin of the log call
     * @param text The log message to append
     * @param buffer The buffer of data to print in HEX
     */
    public final static void displayAndLog(String caller,
                                           String text,
                                           byte[] buffer) {
        displayAndLog(caller, text, buffer, 0, buffer.length);
    }

    //==========================================================================
    //==========================================================================
    /**
     * Returns if logging is enabled or not.
     *
     * @return Returns true if logging OR debugging OR logToConsole is enabled.
     */
    public final static boolean isLogging() {
        return loggingEnabled || logToConsole || debugMode;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Returns if logging to file is enabled or not.
     */
    public final static boolean isLoggingEnabled() {
        return loggingEnabled & logFile != null;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Enables or disable logging to file.
     *
     * @param condition true to enable logging.
     */
    public final static void setLogging(boolean condition) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        loggingEnabled = condition;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Sets the name to use for the logfile
     *
     * @param filename <Class String> to use as logfile name.
     */
    public final static void setLogFileName(String filename) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        logFileName = filename;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Sets the max logfile size
     *
     * @param fileSize <Class int> max allowed size of logfile before rotating it.
     */
    public final static void setLogFileMaxSize(int fileSize) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        logfileMaxSize = fileSize;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Prints text to console only.
     *
     * @param text <Class String> Text to write.
     */
    public final static void print(String text) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        out.print(text);
    }

    //==========================================================================
    //==========================================================================
    /**
     * Prints text and newline to console only.
     *
     * @param text <Class String> Text to write.
     */
    public final static void println(String text) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        out.println(text);
    }

    //==========================================================================
    //==========================================================================
    public final static void println(Exception excObj) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        StringBuffer trmsg = new StringBuffer(128);
        trmsg.append("Exception:");
        trmsg.append(excObj.toString());
        out.println(trmsg.toString());

        if (PRINT_STACK_TRACE) excObj.printStackTrace();
        excObj = null;
        trmsg = null;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Returns a handle to console output stream.
     *
     * @return <Class PrintStream> Pointer to the console output stream.
     */
    public final static PrintStream getConsoleOut() {
        return out;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Returns the status of debug mode.
     *
     * @return True if debugging is enabled.
     */
    public final static boolean isDebug() {
        return debugMode;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Returns the status of debug mode.
     *
     * @return True if debugging is enabled.
     */
    public final static boolean isDebugEnabled() {
        return debugMode;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Enables or disables debugging.
     *
     * @param condition True to enable debugging.
     */
    public final static void setDebug(boolean condition) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        debugMode = condition;

        if (debugMode && (debugLevel == 0)) {
            debugLevel = 1;
        } else if (!debugMode) {
            debugLevel = 0;
        }
    }

    //==========================================================================
    //==========================================================================
    /**
     * Returns the status of debug level 2 mode.
     *
     * @return True if debugging level 2 is enabled.
     */
    public final static boolean isDebugLevel2() {
        return (debugMode && debugLevel >= 2);
    }

    //==========================================================================
    //==========================================================================
    /**
     * Returns the current debug level.
     *
     * @return The debug level, 0 when debugging is off.
     */
    public final static int getDebugLevel() {
        return debugLevel;
    }

    //==========================================================================
    //==========================================================================
    /**
     * Sets the debug level. A level above 0 enables debugging, 0 or less disables it.
     *
     * @param level The debug level to use.
     */
    public final static void setDebugLevel(int level) {
        debugLevel = level;

        if (level > 0) {
            setDebug(true);
        } else {
            setDebug(false);
        }

    }

    //==========================================================================
    //==========================================================================
    /**
     * Enables or disables displaying of names for each log message.
     *
     * @param condition True to enable displaying names
     */
    public final static void setDisplayName(boolean condition) {
        displayNames = condition;
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the boolean to the console.
     *
     * @param state <Class boolean>  True or False to write to console.
     */
    public final static void debug(boolean state) {
        if (debugMode && out != null) {
            String tmpStr = "False";
            if (state) tmpStr = "True";
            out.print(tmpStr);
            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost(tmpStr, false);
            } // end if echo to remote host
            tmpStr = null;
        } // end if debugging
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the char to the console.
     *
     * @param character <Class char> A character to write.
     */
    public final static void debug(char character) {
        if (debugMode && out != null) {
            out.print(character);
            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost(String.valueOf(character), false);
            } // end if echo to remote host
        } // end if debugging
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the text to the console.
     *
     * @param text <Class String> Text to write to console.
     */
    public final static void debug(String text) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        if (debugMode) {
            out.print(text);
            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost(text, false);
            } // end if echo to remote host
        } // end if debugging
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the data in HEX to the console.
     *
     * @param buffer buffer containing bytes to print
     * @param start the starting index (offset) to print
     * @param len number of bytes to print
     */
    public final static void debug(byte[] buffer, int start, int len) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        if (debugMode) {
            String bufStr;
            if (buffer != null)
                bufStr = AvidUtil.getByteArrayAsHexString(buffer, start, len, ' ');
            else
                bufStr = "null";
            out.print(bufStr);
            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost(bufStr, false);
            } // end if echo to remote host
            bufStr = null;
        } // end if debugging
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the data in HEX to the console.
     *
     * @param buffer buffer containing bytes to print
     */
    public final static void debug(byte[] buffer) {
        debug(buffer, 0, buffer.length);
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the caller and text to the console.
     *
     * @param caller The name information about the origin of the debug call
     * @param text The debug message to append
     */
    public final static void debug(String caller, String text) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        if (debugMode) {
            StringBuffer debugStr = new StringBuffer(128);

            if (timestampDebugMessages)
                debugStr.append(AvidUtil.getTimeStampHHMMSS()).append(' ');

            debugStr.append("D:");
            if (displayNames) {
                debugStr.append(caller);
                debugStr.append(DEBUG_SEPARATOR);
            }

            debugStr.append(text);
            out.print(debugStr.toString());
            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost(debugStr.toString(), false);
            } // end if echo to remote host

            debugStr = null;
        } // Should we show debug messages at all?
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the boolean to the console followed by a newline
     *
     * @param state <Class boolean>  True or False to write to console.
     */
    public final static void debugln(boolean state) {
        if (debugMode && out != null) {
            String stateStr;

            stateStr = "False";
            if (state) stateStr = "True";

            out.println(stateStr);
            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost(stateStr, true);
            } // end if echo to remote host
            stateStr = null;
        } // end if debugging
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the char to the console followed by a newline
     *
     * @param character <Class char> A character to write.
     */
    public final static void debugln(char character) {
        if (debugMode && out != null) {
            out.println(character);
            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost(String.valueOf(character), true);
            } // end if echo to remote host
        } // end if debugging
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the text to the console followed by a newline
     *
     * @param text <Class String> Text to write to console.
     */
    public final static void debugln(String text) {
        if (debugMode && out != null) {
            out.println(text);
            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost(text, true);
            } // end if echo to remote host
        } // end if debugging
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the data in HEX to the console followed by a newline
     *
     * @param buffer buffer containing bytes to print
     * @param start the starting index (offset) to print
     * @param len number of bytes to print
     */
    public final static void debugln(byte[] buffer, int start, int len) {
        if (debugMode && out != null) {
            String bufStr;
            if (buffer != null)
                bufStr = AvidUtil.getByteArrayAsHexString(buffer, start, len, ' ');
            else
                bufStr = "null";
            out.println(bufStr);
            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost(bufStr, true);
            } // end if echo to remote host
            bufStr = null;
        } // end if debugging
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the data in HEX to the console followed by a newline
     *
     * @param buffer buffer containing bytes to print
     */
    public final static void debugln(byte[] buffer) {
        debugln(buffer, 0, buffer.length);
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the caller and text to the console
     * followed by a newline
     *
     * @param caller The name information about the origin of the debug call
     * @param text The debug message to append
     */
    public final static void debugln(String caller, String text) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        if (debugMode) {
            StringBuffer debugStr = new StringBuffer(160);

            if (timestampDebugMessages)
                debugStr.append(AvidUtil.getTimeStampHHMMSS()).append(' ');

            debugStr.append("D:");

            if (displayNames) {
                debugStr.append(caller);
                debugStr.append(DEBUG_SEPARATOR);
            }

            debugStr.append(text);
            out.println(debugStr.toString());
            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost(debugStr.toString(), true);
            } // end if echo to remote host
            debugStr = null;
        } // Should we show debug messages at all?
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the caller and exception toString to the console
     * followed by a newline and a stack trace
     *
     * @param caller The name information about the origin of the debug call
     * @param e The exception to print
     */
    public final static void debugln(String caller, Throwable e) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        if (debugMode) {
            StringBuffer debugStr = new StringBuffer(128);

            if (timestampDebugMessages)
                debugStr.append(AvidUtil.getTimeStampHHMMSS()).append(' ');

            debugStr.append("D:");
            debugStr.append(caller);
            debugStr.append(" Exception:");
            debugStr.append(e.toString());
            out.println(debugStr.toString());

            if (PRINT_STACK_TRACE) {
                e.printStackTrace();
            }

            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost(debugStr.toString(), true);
            } // end if echo to remote host
            e = null;
            debugStr = null;
        } // Should we show debug messages at all?
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the caller, text and exception toString
     * to the console followed by a newline and a stack trace.
     *
     * @param caller The name information about the origin of the debug call
     * @param text The debug message to append
     * @param e The exception to print
     */
    public final static void debugln(String caller, String text, Throwable e) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        if (debugMode) {
            StringBuffer debugStr = new StringBuffer(128);

            if (timestampDebugMessages)
                debugStr.append(AvidUtil.getTimeStampHHMMSS()).append(' ');

            debugStr.append("D:");
            if (displayNames) {
                debugStr.append(caller);
                debugStr.append(DEBUG_SEPARATOR);
            }

            debugStr.append(text);
            debugStr.append(" Exception:");
            debugStr.append(e.toString());
            out.println(debugStr.toString());

            if (PRINT_STACK_TRACE) {
                e.printStackTrace();
            }
            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost(debugStr.toString(), true);
            } // end if echo to remote host
            e = null;
            debugStr = null;
        } // Should we show debug messages at all?
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the caller, text and data
     * to the console followed by a newline.
     *
     * @param caller The name information about the origin of the debug call
     * @param text The debug message to append
     * @param buffer The buffer of data to print in HEX
     * @param start The postion to start in the buffer
     * @param len The length of the buffer to print
     */
    public final static void debugln(String caller,
                                     String text,
                                     byte[] buffer,
                                     int start,
                                     int len) {
        if (out == null) // Initialize if first call to Logger
            initialize();

        if (debugMode) {
            StringBuffer debugStr = new StringBuffer(128);

            if (timestampDebugMessages)
                debugStr.append(AvidUtil.getTimeStampHHMMSS()).append(' ');
            debugStr.append("D:");

            if (displayNames) {
                debugStr.append(caller);
                debugStr.append(DEBUG_SEPARATOR);
            }

            if (text != null) {
                debugStr.append(text).append(' ');
            }

            if (buffer != null) {
                debugStr.append(AvidUtil.getByteArrayAsHexString(buffer, start, len, ' '));
            } else
                debugStr.append("null");

            out.println(debugStr.toString());
            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost(debugStr.toString(), true);
            } // end if echo to remote host
            debugStr = null;
        } // Should we show debug messages at all?
    }

    //==========================================================================
    //==========================================================================
    /**
     * When debug mode is on, writes the caller, text and data
     * to the console followed by a newline.
     *
     * @param caller The name information about the origin of the debug call
     * @param text The debug message to append
     * @param buffer The buffer of data to print in HEX
     */
    public final static void debugln(String caller,
                                     String text,
                                     byte[] buffer) {
        debugln(caller, text, buffer, 0, buffer.length);
    }

    //==========================================================================
    //==========================================================================
    /**
     * Prints a newline to the console.
     */
    public final static void debugln() {
        if (debugMode && out != null) {
            out.println();
            if (echoToRemoteHost) {
                sendDebugStringToRemoteHost("", true);
            } // end if echo to remote host
        } // end if debugging
    }

    //==========================================================================
    //==========================================================================
    /**
     * If debug output is enabled any buffered output is flushed,
     * including the stream to the remote host.
     */
    public final static void debugFlush() {

        if (debugMode && out != null) {
            out.flush();
            if (echoToRemoteHost) {
                try {
                    if (checkRemoteMonitoringConnection()) {
                        remoteHostOut.flush();
                    } // end if connected
                } // end try sending TX data
                catch (Exception e) {
                    out.println("Exception sending to RemoteMonitoring. " + e.toString());
                    restartRemoteconnection = true;
                }
            } // end if remote monitoring echo
        } // end if enabled
    }

    //==========================================================================
    //==========================================================================
    /**
     * Enables timestamping of all debug messages
     */
    public final static void enableDebugTimestamping(boolean enable) {
        timestampDebugMessages = enable;
    }

    /**
     * Method for testing and controlling the logging
     * @param args Command line options
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            StringBuffer buf = new StringBuffer(512);
            buf.append("Usage: Logger -d)ebug -e)choLog -l)ogging -n)oDebug -p)rintLog -q)uiet -s)tatus");
            buf.append(" -t)timestamp -x)traDebugging -r)emote [host:port:identifier] -c)loseRemoteMonitoring");
            buf.append('\n');
            buf.append("   ").append("DebugLevel = " + debugLevel).append('\n');
            buf.append("   ").append("Log To Console = " + logToConsole).append('\n');
            buf.append("   ").append("Logging to File = " + loggingEnabled);

            if (logFileHandle != null)
                buf.append(" ").append("LogFilename = " + logFileHandle.getName());
            buf.append('\n');

            System.err.println(buf.toString());
            buf = null;
        } else {
            try {
                String optArg;
                GetOpt go = new GetOpt(args, "cdelnpqr:sxtT");
                int c;
                while ((c = go.getopt()) != -1) {
                    switch (c) {
                        case 'T': {
                            System.out.println("-T Perform tests");
                            String callerStr = "Logger.main";
                            debugln(callerStr, "Debugln test string");
                            debug(callerStr, "debug test ");
                            debug("string ");
                            debug(new byte[]{
                                    0x00, 0x01, 0x02, 0x03
                            });
                            debugln();
                            log(callerStr, "log test string");
                            Exception exc = new Exception("Test Exception");
                            boolean timestamping = Logger.timestampDebugMessages;
                            Logger.timestampDebugMessages = true;
                            debugln(callerStr, "Exception test", exc);
                            log(callerStr, "logDebug exception test", exc);
                            debugFlush();
                            Logger.timestampDebugMessages = timestamping;
                            callerStr = null;
                            exc = null;
                            break;
                        }

                        case 'l':
                            System.out.println("-l Enable Logging");
                            setLogging(true);
                            openLogFile(true, true);
                            break;

                        case 'd':
                            System.out.println("-d Enable debugging");
                            setDebugLevel(1);
                            break;

                        case 'x':
                            System.out.println("-x Enable Level 2 Debugging");
                            setDebugLevel(2);
                            break;

                        case 'n':
                            System.out.println("-n No Debugging messages");
                            setDebug(false);
                            timestampDebugMessages = false;
                            break;

                        case 'q':
                            System.out.println("-q Quiet - No Log or Debugging messages");
                            setDebug(false);
                            setEchoLogToConsole(false);
                            break;

                        case 'e':
                            if (logToConsole) {
                                System.out.println("-e Disabling Logging to Console");
                                setEchoLogToConsole(false);
                            } else {
                                System.out.println("-e Enable Logging to Console");
                                setEchoLogToConsole(true);
                            } // end toggle
                            break;

                        case 't':
                            System.out.println("-t Enable Timestamping of debug messages");
                            timestampDebugMessages = true;
                            break;

                        case 's': {
                            StringBuffer buf = new StringBuffer(512);
                            buf.append("-s Logger Status:").append('\n');
                            buf.append("   ").append("DebugLevel = " + debugLevel).append('\n');
                            buf.append("   ").append("LogToConsole = " + logToConsole).append('\n');
                            buf.append("   ").append("DisplayNames = " + displayNames).append('\n');

                            buf.append("   ").append("Logging Enabled = " + loggingEnabled);

                            if (logFileHandle != null)
                                buf.append(" ").append("LogFilename = " + logFileHandle.getName());
                            buf.append('\n');

                            buf.append("   ").append("RemoteMonitoring = " + echoToRemoteHost).append('\n');
                            if (remoteHostSocket != null) {
                                buf.append("   ").append("RemoteMonitoring Host = " + remoteHostSocket.getInetAddress().getHostAddress()).append('\n');
                                buf.append("   ").append("RestartRemoteconnection=" + restartRemoteconnection).append('\n');
                            } // end if remote active

                            buf.append("   ").append("TimeStamp Debug Messages = " + timestampDebugMessages).append('\n');

                            System.out.println(buf.toString());
                            buf = null;
                            break;
                        } // end case s

                        case 'p':
                            System.out.println(getLastLogMessages());
                            break;

                        case 'c':
                            System.out.println("-c Closing Remote Monitoring");
                            stopRemoteMonitoring();
                            break;

                        case 'r':
                            optArg = go.optArgGet();
                            if (!echoToRemoteHost) {
                                boolean stat = false;
                                if (AvidUtil.isSet((optArg))) {
                                    // Assume we follow it by ':' separated HOST:PORT:IDENTITY
                                    System.out.println("-r Enable Remote Monitoring to host:port " + optArg);

                                    String[] words = AvidUtil.parseString(optArg, ':');
                                    if (words != null) {
                                        if (words.length == 3)
                                            stat = startRemoteMonitoring(words[0], words[1], words[2]);
                                        else if (words.length == 2)
                                            stat = startRemoteMonitoring(words[0], words[1], null);
                                        else
                                            System.out.println("-r Must be followed by the HOST:PORT:IDENTIFIER to be enabled. RemoteMonitoring is off (1)");

                                        if (!stat) {
                                            System.out.println("ERROR Enabling Remote Monitoring");
                                        } // end if not set correct
                                    } else {
                                        System.out.println("-r Must be followed by the HOST:PORT:IDENTIFIER to be enabled. RemoteMonitoring is off (2)");
                                    }
                                } else {
                                    if (remoteHostSocket != null) {
                                        // Turn on output
                                        pauseRemoteMonitoring(false);
                                        System.out.println("-r Enabling Remote Monitoring to "
                                                + remoteHostSocket.getInetAddress().getHostAddress());
                                    } else
                                        System.out.println("-r Must be followed by the HOST:PORT:IDENTIFIER to be enabled. RemoteMonitoring is off (3)");
                                } // end else not given


                            } // end if not active
                            else {
                                System.out.println("-r Pausing Remote Monitoring to "
                                        + remoteHostSocket.getInetAddress().getHostAddress());
                                pauseRemoteMonitoring(true);
                            } // end else remote already active

                            optArg = null;
                            break;
                    } // end switch command
                } // end while
            } // end try main
            catch (Exception e) {
                log("Logger.main", e);
            } // end catch main
        } // end if debugging main test
    } // end main()

    //==========================================================================
    //==========================================================================
    //==========================================================================
    //STATIC CLASS RemoteMonitoringListener
    //
    // Reads command packets sent by the remote host.
    //
    public static class RemoteMonitoringListener implements Runnable, se.imsys.system.ThreadStatus {
        InputStream in;
        volatile boolean running;
        volatile boolean runThread;
        volatile long lastTimeRan;

        //======================================================================
        //======================================================================
        //  RemoteMonitoringListener()
        //
        public RemoteMonitoringListener(InputStream in) {
            this.in = in;
            running = true; // from its start, so the first send doesn't take it for a dead connection
        } // end constructor

        //======================================================================
        //======================================================================
        //  run()
        //
        public void run() {
            running = true;
            runThread = true;
            if (isDebug())
                debugln("Logger.RemoteMonitoringListener.run", "Starting");

            while (runThread) {
                try {
                    lastTimeRan = System.currentTimeMillis();
                    // check if we have received something
                    int len;
                    if ((len = in.available()) >= 5) {
                        boolean printDebug = isDebug();
                        byte[] lb = new byte[len];
                        in.read(lb, 0, len); // read at once - blocking
                        if (printDebug)
                            debugln("Logger.RemoteMonitoringListener.run", "RX=", lb);

                        // Check for the packet header 0x55 0xAA
                        if ((lb[0] == 0x55) && ((lb[1] & 0xFF) == 0xAA)) {
                            int packetLength = lb[2]; // excluding header
                            if (len != packetLength + 3) {
                                if (printDebug)
                                    debugln("Logger.RemoteMonitoringListener.run", "Len=" + len + " packetLength=" + packetLength);
                                if (len < packetLength + 3) {
                                    // Lets read the rest
                                    byte[] lb2 = new byte[packetLength + 3];
                                    System.arraycopy(lb, 0, lb2, 0, len);
                                    lb = null;
                                    lb = lb2;
                                    lb2 = null;
                                    in.read(lb, len, packetLength + 3 - len); // we got some data
                                } // end if more data to read
                            } // end if more data

                            // Verify checksum
                            int i;
                            int checksum = 0;
                            int checksumIndex = packetLength + 2; // the last byte
                            for (i = 3; i < checksumIndex; i++)
                                checksum += lb[i];
                            checksum = checksum & 0x00FF;

                            if (checksum == AvidUtil.getUnsignedByte(lb[checksumIndex])) {
                                int commandByte = AvidUtil.getUnsignedByte(lb[3]);
                                Logger.log("Logger.RemoteMonitoringListener.run", "Received command: " + (char) commandByte
                                        + " " + AvidUtil.getByteArrayAsHexString(lb, 3, checksumIndex - 3, ','));
                                // take care of the command accordingly

                                switch (commandByte) {
                                    case 'D':
                                    case 'd':
                                        Logger.setDebug(true);
                                        Logger.log("Logger.RemoteMonitoringListener.run", "Set Debug ON");
                                        break;

                                    default:
                                        Logger.log("Logger.RemoteMonitoringListener.run", "Unknown commandByte of " + commandByte);
                                } // end switch 3rd byte
                            } else {
                                if (printDebug)
                                    debugln("Logger.RemoteMonitoringListener.run", "Incorrect checksum received "
                                            + checksum + ":" + AvidUtil.getUnsignedByte(lb[checksumIndex]));
                            } // end else bad checksum
                        } // end if
                        else
                        if (printDebug)
                            debugln("Logger.RemoteMonitoringListener.run", "Incorrect packet header received");
                        lb = null;
                    } // end if check incoming data
                    else
                        AvidUtil.waitHere(5);
                } // end try RX and check RX data
                catch (Exception e) {
                    Logger.log("Logger.RemoteMonitoringListener.run", e);
                    if (e instanceof SocketException) {
                        Logger.log("Logger.RemoteMonitoringListener.run", "Stopping Listener");
                        runThread = false;
                    } // end if socket failed
                } // end catch RX command stream
            } // end while
            running = false;
            debugln("Logger.RemoteMonitoringListener.run", "Ending");
        } // end run()

        //======================================================================
        //======================================================================
        //  stopThread()
        //
        public void stopThread() {
            runThread = false;
        }

        //======================================================================
        //======================================================================
        //  isThreadRunning()
        //
        public boolean isThreadRunning() {
            return running;
        }

        //======================================================================
        //======================================================================
        //  getThreadStatus()
        //
        public String getThreadStatus() {
            return "Logger.RemoteMonitoringListener running=" + running;
        }

        //======================================================================
        //======================================================================
        //  getLastTimeThreadRan()
        //
        public long getLastTimeThreadRan() {
            return lastTimeRan;
        }
    } // end Class RemoteMonitoringListener
} // end Class Logger
