package cz.obrirel.anuc;

import android.annotation.SuppressLint;
import android.util.Log;

import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;
import cz.obrirel.anuc.connectionwrapper.GeneralHttpConnectionWrapper;
import cz.obrirel.anuc.frpc.FrpcBinCallbackUnmarschaller;
import cz.obrirel.anuc.frpc.FrpcBinUnmarschaller;
import cz.obrirel.anuc.frpc.FrpcConnectionWrapper;
import cz.obrirel.anuc.json.JsonUnmarschaller;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;
import cz.obrirel.anuc.unmarschaller.OnFrpcUnmarschallerListener;
import cz.obrirel.anuc.unmarschaller.PlainTextUnmarshaller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Klient zabezpecujici volani serverove metody.
 * Umoznuje komunikaci s frpc a json serverem.
 * Podla zvoleho typu pripoji prisluseny pripojovac a datovy unmarschaller.
 *
 */
@SuppressLint("DefaultLocale")
public class AnucClient {

	static String LOGTAG = "AnucClient";

	/**
	 * Konstruktor, nastaveni konfigurace
	 */
	public AnucClient(AnucConfig configuration){

		mConfiguration = configuration;
		mListener = null;

	}

	/**
	 * Nastaveni listeneru callbacku pro frpc unmarshaller
	 */
	public void setFrpcUnmarschallerListener(
			OnFrpcUnmarschallerListener listener) {

		this.mListener = listener;

	}

	/**
	 * Zmena konfigurace
	 */
	public void setConfig(AnucConfig config) {

		this.mConfiguration = config;

	}

	/**
	 * Request properties are applied last, so an entry named User-Agent, Cookie or Accept-encoding
	 * replaces the value set above.
	 */
	private HttpURLConnection prepareConnection(HttpURLConnection connection) {

		// povolime gzip komprimaci
		connection.setRequestProperty("Accept-encoding", "gzip");

		connection.setRequestProperty("User-Agent", getUserAgent());

		// The Cookie header is sent only when at least one cookie is present.
		if (mRequestCookies != null && !mRequestCookies.isEmpty()) {

			String cookie = cookiesToString(mRequestCookies);
			connection.setRequestProperty("Cookie", cookie);

		}

		if (mRequestProperties != null && ! mRequestProperties.isEmpty()) {

			Set<Map.Entry<String,String>> properties = mRequestProperties
					.entrySet();
			Iterator<Map.Entry<String,String>> i = properties.iterator();

			while (i.hasNext()) {
				Map.Entry<String,String> e = (Map.Entry<String,String>) i.next();
				connection.setRequestProperty(e.getKey(), e.getValue());
			}
		}

		return connection;

	}

