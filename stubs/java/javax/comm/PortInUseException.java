/*
 * Stand-in for the Java Communications API's javax.comm.PortInUseException.
 */
package javax.comm;

public class PortInUseException extends Exception {
    public PortInUseException() { super(); }
    public PortInUseException(String s) { super(s); }
}
