package cz.obrirel.libmapy.exceptions;

/**
 * Exception thrown when native part of SDK is not properly Initialized.
 */
public class NativeComponentException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the cause so callers can see why native setup failed.
     */
    public NativeComponentException(String description, Throwable source) {
        super(description, source);
    }

}
