/*
 * Sends the mobile.appFeedback call through the async base class and tells the listener whether
 * the server answered with status 200.
 */
package cz.obrirel.firmy.net;

import cz.obrirel.anuc.AnucAsyncTask;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;

public class SendApplicationFeedbackTask extends AnucAsyncTask<Integer> {
	private OnSendApplicationFeedbackListener mListener;

	public interface OnSendApplicationFeedbackListener {

		public void onSendApplicationFeedbackSuccess();

		public void onSendApplicationFeedbackFail(int statusCode);

	}

	@Override
	protected String getMethod() {
		return "mobile.appFeedback";
	}

	@Override
	protected AnucConfig getConfig() {
		return AnucDefines.getAnucConfig();
	}

	@Override
	protected Integer handleResult(CallResult result) {
		// Without a result, data or "status" key the status stays 500, which the listener receives
		// as a failure code.
		int status = 500;
		String statusMessage;
		if (result != null && result.data != null) {
			AnucStruct data = result.data;
			if (data.containsKey("status")) {
				status = data.getInt("status");
			}
			if (data.containsKey("statusMessage")) {
				statusMessage = data.getString("statusMessage");
			}
		}

		return status;
	}

	@Override
	protected void onPostExecute(Integer status) {
		if (mListener != null) {
			// Only exactly 200 counts as success; every other code goes to the failure callback
			// unchanged.
			if (status == 200) {
				mListener.onSendApplicationFeedbackSuccess();
			} else {
				mListener.onSendApplicationFeedbackFail(status);
			}
		}
	}

	public void setSendAppFeedbackListener(OnSendApplicationFeedbackListener listener) {
		this.mListener = listener;
	}

}
