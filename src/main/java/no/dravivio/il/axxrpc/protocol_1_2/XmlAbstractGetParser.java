/*
 * Decodes the reply to a get-style operation from SAX events. Each event is routed either to an
 * attribute-list parser or to a moid parser, and the decoded values are gathered into one map
 * keyed by attribute number. A start "moid" tag switches to the moid parser, while a start "avl"
 * tag or an end "moid" tag switches back. The map is handed to the batch op after every end event.
 * Subclasses supply buildRequest.
 */
package no.dravivio.il.axxrpc.protocol_1_2;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxUInt64Constraint;
import no.dravivio.il.axxrpc.AxxRpcException;
import no.dravivio.il.axxrpc.batch.XmlBatchOp;
import no.dravivio.il.xmlrpc.XmlRpcOID;

import org.xml.sax.Attributes;

/**
 * Generic parser for get operations.
 */
public abstract class XmlAbstractGetParser extends AxxXmlParser {

	private static Logger log = Logger.getLogger();
	
	private XmlBatchOp op = null;
	private Map<String, XmlRpcOID> result = new HashMap<String, XmlRpcOID>();
	private AttributeParser attributeParser = new AttributeParser();
	private MoidParser moidParser = new MoidParser();
	/**
	 * Starts on the attribute parser, so elements seen before any moid or avl are read as
	 * attribute values.
	 */
	private AxxParser currentParser = attributeParser;
	
	public XmlAbstractGetParser(XmlBatchOp op, int opid) {
		super(opid);
		this.op = op;
	}
	
	public void startElement(String name, Attributes atts) {
		if ("moid".equals(name)) {
			currentParser = moidParser;
		}
		else if ("avl".equals(name)) {
			currentParser = attributeParser;
		}
		// The switch comes before forwarding so the chosen parser gets the opening tag itself; the
		// moid parser needs it to reset its oid buffer.
		currentParser.startElement(name, atts);
	}
	
	/** only handles basic data types
	 * @param name
	 */
	public void endElement(String name) {
		// Forwarded first so the moid parser has built its XmlRpcOID before getXmlOid reads it
		// below.
		currentParser.endElement(name);
		
		if ("moid".equals(name)) {
			// Moid parser
			String attNr = moidParser.getAttNr();
			XmlRpcOID moid = moidParser.getXmlOid();
			if (moid != null) {
				// The key stays "0" unless this moid parser has seen an am element carrying an i
				// attribute.
				result.put(attNr, moid);
			}
			currentParser = attributeParser;
		}
		else if ("avl".equals(name)) {
			// The attribute parser returns its whole accumulated map each time, so earlier entries
			// are copied again and overwrite entries with the same key.
			Map<String,XmlRpcOID> attributes = (Map<String,XmlRpcOID>)attributeParser.endElement(name);
			result.putAll(attributes);
		}
		else if ("err".equals(name)) {
			Map<String,XmlRpcOID> attributes = (Map<String,XmlRpcOID>)attributeParser.endElement(name);
			result.putAll(attributes);
		}
		
		if (op != null) {
			// The op gets the same map object after each end event, so it always sees the latest
			// contents.
			op.setResult(result);
		}
	}
	
	public Map<String, XmlRpcOID> getResult() {
		return result;
	}
	
	
	public static final Object getIntObj(String str) {
		Object value = 0;
		try {
			BigInteger bigInt = AxxUInt64Constraint.parseUInt64(str);
			// The value is narrowed to the smallest type that fits. For example, "42" gives an
			// Integer, "3000000000" gives a Long, and anything above Long.MAX_VALUE stays a
			// BigInteger.
			if (bigInt.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) < 1 && bigInt.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) > -1 ) {
				if (bigInt.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) < 1 && bigInt.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) > -1 ) {
					value = bigInt.intValue();
				}
				else {
					value = bigInt.longValue();
				}
			}
			else {
				value = bigInt;
			}			
		} 
		catch(Exception e) {
			log.error("Unable to convert to Integer '"+str+"'.");
		}
		// If parsing fails, the result is Integer 0.
		return value;
	}
	
	
	/** Retrieves a map of end result of an orber attribute list, and OID's. 
	 * 
	 */
	class AttributeParser implements AxxParser {
		
		Map<String, Object> parser_result = new HashMap<String, Object>();
		
		private MoidParser moid_parser = new MoidParser();
		/**
		 * This is non-null only between an am start tag and its end tag.
		 */
		private AxxParser current_parser = null;
		
		public void startElement(String name, Attributes atts) {
			
			// Inside an am element, nested ai, ab and as tags are oid parts, not attribute values.
			if (current_parser != null) {
				current_parser.startElement(name, atts);
			}
			else if ("ai".equals(name)) {
				if (atts != null) {
					Object value = getIntObj(atts.getValue("v"));
					parser_result.put(atts.getValue("i"), value);
				}
			}
			else if ("as".equals(name)) {
				String val = atts.getValue("v");
				parser_result.put(atts.getValue("i"), val);
			}
			else if ("avl".equals(name)) {
				// pass
			}
			else if ("am".equals(name)) {
				current_parser = moid_parser;
				current_parser.startElement(name, atts);
			}
			else if ("ab".equals(name)) {
				parser_result.put(atts.getValue("i"), atts.getValue("v"));
			}
			else if ("err".equals(name)) {
				AxxRpcException ex = createException(atts);
				parser_result.put(ex.getI(), ex);
				// Put it in with a generic name as well, this is not part
				// of the standard interface and users should not rely on
				// it.
				parser_result.put("ERROR", ex);
				// Marks the enclosing parser's op, if it has one.
				if (op != null) {
					op.setHasError(true);
				}
			}
			else if ("ar".equals(name)) {
				String str = atts.getValue("v");
				try {
					// An unparseable ar value is logged and the attribute is left out.
					Object value = Double.valueOf(str);
					parser_result.put(atts.getValue("i"), value);
				} 
				catch(Exception e) {
					log.error("Unable to convert to Double '"+str+"'.");
				}
			}
		}
		
		public Object endElement(String name) {
			if (current_parser != null) {
				current_parser.endElement(name);
			}
			if ("am".equals(name)) {
				String attNr = moid_parser.getAttNr();
				XmlRpcOID moid = moid_parser.getXmlOid();
				if (moid != null) {
					parser_result.put(attNr, moid);
				}
				// Cleared so that the following siblings are read as attribute values again.
				current_parser = null;
			}
			return parser_result;			
		}
		
		public Object getResult() {
			return parser_result;
		}
	}

}
