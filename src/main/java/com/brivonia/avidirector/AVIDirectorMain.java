package com.brivonia.avidirector;

/**
 * The application that uses this library; it hands itself to Configuration, WatchDogTimer and
 * the monitored threads.
 */
public interface AVIDirectorMain {
    /** The application's version, written at the top of a saved configuration file. */
    public String getVersionString();

    /** How long the application has run, for the watchdog's messages. */
    public String getUptimeString();

    /** Called when something the application relies on has failed, such as a missed watchdog deadline. */
    public void fatalError(int code, String message);
}
