package exceptions;

/** Thrown when the host app hands the SDK an email address that is not one. */
public class InvalidEmailException extends Exception {
    /**
     * A checked exception: callers must catch or declare it.
     */
    public InvalidEmailException(String message) {
        super(message);
    }
}
