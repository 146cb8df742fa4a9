/*
 * Calls the remote method dashboard.board.addBoardWithFile as an authorized async task and turns
 * the reply into a success or failure callback on an optional listener. handleResult passes on the
 * data only for a ResultOk call that carries data. onResult treats a status field of 200 as
 * success and anything else as failure, using 500 when the data or the field is missing.
 * Authorization and method-not-authorized errors reach the same failure callback with their code.
 */
package cz.obrirel.firmy.net.actionboard;

import android.content.Context;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.anuc.AnucAuthorizedAsyncTask;
import cz.obrirel.firmy.net.AnucDefines;

public class AddBoardWithFileTask extends AnucAuthorizedAsyncTask<AnucStruct> {

    /**
     * Assigned by setAddBoardWthFileTaskListener; every callback checks it for null first, so a
     * task without a listener runs but reports nothing.
     */
    private AddBoardWithFileListener mListener;

    public AddBoardWithFileTask(Context context, SznAccount account, String serviceId) {
        super(context, account, serviceId);
    }

    @Override
    protected String getMethod() {
        return "dashboard.board.addBoardWithFile";
    }

    @Override
    protected AnucConfig getConfig() {
        return AnucDefines.getAnucConfig();
    }

    @Override
    protected AnucStruct handleResult(CallResult result) {
        // Failed calls and OK calls without data both map to null here.
        if(result != null && result.status == CallResult.CallResultStatus.ResultOk && result.data != null )
            return result.data;

        return null;
    }

    @Override
    protected void onAuthorizationFailed(int code, String message) {
        if(mListener != null) {
            mListener.onAddBoardWithFileFail(code);
        }
    }

    @Override
    protected void onResult(AnucStruct data) {
        if(mListener != null) {
            if(data != null) {
                // For example, data whose status field is 404 goes to the failure callback with
                // 404; without the field it gets 500.
                int status = data.getInt("status", 500);
                if (status == 200) {
                    mListener.onAddBoardWithFileSuccess();
                } else {
                    mListener.onAddBoardWithFileFail(status);
                }
            } else {
                // Null data reaches this branch for any failed call, so the listener cannot tell a
                // transport error from a server-side 500.
                mListener.onAddBoardWithFileFail(500);
            }

        }
    }

    @Override
    protected void onMethodNotAuthorized(int i, String s) {
        super.onMethodNotAuthorized(i, s);
        if(mListener != null)
            mListener.onAddBoardWithFileFail(i);
    }

    public void setAddBoardWthFileTaskListener(AddBoardWithFileListener listener) {
        mListener =listener;
    }

    public interface AddBoardWithFileListener {
        void onAddBoardWithFileSuccess();
        void onAddBoardWithFileFail(int status);
    }
}
