// Stand-in for the host's management server (part of the host stand-in): routes each call on a
// MOID to the managed resource of the MOID's RID, and keeps the managed objects it creates in
// that resource's object store.
package stubs.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.impl.AbstractManagedResource;
import no.dravivio.mgt.impl.ContainerDB;

public class HostManagementServer implements ManagementServer {

	private final MBeanContainer container;

	public HostManagementServer(MBeanContainer container) {
		this.container = container;
	}

	private ManagedResource resource(MOID moid) {
		ManagedResource resource = container.getMResource(moid.getResourceId());
		if (resource == null) {
			throw new IllegalArgumentException("No resource for " + moid);
		}
		return resource;
	}

	private ContainerDB db(MOID moid) {
		return ((AbstractManagedResource) resource(moid)).getContainerDB();
	}

	/** A getter of the managed object itself (as a table's Rows) answers first, else the resource. */
	public Object getAttribute(MOID moid, String attribute) {
		Mo mo = db(moid).getMBean(moid);
		try {
			Method getter = mo.getClass().getMethod("get" + attribute);
			if (getter.getDeclaringClass() != Mo.class && getter.getDeclaringClass() != Object.class) {
				return getter.invoke(mo);
			}
		}
		catch (NoSuchMethodException e) {
			// not an attribute of the object itself
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException("get " + attribute + " of " + moid, e);
		}
		return resource(moid).getAttribute(moid, attribute, false);
	}

	/** The arguments go to the resource as attributes "1", "2", ... */
	public Object invoke(MOID moid, String operation, Object[] args, String[] signature) {
		AttributeList params = new AttributeList();
		for (int i = 0; args != null && i < args.length; i++) {
			params.add(String.valueOf(i + 1), args[i]);
		}
		return resource(moid).invoke(moid, operation, params);
	}

	public MOIDList queryMBeans(MOID pattern) {
		return db(pattern).query(pattern);
	}

	public MBeanInfo getMBeanInfo(MOID moid) {
		return container.getMBeanInfo(moid);
	}

	public void create(MOID moid, Object[] params, String[] signature) {
		Mo mo = new Mo();
		try {
			Class<?> type = Class.forName(moid.getClassname());
			Class<?>[] types = new Class<?>[signature == null ? 0 : signature.length];
			for (int i = 0; i < types.length; i++) {
				types[i] = signature[i].equals("int") ? int.class : Class.forName(signature[i]);
			}
			Constructor<?> constructor = type.getConstructor(types);
			mo = (Mo) constructor.newInstance(params == null ? new Object[0] : params);
		}
		catch (ClassNotFoundException | NoSuchMethodException e) {
			// a bean class the host stand-in does not have: a plain managed object
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException("create " + moid, e);
		}
		mo.setMOID(moid);
		db(moid).add(mo);
	}

	public String getEquipmentType(RID rid) {
		return container.getMResource(rid).getEquipmentType();
	}
}
