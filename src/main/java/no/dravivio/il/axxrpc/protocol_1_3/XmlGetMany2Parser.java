/*
 * Turns one batch "get many" operation into a <getm2> request element and reads the matching part
 * of the response back into that operation. buildRequest writes, in order, the start object
 * reference, the index filter block and the attribute-value filter block, which is built from
 * nested "and"/"or" groups of per-attribute entries. While parsing, startElement and endElement
 * are driven by the enclosing request handler. Each <elem> in the response is handed to one reused
 * get parser, and its result is copied into a list that becomes the operation's result. The list
 * is cleared when a <res> element starts.
 */
package no.dravivio.il.axxrpc.protocol_1_3;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import no.dravivio.common.Logger;
import no.dravivio.il.axxrpc.AxxRpcException;
import no.dravivio.il.axxrpc.BAHolder;
import no.dravivio.il.axxrpc.batch.XmlBatchGetMany2;
import no.dravivio.il.axxrpc.batch.XmlBatchOp;
import no.dravivio.il.axxrpc.protocol_1_2.AxxXmlParser;
import no.dravivio.il.axxrpc.protocol_1_2.XmlGetParser;
import no.dravivio.il.xmlrpc.XmlRpcOID;
import no.dravivio.il.xmlrpc.avlf.expr.MFSettings;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.query.avlf.AVLFExpression;
import no.dravivio.mgt.query.avlf.AVLFOperator;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.Attributes;

