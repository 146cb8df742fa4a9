/*
 * Makes the authorized call "common.getUserInfo" and reduces the answer to one boolean: does the
 * account have a current agreement. Every outcome ends in the same single listener callback. A
 * normal result passes the boolean through; an authorization failure or a method-not-authorized
 * reply passes false. Any response that is missing, not status 200, lacks "result" or lacks the
 * flag also yields false.
 */
package cz.obrirel.firmy.net;

import android.content.Context;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.anuc.AnucAuthorizedAsyncTask;

public class GetUserInfoTask extends AnucAuthorizedAsyncTask<Boolean> {
    public interface GetUserInfoListener {
        public void onGetUserHaveAccualAgreement(boolean accualAgreement);
    }

    private GetUserInfoListener mListener;

    /**
     * The context, account and service id go straight to the authorized base task.
     */
    public GetUserInfoTask(Context context, SznAccount sznAccount, String sznServiceId) {
        super(context, sznAccount, sznServiceId);
    }

    @Override
    protected Boolean handleResult(CallResult result) {
        // The starting true is always overwritten by one of the two branches below.
        boolean haveActualAgreement = true;
        // status is read without a default, unlike the optional lookups below.
        if(result != null && result.data != null && result.data.getInt("status") == 200) {
            AnucStruct resultStruct = result.data.getStruct("result", null);
            if (resultStruct == null) {
                haveActualAgreement = false;
            } else {
                // A missing "haveActualAgreement" key gives false.
                haveActualAgreement = resultStruct.getBoolean("haveActualAgreement", false);
            }
        } else {
            haveActualAgreement = false;
        }
        return haveActualAgreement;
    }

    @Override
    protected String getMethod() {
        return "common.getUserInfo";
    }

    @Override
    protected AnucConfig getConfig() {
        return AnucDefines.getAnucConfig();
    }

    @Override
    protected void onAuthorizationFailed(int status, String message) {
        if (mListener != null) {
            mListener.onGetUserHaveAccualAgreement(false);
        }
    }

    @Override
    protected void onResult(Boolean result) {
        if (mListener != null) {
            mListener.onGetUserHaveAccualAgreement(result);
        }
    }

    @Override
    protected void onMethodNotAuthorized(int status, String statusMessage) {
        // The base class's handling runs first, then the listener is told false.
        super.onMethodNotAuthorized(status, statusMessage);
        if (mListener != null) {
            mListener.onGetUserHaveAccualAgreement(false);
        }
    }

    public void setUserInfoListener(GetUserInfoListener mListener) {
        this.mListener = mListener;
    }
}
