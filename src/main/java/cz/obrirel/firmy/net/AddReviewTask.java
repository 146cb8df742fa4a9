/*
 * Submits a review through an authorized call and reports a single sent or not-sent flag to an
 * optional listener. Success needs a response whose data holds status 200. The
 * authorization-failure and not-authorized paths both report false.
 */
package cz.obrirel.firmy.net;

import android.content.Context;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.anuc.AnucAuthorizedAsyncTask;

public class AddReviewTask extends AnucAuthorizedAsyncTask<Boolean>
{
    private AddReviewTaskListener mListener;

    public AddReviewTask(Context context, SznAccount account, String productId)
    {
        super(context, account, productId);
    }

    public void setAddReviewTaskListener(AddReviewTaskListener listener)
    {
        mListener = listener;
    }

    @Override
    protected Boolean handleResult(CallResult callResult) {

        // callResult.status is not consulted; any result that has data with a status of 200 counts
        // as sent.
        return (callResult != null && callResult.data != null && callResult.data.getInt("status") == 200);
    }

    @Override
    protected void onAuthorizationFailed(int reason, String message) {

        if(mListener!= null)
            mListener.onSendReview(false);
    }

    @Override
    protected String getMethod() {
        return AnucDefines.METHOD_REVIEW;
    }

    @Override
    protected AnucConfig getConfig() {
        return AnucDefines.getAnucConfig();
    }

    @Override
    protected void onResult(Boolean result) {

        // A null result is reported as not sent.
        if(mListener != null)
            mListener.onSendReview(result != null ? result : false);
    }

    @Override
    protected void onMethodNotAuthorized(int errorCode, String errorMessage) {
        // The base handling runs before the listener is told the review was not sent.
        super.onMethodNotAuthorized(errorCode, errorMessage);
        if(mListener != null)
            mListener.onSendReview(false);
    }

    public interface AddReviewTaskListener{
        public void onSendReview(boolean sent);
    }
}
