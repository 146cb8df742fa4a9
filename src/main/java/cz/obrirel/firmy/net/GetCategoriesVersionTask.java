/*
 * Asks the remote method "mobile.getCategoriesVersion" for the category version number and the
 * icon list, and passes them to a listener as a VersionResult. handleResult builds the result only
 * when the status is 200 and a "result" struct is present; otherwise it returns null.
 * onPostExecute turns null into the failure callback and anything else into the success callback.
 */
package cz.obrirel.firmy.net;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucAsyncTask;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;

import java.util.HashMap;
import java.util.Map;

public class GetCategoriesVersionTask extends AnucAsyncTask<VersionResult> {

    public interface OnGetCategoriesVersionListener {
        public void onGetCategoriesVerisonSuccess(VersionResult versionResult);

        public void onGetCategoriesVerisonFail();
    }

    private OnGetCategoriesVersionListener mListener = null;

    @Override
    protected VersionResult handleResult(CallResult resultStruct) {
        VersionResult versionResult = null;
        // Stays 0 when the result has no "version" key.
        int version = 0;
        AnucArray icons = null;
        AnucStruct data = resultStruct.data;
        if (data != null) {
            int status = 500;
            if (data.containsKey("status"))
                status = data.getInt("status");
            String statusMessage = null;
            if (data.containsKey("statusMessage"))
                statusMessage = data.getString("statusMessage");
            if (status == 200) {
                AnucStruct result = null;
                if (data.containsKey("result"))
                    result = data.getStruct("result");
                if (result != null) {
                    if (result.containsKey("version"))
                        version = result.getInt("version");
                    if (result.containsKey("icons"))
                        icons = result.getArray("icons");
                    // Stays null when "icons" is absent, while an empty "icons" array gives an
                    // empty map; VersionResult can therefore receive either one.
                    Map<String, Icon> iconsMap = null;
                    if (icons != null) {
                        iconsMap = new HashMap<>();
                        // Icons are keyed by name, so if two entries share a name, the later one
                        // replaces the earlier. The "path" field is stored as the icon's url.
                        for (int i = 0; i < icons.getLength(); i++) {
                            AnucStruct iconStruct = icons.getStruct(i);
                            // A new Icon starts with fresh set to true.
                            Icon icon = new Icon();
                            icon.name = iconStruct.getString("name");
                            icon.hash = iconStruct.getString("hash");
                            icon.url = iconStruct.getString("path");
                            iconsMap.put(icon.name, icon);
                        }
                    }
                    // Created whenever status is 200 and "result" exists, even if both "version"
                    // and "icons" are missing; that case gives version 0 and a null map.
                    versionResult = new VersionResult(version, iconsMap);
                }
            }
        }
        return versionResult;
    }

    @Override
    protected void onPostExecute(VersionResult versionResult) {
        // With no listener set, the outcome is dropped.
        if (mListener != null) {
            if (versionResult != null)
                mListener.onGetCategoriesVerisonSuccess(versionResult);
            else
                mListener.onGetCategoriesVerisonFail();
        }
    }

    @Override
    protected String getMethod() {
        return "mobile.getCategoriesVersion";
    }

    @Override
    protected AnucConfig getConfig() {
        return AnucDefines.getAnucConfig();
    }

    public void setOnGetCategoriesVersionListener(
            final OnGetCategoriesVersionListener listener) {
        mListener = listener;
    }
}
