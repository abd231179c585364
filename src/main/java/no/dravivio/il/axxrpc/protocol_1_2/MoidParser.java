package no.dravivio.il.axxrpc.protocol_1_2;

import no.dravivio.il.xmlrpc.XmlRpcOID;

import org.xml.sax.Attributes;

/**
 * A moid parser that keeps track of the tags in the content
 * and returns a XmlRpcOID Object when a endElement moid event occurs
 * ASSUMES that only ai, as and ab is used.
 */
public class MoidParser implements AxxParser {

	/**
	 * attNr is kept from one am element to the next and is only replaced when "i" is present.
	 */
	private String attNr = "0";
	private String clazz = null;
	private StringBuilder oid = null;
	private XmlRpcOID xmlOid = null;
	
	public void startElement(String name, Attributes atts) {
		
		if ("moid".equals(name)) {
			// 	Store cid
			clazz = atts.getValue("c");
			// Cache oid values
			oid = new StringBuilder();
		}
		// Attribute moid element
		else if ("am".equals(name)) {
			// Store the class id
			clazz = atts.getValue("c");
			// Store the attribute number
			if (atts.getValue("i") != null) {
				attNr = atts.getValue("i");
			}
			// Cache oid values
			oid = new StringBuilder();
		}
		else if ("ai".equals(name) || "ab".equals(name) || "as".equals(name)) {
			// Parts are joined with dots in arrival order, which assumes a moid or am start
			// element came first and set oid; otherwise oid is null here.
			if (oid.length() > 0) {
				oid.append(".");
			}
			oid.append(atts.getValue("v"));
		}
	}
	
	/**
	 * Both moid and am close into the same kind of oid; every other end tag returns null.
	 */
	public Object endElement(String name) {
		
		if ("moid".equals(name)) {
			xmlOid = createXmlRpcOID(clazz,oid.toString());
			return xmlOid;
		}
		else if ("am".equals(name)) {
			xmlOid = createXmlRpcOID(clazz,oid.toString());
			return xmlOid;
		}
		return null;
	}
	
	/** Creates an XmlRpcOID object based on the information in the oid StringBuilder.
	 *  Sub classes can override this.
	 *  The name is set to the classId here, sub classes can set it to a given name if
	 *  the name is known.
	 * @param classId the class id
	 * @param index The oid index
	 * @return XmlRpcOID The created xmlRpcOid
	 */
	protected XmlRpcOID createXmlRpcOID(String classId, String index) {
		return new XmlRpcOID(classId,classId,index,null,null);
	}

	/**
	 * @return the attNr
	 */
	public String getAttNr() {
		return attNr;
	}

	/**
	 * @return the xmlOid
	 */
	public XmlRpcOID getXmlOid() {
		return xmlOid;
	}
}
