/*
 * Round-trips each type name of XmlRpcValueConverter. convertToJava turns an NE value into a Java
 * value, and toNe turns it back the way AxxRpcMapper does, which must give the first NE value
 * again. Byte types travel as hex text, and numbers travel as Integer, Long or BigInteger. Some
 * cases check fixed outcomes instead: bad input, a refused address, and a write that is not
 * converted.
 */
package no.dravivio.il.xmlrpc.vc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Date;

import org.junit.Test;

import no.dravivio.common.val.AxxValue;
import no.dravivio.common.val.ByteArray;
import no.dravivio.common.val.UInt64;
import no.dravivio.il.axxrpc.BAHolder;
import no.dravivio.im.common.ElapsedTime;
import no.dravivio.im.common.IPAddress;
import no.dravivio.im.common.MacAddress;
import no.dravivio.im.common.PathTracePattern;
import no.dravivio.im.common.TrailTracePattern;
import no.dravivio.mgt.AttributesOperationException;

/**
 * Every type name XmlRpcValueConverter registers: an NE value as the parsers give it, to Java and
 * back to the same NE value.
 */
public class XmlRpcValueConverterTest {

	private final XmlRpcValueConverter conv = new XmlRpcValueConverter();

	/** Back to the NE as AxxRpcMapper does it: AxxValues but ByteArray are unwrapped first. */
	private Object toNe(String type, Object java) {
		// Unwrapping gives the converter the plain value; a ByteArray stays wrapped.
		if (java instanceof AxxValue && !(java instanceof ByteArray)) {
			java = ((AxxValue) java).getValue();
		}
		Object ne = conv.convertToXmlRpc(type, java);
		// A BAHolder is read as its hex string, so the result compares with the NE text.
		return ne instanceof BAHolder ? ((BAHolder) ne).getStringValue() : ne;
	}

	@Test
	public void numbers() {
		Object java = conv.convertToJava("Integer", 42);
		assertEquals(42, java);
		assertEquals(42, toNe("Integer", java));
		// A non-number given for Integer yields 0 rather than an error.
		assertEquals(0, conv.convertToJava("Integer", "x"));

		java = conv.convertToJava("Long", 5000000000L);
		assertEquals(5000000000L, java);
		assertEquals(5000000000L, toNe("Long", java));
		// An Integer NE value given for Long is widened to 7L.
		assertEquals(7L, conv.convertToJava("Long", 7));

		assertEquals(Boolean.TRUE, conv.convertToJava("Boolean", 1));
		assertEquals(1, toNe("Boolean", Boolean.TRUE));
		assertEquals(0, toNe("Boolean", conv.convertToJava("Boolean", 0)));
		// Only 1 reads as true, so 2 reads as false; false writes back as 0.
		assertEquals(Boolean.FALSE, conv.convertToJava("Boolean", 2));

		// Date values are seconds: 1700000000 becomes a Date of 1700000000000 ms, and writing
		// divides by 1000 again.
		java = conv.convertToJava("Date", 1700000000);
		assertEquals(new Date(1700000000000L), java);
		assertEquals(1700000000, toNe("Date", java));

		// The largest unsigned 64-bit value, beyond the range of long, survives the round trip
		// inside UInt64.
		BigInteger max = new BigInteger("18446744073709551615");
		java = conv.convertToJava("UInt64", max);
		assertEquals(max, ((UInt64) java).getValue());
		assertEquals(max, toNe("UInt64", java));

		java = conv.convertToJava("Double", 2.5);
		assertEquals(2.5, ((AxxValue) java).getValue());
		assertEquals(2.5, toNe("Double", java));
	}

	@Test
	public void bytes() {
		// Each pair of hex digits is one byte: "0a1bff" gives 0x0a, 0x1b and 0xff.
		Object java = conv.convertToJava("ByteArray", "0a1bff");
		assertTrue(java instanceof no.dravivio.im.common.ByteArray);
		assertArrayEquals(new byte[] {0x0a, 0x1b, (byte) 0xff}, ((ByteArray) java).byteValue());
		assertEquals("0a1bff", toNe("ByteArray", java));

		java = conv.convertToJava("VarByteArray", "0a1bff");
		// VarByteArray prints its bytes with spaces but writes back without them.
		assertEquals("0a 1b ff", java.toString());
		assertEquals("0a1bff", toNe("VarByteArray", java));

		java = conv.convertToJava("MacAddress", "001122aabbcc");
		assertEquals("00:11:22:aa:bb:cc", ((MacAddress) java).toString());
		assertEquals("001122aabbcc", toNe("MacAddress", java));

		java = conv.convertToJava("TrailTrace", "41424344");
		// Trace patterns hold the raw bytes, so "41424344" is the ASCII text ABCD.
		assertArrayEquals("ABCD".getBytes(), ((TrailTracePattern) java).byteValue());
		assertEquals("41424344", toNe("TrailTrace", java));

		java = conv.convertToJava("PathTrace", "4a4b");
		assertArrayEquals("JK".getBytes(), ((PathTracePattern) java).byteValue());
		assertEquals("4a4b", toNe("PathTrace", java));

		// Dcbklm gives each byte as a decimal, joined by dots: 01 01 01 03 07 02 becomes
		// "1.1.1.3.7.2".
		java = conv.convertToJava("Dcbklm", "010101030702");
		assertEquals("1.1.1.3.7.2", java);
		assertEquals("010101030702", toNe("Dcbklm", java));
	}

	@Test
	public void ipAddress() {
		Object java = conv.convertToJava("IPAddress", "c0a8010a");
		// The four hex bytes become the four dotted decimals of the address, and writing turns
		// them back into hex.
		assertEquals("192.168.1.10", ((IPAddress) java).toString());
		assertEquals("c0a8010a", toNe("IPAddress", java));
		try {
			// An address with only three parts cannot be written, and the converter throws
			// AttributesOperationException.
			conv.convertToXmlRpc("IPAddress", new IPAddress("192.168.1"));
			throw new AssertionError("a bad address was converted");
		} catch (AttributesOperationException expected) {
		}
	}

	@Test
	public void durations() {
		// Duration_Seconds multiplies by 1000, so 3 becomes 3000 ms, and Duration_Millis keeps its
		// value. The micro-second converter divides by 1000, so 7000 becomes 7 ms.
		assertEquals("3000 ms", conv.convertToJava("Duration_Seconds", 3).toString());
		ElapsedTime millis = (ElapsedTime) conv.convertToJava("Duration_Millis", 5000000000L);
		assertEquals("5000000000 ms", millis.toString());
		assertEquals("7 ms", new ElapsedTimeValueConverter(ElapsedTimeValueConverter.MICRO_SECONDS).convertToJava(7000).toString());
		// Writing is refused; the value comes back unconverted.
		assertSame(millis, conv.convertToXmlRpc("Duration_Millis", millis));
	}
}
