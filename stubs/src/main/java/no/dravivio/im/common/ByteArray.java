// Stand-in for the host's information-model byte array value, called members only: a byte array
// value of the host's common.val kind.
package no.dravivio.im.common;

public class ByteArray extends no.dravivio.common.val.ByteArray {

	public ByteArray(byte[] bytes) {
		super(bytes);
	}
}
