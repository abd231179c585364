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
 * attribute entries of its parents (and of theirs) that it does not have itself.
 * The entries are shared, so an inherited attribute is read through its parent's class.
 */
public class XmlRpcMappingInheritanceResolver implements EntityResolver {

	private static final Logger log = Logger.getLogger();

	public void resolve(ConfigContainer container) {
		Set<XmlRpcBeanMapping> resolved = new HashSet<XmlRpcBeanMapping>();
		for (Object value : ((ConfigContainerImpl) container).values()) {
			if (value instanceof XmlRpcBeanMapping) {
				resolve(container, (XmlRpcBeanMapping) value, resolved);
			}
		}
	}

	private void resolve(ConfigContainer container, XmlRpcBeanMapping bean, Set<XmlRpcBeanMapping> resolved) {
		if (!resolved.add(bean)) {
			return;
		}
		for (String parentName : bean.getParents()) {
			Object parent = container.get(parentName);
			if (!(parent instanceof XmlRpcBeanMapping)) {
				log.error("Bean " + bean.getBeanClassname() + " extends unknown bean " + parentName);
				continue;
			}
			XmlRpcBeanMapping parentBean = (XmlRpcBeanMapping) parent;
			resolve(container, parentBean, resolved);
			for (Map.Entry<String, XmlRpcMappingEntry> entry : parentBean.entrySet()) {
				bean.putIfAbsent(entry.getKey(), entry.getValue());
			}
		}
	}
}
