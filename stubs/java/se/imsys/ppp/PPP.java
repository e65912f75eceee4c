/*
 * Stand-in for the board platform's se.imsys.ppp.PPP, the board's PPP stack. Not rebuilt: it
 * delivers the stack's events so that a client runs through its states. After open() its thread
 * delivers STARTING; up() brings the link to UP with this machine's loopback address as the local
 * IP; a start that is not up within the timeout (from the thread's start) ends in TIMEOUT;
 * finish() brings it DOWN.
 * An instance can be opened again after finish().
 */
package se.imsys.ppp;

import java.util.TooManyListenersException;

import javax.comm.SerialPort;

public class PPP implements Runnable {
    private static final boolean[] taken = new boolean[4];

    private final int iface;
    private PPPEventListener listener;
    private volatile int state = PPPEvent.DOWN;
    private volatile boolean finishing;
    private String username = "", password = "";
    private boolean authenticate, chap, passive, gateway;
    private int mru = 1500;
    private int timeout = 30000;

    public PPP(int iface) {
        synchronized (taken) {
            if (iface < 0 || iface >= taken.length || taken[iface])
                throw new IllegalArgumentException("PPP interface " + iface + " is not available");
            taken[iface] = true;
        }
        this.iface = iface;
    }

    public synchronized void addEventListener(PPPEventListener l) throws TooManyListenersException {
        if (listener != null && listener != l)
            throw new TooManyListenersException();
        listener = l;
    }

    public synchronized void removeEventListener(PPPEventListener l) {
        if (listener == l)
            listener = null;
    }

    public void setUsername(String s) { username = s; }

    public void setPassword(String s) { password = s; }

    public void setAuthenticate(boolean on, boolean useChap) { authenticate = on; chap = useChap; }

    public void setMRU(int mru) { this.mru = mru; }

    public int getMRU() { return mru; }

    public void setTimeout(int ms) { timeout = ms; }

    public int getTimeout() { return timeout; }

    public void setPassive(boolean on) { passive = on; }

    public void setGateway(boolean on) { gateway = on; }

    public int getState() { return state; }

    /** Readies the link; the thread run on this object then starts it. */
    public synchronized void open() {
        synchronized (taken) { taken[iface] = true; }
        finishing = false;
        state = PPPEvent.STARTING;
    }

    /** Ends the link; the thread delivers DOWN and ends. */
    public synchronized void finish() {
        finishing = true;
        synchronized (taken) { taken[iface] = false; }
        notifyAll();
    }

    /** Negotiates the link over port and returns when it is up. */
    public void up(SerialPort port) {
        if (finishing)
            return;
        state = PPPEvent.CONFIGURING;
        deliver(PPPEvent.CONFIGURING);
        state = PPPEvent.UP;
        deliver(PPPEvent.UP);
    }

    /** This end's address on the link. */
    public byte[] getLocalIp() {
        return state == PPPEvent.UP ? new byte[] {127, 0, 0, 1} : new byte[4];
    }

    public void run() {
        long end = System.currentTimeMillis() + timeout;
        deliver(PPPEvent.STARTING);
        synchronized (this) {
            while (!finishing && (state == PPPEvent.UP || System.currentTimeMillis() < end)) {
                try {
                    wait(state == PPPEvent.UP ? 0 : Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (!finishing) {
            state = PPPEvent.DOWN;
            deliver(PPPEvent.TIMEOUT);
        }
        state = PPPEvent.DOWN;
        deliver(PPPEvent.DOWN);
    }

    private void deliver(int type) {
        PPPEventListener l;
        synchronized (this) { l = listener; }
        if (l != null)
            l.pppEvent(new PPPEvent(type, -1));
    }
}
