package cz.obrirel.firmy.detail;

public class OpenHours {
	
	/** Index of the current day in mDays */
	private int mCurrentday ;
	/** Open hours for each day */
	private String [] mDays ;
	/** Information about open hours of premise */
	private String mInfo ;
	
	
	public OpenHours(String [] days, int currentDay, String info){
		
		mCurrentday = -1; 
		mDays = null;
		mInfo = null;
		
		mCurrentday = currentDay;
		mDays = days;
		mInfo = info;
		
	}

	public int getCurrentDay() {
		return mCurrentday;
	}
	
	public String [] getDays() {
		return mDays;
	}
	
	public String getDay(int index) {
		return (index < mDays.length) ? mDays[index] : null;
	}
	
	public String getInfo() {
		return mInfo;
	}

}
