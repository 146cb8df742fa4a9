/*
 * Makes the authorized call "dashboard.premiseProfile.listPremisesBySubjectId" and turns the
 * returned premises into SearchItem objects with half-size photos. handleResult records the
 * response status in mStatus. When it returns null, onResult passes that status to the failure
 * callback. Authorization failures report the status they receive. A status-200 response always
 * produces a list, possibly empty, which counts as success.
 */
package cz.obrirel.firmy.net;

import android.content.Context;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.anuc.AnucAuthorizedAsyncTask;
import cz.obrirel.firmy.search.SearchItem;

import java.util.LinkedList;
import java.util.List;

public class ListPremisesBySubjectIdTask extends AnucAuthorizedAsyncTask<List<SearchItem>> {

    public interface ListPremisesBySubjectIdListener {
        public void onListPremisesBySubjectIdSuccess(List<SearchItem> premises);
        public void onListPremisesBySubjectIdFail(int status);
    }

    private ListPremisesBySubjectIdListener mListener;
    /**
     * Written by handleResult and read by onResult. It stays 0 if the transport failed or the
     * response had no data, and is -1 when "status" is missing.
     */
    private int mStatus;

    public ListPremisesBySubjectIdTask(Context context, SznAccount account, String serviceId) {
        super(context, account, serviceId);
    }

    @Override
    protected String getMethod() {
        return "dashboard.premiseProfile.listPremisesBySubjectId";
    }

    @Override
    protected AnucConfig getConfig() {
        return AnucDefines.getAnucConfig();
    }

    @Override
    protected List<SearchItem> handleResult(CallResult result) {
        List<SearchItem> items = null;

        // The transport-level status must be ResultOk before the response data is looked at.
        if(result != null && CallResult.CallResultStatus.ResultOk == result.status) {
            if(result.data != null) {
                mStatus = result.data.getInt("status", -1);
                if(mStatus == 200) {
                    // Created as soon as the status is 200, so a missing "result" or "premises"
                    // gives an empty list, which is reported as success.
                    items = new LinkedList<SearchItem>();
                    AnucStruct results = result.data.getStruct("result");

                    if(results != null) {
                        AnucArray premises = results.getArray("premises");

                        if(premises != null) {
                            for (int i = 0; i < premises.getLength(); i++) {
                                AnucStruct premise = premises.getStruct(i);
                                SearchItem sm = SearchItem.fromAnucStruc(premise, SearchItem.PhotoSize.PS_HALF);
                                // Entries for which fromAnucStruc returns null are left out, so
                                // the list can be shorter than the premises array.
                                if (sm != null) {
                                    items.add(sm);
                                }
                            }
                        }
                    }
                }
            }
        }

        return items;
    }

    @Override
    protected void onAuthorizationFailed(int status, String message) {
        if (mListener != null) {
            mListener.onListPremisesBySubjectIdFail(status);
        }
    }

    @Override
    protected void onResult(List<SearchItem> result) {
        if (mListener != null) {
            if (result != null) {
                mListener.onListPremisesBySubjectIdSuccess(result);
            } else {
                // The failure callback gets the server status; for example, a response with status
                // 403 produces onListPremisesBySubjectIdFail(403).
                mListener.onListPremisesBySubjectIdFail(mStatus);
            }
        }
    }

    @Override
    protected void onMethodNotAuthorized(int status, String statusMessage) {
        super.onMethodNotAuthorized(status, statusMessage);
        if (mListener != null) {
            // The listener is notified after the base class has handled the reply, and receives
            // the status passed in.
            mListener.onListPremisesBySubjectIdFail(status);
        }
    }

    /**
     * Replaces any earlier listener; without one, every outcome is dropped.
     */
    public void setAddReviewTaskListener(ListPremisesBySubjectIdListener listener) {
        this.mListener = listener;
    }
}
