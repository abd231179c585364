/*
 * Builds one XML request from a batch and decodes the response back into that same batch, acting
 * as the SAX handler for the response. buildRequest wraps a session header around one request
 * fragment per supported operation, and keeps a parser for each operation, ordered by operation
 * id. decodeResponse must come after buildRequest, because it looks up those parsers. It sends
 * every element inside an <op id="n"> to parser n, reads the returned session id from <res>, and
 * records an <err> found outside an operation on the batch.
 */
package no.dravivio.il.axxrpc.protocol_1_3;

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
import no.dravivio.il.axxrpc.protocol_1_2.AxxXmlParser;
import no.dravivio.il.axxrpc.protocol_1_2.XmlCreateParser;
import no.dravivio.il.axxrpc.protocol_1_2.XmlDeleteParser;
import no.dravivio.il.axxrpc.protocol_1_2.XmlGetManyParser;
import no.dravivio.il.axxrpc.protocol_1_2.XmlGetParser;
import no.dravivio.il.axxrpc.protocol_1_2.XmlInvokeParser;
import no.dravivio.il.axxrpc.protocol_1_2.XmlLoginParser;
import no.dravivio.il.axxrpc.protocol_1_2.XmlLogoutParser;
import no.dravivio.il.axxrpc.protocol_1_2.XmlSetParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlRequest
    extends DefaultHandler
    implements AxxRpcRequest, XRPCConstants
{
    private static Logger log = Logger.getLogger();

    private XmlBatch batch = null;

    /**
     * Index i holds the parser for the operation with id i + 1. The list is rebuilt on each
     * buildRequest call.
     */
    private List<AxxXmlParser> parsers = null;

    private StringBuilder request = null;

    private String receivedSessionId = null;

    /**
     * The parser that receives elements while inside an <op>; it is null between operations.
     */
    private AxxXmlParser currentParser = null;

    public XmlRequest( XmlBatch batch )
    {
        this.batch = batch;
    }

    private String createHeader( String sessionid )
    {
        return "<req s=\"" + sessionid + "\">";
    }

    private String createFooter()
    {
        return "</req>";
    }

    public String getReceivedSessionId()
    {
        return receivedSessionId;
    }

    public void setReceivedSessionId( String receivedSessionId )
    {
        this.receivedSessionId = receivedSessionId;
    }

    /**
     * Craeates the XML request to send.
     *
     * @param sessionid
     *
     */
    public void buildRequest( String sessionid )
    {
        // The builder and parser list are replaced, not appended to, so calling this again
        // produces a fresh request and a fresh id mapping.
        this.request = new StringBuilder();
        this.parsers = new ArrayList<AxxXmlParser>();

        this.request.append( createHeader( sessionid ) );

        AxxXmlParser parser;
        int opid = 0;

        Iterator<XmlBatchOp> iter = batch.iterator();
        while( iter.hasNext() )
        {
            // Op ids start at 1 and are the position of the op's parser in the list, plus one, so
            // an unsupported entry, which gets no parser, takes no id.
            opid = parsers.size() + 1;
            XmlBatchOp op = iter.next();
            parser = null;

            switch( op.getType() )
            {
                case OP_GET:
                    parser = new XmlGetParser( op, opid );
                    break;

                case OP_SET:
                    parser = new XmlSetParser( op, opid );
                    break;

                case OP_CREATE:
                    parser = new XmlCreateParser( op, opid );
                    break;

                case OP_DELETE:
                    parser = new XmlDeleteParser( op, opid );
                    break;

                case OP_INVOKE:
                    parser = new XmlInvokeParser( op, opid );
                    break;


                case OP_GETMANY:
                    parser = new XmlGetManyParser( op, opid );
                    break;


                case OP_LOGIN:
                    parser = new XmlLoginParser( op, opid );
                    break;

                case OP_LOGOUT:
                    parser = new XmlLogoutParser( op, opid );
                    break;

                case OP_GETMANY2:
                    parser = new XmlGetMany2Parser( op, opid );
                    break;

                default:
                    log.error( "buildRequest type: " + op.getType() + " not suported" );
                    break;
            }

            // build the request
            if ( parser != null )
            {
                this.request.append( parser.buildRequest() );
                parsers.add( parser );
            }
        }

        this.request.append( createFooter() );
    }

    /**
     * Returns the request (the XML command) as a String.
     *
     * @return the request.
     */
    public String getRequest()
    {
        return ( request == null ) ? null : request.toString();
    }

    /**
     * Receives the XML response and creates a XmlBatch object.
     *
     * @param stream holds the XML response
     *
     * @return the XmlBatch.
     */
    public XmlBatch decodeResponse( InputStream stream )
    {

        // The batch passed to the constructor is returned and filled in place. Parse failures are
        // stored on it as errors instead of being thrown.
        XmlBatch result = batch;
        // Reset so that an operation left open by an earlier decode does not take elements from
        // this response.
        this.currentParser = null;

        SAXParser parser = null;
        try
        {
            parser = SAXParserPool.getParser();

            InputSource source = new InputSource( stream );
            parser.parse( source, this );

        }
        catch( SAXParseException sax_ex )
        {
            String msg = "LINE:" + sax_ex.getLineNumber() + ", COL:" + sax_ex.getColumnNumber();
            log.error( "decodeResponse at " + msg, sax_ex );
            result.setError( sax_ex );
        }
        catch( Throwable ex )
        {
            log.error( "decodeResponse", ex );
            result.setError( ex );
        }

        // The pooled parser is returned whether or not parsing succeeded, because every exception
        // is caught above.
        if ( parser != null )
        {
            SAXParserPool.releaseParser( parser );
        }

        return result;
    }

    public final void startElement( String uri, String localName, String name, Attributes atts )
    {
        if ( this.currentParser != null )
        {
            // Inside an operation, every nested element, including further <op>, <res> or <err>
            // tags, goes to that operation's parser.
            currentParser.startElement( name, atts );
        }
        else if ( "op".equals( name ) )
        {
            String id = atts.getValue( "id" );
            if ( id == null )
            {
                log.error( "Protocol failure. op does not contain id" );
            }
            else
            {
                // Ids are 1-based, so id 2 selects parsers.get(1). The <op> element itself is not
                // passed to the parser it selects.
                int i = Integer.parseInt( id );
                try
                {
                    this.currentParser = this.parsers.get( i - 1 );
                }
                catch( Exception e )
                {
                    // unknown op id: fall back to the first parser
                    log.debug( "Did not find parser for:" + id );

                    if ( this.currentParser == null )
                    {
                        this.currentParser = this.parsers.get( 0 );
                    }
                }
            }
        }
        else if ( "res".equals( name ) )
        {
            // The server's session id is kept for the caller to read through getReceivedSessionId.
            this.receivedSessionId = atts.getValue( "s" );
        }
        else if ( "err".equals( name ) )
        {
            // An error outside any operation applies to the whole batch.
            AxxRpcException ex = AxxXmlParser.createException( atts );
            batch.setError( ex );
        }
    }

    public void endElement( String uri, String localName, String name )
    {
        // The closing </op> is passed to the current parser before the parser is cleared, so the
        // parser sees its own end tag.
        if ( this.currentParser != null )
        {
            this.currentParser.endElement( name );
        }

        if ( "op".equals( name ) )
        {
            this.currentParser = null;
        }
    }

}
