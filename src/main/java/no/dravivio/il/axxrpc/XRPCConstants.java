package no.dravivio.il.axxrpc;

/**
 * The AxxRPC operation types, as XmlBatchOp.getType gives them and the requests choose their
 * parsers by.
 */
public interface XRPCConstants {

	/**
	 * Compared with getType(), so each operation class must return its own number.
	 */
	public static final int OP_GET = 1;
	public static final int OP_SET = 2;
	public static final int OP_CREATE = 3;
	public static final int OP_DELETE = 4;
	public static final int OP_INVOKE = 5;
	public static final int OP_GETMANY = 6;
	public static final int OP_LOGIN = 7;
	public static final int OP_LOGOUT = 8;
	public static final int OP_GETMANY2 = 9;
}
