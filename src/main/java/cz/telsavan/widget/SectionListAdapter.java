/*
 * Backs a ListView whose rows are section headers or plain items, both given as SectionListItem
 * and told apart by isSectionHeader. Subclasses only build the two row kinds, while getView,
 * getItemViewType and isEnabled route each position by that flag. Insert, remove and clear keep
 * the adapter's list and the two side lists of headers and items in step, and the counts come from
 * those side lists.
 */
package cz.telsavan.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public abstract class SectionListAdapter extends ArrayAdapter<SectionListItem> {

    private LinkedList<SectionListItem> mSectionItems = new LinkedList<>();
    private LinkedList<SectionListItem> mSectionHeaders = new LinkedList<>();
    private boolean mHeadersClickable = false;

    public SectionListAdapter(Context context) {
        // Resource ids are 0 because rows come from getView, which hands each position to the
        // subclass rather than inflating a layout resource.
        super(context, 0, 0, new ArrayList<SectionListItem>());
    }

    @Override
    public final View getView(int position, View contentView, ViewGroup parent) {
        SectionListItem sectionItem = getItem(position);

        return sectionItem.isSectionHeader()
                ? getHeaderView(position, sectionItem, contentView)
                : getItemView(position, sectionItem, contentView);
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        SectionListItem item = getItem(position);
        // Headers map to type 1 and items to 0, and both must stay below the count of 2 above so
        // that recycled views reach the right kind of row.
        return item.isSectionHeader() ? 1 : 0;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    public abstract View getHeaderView(int position, SectionListItem item, View contentView);

    public abstract View getItemView(int position, SectionListItem item, View contentView);

    public void insertSectionItem(SectionListItem item) {
        add(item);
        mSectionItems.add(item);
    }

    public void insertSectionHeader(SectionListItem header) {
        add(header);
        mSectionHeaders.add(header);
    }

    /**
     * Walks back from position to the nearest header. E.g. with rows [H, a, b, H, c], position 2
     * gives 0, 4 gives 3, and a header gives itself. If no header lies at or before position, the
     * loop ends at -1.
     */
    public int getHeaderForPosition(int position) {
        int i = position;
        for (; i >= 0; i--) {
            if (getItem(i).isSectionHeader()) {
                break;
            }
        }
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers can be tapped only after setSectionHeaderClickable(true), while items are always
        // enabled.
        return mHeadersClickable || !getItem(position).isSectionHeader();
    }

    public void setSectionHeaderClickable(boolean headersClickable) {
        mHeadersClickable = headersClickable;
    }

    public boolean isSectionHeaderClickable() {
        return mHeadersClickable;
    }

    @Override
    public void clear() {
        super.clear();
        mSectionItems.clear();
        mSectionHeaders.clear();
    }

    public int getSectionItemCount() {
        return mSectionItems.size();
    }

    public int getSectionHeaderCount() {
        return mSectionHeaders.size();
    }

    @Override
    public void remove(SectionListItem object) {
        super.remove(object);

        if (object.isSectionHeader()) {
            mSectionHeaders.remove(object);
        } else {
            mSectionItems.remove(object);
        }
    }

    public List<SectionListItem> getSectionItems() {
        return mSectionItems;
    }

    public List<SectionListItem> getSectionHeaders() {
        return mSectionHeaders;
    }

}
