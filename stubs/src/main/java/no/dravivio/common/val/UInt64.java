// Stand-in for the host's unsigned 64-bit value, called members only.
package no.dravivio.common.val;

import java.math.BigInteger;

public class UInt64 implements AxxValue {

	private final BigInteger value;

	/** The value, as AxxUInt64Constraint.parseUInt64 gives it. */
	public UInt64(BigInteger value) {
		this.value = value;
	}

	/** The BigInteger. */
	public BigInteger getValue() {
		return value;
	}
}
