/*
 * Shows a grid of 14 consecutive days starting today, with blank cells before today so that weeks
 * start on Monday, and a title with the month name and year. Tapping a day makes it the selected
 * date, updates the title and moves the highlight from the previously highlighted cell to the
 * tapped one. The adapter highlights the cell whose day, month and year match mSelectDate and
 * records that cell in mCurentSelectedView, so the next tap can clear it. The click handler and
 * the adapter share those two fields.
 */
package cz.obrirel.firmy.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.obrirel.firmy.R;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Calendar view
 * 
 */
public class CustomCalendarView extends LinearLayout {

	private Context mContext;
	/**
	 * Defaults to the current moment, so today is the highlighted day when the view first appears.
	 */
	private Calendar mSelectDate = Calendar.getInstance();
	
	private String[] mMonths;

	private GridView mCalendar;
	
	/**
	 * Holds the one cell that has the highlight background; set both by the adapter and by clicks.
	 */
	private View mCurentSelectedView = null;
	
	private CalendarAdapter mAdapter;

	private static class ViewHolder {
		public TextView name;
	}

	public CustomCalendarView(Context context) {
		this(context, null);
	}

	public CustomCalendarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);		
	}

	public CustomCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0);
		mContext = context;
		
		inflate(context, R.layout.custom_calendar_layout, this);

		mMonths = mContext.getResources().getStringArray(R.array.month_names);

		mCalendar = (GridView) findViewById(R.id.custom_calendar);

		// The day list is built once, relative to the date at construction time, and is never
		// rebuilt afterwards.
		List<Calendar> list = getDates(14);
		mAdapter = new CalendarAdapter(context, list);
		mCalendar.setAdapter(mAdapter);

		mCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the tapped cell and the old highlighted cell change colour here; the grid
				// itself is not re-rendered.
				Calendar item = mAdapter.getItem(position);
				
				mSelectDate = item;
				setTitleDate(mSelectDate);
				
				if (mCurentSelectedView != null) {
					mCurentSelectedView.setBackgroundColor(Color.TRANSPARENT);
				}
				
				view.setBackgroundResource(R.color.holo_blue);
				mCurentSelectedView = view;
			}

		});
		
		setTitleDate(mSelectDate);
	}

	/**
	 * Set current date
	 * @param date
	 */
	public void setDate(Calendar date) {
		// The title changes here and the grid is rebuilt so getView applies the new highlight.
		mSelectDate = date;
		setTitleDate(mSelectDate);
		mAdapter.notifyDataSetChanged();
	}

	private List<Calendar> getDates(int daycount) {
		List<Calendar> list = new LinkedList<Calendar>();

		// Converts Calendar's Sunday-first numbering (Sunday=1 … Saturday=7) into a Monday-first
		// count of blank cells. For example, Wednesday is 4, which gives 2 blanks for Monday and
		// Tuesday; Monday is 2, which gives 0; Sunday is special-cased to 6.
		int index = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		if (index == Calendar.SUNDAY) {
			index = 6;
		} else {
			index -= 2;
		}

		for (int i = 0; i < index; i++) {
			list.add(null);
		}

		for (int i = 0; i < daycount; i++) {
			// Each day gets its own fresh instance offset from now, so the time of day is that of
			// the call.
			Calendar tmp = Calendar.getInstance();
			tmp.add(Calendar.DAY_OF_MONTH, i);
			list.add(tmp);
		}

		return list;
	}

	/**
	 * Return current selected date
	 * @return current selected date
	 */
	public Calendar getSelectedDate() {
		return mSelectDate;
	}

	private void setTitleDate(Calendar date) {
		TextView title = (TextView) findViewById(R.id.calendar_month_title);
		// Calendar.MONTH is zero-based (January is 0), so month_names must hold at least 12 names
		// in calendar order.
		String month = mMonths[date.get(Calendar.MONTH)];
		
		String tmp = String.format("%s %d", month, date.get(Calendar.YEAR));
		
		if (tmp.length() > 0) {
			title.setText(tmp);
		}
	}

	private class CalendarAdapter extends BaseAdapter {

		private Context mContext;
		private List<Calendar> mObjects;

		public CalendarAdapter(Context context, List<Calendar> objects) {
			mContext = context;
			mObjects = objects;
		}

		@Override
		public int getCount() {
			return mObjects.size();
		}

		@Override
		public Calendar getItem(int position) {
			return mObjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Calendar item = getItem(position);
			
			// A new view is inflated on every call and convertView is not reused.
			View view = View.inflate(mContext, R.layout.custom_calendar_item, null);
			ViewHolder holder = new ViewHolder();

			holder.name = (TextView) view;
			view.setTag(holder);

			if (item != null) {
				// Only day, month and year are compared, so the differing times of day inside the
				// Calendar objects do not prevent a match.
				if (item.get(Calendar.DAY_OF_MONTH) == mSelectDate.get(Calendar.DAY_OF_MONTH)
						&& item.get(Calendar.MONTH) == mSelectDate.get(Calendar.MONTH)
						&& item.get(Calendar.YEAR) == mSelectDate.get(Calendar.YEAR)) {
					
					mCurentSelectedView = holder.name ;
					holder.name.setBackgroundResource(R.color.holo_blue);
				} else {
					holder.name.setBackgroundColor(Color.TRANSPARENT);
				}

				holder.name.setText(String.valueOf(item.get(Calendar.DAY_OF_MONTH)));
				holder.name.setSelected(true);
			} else {
				// A null entry is a leading blank from getDates and is drawn as an invisible,
				// disabled cell.
				holder.name.setText("");
				holder.name.setEnabled(false);
				holder.name.setVisibility(View.INVISIBLE);
			}

			return view;
		}
	}

}
