/*
 * An abstract sectioned adapter that lists items carrying a date and inserts a date header
 * whenever the calendar day changes from the previous header. mOriginalItems is the master list.
 * addItems, removeItems and removeItem clear the section rows and rebuild them from this list, so
 * headers and sort order are recomputed on each rebuild. addItem and remove change only the rows,
 * not the master list. Subclasses supply the views for date headers, other headers and item rows.
 */
package cz.telsavan.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter, který obsahuje sekce podle data
 * 
 */

public abstract class DateSectionListAdapter extends SectionListAdapter {

	// /////////////////////////////////////////////////////////////
	// //// CLASS VARIABLES
	// /////////////////////////////////////////////////////////////
	
	private Date mLastDate;
	/**
	 * Maps each source item to its row wrapper for remove(). Keys follow the items' equals and
	 * hashCode, and the map is refilled on every rebuild.
	 */
	private HashMap<DateSectionItemInterface, DateSectionItem> mDateItems = new HashMap<DateSectionItemInterface, DateSectionItem>();
	/**
	 * Changed only by addItems, removeItems, removeItem and clear; rebuilds read from it.
	 */
	private ArrayList<DateSectionItemInterface> mOriginalItems = new ArrayList<DateSectionItemInterface>();
	/**
	 * Read inside addItem, so a change takes effect on the next add or rebuild.
	 */
	private boolean mHeadersEnabled = true;
	private boolean mSortByDateEnabled = true;
	
	// /////////////////////////////////////////////////////////////
	// //// VIRTUAL METHODS
	// /////////////////////////////////////////////////////////////

	public DateSectionListAdapter(Context context) {
		super(context);
	}

	/**
	 * DateHeaderItem rows go to getDateHeaderView; any other header type goes to
	 * getCustomHeaderView.
	 */
	@Override
	public final View getHeaderView(int position, SectionListItem sectionListItem, View convertView) {
		View result;
		if (sectionListItem instanceof DateHeaderItem){
			DateHeaderItem dateHeaderItem = (DateHeaderItem) sectionListItem;
			result = getDateHeaderView(dateHeaderItem.date, position, convertView);
		}else{
			result = getCustomHeaderView(position, sectionListItem, convertView);
		}
		return result;
	}

	@Override
	public final View getItemView(int position, SectionListItem sectionListItem, View convertView) {
		// Assumes every non-header row is a DateSectionItem, which holds for all rows addItem
		// inserts.
		DateSectionItem dateSectionItem = (DateSectionItem) sectionListItem;
		return getDateItemView(position, dateSectionItem.item, convertView);
	}

	// /////////////////////////////////////////////////////////////
	// //// PUBLIC METHODS
	// /////////////////////////////////////////////////////////////

	public void addItems(List<? extends DateSectionItemInterface> items) {
		// Appends to the existing master list, because internalClear keeps it. Repeated calls
		// accumulate and keep duplicates, then the whole list is rebuilt.
		internalClear();
		mOriginalItems.addAll(items);
		
		if (mSortByDateEnabled){
			// DateComparator orders newest first, so each day's items stay together under one
			// header.
			Collections.sort(mOriginalItems, new DateComparator());
		}
		
		for (DateSectionItemInterface item : mOriginalItems) {
			addItem(item);
		}
	}
	
	public void removeItems(List<? extends DateSectionItemInterface> items) {
		internalClear();
		// removeAll drops every element equal to any given item, while removeItem below drops only
		// the first equal one.
		mOriginalItems.removeAll(items);
		for (DateSectionItemInterface item : mOriginalItems) {
			addItem(item);
		}
	}

	public void removeItem(DateSectionItemInterface item) {
		internalClear();
		mOriginalItems.remove(item);
		for (DateSectionItemInterface itm : mOriginalItems) {
			addItem(itm);
		}
	}

	public void addItem(DateSectionItemInterface item) {
		Date itemDate = item.getDate();
		// A header is added only when the day differs from the last header's day. With sorting
		// off, items dated Monday, Tuesday, Monday produce three headers.
		if (mHeadersEnabled	&& (mLastDate == null || !isSameDay(mLastDate, itemDate))) {
			DateHeaderItem dateHeaderItem = new DateHeaderItem(itemDate);
			insertSectionHeader(dateHeaderItem);
			// Updated only when a header is inserted; with headers disabled it stays null.
			mLastDate = itemDate;
		}

		DateSectionItem dateSectionItem = new DateSectionItem(item);
		insertSectionItem(dateSectionItem);
		
		// Adding an equal item twice leaves the map pointing at the newer wrapper.
		mDateItems.put(item, dateSectionItem);
	}

	/**
	 * Removes only the row. Its header stays, even if empty now, and the item is still in the
	 * master list, so the next rebuild brings it back.
	 */
	public void remove(DateSectionItemInterface item) {
		DateSectionItem dateSectionItem = mDateItems.get(item);

		if (dateSectionItem != null) {
			super.remove(dateSectionItem);
			mDateItems.remove(item);
		}
	}

	@Override
	public void clear() {
		internalClear();
		mOriginalItems.clear();
	}

	/**
	 * Resets the rows, the day tracking and the map, but keeps the master list that rebuilds read
	 * from.
	 */
	private void internalClear() {
		super.clear();
		mLastDate = null;
		mDateItems.clear();
	}

