package com.brivonia.avidirector;

/**
 * Exception for an invalid hardware operation
 */
public class InvalidHardwareOperationException extends Exception {
    /**
     * The serial helpers wrap address errors in this exception.
     */
    public InvalidHardwareOperationException() {super();}
    public InvalidHardwareOperationException(String s) { super(s);}
}