public class XmlGetMany2Parser
    extends AxxXmlParser
{
    private static Logger log = Logger.getLogger( XmlGetMany2Parser.class );

    /**
     * Sentinel compared with equals() against filter values: an equals test against it becomes a
     * "must be a reference of class 0" filter, and a not-equals test becomes an existence test.
     */
    private static final XmlRpcOID NULL_XRPCOID = new XmlRpcOID( "0", "0.0", null, null );

    private XmlBatchGetMany2 op = null;

    /**
     * Created with no operation and id 0, and reused for every <elem> entry, so its result must be
     * copied before the next entry is parsed.
     */
    private XmlGetParser getParser = new XmlGetParser( null, 0 );

    /**
     * True between the start and end of an <elem>; while set, all start tags go to getParser
     * instead of being handled here.
     */
    private boolean inGetParser = false;

    /**
     * One map per returned <elem>. The same list instance is passed to op.setResult after every
     * entry.
     */
    private List<Map<String,XmlRpcOID>> list = new ArrayList<Map<String,XmlRpcOID>>();

    public XmlGetMany2Parser( XmlBatchOp op, int opid )
    {
        super( opid );
        this.op = (XmlBatchGetMany2) op;
    }

    public String buildRequest()
    {
        StringBuilder builder = new StringBuilder();
        builder.append( "<getm2 id=\"" ).append( getOpid() );
        // A maximum of -1 or lower means no limit and leaves out the max attribute; for example,
        // id 3 with max 50 gives <getm2 id="3" max="50">.
        int max = this.op.getMaximumEntries();
        if ( max <= -1 )
        {
            builder.append( "\">" );
        }
        else
        {
            builder.append( "\" max=\"" ).append( max ).append( "\">" );
        }

        // With no start object id, only the class id is sent; otherwise the superclass builds a
        // full object reference from the id, pattern and index numbers.
        if ( this.op.getObjIdStart() == null )
        {
            builder.append( "<moid c=\"" ).append( this.op.getClazzId() ).append( "\"/>" );
        }
        else
        {
            builder.append( createMoidType( op.getClazzId(), op.getObjIdStart(), op.getIndexPattern(), op.getIndexNumbers() ) );
        }

        builder.append( createFilterBlock( op.getClazzId(), op.getIndexFilter(), op.getIndexPattern(), op.getIndexNumbers() ) );
        // The attribute-value filter block is always appended, even when there are no expressions,
        // in which case it is an empty "and" or "or" element.
        builder.append( createAVLFilterBlock( op.getAVLFType(), op.getAVLFExpressions() ) );
        builder.append( "</getm2>" );
        return builder.toString();
    }

    private String createAVLFilterBlock( int type, Collection<AVLFExpression> expressions )
    {
        StringBuilder bf = new StringBuilder();
        // type 1 combines the sub blocks with "and", anything else with "or"
        String ft = ( type == ManagedResourceWhere.AVLF_AND ) ? "and" : "or";
        bf.append( "<avlf op=\"" ).append( ft ).append( "\">" );

        String[] subExpression = createAVLFSubBlocks( expressions );
        if ( subExpression.length > 0 )
        {
            for ( int i = 0; i < subExpression.length; i++ )
            {
                bf.append( subExpression[i] );
            }
        }

        bf.append( "</avlf>" );
        return bf.toString();
    }

    /**
     * Builds one nested <avlf> group per expression, using "and" for expression type 1 and "or"
     * otherwise. Expressions whose operator sequence is empty produce nothing.
     */
    private String[] createAVLFSubBlocks( Collection<AVLFExpression> expressions )
    {
        ArrayList<String> rcHolder = new ArrayList<String>();
        Iterator<AVLFExpression> iter = expressions.iterator();
        while ( iter.hasNext() )
        {
            StringBuilder bf = new StringBuilder();
            AVLFExpression next = iter.next();
            AVLFOperator[] operatorSequence = new AVLFOperator[0];
            operatorSequence = next.getExpressionSequence().toArray( operatorSequence );
            if ( operatorSequence.length > 0 )
            {
                String ft = ( next.getExpressionType() == 1 ) ? "and" : "or";
                bf.append( "<avlf op=\"" ).append( ft ).append( "\">" );

                for ( int i = 0; i < operatorSequence.length; i++ )
                {
                    bf.append( convertToFilterEntry( operatorSequence[i] ) );
                }
                bf.append( "</avlf>" );

                if ( bf.length() > 0 )
                {
                    rcHolder.add( bf.toString() );
                }
            }
        }
        String[] rc = new String[rcHolder.size()];
        rc = rcHolder.toArray( rc );
        return rc;
    }

    /**
     * Maps an operator type to a filter op name: 1 to 6 give eq, neq, lt, lte, gt and gte, 10 and
     * 11 give mf, and 12 gives mex. Any other type keeps "eq".
     */
    private String convertToFilterEntry( AVLFOperator avlfop )
    {
        String aid = avlfop.getIdentifier();
        Object val = avlfop.getValue();
        String tag = "ai";

        String filterOp = "eq";
        switch ( avlfop.getOperatorType() )
        {
            case 1:
                filterOp = "eq";
                break;
            case 2:
                filterOp = "neq";
                break;
            case 3:
                filterOp = "lt";
                break;
            case 4:
                filterOp = "lte";
                break;
            case 5:
                filterOp = "gt";
                break;
            case 6:
                filterOp = "gte";
                break;
            case 10:
                filterOp = "mf";
                break;
            case 11:
                filterOp = "mf";
                break;
            case 12:
                filterOp = "mex";
                break;
            default:
                break;
        }

        boolean resolved = true;
        // The order of these branches matters. NULL_XRPCOID is itself an XmlRpcOID, so the
        // sentinel checks for types 1 and 2 must come before the general XmlRpcOID branch.
        if ( avlfop.getOperatorType() == 11 )
        {
            return "<am i=\"" + aid + "\" c=\"0\" op=\"mf\"/>";
        }
        else if ( avlfop.getOperatorType() == 1 && val.equals( NULL_XRPCOID ) )
        {
            return "<am i=\"" + aid + "\" c=\"0\" op=\"mf\"/>";
        }
        else if ( avlfop.getOperatorType() == 12 )
        {
            return "<am i=\"" + aid + "\" op=\"mex\"/>";
        }
        else if ( avlfop.getOperatorType() == 2 && val.equals( NULL_XRPCOID ) )
        {
            return "<am i=\"" + aid + "\" op=\"mex\"/>";
        }
        else if ( avlfop.getOperatorType() == 1 && val instanceof XmlRpcOID )
        {
            XmlRpcOID oid = (XmlRpcOID) val;
            return createMOIDFilter( aid, oid.getClassId(), oid.getOidPattern(), oid.getOIDIndex() );
        }
        else if ( avlfop.getOperatorType() == 10 )
        {
            // For type 10 the value must be an MFSettings; any other value type fails this cast
            // with a ClassCastException.
            MFSettings moidFilterExpression = (MFSettings) avlfop.getValue();

            String mcid = moidFilterExpression.getClassId();
            String ptrn = moidFilterExpression.getIndexPattern();
            String fltr = moidFilterExpression.getIndexFilter();

            return createMOIDFilter( aid, mcid, ptrn, fltr );
        }
        else if ( val instanceof Integer )
        {
            tag = "ai";
        }
        else if ( val instanceof Long )
        {
            tag = "ai";
        }
        else if ( val instanceof BigInteger )
        {
            tag = "ai";
        }
        else if ( val instanceof Double )
        {
            tag = "ar";
        }
        else if ( val instanceof BAHolder )
        {
            tag = "ab";
        }
        else if ( val instanceof String )
        {
            tag = "as";
            val = StringEscapeUtils.escapeXml( (String) val );
        }
        else
        {
            resolved = false;
        }

        // An unsupported value type is logged as a warning and produces an empty string, so that
        // entry is silently left out of its group.
        if ( resolved )
        {
            return "<" + tag + " i=\"" + aid + "\" v=\"" + val + "\" op=\"" + filterOp + "\"/>";
        }
        else
        {
            StringBuilder bf = new StringBuilder();
            bf.append( "Unable to create filter entry:\n" );
            bf.append( "ATT_ID   :" + avlfop.getIdentifier() + "\n" );
            bf.append( "ATT_VAL  :" + avlfop.getValue() + " (" + avlfop.getValue().getClass().getName() + ")\n" );
            bf.append( "OPERATOR :" + avlfop.getOperatorType() );
            log.warn( "Unable to create filter : " + bf.toString() );
        }
        return "";
    }

    /**
     * Writes an <am ... op="mf"> element. For each dot-separated index filter token that is not
     * "*", it adds one child entry numbered by position starting at 1. For example, a filter of
     * "3.*.7" with no pattern gives <ai i="1" v="3"/><ai i="3" v="7"/>.
     */
    private String createMOIDFilter( String attributeId, String classId, String indexPattern, String indexFilter )
    {
        StringBuilder bf = new StringBuilder();

        bf.append( "<am i=\"" ).append( attributeId ).append( "\"" );
        if ( classId != null )
        {
            bf.append( " c=\"" ).append( classId ).append( "\"" );
        }
        bf.append( " op=\"mf\">" );

        // With a pattern, each filter token is paired with the pattern token in the same position.
        // The pattern therefore needs at least as many tokens as the filter, or nextToken throws
        // NoSuchElementException.
        if ( indexPattern != null && indexFilter != null )
        {
            StringTokenizer filterTokens = new StringTokenizer( indexFilter, "." );
            StringTokenizer patternTokens = new StringTokenizer( indexPattern, "." );
            int cnt = 1;
            while ( filterTokens.hasMoreTokens() )
            {
                String nextFilter = filterTokens.nextToken();
                String nextPattern = patternTokens.nextToken();

                if ( !"*".equals( nextFilter ) )
                {
                    String[] result = createMoidAttributeBlock( cnt, nextFilter, nextPattern );
                    bf.append( result[0] );
                }
                // The counter also moves forward for "*" tokens, so later entries keep their
                // original position number.
                cnt++;
            }
        }
        else if ( indexFilter != null )
        {
            StringTokenizer tokenizer = new StringTokenizer( indexFilter, "." );
            int cnt = 1;
            while ( tokenizer.hasMoreTokens() )
            {
                String next = tokenizer.nextToken();
                if ( !"*".equals( next ) )
                {
                    bf.append( "<ai i=\"" ).append( cnt ).append( "\" v=\"" ).append( StringEscapeUtils.escapeXml( next ) ).append( "\"/>" );
                }
                cnt++;
            }
        }

        bf.append( "</am>" );

        return bf.toString();
    }

    public void startElement( String name, Attributes atts )
    {
        if ( inGetParser )
        {
            getParser.startElement( name, atts );
        }
        else
        {
            // A new <res> discards entries from any earlier response before new ones are
            // collected.
            if ( "res".equals( name ) )
            {
                list.clear();
            }

            if ( "elem".equals( name ) )
            {
                inGetParser = true;
            }
            else if ( "ai".equals( name ) )
            {
                // Outside an entry, the "v" attribute of an <ai> is stored as the operation's
                // has-more flag.
                op.setHasMoreFlag( atts.getValue( "v" ) );
            }
            else if ( "err".equals( name ) )
            {
                AxxRpcException ex = createException( atts );
                // An error with message id 10000 does not mark the operation as failed. Any other
                // error is stored as the result in place of the list.
                if ( ex.getMsgId() != 10000 )
                {
                    op.setHasError( true );
                    op.setResult( ex );
                }
            }
        }
    }

    public void endElement( String name )
    {
        if ( "elem".equals( name ) )
        {
            // Cleared before the check below, so the closing </elem> tag itself is not passed on
            // to getParser.
            inGetParser = false;
            Map<String,XmlRpcOID> getResult = getParser.getResult();

            // Copied into a new map so that each list entry is a separate map object from the one
            // held by the shared getParser.
            Map<String,XmlRpcOID> cloned = new HashMap<String,XmlRpcOID>( getResult );
            list.add( cloned );
            op.setResult( list );
        }

        if ( inGetParser )
        {
            getParser.endElement( name );
        }

    }
}
