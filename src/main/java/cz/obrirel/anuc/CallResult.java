/*
 * Holds one call's outcome in final fields: the decoded reply struct, a status from
 * CallResultStatus and the exception behind a failure, any of which the constructor accepts as
 * null.
 */
package cz.obrirel.anuc;

/**
 * Vysledek volani: data odpovedi, stav volani a pripadna chyba.
 */
public class CallResult {

	public enum CallResultStatus {
		ResultOk, ResultNetworkError, ResultDataError, ResultHttpError
	}

	public final AnucStruct data;
	public final CallResultStatus status;
	public final Exception errorSource;

	public CallResult(AnucStruct data, CallResultStatus status, Exception errorSource) {
		this.data = data;
		this.status = status;
		this.errorSource = errorSource;
	}

	@Override
	public String toString() {
		// Prints the raw map rather than the wrapper, and "null" when there is no data.
		return "CallResult[status=" + status + ", error=" + errorSource + ", data="
				+ (data != null ? data.getSourceData() : null) + "]";
	}

}
