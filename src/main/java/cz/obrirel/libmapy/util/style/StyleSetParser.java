/*
 * Parses a styles XML file into a StyleSet, either synchronously through getStyles(path) or on an
 * AnuAsyncTask that reports to a listener. The root must be <sets>, and its "default" attribute
 * names the id of the default <set>. The attributes of each <set> child become a StyleEntry, and
 * other children are skipped together with their nested content. Any exception while opening or
 * parsing makes the result null, which the async variant reports through onStyleSetParseFail.
 */
package cz.obrirel.libmapy.util.style;

import android.util.Xml;

import cz.telsavan.os.AnuAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Styles xml parser.
 */
public class StyleSetParser {
	
	public interface OnStyleSetParseListener {
		void onStyleSetParseSuccess(StyleSet styles);
		void onStyleSetParseFail();
	}
	
	public static final String OFFLINE_STYLE_PATH = "/offline/map/style/";
	public static final String ONLINE_STYLE_PATH = "/online/map/style/";
	
	public static final String SETS = "sets";
	public static final String SET = "set";
	public static final String DEFAULT = "default";
	
	/**
	 * The listener may be null; it is called from onPostExecute with success for a non-null result
	 * and fail otherwise.
	 */
	public void getStyles(final String path, final OnStyleSetParseListener listener) {
		new AnuAsyncTask<Void, Void, StyleSet>(){

			@Override
			protected StyleSet doInBackground(Void... params) {
				return StyleSetParser.this.getStyles(path);
			}
			
			@Override
			protected void onPostExecute(StyleSet result) {
				if (listener != null) {
					if (result != null) {
						listener.onStyleSetParseSuccess(result);	
					} else {
						listener.onStyleSetParseFail();
					}					
				}
			}
			
		}.executeAnu();
	}

	/**
	 * Returns null on any failure, for example a missing file or a malformed document; the stream
	 * is closed in finally.
	 */
	public StyleSet getStyles(String path) {
		StyleSet set = null;
		File file = new File(path);
		FileInputStream in = null;
		
		try {
			in = new FileInputStream(file);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the XML declaration.
			parser.setInput(in, null);
			// Moves past the prolog onto the root start tag, which readStyles requires to be
			// <sets>.
			parser.nextTag();
			set = readStyles(parser);
	    } catch (Exception e) {	       
	    } finally {
	        if (in != null) {
	        	try {
					in.close();
				} catch (IOException e) {
				}
	        }
	    }		
		return set;
	}
	
	private static StyleSet readStyles(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<StyleEntry> styles = new ArrayList<StyleEntry>();
		StyleEntry defaultStyle = null;
		
	    // If the root is not <sets>, require throws and getStyles returns null.
	    parser.require(XmlPullParser.START_TAG, null, SETS);
	    // The root's attributes are read once here; only "default" is used, to choose the default
	    // entry.
	    Map<String, String> attr = getAttributes(parser);
	    
	    // Each child is consumed up to its own end tag by readStyle or skip, so the first END_TAG
	    // reached here is </sets>; text between children is ignored by the START_TAG check.
	    while (parser.next() != XmlPullParser.END_TAG) {
	    	if(parser.getEventType() == XmlPullParser.START_TAG) {
	    		String name = parser.getName();
	    		if(name.equals(SET)) {
	    			StyleEntry entry = readStyle(parser);
	    			if (entry != null) {
	    				styles.add(entry);
	    				// The default is matched by id; if several sets share it, the last one
	    				// wins, and if none matches the default stays null.
	    				if (attr.get(DEFAULT) != null && attr.get(DEFAULT).equals(entry.getId())) {
	    					defaultStyle = entry;
	    				}
	    			}
	    		}
	    		else {
	    			skip(parser);
	    		}
	    	}
	    }
	    StyleSet styleSet = new StyleSet(defaultStyle, styles);
	    
	    return styleSet;
	}
	
	private static StyleEntry readStyle(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, SET);
		StyleEntry entry = StyleEntry.createStyleEntry(getAttributes(parser));
		// A <set> must have no child elements: any child makes require throw, which fails the
		// whole parse.
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, null, SET);
		return entry;
	}
	
	/**
	 * getAttributeCount is -1 when the parser is not on a start tag, and then null is returned.
	 * Example: <set id="a" map="m.xml"/> gives {id=a, map=m.xml}.
	 */
	private static Map<String, String> getAttributes(XmlPullParser parser) {
		int acount = parser.getAttributeCount();
		if (acount != -1) {
			 Map<String, String> attrs = new HashMap<String, String>(acount);
			 for (int x = 0; x < acount; x++) {
				 String tmp;
				 try {
					 // Encodes the value with the platform default charset and decodes it as
					 // UTF-8; when the default is UTF-8, as on Android, the value comes back
					 // unchanged.
					 tmp = new String(parser.getAttributeValue(x).getBytes(), "UTF-8");
				 } catch (UnsupportedEncodingException e) {
					 tmp = parser.getAttributeValue(x);
				 }
				 attrs.put(parser.getAttributeName(x), tmp);
			 }
			 return attrs;
		 }
		 return null;
	}
	
	/**
	 * Leaves the parser on the matching end tag. Example for <a><b/></a>: starting on <a> at depth
	 * 1, <b> raises it to 2, </b> lowers it to 1 and </a> lowers it to 0.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
	
}
