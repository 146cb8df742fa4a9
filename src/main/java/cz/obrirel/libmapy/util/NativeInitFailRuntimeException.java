package cz.obrirel.libmapy.util;

import android.util.AndroidRuntimeException;

/**
 * Unchecked, so callers are not forced to catch it. The message is passed on unchanged.
 */
public class NativeInitFailRuntimeException extends AndroidRuntimeException {

	private static final long serialVersionUID = 6419828901648130117L;
	
    /**
     * Create a new android runtime exception with the specified message.
     * 
     * @param name detail message of the exception
     */
	public NativeInitFailRuntimeException(String name) {
		super(name);
	}
}
