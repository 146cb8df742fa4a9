package cz.obrirel.stub;

import com.sun.net.httpserver.HttpExchange;

/**
 * One decoded FRPC method call received by the stand-in server (what a remote FRPC server
 * gets from AnucClient).
 * params: HashMap, Object[], Integer/Long, Double, Boolean, String, byte[], GregorianCalendar, null.
 */
public class FrpcCall {

	public final String host;
	public final String method;
	public final Object[] params;
	public final HttpExchange exchange;

	FrpcCall(String host, String method, Object[] params, HttpExchange exchange) {
		this.host = host;
		this.method = method;
		this.params = params;
		this.exchange = exchange;
	}

	/** Value of a request cookie (header "Cookie: a=1;b=2;"), or null. */
	public String cookie(String name) {
		return StubServer.cookie(exchange, name);
	}

	/** Value of a request header, or null. */
	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	/** Adds "Set-Cookie: name=value" to the reply. */
	public void setCookie(String name, String value) {
		exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
	}

}
