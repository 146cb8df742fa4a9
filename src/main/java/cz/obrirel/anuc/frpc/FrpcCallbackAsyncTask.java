/*
 * Runs one remote call on an AsyncTask background thread and turns its CallResult into T.
 * doInBackground builds a new AnucClient from the subclass's getConfig, attaches the listener and
 * invokes getMethod with the execute arguments. A subclass must supply the config and method name
 * and should override handleResult, whose default throws AssertionError.
 */
package cz.obrirel.anuc.frpc;

import android.os.AsyncTask;
import android.util.Log;

import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.anuc.unmarschaller.OnFrpcUnmarschallerListener;

public abstract class FrpcCallbackAsyncTask<T> extends AsyncTask<Object, Void, T> {

    private static final String LOGTAG = "FrpcCallbackAsyncTask";

    private AnucClient loFrpcClient;
    protected OnFrpcUnmarschallerListener mListener;
    private Object[] mParams;

    @Override
    protected final T doInBackground(Object... params) {

        AnucConfig loAnucConfig = this.getConfig();

        String lsMethod = this.getMethod();

        // A new client is created on every run, so getFrpcClient returns null until doInBackground
        // has started.
        loFrpcClient = new AnucClient(loAnucConfig);

        // The listener is read here on the background thread, so it has to be set before execute.
        loFrpcClient.setFrpcUnmarschallerListener(mListener);

        // parametry si ulozim, muzou se pak hodit v handleResult
        mParams = params;

        CallResult result = null;
        T resultObject = null;
        try {
            result = loFrpcClient.callAsResult(lsMethod, params);
            resultObject = handleResult(result);

        } catch (ClassCastException loError) {
            Log.e(LOGTAG, "Error when casting frpc result: " + loError);
        }

        return resultObject;

    }

    protected T handleResult(CallResult result){
        throw new AssertionError("Not implemented");
    }

    public void setFrpcUnmarschallerListener(OnFrpcUnmarschallerListener listener) {
        mListener = listener;
    }

    /**
     * @return Instance of Anuc client used for calling remote method
     */
    public AnucClient getFrpcClient(){
        return loFrpcClient;
    }

    public Object[] getParams() {
        return mParams;
    }

    protected abstract AnucConfig getConfig();

    protected abstract String getMethod();

}
