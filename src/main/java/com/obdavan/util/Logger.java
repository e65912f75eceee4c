/*
 * Forwards Modbus debug text to the avidirector logger under the category "Modbus." plus the name
 * given to the constructor. One static flag, loggerEnabled, is shared by every instance;
 * loggerEnable, loggerDisable or the command-line flags read by main set it. Each print method
 * checks that flag, or the avidirector debug level 2 test, before it builds any text. The integer
 * overloads join their values to the message after ": ", with ", " between values.
 */
package com.obdavan.util;

import com.brivonia.avidirector.AvidUtil;

import java.util.Calendar;

/**
 * This class is a  little Modbus logger.  The output goes to the avidirector logger.
 *
 * To enable or disable the logging, invoke the main with no args to see the usage.
 *
 */
public class Logger {

    private String categoryName ;
    private boolean categoryIsEnabled ;
    private int myCategoryId ;

    public Logger (String category) {
        this.categoryName = category ;
        // categoryId starts at 0, and no code here changes it, so this stores -1.
        myCategoryId = categoryId-1 ;
    }

    /**
     * Every print method returns before building any text unless logging is enabled (-l) or the
     * avidirector logger is at debug level 2, so disabled logging costs one check. Calls on one
     * instance are serialized.
     */
    public synchronized void println (String line) {
        if (disabled()) return ;
        com.brivonia.avidirector.Logger.debugln("Modbus."+categoryName, line) ;
    }

    public synchronized void println(String line, int arg) {
        if (disabled()) return;
        // The initial capacity of 128 only sizes the buffer, and longer text grows it. For
        // example, println("count", 5) sends "count: 5".
        StringBuffer buf = new StringBuffer(128);
        buf.append(line);
        buf.append(": ");
        buf.append(arg);
        com.brivonia.avidirector.Logger.debugln("Modbus."+categoryName, buf.toString());
        buf = null;
    }

    public synchronized void println(String line, int arg1, int arg2) {
        if (disabled()) return;
        StringBuffer buf = new StringBuffer(128);
        buf.append(line);
        buf.append(": ");
        // println("regs", 3, 7) sends "regs: 3, 7".
        buf.append(arg1);
        buf.append(", ");
        buf.append(arg2);
        com.brivonia.avidirector.Logger.debugln("Modbus."+categoryName, buf.toString());
        buf = null;
    }

    public synchronized void println(String line, int arg1, int arg2, int arg3) {
        if (disabled()) return;
        StringBuffer buf = new StringBuffer(128);
        buf.append(line);
        buf.append(": ");
        buf.append(arg1);
        buf.append(", ");
        buf.append(arg2);
        buf.append(", ");
        buf.append(arg3);
        com.brivonia.avidirector.Logger.debugln("Modbus."+categoryName, buf.toString());
        buf = null;
    }

    public synchronized void println(String line, int arg1, int arg2, int arg3, int arg4) {
        if (disabled()) return;
        StringBuffer buf = new StringBuffer(128);
        buf.append(line);
        buf.append(": ");
        buf.append(arg1);
        buf.append(", ");
        buf.append(arg2);
        buf.append(", ");
        buf.append(arg3);
        buf.append(", ");
        buf.append(arg4);
        com.brivonia.avidirector.Logger.debugln("Modbus."+categoryName, buf.toString());
        buf = null;
    }
    
    /**
     * Unlike the other print methods, this one passes no "Modbus." category. It hands the raw
     * bytes from offset for length bytes straight to the avidirector logger.
     */
    public synchronized void printHexDump (byte buf [], int offset, int length) {
        if (disabled()) return;
        com.brivonia.avidirector.Logger.debugln(buf, offset, length);
    }

    public synchronized void printAsciiDump (byte buf[], int offset, int length) {
        if (disabled()) return;
        // AvidUtil turns the byte range into a string with hex codes, which is logged under this
        // instance's category.
        com.brivonia.avidirector.Logger.debugln("Modbus."+categoryName, AvidUtil.getByteArrayAsStringWithHexCodes(buf, offset, length)) ;
    }

    private boolean disabled () {
        // This returns true only when both sources are off, so either the flag or debug level 2
        // turns output on.
        return !loggerEnabled && !com.brivonia.avidirector.Logger.isDebugLevel2() ;
    }

    private synchronized void printHeader () {
        return ;
    }

    static String banner = "Copyright (c) 2002-2003 Acme Example Co." ;
    static String ver  =  "$Revision: 1 $" ;

    /**
     * Flags are matched without regard to case and handled left to right, so "-l -d" ends
     * disabled. "-c" is accepted but does nothing.
     */
    public static void main (String args[]) {

        try {
            int nArgs = args.length;
            if (nArgs > 0) {
                for (int i = 0; i < nArgs; i++) {
                    if (args[i].equalsIgnoreCase("-l") ||
                        args[i].equalsIgnoreCase("-e") ) {
                        loggerEnable() ;
                    }
                    else if (args[i].equalsIgnoreCase("-d")) {
                        loggerDisable() ;
                    }
                    else if (args[i].equalsIgnoreCase("-c")) {
                    }
                }
            } else {
                // With no arguments, the usage text is printed and the flag keeps its current
                // value.
                System.out.println("Usage: -l to enable logging, -d disable logging") ;
            }

        }
        catch (Exception ex) {
            // Any exception while parsing leaves logging off.
            loggerDisable();
            return;
        }
    }

    /**
     * Because this is volatile, a change made on one thread is seen by print calls on other
     * threads. The instance locks on the print methods do not cover this static field.
     */
    static private volatile boolean loggerEnabled = false ;
    static private int categoryId = 0 ;

    public static void loggerEnable () {
        loggerEnabled = true ;
    }
    public static void loggerDisable () {
        loggerEnabled = false ;
    }

    public static void categoryEnable (String catName) {
    }
    public static void categoryDisable (String catName) {
    }

    Calendar  calendar = Calendar.getInstance();	
}
