package com.brivonia.avidirector;

/**
 * Thrown by AvidUtil.getClassInstance when a class can't be loaded or instantiated.
 */
public class ClassLoadingException extends Exception {
    public ClassLoadingException(String s) { super(s); }
}
