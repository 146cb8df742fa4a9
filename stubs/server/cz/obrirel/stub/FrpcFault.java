package cz.obrirel.stub;

/**
 * Stand-in for an FRPC server fault: thrown by a {@link FrpcMethod}, it is sent as a fault reply
 * (the client reads it as {status: code, statusMessage: msg}).
 */
public class FrpcFault extends Exception {

	private static final long serialVersionUID = 1L;

	public final int code;
	public final String msg;

	public FrpcFault(int code, String msg) {
		super(code + " " + msg);
		this.code = code;
		this.msg = msg;
	}

}
