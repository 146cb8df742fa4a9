package cz.obrirel.stub;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for a plain HTTP endpoint of a remote server. The request body has already been read
 * by the server: get it with {@link StubServer#body(HttpExchange)}; reply with
 * {@link StubServer#send(HttpExchange, int, String, byte[])}.
 */
public interface HttpResponder {

	void respond(HttpExchange ex) throws Exception;

}
