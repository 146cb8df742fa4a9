/*
 * Checked exception, with a message and a cause, thrown when request parameters cannot be packed
 * for sending.
 */
package cz.obrirel.anuc;

public class AnucDataException extends AnucException {
	
	private static final long serialVersionUID = 8783225693772208282L;

	public AnucDataException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
	
	
}
