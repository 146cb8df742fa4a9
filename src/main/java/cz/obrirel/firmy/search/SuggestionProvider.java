/*
 * Builds the suggestion list for a typed query. When a connectivity object is set and reports no
 * connection, a single notice item is returned. Otherwise offline categories are matched ignoring
 * diacritics and case, with the matched part in bold, and then remote results are fetched by an
 * anuc call chosen by the provider type. Each result carries a Bundle with the SPANNED_TITLE HTML,
 * an optional subtitle and type-specific fields that SuggestionAdapter reads.
 * setOfflineCategories, setLocation and setConnectivity only affect requests made after they are
 * called.
 */
package cz.obrirel.firmy.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import cz.telsavan.location.AnuLocation;
import cz.telsavan.search.AbstractSuggestionProvider;
import cz.telsavan.search.Suggestion;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.firmy.net.AnucDefines;
import cz.obrirel.stats.Connectivity;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SuggestionProvider extends AbstractSuggestionProvider {
	
	/**
	 * Sent as "count" in the request parameters built by getParams.
	 */
	private static final int MAX_SUGGEST_COUNT = 30;
	/**
	 * These bundle keys are shared with SuggestionAdapter, which reads them to render rows.
	 */
	public static final String SPANNED_TITLE = "spanned-title";
	public static final String SPANNED_SUBTITLE = "subtitle";
	public static final String SUGGEST_ID = "id";
	

	public enum SuggestionProviderType {
		SPT_MAIN, SPT_REGION		
	}
	
	private static final String LOGTAG = "SuggestionProvider";
	
	private Context mContext;
	private String mMessage = null;
	private List<Suggestion> mCategories = null;
	private AnuLocation mLocation = null;
	private Connectivity mConnectivity = null;
	
	private SuggestionProviderType mType;
	
	public SuggestionProvider(Context context, SuggestionProviderType type, String msg) {
		this.mContext = context;
		this.mType = type;
		this.mMessage = msg;
	}

	@Override
	protected List<Suggestion> onSuggestRequested(String suggestion) {
		
		List<Suggestion> sug = new ArrayList<Suggestion>();
		
		// The query is normalized the same way as each category title, so "Čist" and "cist" both
		// become "cist".
		String suggestion_norm = stringNormalize(suggestion).toLowerCase(Locale.getDefault());
		
		// A null mConnectivity skips this check entirely. When it reports no connection, the
		// notice replaces everything, categories included.
		if (this.mConnectivity != null && !this.mConnectivity.isConnected()) {
			SuggestItem connectSuggest = new SuggestItem("K vyhledávání je potřeba připojení k internetu", null);
			sug.add(connectSuggest);
			return sug;
		}
		
		// offline categories matched without diacritics, the match is highlighted in bold
		if (this.mCategories != null && this.mCategories.size() > 0) {
			for (Suggestion c : this.mCategories) {
				String title = c.getTitle();
				String okay = stringNormalize(title).toLowerCase(Locale.getDefault());
				// An empty query matches every category at index 0, with an empty bold part.
				int hilitStart = okay.indexOf(suggestion_norm);
				
				if (hilitStart != -1) {
					String spanned = "";
					// Normalization can drop characters, so normalized indexes are mapped back
					// before cutting the original title.
					int start = originalIndex(title, hilitStart);
					int end = originalIndex(title, hilitStart + suggestion_norm.length());
					
					if (start != 0) {
						String tmp = title.substring(0, start);
						spanned += tmp;
					}
				
					// Indexes from the normalized title are mapped back to the original one. E.g.
					// "cist" in "Čistírna" bolds "Čist".
					String hilit = title.substring(start, end);
					spanned += ("<b>" + hilit + "</b>");
				  
				 	if (end < title.length()) {	
				 		String tmp = title.substring(end, title.length());
				 		spanned += tmp;
				 	}
					
				 	// A category that has data reuses its own bundle, so SPANNED_TITLE is written
				 	// into the stored category and replaced on each request. A category without
				 	// data gets a new bundle with id 1.
				 	Bundle bundle = null;
				 	if (c.getData() == null) {
				 		bundle = new Bundle();
				 		bundle.putInt(SUGGEST_ID, 1);
				 	} else {
				 		bundle = c.getData();
				 	}
				 	bundle.putString(SPANNED_TITLE, spanned);
				 	
				 	Suggestion sugItem = new SuggestItem(title,	bundle);				 	
				 	sug.add(sugItem);
				}
			}
		} 	

		// The remote call runs only for queries of two or more characters. The fallback message is
		// shown only from three characters up, and only when neither source produced anything.
		if (suggestion.length() > 1) {
			List<Suggestion> sugs = suggestFrpcMethod(suggestion);
			if (sugs != null) {
				sug.addAll(sugs);
			}

			if (sug != null && sug.size() == 0 && this.mMessage != null
					&& suggestion.length() > 2) {
				sug = new ArrayList<Suggestion>();
				sug.add(new SuggestItem(this.mMessage, null));
			}
		}

		return sug;
	}
	
	private String getMethod() {
		if (this.mType == SuggestionProviderType.SPT_MAIN) return "mobile.suggestMain";
		if (this.mType == SuggestionProviderType.SPT_REGION) return "mobile.suggestRegion";
		return null;
	}
	
	
	private AnucConfig getConfig() {
		return AnucDefines.getAnucConfig();
	}
	
	/**
	 * Returns null when the call fails, when the reply has no data, when its status is not 200,
	 * when the result array is missing, or when a ClassCastException occurs. onSuggestRequested
	 * then adds nothing. Each call creates a new client and sends a version struct, the raw query
	 * and the getParams map.
	 */
	public List<Suggestion> suggestFrpcMethod(String query) {
		AnucConfig config = getConfig();
		String method = getMethod();
		
		AnucClient anucClient = new AnucClient(config);
		List<Suggestion> resultObject = null;
		
		try {
			HashMap<String, Object> clientSrc = new HashMap<String, Object>();
			clientSrc.put("version", "1.0");
			Object[] params = { clientSrc, query, getParams() };

			CallResult result = anucClient.callAsResult(method, params);

			if ((result.status == CallResult.CallResultStatus.ResultOk) 
					&& (result.data != null) 
					&& (result.data.getInt("status") == 200)) {
				
					AnucArray objects = result.data.getArray("result");
					if (objects != null) {
						resultObject = new ArrayList<Suggestion>(objects.getLength());
						for (int j = 0; j < objects.getLength(); j++) {
							AnucStruct o = objects.getStruct(j);
							if (o != null) {
			
								String title = o.getString("title");
								String subtitle = o.getString("subtitle");
								// Server offsets index the title directly; generateSpannedText
								// clamps them.
								int highlightStart = o.getInt("highlightStart");
								int highlightEnd = o.getInt("highlightEnd");
								
								Bundle bundle = new Bundle();
								
								// For region suggestions, the coordinates become a Location with
								// the provider name "frpc", stored under "position".
								if (this.mType == SuggestionProviderType.SPT_REGION) {
									AnucStruct position = o.getStruct("position");
									if (position.containsKey("lat") && position.containsKey("lon")) {
										Location location = new Location("frpc");
										location.setLongitude(position.getDouble("lon"));
										location.setLatitude(position.getDouble("lat"));
										
										bundle.putParcelable("position", location);
									}
								}
								
								// For main suggestions, the "icon" string is what
								// SuggestionAdapter looks up in its icon map. A missing premiseId
								// becomes id 0.
								if (this.mType == SuggestionProviderType.SPT_MAIN) {
									String icon = (o.containsKey("icon") ? o.getString("icon") : null);
									int id = (o.containsKey("premiseId") ? o.getInt("premiseId") : 0);
									bundle.putString("icon", icon);
									bundle.putInt("id", id);
								}
								
								// The ordinal is 0 for SPT_MAIN and 1 for SPT_REGION.
								bundle.putInt("type", this.mType.ordinal());
								String spanned = generateSpannedText(title, highlightStart, highlightEnd);
								bundle.putString(SPANNED_TITLE, spanned);
								
								if (subtitle != null && subtitle.length() > 0) {
									bundle.putString(SPANNED_SUBTITLE, subtitle);
								}
								
								Suggestion sugItem = new SuggestItem(title,	bundle);
								
								resultObject.add(sugItem);
							}
						}
					}
			}
		} catch (ClassCastException e) {
		}
	    return resultObject;
	}
	
	/**
	 * Coordinates are added only after setLocation has been given a non-null location.
	 */
	private Object getParams() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("count", MAX_SUGGEST_COUNT);
		data.put("uuid", AnucDefines.getDeviceID(mContext));
		if (mLocation != null) {
			data.put("lon", mLocation.getLongitude());
			data.put("lat", mLocation.getLatitude());
		}
		return data;
	}
	
	@SuppressLint("NewApi")
	public static String stringNormalize (String str) {
		return Normalizer.normalize(str, Normalizer.Form.NFKD).replaceAll("[^\\p{ASCII}]", "");
	}
	
	/**
	 * Walks code points, adding up the normalized length of each one. It stops at the first code
	 * point whose normalized form is non-empty and starts at or after normIndex. For "Čistírna"
	 * with normIndex 4, Č, i, s and t add up to 4, so it stops at "í" and returns 4. Characters
	 * that normalize to nothing are stepped over, and an index past the end returns text.length().
	 */
	private static int originalIndex(String text, int normIndex) {
		int i = 0;
		int len = 0;
		while (i < text.length()) {
			int next = text.offsetByCodePoints(i, 1);
			int n = stringNormalize(text.substring(i, next)).length();
			if (len >= normIndex && n > 0) break;
			len += n;
			i = next;
		}
		return i;
	}
	
	@SuppressLint("NewApi")
	public static String stringNormalize2 (String str) {
		String temp="";				
		String in="áäčďěéíĺžňñóöôŕřšťúüůýžź" + "ÁÄČĎĚÉÍĹŽŇÓÖÔŔŘŤÚÜŮÝŽ" + "ŐőÖöŰűÜü";
		String out="aacdeeilznnooorrstuuuyzz" + "AACDEEILZNOOORRTUUUYZ" + "OoOoUuUu";
		for (int l=0; l<str.length(); l++) {
			if(in.indexOf(str.charAt(l)) != -1) {
				temp += out.charAt(in.indexOf(str.charAt(l)));                
			} else temp+=str.charAt(l);
        }
		
		return temp;		
	}
	
	public void setOfflineCategories(List<Suggestion> suggestions) {
		// Copies the list so later changes to the caller's list don't affect matching, though the
		// Suggestion objects and their bundles are shared.
		this.mCategories = new ArrayList<Suggestion>(suggestions);
	}
	
	public void setLocation(AnuLocation location) {
		this.mLocation = location;
	}

	public void setConnectivity(Connectivity connectivity) {
		this.mConnectivity = connectivity;
	}


	/**
	 * Wraps the range in <b>, with end exclusive. A start greater than the end resets the start to
	 * 0, and an end past the text is cut to its length. For example, "Praha" with 0 and 2 gives
	 * "<b>Pr</b>aha".
	 */
	public String generateSpannedText(String text, int hilitStart, int hilitEnd) {
		if (hilitStart > hilitEnd)
			hilitStart = 0;
		
		if (hilitEnd > text.length()) {
			hilitEnd = text.length();
		}
		
		String spanned = "";
		if (hilitStart > 0) {
			String tmp = text.substring(0, hilitStart);
			spanned += tmp;
		}
  
		String hilit = text.substring(hilitStart, hilitEnd);
		spanned += ("<b>" + hilit + "</b>");
    
    	if (hilitEnd < text.length()) {	
    		String tmp = text.substring(hilitEnd, text.length());
    		spanned += tmp;
    	}
		
		return spanned;
	}
	
}
