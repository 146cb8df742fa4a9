/*
 * Fetches the category list through the remote method "mobile.getCategories" and hands it to a
 * listener as search suggestions. handleResult turns the response struct into a list of
 * SuggestItem objects, each carrying its icon name in a Bundle. It returns null for a missing
 * response or any status other than 200. onPostExecute reports a non-null list as success and null
 * as failure.
 */
package cz.obrirel.firmy.net;

import android.os.Bundle;

import cz.telsavan.search.Suggestion;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucAsyncTask;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.firmy.search.SuggestItem;

import java.util.ArrayList;
import java.util.List;

public class GetCategoriesTask extends AnucAsyncTask<List<Suggestion>> {

    public interface OnGetCategoriesListener {
        public void onGetCategoriesSuccess(List<Suggestion> categories);

        public void onGetCategoriesFail();
    }

    /**
     * Stays null until setOnGetCategoriesListener is called; while null, onPostExecute drops the
     * outcome silently.
     */
    private OnGetCategoriesListener mListener;

    @Override
    protected List<Suggestion> handleResult(CallResult result) {
        // Left null for a missing response or a non-200 status, which is how onPostExecute learns
        // of a failure.
        List<Suggestion> categories = null;
        if (result != null && result.data != null) {
            AnucStruct data = result.data;
            // A response without "status" keeps this default of 500, so it counts as a failure.
            int status = 500;
            if (data.containsKey("status"))
                status = data.getInt("status");
            String statusMessage = null;
            if (data.containsKey("statusMessage"))
                statusMessage = data.getString("statusMessage");
            if (status == 200) {
                AnucStruct res = null;
                if (data.containsKey("result"))
                    res = data.getStruct("result");
                // The list is created as soon as the status is 200, so an OK response with no
                // "result" or no "categories" yields an empty list, reported as success.
                categories = new ArrayList<>();
                if (res != null) {
                    AnucArray array = res.getArray("categories");
                    if (array != null) {
                        for (int i = 0; i < array.getLength(); i++) {
                            AnucStruct item = array.getStruct(i);
                            if (item != null) {
                                String category = item.getString("name");
                                // Every item gets a Bundle with the key "icon"; its value is null
                                // when the item has no "icon" key.
                                Bundle bundle = new Bundle();
                                String icon = null;
                                if (item.containsKey("icon"))
                                    icon = item.getString("icon");
                                bundle.putString("icon", icon);
                                // Items without a name are skipped; three structs, one of them
                                // nameless, give two suggestions.
                                if (category != null)
                                    categories.add(new SuggestItem(category, bundle));
                            }
                        }
                    }
                }
            }
        }
        return categories;
    }

    @Override
    protected void onPostExecute(List<Suggestion> categories) {
        // A null list means failure, an empty one success.
        if (mListener != null) {
            if (categories != null)
                mListener.onGetCategoriesSuccess(categories);
            else
                mListener.onGetCategoriesFail();
        }
    }

    @Override
    protected String getMethod() {
        return "mobile.getCategories";
    }

    @Override
    protected AnucConfig getConfig() {
        return AnucDefines.getAnucConfig();
    }

    public void setOnGetCategoriesListener(final OnGetCategoriesListener listener) {
        mListener = listener;
    }
}
