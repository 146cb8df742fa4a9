/*
 * Holds the outcome of one AnucAuthorizedAsyncTask run: authenticator status and message, the
 * session id, the decoded result and the raw call result.
 */
package cz.obrirel.auth.anuc;

import cz.obrirel.anuc.CallResult;

class AnucAuthorizedResult<T> {
	/**
	 * Status 100 means a token was obtained; other values are AccountManager error codes, 500 for
	 * fetch exceptions, or 1000 plus 402/403 for a rejected method.
	 */
	public static final int AUTHENTICATOR_STATUS_OK = 100;
	public static final String AUTHENTICATOR_STATUS_MESSAGE_OK = "ok";

	public int authenticatorStatus;
	public String authenticatorStatusMessage;
	private CallResult frpcResult;
	private T result;
	private String sessionId;
	
	public AnucAuthorizedResult(int authenticatorStatus, String authenticatorStatusMessage) {
		this.authenticatorStatus = authenticatorStatus;
		this.authenticatorStatusMessage = authenticatorStatusMessage;
	}
	
	public void setFrpcResult(CallResult resultStruct) {
		frpcResult = resultStruct;
	}
	
	public CallResult getResultStruct() {
		return frpcResult;
	}
	
	public void setResult(T result) {
		this.result = result;
	}
	
	public T getResult() {
		return result;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * Overwrites the status set at construction, which is how a rejected method is reported after
	 * a token was obtained.
	 */
	public void setAuthorizationError(int errorCode, String errorMessage) {
		this.authenticatorStatus = errorCode;
		this.authenticatorStatusMessage = errorMessage;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("FrpcResult {").
			append("authorizationStatus=").append(authenticatorStatus).append(";\n").
			append("authorizationStatusMessage=").append(authenticatorStatusMessage).append("; \n").
			append("data=");
		// Prints data=null when the method was never called.
		if ( frpcResult != null ) {
			sb.append(frpcResult.toString());
		} else {
			sb.append("null");
		}
		sb.append("\n").
			append("}");
		
		return sb.toString();
	}
}
