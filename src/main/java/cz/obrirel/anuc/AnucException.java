/*
 * Base checked exception for this package, built either from a message alone or from a message and
 * a cause.
 */
package cz.obrirel.anuc;

public class AnucException extends Exception {
	
	private static final long serialVersionUID = 6242743133565479622L;

	public AnucException(String messageString) {
		super(messageString);
	}

	public AnucException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
