// Stand-in for the host's base runtime exception, which carries a Msg (id 0 when none is given).
package no.dravivio.common.msg;

public class AxxRuntimeException extends RuntimeException {

	private final Msg msg;

	public AxxRuntimeException(String text) {
		this(new Msg(0, text));
	}

	public AxxRuntimeException(int msgId, String text) {
		this(new Msg(msgId, text));
	}

	public AxxRuntimeException(Msg msg) {
		super(msg.getMsg());
		this.msg = msg;
	}

	public Msg getMsg() {
		return msg;
	}

	public int getMsgId() {
		return msg.getMsgId();
	}
}
