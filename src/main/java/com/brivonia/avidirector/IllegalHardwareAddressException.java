package com.brivonia.avidirector;

/**
 * Exception if port or bit value specifies illegal combination.
 */
public class IllegalHardwareAddressException extends Exception {
    /**
     * Thrown by the native port and pin calls for a bad address.
     */
    public IllegalHardwareAddressException() { super(); }
    public IllegalHardwareAddressException(String s) { super(s); }
}
