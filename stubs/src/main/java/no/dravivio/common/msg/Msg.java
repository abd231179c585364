// Stand-in for the host's message: an id and its text.
package no.dravivio.common.msg;

public class Msg {

	private final int msgId;
	private final String msg;

	public Msg(int msgId, String msg) {
		this.msgId = msgId;
		this.msg = msg;
	}

	public int getMsgId() {
		return msgId;
	}

	public String getMsg() {
		return msg;
	}

	public String toString() {
		return msg;
	}
}
