package no.dravivio.il.axxrpc.protocol_1_2;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.il.axxrpc.AxxRpcException;
import no.dravivio.il.axxrpc.BAHolder;
import no.dravivio.il.axxrpc.XRPCConstants;
import no.dravivio.il.xmlrpc.XmlRpcOID;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.Attributes;

/**
 * Defines the interface of a message parser.
 *
 */
public abstract class AxxXmlParser implements XRPCConstants {

	private static Logger log = Logger.getLogger();
	
	private int opid = 0;
	
	public AxxXmlParser(int opid) {
		super();
		this.opid = opid;
	}
	
	public abstract String buildRequest();
	
	public abstract void startElement(String name, Attributes atts);
	
	public abstract void endElement(String name);
	
	/**
	 * Splits off the first dot-separated part of oid as one attribute element and returns it with
	 * the rest of the oid. With no dot, indexOf gives -1, so substring(0) returns the whole oid as
	 * the remainder too. Example: attNr 2, oid "7.3", pattern "i" gives '<ai i="2" v="7"/>' and
	 * "3".
	 */
	protected String[] createMoidAttributeBlock(int attNr, String oid, String pattern) {
		
		if ("ba".equals(pattern)) {
			String nextValue = oid;
			int dotIndex = oid.indexOf(".");
			if (dotIndex != -1) {
				nextValue = oid.substring(0, dotIndex);
			}
			String att = "<ab i=\"" + attNr + "\" v=\"" + StringEscapeUtils.escapeXml(nextValue) + "\"/>";
			String newOid = oid.substring(dotIndex+1);
			return new String[]{ att, newOid };
		}
		String nextValue = oid;
		int dotIndex = oid.indexOf(".");
		if (dotIndex != -1) {
			nextValue = oid.substring(0, dotIndex);
		}
		String att = "<ai i=\"" + attNr + "\" v=\"" + StringEscapeUtils.escapeXml(nextValue) + "\"/>";
		String newOid = oid.substring(dotIndex+1);
		return new String[]{ att, newOid };
		
	}
	
	/** Makes a complete xml attribute line from the oid part
	 *  The pattern tells what tag to use, ab for "ba" and ai otherwise, and attNr is used as an attribute number
	 * @param attNr Attribute number
	 * @param oidPart The oid part
	 * @param patternId The pattern id.
	 * @return String The xml attribute line
	 */
	private String createMoidAttribute(int attNr, String oidPart, String patternId) {
		String att = null;
		if ("ba".equals(patternId)) {
			 att = "<ab i=\"" + attNr + "\" v=\"" + oidPart + "\"/>";
		}
		else {
			 att = "<ai i=\"" + attNr + "\" v=\"" + oidPart + "\"/>";
		}
		return att;
	}
	
