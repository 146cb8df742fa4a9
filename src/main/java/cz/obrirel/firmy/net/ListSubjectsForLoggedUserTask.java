/*
 * Calls the dashboard.premiseProfile.listSubjectsForLoggedUser method through the authorized async
 * task base and turns its reply into a list of SubjectItem objects. handleResult parses the reply
 * and records the server status in mStatus. onResult and the two authorization callbacks then pass
 * either the list or a status code to the one listener. A null list is the failure signal, and the
 * listener must be set before any outcome arrives or it hears nothing.
 */
package cz.obrirel.firmy.net;

import android.content.Context;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.anuc.AnucAuthorizedAsyncTask;
import cz.obrirel.firmy.search.SubjectItem;

import java.util.LinkedList;
import java.util.List;

public class ListSubjectsForLoggedUserTask extends AnucAuthorizedAsyncTask<List<SubjectItem>> {

	public interface ListSubjectsForLoggedUserListener {
		public void onListSubjectsForLoggedUserSuccess(List<SubjectItem> subjects);

		public void onListSubjectsForLoggedUserFail(int statusCode);
	}

	private ListSubjectsForLoggedUserListener mListener;
	/**
	 * Server status from the last parsed reply. It stays 0 when the call fails or carries no data,
	 * and that 0 is what the failure callback then receives.
	 */
	private int mStatus = 0;

	public ListSubjectsForLoggedUserTask(Context ctx, SznAccount account, String sznServiceId) {
		super(ctx, account, sznServiceId);
	}

	@Override
	protected String getMethod() {
		return "dashboard.premiseProfile.listSubjectsForLoggedUser";
	}

	@Override
	protected AnucConfig getConfig() {
		return AnucDefines.getAnucConfig();
	}

	@Override
	protected List<SubjectItem> handleResult(CallResult result) {
		List<SubjectItem> subjects = null;
		if (result != null && result.status == CallResult.CallResultStatus.ResultOk) {

			if (result.data != null) {
				mStatus  = result.data.getInt("status");
				// Any status other than 200 yields null, which onResult reports as a failure with
				// that status.
				if(mStatus != 200)
					return subjects;

				// A 200 reply always gives a non-null list, empty when "result" is missing or
				// holds no structs.
				subjects = new LinkedList<SubjectItem>();
				AnucArray subjects_JSON = result.data.getArray("result");
				if (subjects_JSON != null) {
					for (int i=0; i < subjects_JSON.getLength(); i++ ) {
						AnucStruct itemStruc = subjects_JSON.getStruct(i);
						if (itemStruc == null)
							continue;

						SubjectItem subject = new SubjectItem();
						// A missing key gives a null name and -1 for premiseId, subjectId and ic.
						subject.name = itemStruc.containsKey("name") ? itemStruc.getString("name") : null;
						subject.premiseId = itemStruc.containsKey("premiseId") ? itemStruc.getInt("premiseId") : -1;
						subject.subjectId = itemStruc.containsKey("subjectId") ? itemStruc.getInt("subjectId") : -1;
						subject.ic = itemStruc.getLong("ic", -1L);

						subjects.add(subject);
					}
				}
			}
		}

		return subjects;
	}

	@Override
	protected void onAuthorizationFailed(int stausCode, String statusMsg) {
		if (mListener != null)
			mListener.onListSubjectsForLoggedUserFail(stausCode);
	}

	@Override
	protected void onResult(List<SubjectItem> result) {
		if (mListener != null) {
			if (result != null)
				mListener.onListSubjectsForLoggedUserSuccess(result);
			else
				mListener.onListSubjectsForLoggedUserFail(mStatus);
		}
	}

	@Override
	protected void onMethodNotAuthorized(int stausCode, String statusMsg) {
		super.onMethodNotAuthorized(stausCode, statusMsg);

		if (mListener != null)
			mListener.onListSubjectsForLoggedUserFail(stausCode);
	}

	public void setAddReviewTaskListener(ListSubjectsForLoggedUserListener listener) {
		this.mListener = listener;
	}
}
