package no.dravivio.il.xmlrpc;

import java.util.Collection;

import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.query.avlf.AVLFExpression;

/**
 * A where clause in the NE's terms: its attribute value filters name NE attribute ids and hold
 * values as the NE takes them (see AxxRpcMapper.mapXmlRpcWhere).
 */
public class XmlRpcWhere extends ManagedResourceWhere {

	public void setAVLFExpression(Collection<AVLFExpression> expressions) {
		// Replaces the filters in place. Passing this where's own collection clears it and leaves
		// it empty.
		getAVLFExpressions().clear();
		getAVLFExpressions().addAll(expressions);
	}
}
