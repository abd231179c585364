// Stand-in for the host's unsigned 64-bit value rule, called members only.
package no.dravivio.common.val;

import java.math.BigInteger;

public class AxxUInt64Constraint {

	/** Parses the decimal text; a number that no 64-bit type can hold is refused. */
	public static BigInteger parseUInt64(String str) {
		BigInteger value = new BigInteger(str.trim());
		if (value.bitLength() > 64) {
			throw new NumberFormatException("Out of range: " + str);
		}
		return value;
	}
}
