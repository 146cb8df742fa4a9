package cz.obrirel.stub;

/**
 * Stand-in for a remote FRPC method (the server side of an AnucClient call).
 * The returned value is encoded as the response value (usually a HashMap with status/result);
 * throw {@link FrpcFault} for a fault reply.
 */
public interface FrpcMethod {

	Object call(FrpcCall c) throws Exception;

}
