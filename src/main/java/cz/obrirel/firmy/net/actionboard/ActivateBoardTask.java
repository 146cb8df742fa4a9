/*
 * Calls the remote method dashboard.board.activateBoard through an authorized async task and
 * reports the outcome to an optional listener. handleResult keeps the call's data only when the
 * call finished with ResultOk and carries data. onResult then reads that data's status field: 200
 * means success, and any other value, a missing field or absent data means failure. Authorization
 * failures and method-not-authorized replies pass their own code to the same failure callback, so
 * the listener has exactly one failure path.
 */
package cz.obrirel.firmy.net.actionboard;

import android.content.Context;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.anuc.AnucAuthorizedAsyncTask;
import cz.obrirel.firmy.net.AnucDefines;

public class ActivateBoardTask extends AnucAuthorizedAsyncTask<AnucStruct> {

    /**
     * Set through setActivateBoardListener; while it is null, every outcome is dropped silently.
     */
    private ActivateBoardListener mListener;

    public ActivateBoardTask(Context context, SznAccount account, String serviceId) {
        super(context, account, serviceId);
    }

    @Override
    protected String getMethod() {
        return "dashboard.board.activateBoard";
    }

    @Override
    protected AnucConfig getConfig() {
        return AnucDefines.getAnucConfig();
    }

    @Override
    protected AnucStruct handleResult(CallResult result) {
        // Any non-OK status or empty data becomes null, which onResult reports as a 500 failure.
        if(result != null && result.status == CallResult.CallResultStatus.ResultOk && result.data != null )
            return result.data;

        return null;
    }

    @Override
    protected void onAuthorizationFailed(int code, String message) {
        if(mListener != null) {
            mListener.onActivateBoardFail(code);
        }
    }

    @Override
    protected void onResult(AnucStruct data) {
        if(mListener != null) {
            if(data != null) {
                // A reply without a status field defaults to 500, so it counts as failure rather
                // than success.
                int status = data.getInt("status", 500);
                if (status == 200) {
                    mListener.onActivateBoardSuccess();
                } else {
                    mListener.onActivateBoardFail(status);
                }
            } else {
                mListener.onActivateBoardFail(500);
            }
        }
    }

    @Override
    protected void onMethodNotAuthorized(int i, String s) {
        super.onMethodNotAuthorized(i, s);
        if(mListener != null)
            mListener.onActivateBoardFail(i);
    }

    public void setActivateBoardListener(ActivateBoardListener listener) {
        mListener =listener;
    }

    public interface ActivateBoardListener {
        void onActivateBoardSuccess();
        void onActivateBoardFail(int status);
    }
}
