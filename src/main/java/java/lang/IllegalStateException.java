/*
 * Unchecked exception that carries only a message.
 */
package java.lang;

public class IllegalStateException extends RuntimeException {

    public IllegalStateException (String message) {
        super(message);
    }
}