	/** Make xml moid block from an oid in string format. If pattern is supplied this will be used to
	 * give the xml tag to the oid part, it will be of type binary array(ab) or integer(ai).
	 * Default for each oid part is ai.
	 * @param clazzId the class id
	 * @param oid The string format of the oid to parse
	 * @param pattern The pattern of each part of the oid, can be null
	 * @param oidnums The oid numbers to use
	 * @return A string with the moid block e.g. '<ai i="1" v="8"/>'
	 */
	protected String createMoid(String clazzId, String oid, String pattern, String oidnums) {
		StringBuilder buf = new StringBuilder();
		// Only the part after the first colon is encoded; an oid with no colon yields an empty
		// block. Example: "4:1.5" with no pattern and no oidnums gives '<ai i="1" v="1"/><ai i="2"
		// v="5"/>'.
		int idxPos = oid.indexOf(":");
		if (idxPos != -1) {
			String idx = oid.substring(idxPos+1);
			if (pattern != null) {
				StringTokenizer indexTokens = new StringTokenizer(idx,".");
				StringTokenizer patternTokens = new StringTokenizer(pattern,".");
				int cnt = 1;
				while(indexTokens.hasMoreTokens()) {
					String indexPart = indexTokens.nextToken();
					// When the pattern has fewer parts than the index, the remaining parts fall
					// back to integer tags.
					String patternPart = "i";
					if (patternTokens.hasMoreTokens()) {
						patternPart = patternTokens.nextToken();
					}
					String attLine = createMoidAttribute(getNextOidNumber(oidnums, cnt), indexPart, patternPart);
					buf.append(attLine);
					cnt++;
				}
			}
			else {
				StringTokenizer tokenizer = new StringTokenizer(idx,".");
				int cnt = 1;
				while(tokenizer.hasMoreTokens()) {
					String next = tokenizer.nextToken();
					buf.append("<ai i=\"" + getNextOidNumber(oidnums, cnt) + "\" v=\"" + next + "\"/>");
					cnt++;
				}
			}
		}
		return buf.toString();
	}
	
	
	/**
	 * Returns the pos-th (1-based) dot-separated number from oidNumbers, or pos itself when
	 * oidNumbers is null or the part can't be parsed. Example: "3.9.12" with pos 2 gives 9; with
	 * pos 4 parsing fails and 4 is returned.
	 */
	private int getNextOidNumber(String oidNumbers, int pos) {
		if (oidNumbers != null) {
			try {
				int start = pos == 1 ? 0 : StringUtil.indexOf(oidNumbers, '.', (pos-1))+1;
				int end = StringUtil.indexOf(oidNumbers,'.', pos);
				if (end == -1) {
					end = oidNumbers.length();
				}
				return Integer.parseInt(oidNumbers.substring(start, end));
			}
			catch (Exception e) {
				log.warn("Unable to extract oid nunmber from '" + oidNumbers + "'," + pos);
			}
		}
		return pos;
	}
	
	/** Makes a moid type block like '<moid c="600"><ai i="1" v="1"/></moid>'
	 * @param clazzId the class id
	 * @param oid Oid in ASCII form '4:1'
	 * @param nums The oid numbers to use
	 * @return A string with the moid
	 */
	protected String createMoidType(String clazzId, String oid, String pattern, String nums) {
		StringBuilder buf = new StringBuilder();
		buf.append("<moid c=\"").append(clazzId).append("\">");
		buf.append(createMoid(clazzId,oid,pattern,nums));
		buf.append("</moid>");
		return buf.toString();
	}
	
	/**
	 * Makes a moid atribute type
	 * @param clazzId
	 * @param oid
	 * @return String Returns a String with the moid element type
	 */
	protected String createMoidAttrType(String key, String clazzId, String oid, String pattern, String nums) {
		StringBuilder buf = new StringBuilder();
		buf.append("<am c=\"").append(clazzId).append("\" i=\"").append(key).append("\">");
		buf.append(createMoid(clazzId,oid,pattern,nums));
		buf.append("</am>");
		return buf.toString();
	}
	
