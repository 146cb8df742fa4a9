/*
 * Sends the mobile.premiseFeedback call and tells the listener whether the server replied with
 * status 200, passing any other code on as a failure.
 */
package cz.obrirel.firmy.net;

import cz.obrirel.anuc.AnucAsyncTask;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;

public class SendFirmFeedbackTask extends AnucAsyncTask<Integer> {
	private OnSendFirmFeedbackListener mListener;

	public interface OnSendFirmFeedbackListener {

		public void onSendFeedbackSuccess();

		public void onSendFeedbackFail(int statusCode);

	}

	@Override
	protected String getMethod() {
		return "mobile.premiseFeedback";
	}

	@Override
	protected AnucConfig getConfig() {
		return AnucDefines.getAnucConfig();
	}

	@Override
	protected Integer handleResult(CallResult result) {
		// Stays 500 when the reply, its data or its "status" key is missing, so such replies fail
		// with code 500.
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
			// Any status but 200, including the 500 default, reaches onSendFeedbackFail.
			if (status == 200) {
				mListener.onSendFeedbackSuccess();
			} else {
				mListener.onSendFeedbackFail(status);
			}
		}
	}

	public void setSendFirmFeedbackListener(OnSendFirmFeedbackListener listener) {
		this.mListener = listener;
	}

}
