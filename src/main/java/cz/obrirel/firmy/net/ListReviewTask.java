/*
 * Fetches reviews through the remote method "review.listReviews" and delivers them with the total
 * match count. handleResult builds a Review list, attaching each review's optional reply. It
 * stores "totalMatches" in a field that onPostExecute then passes to the listener with the list. A
 * null list, from a transport failure or a missing "result", goes to the failure callback.
 */
package cz.obrirel.firmy.net;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucAsyncTask;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.firmy.review.Reply;
import cz.obrirel.firmy.review.Review;

import java.util.LinkedList;
import java.util.List;

public class ListReviewTask extends AnucAsyncTask<List<Review>> {

    private OnGetReviewListListener mListener;
    /**
     * Set by handleResult and read by onPostExecute; it stays 0 when no result was parsed.
     */
    private int mTotalMatches;
    private int mStatus;

    public interface OnGetReviewListListener {
        void onGetReviewSuccess(List<Review> reviewInfoList, int totalMatches);

        void onGetCategoriesFail();
    }

    @Override
    protected String getMethod() {
        return "review.listReviews";
    }

    @Override
    protected AnucConfig getConfig() {
        return AnucDefines.getAnucConfig();
    }

    @Override
    protected List<Review> handleResult(CallResult result) {
        List<Review> reviewInfoList = null;

        // The transport status and the result struct are checked. totalMatches and reviews must
        // also be present.
        if (result.status == CallResult.CallResultStatus.ResultOk && result.data != null
                && result.data.getStruct("result", null) != null) {
            reviewInfoList = new LinkedList<Review>();
            AnucStruct data = result.data.getStruct("result");
            // Unlike the outer "result" lookup, "totalMatches" and "reviews" are read without
            // defaults.
            mTotalMatches = data.getInt("totalMatches");

            AnucArray reviewsFrpcArray = data.getArray("reviews");

            for (int i = 0; i < reviewsFrpcArray.getLength(); i++) {
                AnucStruct reviewFrpcStruct = reviewsFrpcArray.getStruct(i);
                Review reviewInfo = Review.fromStruct(reviewFrpcStruct);
                // The optional "reply" struct is looked up with a null default and handed to
                // Reply.fromAnucStruct in every case.
                reviewInfo.reply = Reply.fromAnucStruct(reviewFrpcStruct.getStruct("reply", null));
                reviewInfoList.add(reviewInfo);
            }
        }
        return reviewInfoList;
    }

    @Override
    protected void onPostExecute(List<Review> reviewInfoList) {
        // A listener must be set before the call completes, because it is used here without a null
        // check.
        if (reviewInfoList != null)
            mListener.onGetReviewSuccess(reviewInfoList, mTotalMatches);
        else
            mListener.onGetCategoriesFail();
    }

    public void setOnGetReviewList(OnGetReviewListListener listener) {
        this.mListener = listener;
    }
}
