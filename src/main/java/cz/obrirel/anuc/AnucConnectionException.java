package cz.obrirel.anuc;

/**
 * Excepce indikujici problemy s HTTP pripojenim
 *
 */
public class AnucConnectionException extends AnucException {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the underlying failure as cause for CallResult error reporting.
	 */
	public AnucConnectionException(String detailMessage, Throwable throwable) {

		super(detailMessage, throwable);

	}

}
