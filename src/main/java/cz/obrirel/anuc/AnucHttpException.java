/*
 * Checked exception holding an HTTP status code, its status message and the response content type.
 * Its message joins the first two, so status 404 with "Not Found" reads "404 - Not Found".
 */
package cz.obrirel.anuc;

public class AnucHttpException extends AnucException {
	
	private static final long serialVersionUID = -570693952687015649L;
	
	private int mHttpStatus = 0;
	private String mHttpStatusMessage = null;
	private String mHttpContentType = null;

	public AnucHttpException(int status, String statusMessage, String contentType) {
		super(Integer.toString(status) + " - " + statusMessage);
		mHttpStatus = status;
		mHttpStatusMessage = statusMessage;
		mHttpContentType = contentType;
	}
	
	public int getHttpStatus() {
		return mHttpStatus;
	}
	
	public String getHttpStatusMessage() {
		return mHttpStatusMessage;
	}
	
	public String getHttpContentType() {
		return mHttpContentType;
	}
	
	
}