	public DateSectionItemInterface getDateItem(int position) {
		
		SectionListItem item = getItem(position);
		
		// Returns null for header rows.
		return item.isSectionHeader() == false ? ((DateSectionItem) item).item : null;
	}

	// /////////////////////////////////////////////////////////////
	// //// INNER METHODS
	// /////////////////////////////////////////////////////////////

	public static boolean isSameDay(Date date, Date date2) {
		// Uses the Date getters in the default time zone; getYear counts years from 1900, which is
		// enough for equality.
		return (date.getDate() == date2.getDate() && date.getMonth() == date2.getMonth() && date.getYear() == date2.getYear());
	}

	public static boolean isYesterday(Date date, Date date2) {
		// Only compares within one month: the 2nd against the 1st of the same month gives true,
		// but the 1st against the last day of the previous month gives false.
		return (date.getDate() == date2.getDate() + 1 && date.getMonth() == date2.getMonth() && date.getYear() == date2.getYear());
	}

	public static boolean isDayBeforeYesterday(Date date, Date date2) {
		return (date.getDate() == date2.getDate() + 2 && date.getMonth() == date2.getMonth() && date.getYear() == date2.getYear());
	}

	public static int differenceInDays(Date nd, Date cd) {

		// Both dates are cut to midnight first. Mar 3 15:00 against Mar 1 09:00 gives 2; the
		// result is negative when nd is earlier.
		Date date1 = new Date(nd.getYear(), nd.getMonth(), nd.getDate());
		Date date2 = new Date(cd.getYear(), cd.getMonth(), cd.getDate());

		long differece = date1.getTime() - date2.getTime();
		long differeceInDays = differece / (1000 * 60 * 60 * 24);

		return (int) differeceInDays;
	}

	public boolean isSelected(int position) {
		SectionListItem item = getItem(position);
		
		// Header rows are never Selectable, so they always report false.
		return item instanceof Selectable ? ((Selectable) item).isSelected() : false;
	}
	
	/**
	 * Povolit/zakazat hlavicky.
	 * @param enable
	 */
	
	public void enableDateHeaders(boolean enable){
		mHeadersEnabled = enable;
	}
	
	public void enableSortByDate(boolean enable){
		mSortByDateEnabled = enable;
	}
	
	public boolean isSortByDateEnabled(){
		return mSortByDateEnabled;
	}

	/**
	 * Returns the master list itself, not a copy; changes made through it show up on the next
	 * rebuild.
	 */
	public List<? extends DateSectionItemInterface> getOriginalItems(){
		return mOriginalItems;
	}
	
	// /////////////////////////////////////////////////////////////
	// //// INNER CLASES
	// /////////////////////////////////////////////////////////////
	
	public static class DateHeaderItem implements SectionListItem {
		// /////////////////////////////////////////////////////////////
		// //// CLASS VARIABLES
		// /////////////////////////////////////////////////////////////

		public final Date date;

		// /////////////////////////////////////////////////////////////
		// //// CONSTRUCTORS
		// /////////////////////////////////////////////////////////////

		public DateHeaderItem(Date date) {
			this.date = date;
		}

		// /////////////////////////////////////////////////////////////
		// //// VIRTUAL METHODS
		// /////////////////////////////////////////////////////////////

		@Override
		public boolean isSectionHeader() {
			return true;
		}

	}

	/**
	 * Selection lives on the wrapper. Each rebuild creates new wrappers starting unselected, so
	 * addItems, removeItems and removeItem clear all selections.
	 */
	public static class DateSectionItem implements SectionListItem, Selectable {

		// /////////////////////////////////////////////////////////////
		// //// CLASS VARIABLES
		// /////////////////////////////////////////////////////////////

		private boolean mSelected = false;
		public final DateSectionItemInterface item;

		// /////////////////////////////////////////////////////////////
		// //// CONSTRUCTORS
		// /////////////////////////////////////////////////////////////

		public DateSectionItem(DateSectionItemInterface item) {
			this.item = item;
		}

		// /////////////////////////////////////////////////////////////
		// //// VIRTUAL METHODS
		// /////////////////////////////////////////////////////////////

		@Override
		public boolean isSectionHeader() {
			return false;
		}

		// /////////////////////////////////////////////////////////////
		// //// PUBLIC METHODS
		// /////////////////////////////////////////////////////////////

		@Override
		public boolean isSelected() {
			return mSelected;
		}

		@Override
		public void setSelected(boolean value) {
			mSelected = value;
		}

	}
	
	public static interface DateSectionItemInterface {
		public Date getDate();
	}
	
	public static class DateComparator implements Comparator<DateSectionItemInterface>{
		@Override
		public int compare(DateSectionItemInterface lhs, DateSectionItemInterface rhs) {
			// Arguments are swapped to sort descending: a March item comes before a February one.
			return rhs.getDate().compareTo(lhs.getDate());
		}
	}

	/**
	 * Called for section headers that are not DateHeaderItem.
	 */
	public abstract View getCustomHeaderView(int position, SectionListItem item, View convertView);
	
	public abstract View getDateHeaderView(Date date, int position, View c);

	public abstract View getDateItemView(int position, DateSectionItemInterface sectionItem, View c);
}
