package brisato.ccid;

/**
 * Thrown when a Reader cannot be made on the given hardware interface.
 */
public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
