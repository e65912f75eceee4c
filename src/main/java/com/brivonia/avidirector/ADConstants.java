package com.brivonia.avidirector;

/**
 * Constants shared by the AVIDirector classes.
 */
public interface ADConstants {
    /** Line end written to the log and configuration files, CR LF. */
    public static final byte[] NEWLINE_BYTE = {0x0D,0x0A};
}
