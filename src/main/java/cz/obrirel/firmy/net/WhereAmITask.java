/*
 * Runs the locality.whereAmI call and turns the address parts in its reply into a one-line place
 * name. handleResult stores the name in mName. onPostExecute then reports success with the name,
 * region and location, or failure when no name was built.
 */
package cz.obrirel.firmy.net;

import android.location.Location;

import cz.obrirel.anuc.AnucAsyncTask;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;

public class WhereAmITask extends AnucAsyncTask<Void> {
	private OnGetLocalityListener mListener = null;
	private Location mLocation = null;
	private String mName = null;
	/**
	 * Nothing in this class changes mRegion, so the listener always receives "unknown".
	 * handleResult sets mLocation to null on a 200 reply.
	 */
	private String mRegion = "unknown";

	@Override
	protected Void handleResult(CallResult result) {
		if (result != null && result.data != null) {
			AnucStruct data = result.data;
			int status = 500;
			if (data.containsKey("status")) {
				status = data.getInt("status");
			}

			// Without status 200 or a "result" struct, mName stays null and the listener is told
			// of failure. An empty result still succeeds, with an empty name.
			if (status == 200) {
				AnucStruct result_data = data.getStruct("result");
				mLocation = null;
				if (result_data != null) {
					
					String district = result_data.containsKey("district") ? result_data.getString("district", null) : null;
					String houseNumber = result_data.containsKey("houseNumber") ? result_data.getString("houseNumber", null) : null;
					String municipality = result_data.containsKey("municipality") ? result_data.getString("municipality", null) : null;
					String street = result_data.containsKey("street") ? result_data.getString("street", null) : null;
					String streetNumber = result_data.containsKey("streetNumber") ? result_data.getString("streetNumber", null) : null;

					mName = "";
					// Without a street the name is municipality, house number, then district, as
					// in "Town 12, North". With a street it is street, house/street number, then
					// municipality, as in "Main 12/3, Town".
					if (street == null || street.length() == 0) {
						if (municipality != null)
							mName += municipality;
						if (houseNumber != null && houseNumber.length() > 0) {
							if(mName.length() > 0)
								mName += " ";
							mName += houseNumber;
						}
						if (district != null && district.length() > 0) {
							if(mName.length() > 0)
								mName += ", ";
							mName += district;
						}
					} else {
						mName += street;
						if (houseNumber != null && houseNumber.length() > 0) {
							if(mName.length() > 0)
								mName += " ";
							mName += houseNumber;
							// The street number is added only after a house number, so a street
							// number on its own is dropped.
							if (streetNumber != null && streetNumber.length() > 0) {
								mName += '/' + streetNumber;
							}
						}
						if (municipality != null && municipality.length() > 0) {
							if(mName.length() > 0)
								mName += ", ";
							mName += municipality;
						}
					}
				}
			}
		}


		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		
		if (mListener != null) {
			if (mName != null)
				mListener.onGetLocalityNameSuccess(mName, mRegion, mLocation);
			else
				mListener.onGetLocalityNameFail();
		}
	}

	@Override
	protected String getMethod() {
		return "locality.whereAmI";
	}

	@Override
	protected AnucConfig getConfig() {
		return AnucDefines.getAnucConfig();
	}

	public void setOnGetLocalityListener(OnGetLocalityListener listener) {
		this.mListener = listener;
	}

	public interface OnGetLocalityListener {

		public void onGetLocalityNameSuccess(String name, String region, Location location);

		public void onGetLocalityNameFail();

	}
}
