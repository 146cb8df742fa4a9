/*
 * Loads the agreement text through an authorized call and hands it, or a failure notice, to an
 * optional listener. handleResult returns the "result" string only for a response with ResultOk,
 * data and status 200. Every other outcome, including authorization failures, ends in
 * onGetAgreementFail.
 */
package cz.obrirel.firmy.net;

import android.content.Context;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.anuc.AnucAuthorizedAsyncTask;

public class GetAgreementTask extends AnucAuthorizedAsyncTask<String> {

	private GetAgreementListener mListener;
	
	public GetAgreementTask(Context context, SznAccount account,
			String productId) {
		super(context, account, productId);
	}

	@Override
	protected String getMethod() {
		return AnucDefines.METHOD_GET_AGREEMENT_TEXT;
	}

	@Override
	protected AnucConfig getConfig() {
		return AnucDefines.getAnucConfig();
	}

	@Override
	protected String handleResult(CallResult callResult) {
		
		String agreementText = null;

        if (callResult != null && callResult.status == CallResult.CallResultStatus.ResultOk
                && callResult.data != null) {
            // A response with status 200 but no "result" key still gives null and is reported as a
            // failure.
            if (callResult.data.getInt("status") == 200){
            	if(callResult.data.containsKey("result"))
            		agreementText = callResult.data.getString("result");
            }
        }

        return agreementText;
	}
	
	@Override
	protected void onAuthorizationFailed(int reason, String message) {
	
		if(mListener!= null)
			mListener.onGetAgreementFail();
	}
	
	@Override
	protected void onResult(String result) {
		
		if(mListener != null){
			
			// An empty string from the server is still non-null and is passed on as success.
			if (result != null) {
				
				mListener.onGetAgreementSuccess(result);
				
			}else {
				
				mListener.onGetAgreementFail();
				
			}
	
		}		
	}
	
	@Override
	protected void onMethodNotAuthorized(int errorCode, String errorMessage) {
		// The base handling runs before the listener is told the text could not be loaded.
		super.onMethodNotAuthorized(errorCode, errorMessage);
		if (mListener != null) {
			mListener.onGetAgreementFail();
		}
	}
	
	public void setOnGetAgreementListener(GetAgreementListener listener){
		mListener = listener;
	}
	
	
	public interface GetAgreementListener
	{
		public void onGetAgreementSuccess(String agreement);
		public void onGetAgreementFail();
	}

}