	/* Metoda zpracuje vzdaleny request a vrati zpracovana data odpovedi.
	 * Kodovani vstupnich parametru zajistuje metoda prepareParams() pripojovace
	 * a dekodovani vystupu metoda unmarschallData() zvoleneho unmarschalleru
	 * @param method jmeno volane metody
	 * @param params parametry pro vzdalene volani
	 *  @return Odpoved serveru rozparsovana na zvoleny objekt (viz. konfigurace).
	 */
	public Object call(String method, Object[] params)
			throws AnucConnectionException, AnucDataException, AnucHttpException {

		InputStream in = null;
		Object result = null;
		int i = 0;
		boolean isSuccess = false;
		AbstractConnectionWrapper connectionWrapper = null;

		// Vytvorime pripojovac...
		switch (mConfiguration.mConnectionWrapper) {
			case Frpc:
				connectionWrapper = new FrpcConnectionWrapper(mConfiguration,
						method, params);
				break;
			case GeneralHttp:
				connectionWrapper = new GeneralHttpConnectionWrapper(
						mConfiguration, method, params);
				break;
			case Custom:
				// A custom wrapper is one shared instance, reused for every call and every
				// attempt.
				connectionWrapper = mConfiguration.mCustomConncetionWrapper;
				break;
		}

		// i counts attempts from 1. A failure throws only when i equals mAttempts, so mAttempts of
		// 3 gives three tries. With mAttempts of 0 or less, one try runs and a failure returns
		// null without throwing.
		do {

			// Zvysime pocet pokusu o pripojeni
			i++;

			HttpURLConnection connection = null;
			OutputStream out = null;

			try {

				// Predzpracujeme parametry...
				connectionWrapper.prepareParams();

				// Pripravime pripojeni
				connection = connectionWrapper
						.prepareConnection();
				connection = prepareConnection(connection);

				// Pro POST pozadavky a PUT pozadavky poslem data do streamu
				if (mConfiguration.mRequestMethod == AnucConfig.RequestMethod.POST
						|| mConfiguration.mRequestMethod == AnucConfig.RequestMethod.PUT) {

					// zapisovani dat do cile
					// A size of 0 or less falls back to the default BufferedOutputStream buffer.
					if (mConfiguration.mBufferSize > 0) {

						out = new BufferedOutputStream(
								connection.getOutputStream(),
								mConfiguration.mBufferSize);

					} else {
						out = new BufferedOutputStream(
								connection.getOutputStream());
					}

					// Try to flush params to stream - according to
					// wrapper requirements
					connectionWrapper.flush(out);

					// odesli data
					out.flush();

				}

				// Zjistujeme status komunikacie
				int code = connection.getResponseCode();
				String resultMessage = connection.getResponseMessage();

				// Zjistujeme content type
				String contentType = connection.getContentType();

				// Nejdriv overime spojeni
				if (!connectionWrapper.checkHttpStatus(code, resultMessage)
						|| !connectionWrapper.checkContentType(contentType)) {

					// Jumping to the last attempt makes the catch below rethrow at once, so bad
					// status or content type is never retried.
					i = mConfiguration.mAttempts;
					throw new AnucHttpException(code,
							connection.getResponseMessage(), contentType);

				}

				// Zjistime kodovani odpovedi
				String rspEncoding = connection.getHeaderField("Content-encoding");

				// V zavislosti na kodovani, vytvorime vstupni stream
				if (rspEncoding == null || rspEncoding.equalsIgnoreCase("identity")) {

					// Bez nastavene velikosti pouzijeme vychozi buffer
					if (mConfiguration.mBufferSize > 0) {

						in = new BufferedInputStream(
								connection.getInputStream(),
								mConfiguration.mBufferSize);

					} else { in = new BufferedInputStream(connection.getInputStream()); }

				} else if (rspEncoding.equals("gzip")) {

					// GZIP...
					if (mConfiguration.mBufferSize > 0) {

						in = new BufferedInputStream(
								new GZIPInputStream(connection.getInputStream()),
								mConfiguration.mBufferSize);

					} else { in = new BufferedInputStream(new GZIPInputStream(connection.getInputStream())); }

				} else {
					Log.w(LOGTAG, "Bad connnection encoding!!! - " + rspEncoding);
					throw new IOException("Unsupported content encoding: " + rspEncoding);
				}

				// Inicializace ummarshalleru na zaklade konfigurovaneho nastaveni
				AbstractDataUnmarschaller unmarschaller = null;

				switch (mConfiguration.mDataUnmarschaller) {
				case Frpc:
					// A listener set through setFrpcUnmarschallerListener switches to the callback
					// variant.
					if (this.mListener == null) {
						unmarschaller = new FrpcBinUnmarschaller();
					} else {
						unmarschaller = new FrpcBinCallbackUnmarschaller(this.mListener);
					}
					break;
				case Json:
					unmarschaller = new JsonUnmarschaller();
					break;
				case PlainText:
					unmarschaller = new PlainTextUnmarshaller();
					break;
				case Custom:
					unmarschaller = mConfiguration.mCustomDataUnmarschaller;
					break;
				}

				// Predame unmarschalleru HTTP status odpovedi
				unmarschaller.setHttpStatus(code, resultMessage);

				// ...odparsujeme odpoved
				result = unmarschaller.unmarschallData(in);
				// Ends the retry loop. Response cookies are read only after a successful parse.
				isSuccess = true;

				// Cookies
				mResponseCookies = getCookiesFromConnection(connection);

			} catch (IOException ex) {

				if (i == mConfiguration.mAttempts) {
					String msg = String.format(
							"AnucConnectionException after all attempts (%d): %s",
							i, ex.toString());
					Log.w(LOGTAG, msg);
					throw new AnucConnectionException(msg, ex);
				}

			} catch (AnucDataException ex) {

				if (i == mConfiguration.mAttempts) {
					String msg = String.format(
							"AnucDataException after all attempts (%d): %s", i,
							ex.toString());
					Log.w(LOGTAG, msg);

					throw new AnucDataException(msg, ex);

				}

			} catch (AnucConnectionException ex) {

				if (i == mConfiguration.mAttempts) {
					String msg = String
							.format("AnucConnectionException after all attempts (%d): %s",
									i, ex.toString());
					Log.w(LOGTAG, msg);

					throw new AnucConnectionException(msg, ex);

				}
			} catch (AnucHttpException ex) {

				if (i == mConfiguration.mAttempts) {
					String msg = String.format(
							"AnucHttpException after all attempts (%d): %s", i,
							ex.toString());
					Log.w(LOGTAG, msg);

					// Rethrown as is; the other types are wrapped with the attempt count.
					throw ex;
				}
			} finally {

				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.w(LOGTAG, e.toString());
					}
					in = null;
				}

				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						Log.w(LOGTAG, e.toString());
					}
				}

				// Is we do not have a keepalive connection, close
				if (connection != null && !mConfiguration.mKeepAlive) {
					connection.disconnect();
				}
			}

		} while (!isSuccess && i <= mConfiguration.mAttempts);

		// May be null when the unmarshaller returns null.
		return result;

	}

	/**
	 * This is just an abstraction for AnucClient.call(Method, Params) with
	 * formal casting from Object to AnucStruct
	 *
	 * @throws AnucConnectionException
	 * @throws AnucDataException
	 * @throws AnucHttpException
	 */
	@SuppressWarnings("unchecked")
	public AnucStruct callAsAnucStruct(String method, Object [] params)
			throws AnucConnectionException, AnucDataException, AnucHttpException {

		// Get result
		AnucStruct resultStruct = null;

		// Any result that is not a HashMap, such as text, is logged and returned as null.
		try {

			// Call method and get an output
			HashMap<String, Object> result = (HashMap<String, Object>) this
					.call(method, params);

			if (result != null) {
				resultStruct = AnucStruct.fromHashMap(result);
			} else {
				resultStruct = null;
			}

		} catch (ClassCastException e) {

			Log.e(LOGTAG, "Error in result " + e.toString());

		}

		return resultStruct;

	}

	/**
	 * Metoda provede volani metody na serveru a vrati vysledek spolu se stavem
	 * volani a pripadnou chybou, vyjimky neni treba odchytavat
	 */
	public CallResult callAsResult(String method, Object[] params) {

		AnucStruct data = null;
		CallResult.CallResultStatus status = CallResult.CallResultStatus.ResultOk;
		Exception errorSource = null;

		// Never throws the three checked call exceptions; each maps to a status. Other runtime
		// exceptions still propagate. A null result gives ResultOk with null data.
		try {

			// synchronni vyslani dotazu na server
			HashMap<String, Object> result = (HashMap<String, Object>) this
					.call(method, params);

			// zpracovani vysledku
			if (result != null) {
				data = AnucStruct.fromHashMap(result);
			} else {
				data = null;
			}

		} catch (ClassCastException e) {

			status = CallResult.CallResultStatus.ResultDataError;
			errorSource = e;

		} catch (AnucConnectionException e) {

			status = CallResult.CallResultStatus.ResultNetworkError;
			errorSource = e;

		} catch (AnucDataException e) {

			status = CallResult.CallResultStatus.ResultDataError;
			errorSource = e;

		} catch (AnucHttpException e) {

			status = CallResult.CallResultStatus.ResultHttpError;
			errorSource = e;

		}

		CallResult result = new CallResult(data, status, errorSource);

		return result;

	}

	/**
	 * Set cookies sent with the request.
	 *
	 * @param cookies
	 */
	public void setRequestCookies(HashMap<String, String> cookies) {

		// Stores the caller's map itself, so later changes to it affect following requests.
		this.mRequestCookies = cookies;

	}

	/**
	 * Add one request property.
	 *
	 * @param key
	 * @param value
	 */
	public void addRequestProperty(String key, String value) {

		if (mRequestProperties == null) {
			mRequestProperties = new HashMap<String, String>();
		}

		mRequestProperties.put(key, value);

	}

	public HashMap<String, String> getRequestProperties() {

		// The map in use, null until the first addRequestProperty.
		return mRequestProperties;

	}

	public void clearRequestProperties() {

		if (mRequestProperties != null) {
			mRequestProperties.clear();
		}

	}

	/**
	 * Add one cookie.
	 *
	 * @param key
	 * @param value
	 */
	public void addRequestCookie(String key, String value) {

		if (mRequestCookies == null) {
			mRequestCookies = new HashMap<String, String>();
		}

		mRequestCookies.put(key, value);

	}

	public HashMap<String, String> getResponseCookies() {

		return mResponseCookies;

	}

	public void clearRequestCookies() {
		// Drops the reference rather than clearing, so a map given to setRequestCookies is left
		// unchanged.
		this.mRequestCookies = null;
	}

	public void clearResponseCookies() {
		// Otherwise cookies from the last successful call stay until the next one replaces them.
		this.mResponseCookies = null;
	}

	/**
	 * Pomocna metoda pro format cookies jako string pro pripojeni
	 * ve formatu NAME=VALUE;
	 *
	 * @param cookies
	 */
	private static String cookiesToString(HashMap<String, String> cookies) {

		StringBuilder sb = new StringBuilder();

		Set<Map.Entry<String,String>> properties = cookies.entrySet();
		Iterator<Map.Entry<String,String>> i = properties.iterator();

		while (i.hasNext()) {

			Map.Entry<String,String> e = (Map.Entry<String,String>) i.next();

			// Entries {a=1, b=2} give "a=1;b=2;" with no spaces and a trailing semicolon. Order
			// follows the HashMap.
			sb.append(e.getKey()).append("=").append(e.getValue())
					.append(";");
		}

		return sb.toString();

	}

	/**
	 * Pomocna metoda pro ziskani cookies ze spojeni.
	 *
	 * @param connection
	 */
	private static HashMap<String, String> getCookiesFromConnection(
			URLConnection connection) {

		// extract necessary header fields - we want valid cookie
		// see coment below (Bad cookie)...
		Map<String, List<String>> hdrs = connection.getHeaderFields();
		HashMap<String, String> cookies = null;
		// Null is returned when there is no Set-Cookie header. Header names are case-insensitive,
		// and the JVM's map keeps the case the server sent.
		List<String> setCookies = null;
		for (Map.Entry<String, List<String>> h : hdrs.entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
				setCookies = h.getValue();
			}
		}

		if (setCookies != null && !setCookies.isEmpty()) {

			cookies = new HashMap<String, String>();

			for (String cookie : setCookies) {

				String[] splitCookie = cookie.split(";");

				if (splitCookie.length > 0) { // atleast something
					// IDENTIFIER=VALUE; path; maxage etc.
					String[] nameValue = splitCookie[0].split("=");
					// "t=a=b" splits into 3 parts and is skipped. "id=" yields just ["id"] because
					// trailing empty parts are removed, so it is skipped too. For a repeated name
					// the later value wins.
					if (nameValue.length == 2) { // VALID IDENTIFIER=VALUE
						cookies.put(nameValue[0], nameValue[1]);
					} else {
						Log.w(LOGTAG, "Bad cookie: " + nameValue);
					}
				}
			}
		}
		return cookies;
	}

	/**
	 * Get client-agent.
	 *
	 * @return client-agent.
	 */
	public static String getUserAgent() {

		// Sent with every request unless a request property overrides it.
		String userAgent= "SznFrpcAnd2";
		return userAgent;

	}

	private OnFrpcUnmarschallerListener mListener;
	private AnucConfig mConfiguration;

	private HashMap<String, String> mRequestCookies;
	private HashMap<String, String> mRequestProperties;
	private HashMap<String, String> mResponseCookies;

}
