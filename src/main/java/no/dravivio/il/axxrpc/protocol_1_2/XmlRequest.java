package no.dravivio.il.axxrpc.protocol_1_2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;

import no.dravivio.common.Logger;
import no.dravivio.il.axxrpc.AxxRpcException;
import no.dravivio.il.axxrpc.AxxRpcRequest;
import no.dravivio.il.axxrpc.SAXParserPool;
import no.dravivio.il.axxrpc.XRPCConstants;
import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.axxrpc.batch.XmlBatchOp;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** XmlRequest is a request / response object that can be used
 * in communication towards an orber surrogate.
 */
public class XmlRequest extends DefaultHandler implements AxxRpcRequest {

	private static Logger log = Logger.getLogger();
	
	private XmlBatch batch = null;		
	private List<AxxXmlParser> parsers = null;
	private StringBuilder request = null;
	private String receivedSessionId = null;
	private AxxXmlParser currentParser = null;
		
	public XmlRequest(XmlBatch batch) {
		super();
		this.batch = batch;
	}
	
	/**
	 * The session id is inserted as it stands, without escaping.
	 */
	private String createHeader(String sessionid) {
		return "<req s=\"" + sessionid + "\">";
	}

	private String createFooter() {
		return "</req>";
	}

	/**
	 * @return the receivedSessionId
	 */
	public String getReceivedSessionId() {
		return receivedSessionId;
	}

	/**
	 * @param receivedSessionId the receivedSessionId to set
	 */
	public void setReceivedSessionId(String receivedSessionId) {
		this.receivedSessionId = receivedSessionId;
	}
	
	public void buildRequest(String sessionid) {
		request = new StringBuilder();

		parsers = new ArrayList<AxxXmlParser>();
		request.append(createHeader(sessionid));
		
		// Count ops for unique id: an op's id is its parser's position in the list, plus one.
		int opid = 0;

		Iterator<XmlBatchOp> iter = batch.iterator();
	    while(iter.hasNext()) {
	    	opid = parsers.size() + 1;
	    	XmlBatchOp op = iter.next();
	    	AxxXmlParser parser = null;
	    	switch(op.getType()) {
	    		case XRPCConstants.OP_GET : parser = new XmlGetParser(op, opid); break;
	    		case XRPCConstants.OP_SET : parser = new XmlSetParser(op, opid); break;
	    		case XRPCConstants.OP_CREATE : parser = new XmlCreateParser(op, opid); break;
				case XRPCConstants.OP_DELETE : parser = new XmlDeleteParser(op, opid); break;
				case XRPCConstants.OP_INVOKE : parser = new XmlInvokeParser(op, opid); break;
	    		case XRPCConstants.OP_GETMANY : parser = new XmlGetManyParser(op, opid); break;
	    		case XRPCConstants.OP_LOGIN : parser = new XmlLoginParser(op, opid); break;
	    		case XRPCConstants.OP_LOGOUT : parser = new XmlLogoutParser(op, opid); break;
				// Unknown op types add nothing to the request and get no parser and no id.
				default :
					log.error("buildRequest type: " + op.getType() + " not suported");
					break;
	    	}
			if (parser != null) {
				request.append(parser.buildRequest());
				parsers.add(parser);
			}
	    }
		request.append(createFooter());
	}
	
	public String getRequest() {
		return request == null ? null : request.toString();
	}

	/** Decodes the response and fills in the responses on the callbacks contained in the batch
	 *
	 * @param stream Stream that contains the xml response.
	 * @return Returns the batch for convenience. Returns a batch with Throwable responses
	 * if something unexpected happened.
	 */
	public XmlBatch decodeResponse(InputStream stream) {
		XmlBatch result = batch;
		currentParser = null;
		SAXParser parser = null;
		try {
			parser = SAXParserPool.getParser();
		 	InputSource source = new InputSource(stream);
		 	parser.parse(source,this);
		} 
		catch (SAXParseException sax_ex) {
			String msg = "LINE:"+sax_ex.getLineNumber()+", COL:"+sax_ex.getColumnNumber();
			log.error("decodeResponse at "+msg, sax_ex);
			result.setError(sax_ex);
		} 
		catch (Throwable ex) {
			log.error("decodeResponse", ex);
			result.setError(ex);
		}
		// The parser goes back to the pool on both success and failure.
		if (parser != null) {
			SAXParserPool.releaseParser(parser);
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public final void startElement(String uri, String localName, String name, Attributes atts) {
		
		
		// Inside an op, every element goes to that op's parser, including nested err elements.
		if (currentParser != null) {
			currentParser.startElement(name, atts);
		}
		else if ("op".equals(name)) {
			String id = atts.getValue("id");
			if (id == null) {
				log.error("Protocol failure. op does not contain id");
			}
			else {
				// A non-numeric id throws NumberFormatException out of this handler and ends the
				// parse.
				int i = Integer.parseInt(id);
				try {
					currentParser = parsers.get(i-1);
				}
				catch(Exception e) {
					log.debug("Did not find parser for:"+id);
					// When the id is out of range, the response falls back to the first parser.
					if (currentParser == null) {
						currentParser = parsers.get(0);
					}
				}
			}
		}
		else if ("res".equals(name)) {
			receivedSessionId = atts.getValue("s");
		}
		else if ("err".equals(name)) {
			AxxRpcException ex = AxxXmlParser.createException(atts);
			batch.setError(ex);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String localName, String name) {
		
		if (currentParser != null) {
			currentParser.endElement(name);
		}
		
		// Closing an op hands control back to this handler for the next op.
		if ("op".equals(name)) {
			currentParser = null;
		}
	}
	
}
