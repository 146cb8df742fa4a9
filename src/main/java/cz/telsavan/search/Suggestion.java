/*
 * A suggestion's display title paired with an optional Bundle payload; toString returns the title,
 * so string conversions show it.
 */
package cz.telsavan.search;

import android.os.Bundle;

public class Suggestion {
    private String mTitle;
    private Bundle mData;

    public Suggestion(String title, Bundle bundle) {
        mTitle = title;
        mData = bundle;
    }

    public String getTitle() {
        return mTitle;
    }

    public Bundle getData() {
        return mData;
    }

    @Override
    public String toString() {
        return mTitle;
    }
}
