// Stand-in for the host's managed resource type: the part of the host that manages one NE; the
// host reaches the NE's objects through it. Called members only.
package no.dravivio.mgt;

import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;

public interface ManagedResource {

	RID getRID();

	String getEquipmentType();

	MBeanContainer getMBeanContainer();

	Map<String, Object> getFeatures(boolean create);

	void startup();

	void shutdown(boolean removeActiveAlarms);

	boolean isConnected();

	Object getAttribute(MOID moid, String attribute, boolean supressError);

	default Object getAttribute(MOID moid, String attribute) {
		return getAttribute(moid, attribute, false);
	}

	AttributeList getAttributes(MOID moid, String[] attributes, boolean supressError);

	default AttributeList getAttributes(MOID moid, String[] attributes) {
		return getAttributes(moid, attributes, false);
	}

	void setAttributes(MOID moid, AttributeList attributes);

	/** The rows of a bean class, as MoAttributeLists of the given attributes (none: ids only). */
	AxxIterator getIterator(String beanClassName, String context, IWhere where, String[] attNames);

	boolean exists(MOID moid);

	Object invoke(MOID moid, String methodName, AttributeList params);

	void executeBatch(Batch batch);

	MOID create(String beanClassName, String context, AttributeList atts);

	void delete(MOID moid);

	/** The rows' MOIDs, or the exception of each row that was not set. */
	AxxIterator editRows(MoAttributeList[] setParams);
}
