/*
 * Stand-in for the board platform's se.imsys.ppp.PPPEventListener.
 */
package se.imsys.ppp;

public interface PPPEventListener {
    public void pppEvent(PPPEvent event);
}
