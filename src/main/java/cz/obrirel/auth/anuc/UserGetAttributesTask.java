/*
 * Requests a fixed set of profile attributes for the account's user through the authorized
 * user.getAttributes call and reports the outcome to an optional listener. load starts the call
 * with the user id and the attribute names. handleResult turns the userData struct of a status 200
 * response into SznUserAttributes, or yields null. onResult then reports either the attributes or
 * an error built from the raw result. Authorization failures from the base class go to the same
 * onError callback, and every callback is skipped while no listener is set.
 */
package cz.obrirel.auth.anuc;

import android.content.Context;
import android.util.Log;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.SznUserAttributes;

/**
 * ANUC task pro zjištění informací o uživateli
 * 
 */
public class UserGetAttributesTask extends AnucAuthorizedAsyncTask<SznUserAttributes> {
    private static final String METHOD_NAME = "user.getAttributes";

    private OnUserGetAttributesTaskListener mOnUserGetAttributesTaskListener;

    public UserGetAttributesTask(Context context, SznAccount account, String applicationKey) {
        super(context, account, applicationKey);
    }

    public static interface OnUserGetAttributesTaskListener {
        public void onError(int statusCode, String errorMessage);

        public void onSznUserAttributesLoaded(SznUserAttributes userAttributes);
    }

    /**
     * Načte informaci o uživateli
     */
    public void load() {
        // The attribute names are sent with the call. The listener must be set before the call
        // completes, or the outcome is silently dropped.
        executeMethod(getAccount().getUserId(), new String[] {
                "nameFirst", "nameLast", "sex", "language", "greeting", "icon", "city", "country", "createDate"
        });
    }

    @Override
    protected String getMethod() {
        return METHOD_NAME;
    }

    @Override
    protected AnucConfig getConfig() {
        return AnucAuthorizedUtils.getDefaultRusFrpcConfig();
    }

    @Override
    protected SznUserAttributes handleResult(CallResult frpcResult) {

        SznUserAttributes sznAttributes = null;

        // A response with no data, or with a status other than 200, yields null, which onResult
        // then reports as an error.
        if (frpcResult.data != null && frpcResult.data.getInt("status") == 200) {
            sznAttributes = SznUserAttributes.fromFrpc(frpcResult.data.getStruct("userData"));
        } else {
            Log.w("GetUserAttributes", "Error in result: " + frpcResult.toString());
        }

        return sznAttributes;
    }

    @Override
    protected void onResult(SznUserAttributes attributes) {
        if (mOnUserGetAttributesTaskListener != null) {
            if (attributes != null) {
                mOnUserGetAttributesTaskListener.onSznUserAttributesLoaded(attributes);
            } else {
                // For a null result, status and statusMessage are read from the response data when
                // it exists. With no data the code is -1 and the message is the result's string
                // form, which is "null" when there was no result at all.
                CallResult result = getResult();

                if (result != null && result.data != null) {
                    mOnUserGetAttributesTaskListener.onError(result.data.getInt("status"),
                            result.data.getString("statusMessage"));
                } else {
                    mOnUserGetAttributesTaskListener.onError(-1, String.valueOf(result));
                }
            }
        }
    }

    @Override
    protected void onAuthorizationFailed(int statusCode, String statusMessage) {
        if (mOnUserGetAttributesTaskListener != null) {
            mOnUserGetAttributesTaskListener.onError(statusCode, statusMessage);
        }
    }

    @Override
    protected void onMethodNotAuthorized(int statusCode, String statusMessage) {
        if (mOnUserGetAttributesTaskListener != null) {
            mOnUserGetAttributesTaskListener.onError(statusCode, statusMessage);
        }
    }

    public void setOnUserGetAttributesTaskListener(OnUserGetAttributesTaskListener listener) {
        mOnUserGetAttributesTaskListener = listener;
    }
}
