package no.dravivio.il.axxrpc.protocol_1_2;

import org.xml.sax.Attributes;

/**
 * A parser of one part of a response, fed the elements of that part.
 */
public interface AxxParser {

	/**
	 * The SAX Attributes object is only valid during the call, so copy what must be kept.
	 */
	public void startElement(String name, Attributes atts);

	/**
	 * @return what the part parsed to so far, or null
	 */
	public Object endElement(String name);
}
