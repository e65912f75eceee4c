/*
 * Stand-in for the board platform's se.imsys.system.ThreadStatus: the status a thread reports
 * in the board's thread list.
 */
package se.imsys.system;

public interface ThreadStatus {
    /** A short text telling what the thread is doing. */
    public String getThreadStatus();

    /** When the thread last did its work, in ms since 1970; 0 or less when never. */
    public long getLastTimeThreadRan();
}
