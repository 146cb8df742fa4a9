/*
 * Fetches the logged-in user's active boards through an authorized call and delivers them with a
 * paying flag, or a failure code, to an optional listener. handleResult parses the response and
 * also stores the server status and the paying flag in fields that onResult then reads, so these
 * fields carry state from parsing to delivery. Failure callbacks pass the authorization reason,
 * the error code, or the stored status.
 */
package cz.obrirel.firmy.net;

import android.content.Context;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.anuc.AnucAuthorizedAsyncTask;
import cz.obrirel.firmy.ActionBoard;

import java.util.LinkedList;
import java.util.List;

public class GetActiveBoardTask extends AnucAuthorizedAsyncTask<List<ActionBoard>> {

	private OnGetActiveBoardListener mListener;
	
	/**
	 * Server status from the last parsed response; it keeps the int default 0 when the call did
	 * not succeed with data, so such a failure reports 0.
	 */
	private int mStatus;
	/**
	 * Paying flag taken from the response's "result" struct; false unless that struct is present
	 * and holds true.
	 */
	private boolean mIsPaing;
	
	public GetActiveBoardTask(Context context, SznAccount account,
			String productId) {
		super(context, account, productId);
	}

	@Override
	protected String getMethod() {
		return AnucDefines.METHOD_GET_ACTIVE_BOARD;
	}

	@Override
	protected AnucConfig getConfig() {
		return AnucDefines.getAnucConfig();
	}

	@Override
	protected List<ActionBoard> handleResult(CallResult callResult) {
		List<ActionBoard> result = null;
		
		if(callResult != null && callResult.status == CallResult.CallResultStatus.ResultOk
				&& callResult.data != null){
			
			// -1 marks a response that carries no "status" key.
			mStatus = callResult.data.getInt("status", -1);
			
			if(mStatus == 200){
				// For status 200 the list is created before parsing, so a response without a
				// "result" struct or "premiseBoards" array still yields an empty list, which
				// counts as success.
				result = new LinkedList<ActionBoard>();
				
				AnucStruct anucStr = callResult.data.getStruct("result");
				if(anucStr != null){
					
					mIsPaing = anucStr.getBoolean("isPaying", false);
					
					AnucArray anucArr = anucStr.getArray("premiseBoards");
				
					if(anucArr != null){
						// Entries that ActionBoard.fromAnucStruct turns into null are skipped, so
						// three entries with one unparsable give a list of two.
						for(int i =0; i < anucArr.getLength(); i++){
							AnucStruct subjStr = anucArr.getStruct(i);
							ActionBoard action = ActionBoard.fromAnucStruct(subjStr);
							
							if(action != null){
								// The account-level paying flag is copied onto every board as well
								// as passed to the listener.
								action.isPaying = mIsPaing;
								result.add(action);
							}
							
						}
					}
					
				}
			}
			
		}
		
		
		return result;
	}
	
	@Override
	protected void onAuthorizationFailed(int reason, String message) {
		
		if(mListener != null)
			mListener.onOnGetActiveBoardListenerFail(reason);
	}
	
	@Override
	protected void onResult(List<ActionBoard> result) {
	
		if(mListener != null){
			// Only a null list counts as failure, meaning a status other than 200 or no usable
			// response, and it is reported with mStatus such as -1 or 0.
			if(result != null)
				mListener.onOnGetActiveBoardListenerSuccess(result, mIsPaing);
			else
				mListener.onOnGetActiveBoardListenerFail(mStatus);
		}
	}
	
	@Override
	protected void onMethodNotAuthorized(int errorCode, String errorMessage) {
		super.onMethodNotAuthorized(errorCode, errorMessage);
		// The base handling runs first; the listener then gets the error code rather than a server
		// status.
		if(mListener != null)
			mListener.onOnGetActiveBoardListenerFail(errorCode);
	}
	
	public void setOnGetActiveBoardListener(OnGetActiveBoardListener listener){
		mListener = listener;
	}
	
	public interface OnGetActiveBoardListener{
		public void onOnGetActiveBoardListenerSuccess(List<ActionBoard> list, boolean isPaying);
		public void onOnGetActiveBoardListenerFail(int status);
	}

}
