package cz.obrirel.libmapy.exceptions;

/**
 * This exception is thrown when the native libraries cannot be properly loaded.
 */
public class NativeLibrariesLoadException extends NativeComponentException {

    private static final long serialVersionUID = 1L;

    /**
     * A subtype, so load failures can be caught alone or as NativeComponentException.
     */
    public NativeLibrariesLoadException(String description, Throwable source) {
        super(description, source);

    }

}
