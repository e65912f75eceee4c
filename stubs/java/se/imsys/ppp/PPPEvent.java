/*
 * Stand-in for the board platform's se.imsys.ppp.PPPEvent: the event numbers of the board's PPP stack.
 */
package se.imsys.ppp;

public class PPPEvent {
    public static final int DOWN = 0;
    public static final int ESTABLISHED = 1;
    public static final int AUTHENTICATION = 2;
    public static final int CONFIGURING = 3;
    public static final int UP = 4;
    public static final int TERMINATING = 5;
    public static final int STARTING = 6;
    public static final int FAILED = 7;
    public static final int INTERRUPTED = 8;
    public static final int TIMEOUT = 9;

    private final int eventType;
    private final int lastError;

    public PPPEvent(int eventType, int lastError) {
        this.eventType = eventType;
        this.lastError = lastError;
    }

    public int getEventType() { return eventType; }

    /** The stack's last error code, -1 for none. */
    public int getLastError() { return lastError; }
}
