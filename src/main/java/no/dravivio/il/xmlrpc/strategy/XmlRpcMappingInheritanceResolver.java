package no.dravivio.il.xmlrpc.strategy;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.EntityResolver;

/**
 * Completes the bean mappings of a loaded mapping table: a bean that extends others gets the
 * attribute entries of its parents (and of theirs) that it does not have itself, as copies that
 * belong to it, so they are read through its own class.
 */
public class XmlRpcMappingInheritanceResolver implements EntityResolver {

	private static final Logger log = Logger.getLogger();

	public void resolve(ConfigContainer container) {
		Set<XmlRpcBeanMapping> resolved = new HashSet<XmlRpcBeanMapping>();
		// The container must be a ConfigContainerImpl, else ClassCastException.
		for (Object value : ((ConfigContainerImpl) container).values()) {
			if (value instanceof XmlRpcBeanMapping) {
				resolve(container, (XmlRpcBeanMapping) value, resolved);
			}
		}
	}

	private void resolve(ConfigContainer container, XmlRpcBeanMapping bean, Set<XmlRpcBeanMapping> resolved) {
		// A bean is marked before its parents are read, so each is resolved at most once.
		if (!resolved.add(bean)) {
			return;
		}
		for (String parentName : bean.getParents()) {
			Object parent = container.get(parentName);
			// An unknown parent is logged and skipped; the other parents are still read.
			if (!(parent instanceof XmlRpcBeanMapping)) {
				log.error("Bean " + bean.getBeanClassname() + " extends unknown bean " + parentName);
				continue;
			}
			// The parent is resolved first, so entries it inherited pass on down.
			resolve(container, (XmlRpcBeanMapping) parent, resolved);
			for (Map.Entry<String, XmlRpcMappingEntry> entry : ((XmlRpcBeanMapping) parent).entrySet()) {
				// Own entries and entries from earlier parents win over later ones.
				if (!bean.containsKey(entry.getKey())) {
					bean.put(entry.getKey(), copy(entry.getValue(), bean));
				}
			}
		}
	}

	/**
	 * A copy made with the entry class's copy constructor; an entry without one is shared.
	 */
	private XmlRpcMappingEntry copy(XmlRpcMappingEntry entry, XmlRpcBeanMapping bean) {
		try {
			// Needs a public constructor taking exactly the entry's own class; a shared entry
			// keeps the parent's bean mapping.
			XmlRpcMappingEntry copy = entry.getClass().getConstructor(entry.getClass()).newInstance(entry);
			copy.setBeanMapping(bean);
			return copy;
		}
		catch (ReflectiveOperationException e) {
			log.warn(bean.getBeanClassname() + " shares " + entry.getAttribute() + " with its parent: " + e);
			return entry;
		}
	}
}
