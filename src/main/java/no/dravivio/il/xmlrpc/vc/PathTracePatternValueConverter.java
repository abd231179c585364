package no.dravivio.il.xmlrpc.vc;

import no.dravivio.il.axxrpc.BAHolder;
import no.dravivio.im.common.PathTracePattern;

/**
 * Converts a path trace pattern between the NE's hex byte string and PathTracePattern, the same
 * way TrailTracePatternValueConverter does for trail traces.
 */
public class PathTracePatternValueConverter extends ByteArrayValueConverter {

	/**
	 * Converts a hex String to a PathTracePattern; any other input gives an empty pattern.
	 */
	@Override
	public Object convertToJava(Object value) {
		if (value instanceof String) {
			return new PathTracePattern(toByteArray((String) value));
		}
		// Null also lands here, as instanceof is false for null.
		return new PathTracePattern();
	}

	/**
	 * Converts a PathTracePattern to a BAHolder; any other value gives null.
	 */
	@Override
	public Object convertToXmlRpc(Object value) {
		if (value instanceof PathTracePattern) {
			// The pattern's bytes go to the NE in the same hex form that convertToJava reads.
			return new BAHolder(map(((PathTracePattern) value).byteValue()));
		}
		return null;
	}
}
