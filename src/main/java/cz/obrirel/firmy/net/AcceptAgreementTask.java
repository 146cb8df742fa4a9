/*
 * Sends the agreement-acceptance call as an authorized request and turns every outcome into one
 * boolean for an optional listener. handleResult extracts the server's numeric status, and
 * onResult reports true only for 200. The authorization-failure and not-authorized paths report
 * false, so the listener hears false on each error path shown.
 */
package cz.obrirel.firmy.net;

import android.content.Context;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.anuc.AnucAuthorizedAsyncTask;

public class AcceptAgreementTask extends AnucAuthorizedAsyncTask<Integer> {

	private AcceptAgreementListener mListener;
	
	public AcceptAgreementTask(Context context, SznAccount account,
			String productId) {
		super(context, account, productId);
	}

	@Override
	protected String getMethod() {
		return AnucDefines.METHOD_ACCEPT_AGREEMENT;
	}

	@Override
	protected AnucConfig getConfig() {
		return AnucDefines.getAnucConfig();
	}

	@Override
	protected Integer handleResult(CallResult callResult) {
		// Stays null when the call did not end with ResultOk, has no data, or the data lacks a
		// "status" key.
		Integer resultStatus = null;

        if (callResult != null && callResult.status == CallResult.CallResultStatus.ResultOk
                && callResult.data != null) {
            if (callResult.data.containsKey("status")) resultStatus= callResult.data.getInt("status");
        }

        return resultStatus;
	}
	
	@Override
	protected void onAuthorizationFailed(int reason, String message) {
	
		if(mListener!= null)
			mListener.onAcceptAgreement(false);
	}
	
	@Override
	protected void onResult(Integer result) {
		
		if(mListener != null){
			
			if (result != null) {
				
				// Any other status, such as 403, is reported as false; comparing with the int
				// literal unboxes the Integer, which is non-null on this branch.
				mListener.onAcceptAgreement( (result == 200) ? true : false );
				
			}else {
				
				mListener.onAcceptAgreement(false);
				
			}
	
		}		
	}
	
	@Override
	protected void onMethodNotAuthorized(int errorCode, String errorMessage) {
		// The base handling runs first, then the listener is told the agreement was not accepted.
		super.onMethodNotAuthorized(errorCode, errorMessage);
		if (mListener != null) {
			mListener.onAcceptAgreement(false);
		}
	}
	
	public void setOnAcceptAgreementListener(AcceptAgreementListener listener){
		mListener = listener;
	}
	
	
	public interface AcceptAgreementListener
	{
		public void onAcceptAgreement(boolean accept);
	}

}