	/** Creates an attribute value list block for the specified map.
	 * @param attrMap The attribute value map to traverse
	 * @param attNum The attribute number, -1 for avl clause, anything else otherwise
	 * @return String A xml string of format '<aa i="x"> <ai i="y" v="z"/> </aa>'
	 */
	protected String createAVLBlock(Map<String,?> attrMap, int attNum) {
		
		StringBuilder buf = new StringBuilder();
		if (attNum == -1) {
			buf.append("<avl>");
		}
		else {
			buf.append("<aa i=\"").append(attNum).append("\">");
		}
		
		// Key order follows the map's own iteration order, so the element order in the output is
		// only stable for ordered maps.
		Iterator<String> iter = attrMap.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			Object val = attrMap.get(key);
			// Integer, Long and BigInteger values share the integer tag.
			if (val instanceof Integer || val instanceof Long || val instanceof BigInteger) {
				buf.append("<ai i=\"").append(key).append("\" v=\"").append(val.toString()).append("\"/>");
				continue;
			}
			if (val instanceof String) {
				String escapedString = escapeXml((String)val);
				buf.append("<as i=\"").append(key).append("\" v=\"").append(escapedString).append("\"/>");
				continue;
			}
			if (val instanceof BAHolder) {
				String strVal = ((BAHolder)val).getStringValue();
				buf.append("<ab i=\"").append(key).append("\" v=\"").append(strVal).append("\"/>");
				continue;
			}
			if (val instanceof XmlRpcOID) {
				XmlRpcOID oid = (XmlRpcOID)val;
				buf.append(createMoidAttrType(key,oid.getClassId(),oid.getObjectId(), oid.getOidPattern(), oid.getOidNumbers()));
				continue;
			}
			// A nested map becomes a nested aa block, so its key must be a decimal integer or
			// parseInt throws and aborts the whole block.
			if (val instanceof Map) {
				buf.append(createAVLBlock((Map)val, Integer.parseInt(key)));
				continue;
			}
			if (val instanceof Double) {
				buf.append("<ar i=\"").append(key).append("\" v=\"").append(val.toString()).append("\"/>");
				continue;
			}
			
			// Unknown types fall back to a string tag using toString without escaping; null values
			// are logged and left out.
			if (val != null) {
				log.error("CREATE DETECTED " + val.getClass().getName());
				buf.append("<as i=\"" + key + "\" v=\"" + val.toString() + "\"/>");
			} 
			else {
				log.error("CREATE DETECTED null for '" + key + "'");
			}
			
		}
		if (attNum == -1) {
			buf.append("</avl>");
		}
		else {
			buf.append("</aa>");
		}
		return buf.toString();
	}
	
	/**
	 * Replaces control characters other than tab, newline and carriage return, and every non-ASCII
	 * character, with '_' before XML escaping. After this the UTF-8 round trip only ever sees
	 * ASCII.
	 */
	private String escapeXml(String input) {
		char[] chars = input.toCharArray();
		for(int i=0; i < chars.length; i++) {
			if (chars[i] < 32 || chars[i] >= 127) {
				switch (chars[i]) {
					case 10:
					case 13:
					case 9: break;
					default: chars[i] = '_'; break;
				}
			}
		}
		String value = new String(chars);			
		try {
			value = new String(value.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException uee) {
			value = input;
		}
		
		return StringEscapeUtils.escapeXml(value);
	}
	
	protected String createFilterBlock(String clazzId, String filter, String pattern, String oidnums) {
		StringBuilder buff = new StringBuilder();
		buff.append("<filter c=\"").append(clazzId).append("\">");
		
		// A "*" filter part sends nothing but still advances the counter, so the parts after it
		// keep their positional attribute numbers.
		if (pattern != null && filter != null) {
			StringTokenizer filterTokens = new StringTokenizer(filter,".");
			StringTokenizer patternTokens = new StringTokenizer(pattern,".");
			int cnt=1;
			while(filterTokens.hasMoreTokens()) {
				String nextFilter = filterTokens.nextToken();
				String nextPattern = patternTokens.hasMoreTokens() ? patternTokens.nextToken() : "i";
				// Skips * over the network
				if (!"*".equals(nextFilter)) {
					String[] result = createMoidAttributeBlock(getNextOidNumber(oidnums, cnt), nextFilter, nextPattern);
					buff.append(result[0]);
				}
				cnt++;
			}
		}
		else if (filter != null) {
			StringTokenizer tokenizer = new StringTokenizer(filter,".");
			int cnt=1;
			while(tokenizer.hasMoreTokens()) {
				String next = tokenizer.nextToken();
				// Skips * over the network
				if (!"*".equals(next)) {
					buff.append("<ai i=\"" + getNextOidNumber(oidnums, cnt) + "\" v=\"" + StringEscapeUtils.escapeXml(next) + "\"/>");
				}
				cnt++;
			}
		}
		buff.append("</filter>");
		return buff.toString();
	}

	public int getOpid() {
		return opid;
	}
	
	
	/**
	 * A missing or non-numeric "e" attribute gives error code 0 rather than failing.
	 */
	public static AxxRpcException createException(Attributes atts) {
		String error = atts.getValue("e");
		int errorCode = 0;
		try {
			errorCode = Integer.parseInt(error);
		} 
		catch(NumberFormatException e) {
			log.warn("createException: Unable to decode '"+error+"' to int.",e);
		}
		String i = atts.getValue("i");
		String msg = atts.getValue("m");
		return new AxxRpcException(errorCode,i,msg);
	}
	
}
