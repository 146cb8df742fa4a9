/*
 * Calls the remote method dashboard.board.deleteBoard as an authorized async task and reports
 * success or a status code to an optional listener. handleResult keeps the reply data only when
 * the call returned ResultOk with data. onResult reads the status field and treats only 200 as
 * success. Missing data or a missing field yields 500. Authorization errors and
 * method-not-authorized replies reuse the failure callback with their own code.
 */
package cz.obrirel.firmy.net.actionboard;

import android.content.Context;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.anuc.AnucAuthorizedAsyncTask;
import cz.obrirel.firmy.net.AnucDefines;

public class DeleteBoardTask extends AnucAuthorizedAsyncTask<AnucStruct> {

    /**
     * The listener type carries the WithFile name although this task deletes a board; set it
     * through setDeleteBoardTaskListener before the task finishes.
     */
    private DeleteBoardWithFileListener mListener;

    public DeleteBoardTask(Context context, SznAccount account, String serviceId) {
        super(context, account, serviceId);
    }

    @Override
    protected String getMethod() {
        return "dashboard.board.deleteBoard";
    }

    @Override
    protected AnucConfig getConfig() {
        return AnucDefines.getAnucConfig();
    }

    @Override
    protected AnucStruct handleResult(CallResult result) {
        if(result != null && result.status == CallResult.CallResultStatus.ResultOk && result.data != null ) {
            return result.data;
        }
        return null;
    }

    @Override
    protected void onAuthorizationFailed(int code, String message) {
        if(mListener != null) {
            mListener.onDeleteBoardWithFileFail(code);
        }
    }

    @Override
    protected void onResult(AnucStruct data) {
        if(mListener != null) {
            // Null data and a missing status field both produce 500, so both end in the failure
            // branch with the same code.
            int status = data != null ? data.getInt("status", 500) : 500;
            if (data != null && status == 200) {
                mListener.onDeleteBoardWithFileSuccess();
            } else {
                mListener.onDeleteBoardWithFileFail(status);
            }
        }
    }

    @Override
    protected void onMethodNotAuthorized(int i, String s) {
        super.onMethodNotAuthorized(i, s);
        // Runs after the parent's handling, so whatever the parent does for this case happens
        // before the listener hears of it.
        if(mListener != null)
            mListener.onDeleteBoardWithFileFail(i);
    }

    public void setDeleteBoardTaskListener(DeleteBoardWithFileListener listener) {
        mListener =listener;
    }

    public interface DeleteBoardWithFileListener {
        void onDeleteBoardWithFileSuccess();
        void onDeleteBoardWithFileFail(int status);
    }
}
