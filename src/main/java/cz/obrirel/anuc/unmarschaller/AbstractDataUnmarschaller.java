package cz.obrirel.anuc.unmarschaller;

import cz.obrirel.anuc.AnucDataException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ENG:
 * Base class for data unmarschallers
 * 
 * CZ:
 * Tøída pro unmarschallery dat
 */
public abstract class AbstractDataUnmarschaller {
	protected String mStatusMessage;
	protected int mStatus;
	public void setHttpStatus(int status, String statusMessage) {
		mStatus = status;
		mStatusMessage = statusMessage;
	}
	
	/**
	 * ENG:
	 * Creates {@link Object} type data structure from given {@link InputStream}
	 * 
	 * CZ:
	 * Vytvoøi datovou strukturu - {@link Object} z dodaných dat
	 * @param in Data-Stream
	 * @return Data structure
	 * @throws AnucDataException In case of parsing error
	 * @throws AnucDataException Pokud se nedaøí data rozparsovat
	 */
	public abstract Object unmarschallData(InputStream in) throws AnucDataException;
	
	/**
	 * ENG:
	 * Reads data from given {@link InputStream} and create {@link String} with it
	 * 
	 * CZ:
	 * Pøeète data z dodaného {@link InputStream} a vytvoøí z nich {@link String}
	 * @param is Input stream
	 * @return Data
	 * @throws AnucDataException When reading fails
	 */
	public static String stringFromInputStream(InputStream is) throws AnucDataException {
		String d = "";
		if(is == null)
			d = "";
		else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			try {
				
				int l;
				while ((-1) != (l = is.read(buffer)) )
					out.write(buffer, 0, l);
				
				is.close();
			} catch (IOException e) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
				throw new AnucDataException("Error when reading data for unmarschaller: \n" + e, e);
			}
			d = out.toString();
		}
		return d;
	}
	
	public static String binaryFromInputStream(InputStream is) throws AnucDataException {
		String d = "";
		if(is == null)
			d = "";
		else {
			StringBuilder out = new StringBuilder();
			byte[] buffer = new byte[1024];
			try {
				
				int l;
				while ((-1) != (l = is.read(buffer)) )
					out.append(new String(buffer, 0, l, "ISO-8859-1"));
				
				is.close();
			} catch (IOException e) {
				throw new AnucDataException("Error when reading data for unmarschaller: \n" + e, e);
			}
			d = out.toString();
		}
		return d;
	}
}
