// Stand-in for the host's base of managed resources: the resource's id, equipment type, object
// store and thread group, the host services it reaches, and the default row editing (one set per
// row).
package no.dravivio.mgt.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.ThrowableAxxIterator;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.query.LoaderManager;

public abstract class AbstractManagedResource implements ManagedResource {

	private RID rid;
	private String equipmentType;
	private LoaderManager loaderManager;
	private final ContainerDB containerDB = new ContainerDB();
	private final Map<String, Object> features = new HashMap<String, Object>();
	private ThreadGroup threadGroup;

	public RID getRID() {
		return rid;
	}

	public void setRID(RID rid) {
		this.rid = rid;
	}

	public String getEquipmentType() {
		return equipmentType;
	}

	public void setEquipmentType(String equipmentType) {
		this.equipmentType = equipmentType;
	}

	public void setLoaderManager(LoaderManager loaderManager) {
		this.loaderManager = loaderManager;
	}

	public ContainerDB getContainerDB() {
		return containerDB;
	}

	public MBeanContainer getMBeanContainer() {
		return (MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", false);
	}

	public NotificationHandler getNotificationHandler() {
		return (NotificationHandler) ServiceLocator.getInstance().lookup("NotificationHandler", false);
	}

	public synchronized ThreadGroup getThreadGroup() {
		if (threadGroup == null) {
			threadGroup = new ThreadGroup("Resource " + rid);
		}
		return threadGroup;
	}

	/** The stand-in host has no optional features to switch on. */
	protected void initFeatures() {
	}

	public Map<String, Object> getFeatures(boolean create) {
		return features;
	}

	/** The stand-in host keeps no relations between objects to update. */
	protected void updateRelationService(MOID moid, AttributeList attributes) {
	}

	public AxxIterator editRows(MoAttributeList[] setParams) {
		List<Object> results = new ArrayList<Object>();
		for (MoAttributeList row : setParams) {
			try {
				setAttributes(row.getMOID(), row.getAttributeList());
				results.add(row.getMOID());
			}
			catch (RuntimeException e) {
				results.add(e);
			}
		}
		return new ThrowableAxxIterator(results.iterator());
	}

	public void shutdown(boolean removeActiveAlarms) {
		MBeanContainer container = getMBeanContainer();
		if (container != null) {
			container.removeMResource(rid);
		}
	}
}
