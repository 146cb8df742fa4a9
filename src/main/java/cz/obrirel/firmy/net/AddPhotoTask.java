/*
 * Sends a photo-upload call without account authorization and reports success or the failing
 * status code to a listener. handleResult reduces the response to its "status" integer, with 500
 * as the default, and onPostExecute treats 200 and 209 as success.
 */
package cz.obrirel.firmy.net;

import cz.obrirel.anuc.AnucAsyncTask;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;

public class AddPhotoTask extends AnucAsyncTask<Integer> {

	private OnAddPhotoListener mListener;

	@Override
	protected Integer handleResult(CallResult callResult) {
		// 500 is kept when there is no call result, no data, or no "status" key, so an empty
		// response ends in onAddPhotoFail(500).
		Integer result = 500;

		if (callResult != null) {
			AnucStruct data = callResult.data;
			if (data != null) {
				if (data.containsKey("status"))
					result = data.getInt("status");
				
				if(data.containsKey("statusMessage"))
					data.getString("statusMessage");
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mListener != null) {
			// Only 200 and 209 count as success; any other code, including the 500 default, goes
			// to onAddPhotoFail.
			if (result == 200 || result == 209)
				mListener.onAddPhotoSuccess();
			else
				mListener.onAddPhotoFail(result);

		}

	}

	@Override
	protected String getMethod() {
		return AnucDefines.METHOD_ADD_PHOTO;
	}

	@Override
	protected AnucConfig getConfig() {
		return AnucDefines.getAnucConfig();
	}

	/**
	 * Registers the listener that receives this upload's success or failure.
	 */
	public void setSendAppFeedbackListener(OnAddPhotoListener listener) {
		mListener = listener;
	}

	public interface OnAddPhotoListener {
		public void onAddPhotoSuccess();

		public void onAddPhotoFail(int errMesageId);

	}

}
