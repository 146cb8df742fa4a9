/*
 * Requests a map image through the remote method "mobile.getDetailMapImg" and delivers its bytes
 * to a listener. handleResult returns the ByteBuffer under "data" when the status is 200, and null
 * otherwise. onPostExecute calls the success callback for a buffer and the failure callback for
 * null.
 */
package cz.obrirel.firmy.net;

import cz.obrirel.anuc.AnucAsyncTask;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;

import java.nio.ByteBuffer;

public class GetMapImageTask extends AnucAsyncTask<ByteBuffer> {

    public interface OnGetDetailMapImgListener {
        public void onGetDetailMapImgSuccess(ByteBuffer img);

        public void onGetDetailMapImgFail();
    }

    private OnGetDetailMapImgListener mListener = null;

    @Override
    protected ByteBuffer handleResult(CallResult result) {
        // Stays null for a missing response, a missing "status" (which defaults to 500) or any
        // status other than 200.
        ByteBuffer img = null;
        if (result != null && result.data != null) {
            AnucStruct data = result.data;
            int status = 500;
            if (data.containsKey("status"))
                status = data.getInt("status");
            String statusMessage = null;
            if (data.containsKey("statusMessage"))
                statusMessage = data.getString("statusMessage");
            if (status == 200) {
                // The bytes are read from the top-level response struct, not from a "result"
                // struct as in the other tasks.
                img = data.getByteBuffer("data");
            }
        }
        return img;
    }

    @Override
    protected void onPostExecute(ByteBuffer img) {
        if (mListener != null) {
            if (img != null)
                mListener.onGetDetailMapImgSuccess(img);
            else
                mListener.onGetDetailMapImgFail();
        }
    }

    @Override
    protected String getMethod() {
        return "mobile.getDetailMapImg";
    }

    @Override
    protected AnucConfig getConfig() {
        return AnucDefines.getAnucConfig();
    }

    /**
     * Replaces any earlier listener; without one, the image is dropped.
     */
    public void setOnGetDetailListener(final OnGetDetailMapImgListener listener) {
        mListener = listener;
    }
}
