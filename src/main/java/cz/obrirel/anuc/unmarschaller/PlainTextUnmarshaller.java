/*
 * Returns the whole response body as a string under "result", together with the HTTP status and
 * message stored by setHttpStatus. A null stream yields "".
 */
package cz.obrirel.anuc.unmarschaller;

import cz.obrirel.anuc.AnucDataException;

import java.io.InputStream;
import java.util.HashMap;

public class PlainTextUnmarshaller extends AbstractDataUnmarschaller {

	@Override
	public Object unmarschallData(InputStream in) throws AnucDataException {
		String data = stringFromInputStream(in);
		HashMap<String, Object> retStruct = new HashMap<String, Object>(1);
		retStruct.put("result", data);
		retStruct.put("status", mStatus);
		retStruct.put("statusMessage", mStatusMessage);
		return retStruct;
	}

}
