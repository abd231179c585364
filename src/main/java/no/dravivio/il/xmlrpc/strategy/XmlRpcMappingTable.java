/*
 * Holds XML-RPC bean mappings in a string-keyed configuration container and answers attribute,
 * class and transformer queries against them. addMapping fills the container, storing each mapping
 * under a context-prefixed class name and, when one is set, under its class id as well. A later
 * mapping for the same key is merged into the first one. The attribute methods build the key from
 * a MOID's context plus class name, fetch the bean mapping, then its attribute entry, and hand the
 * call to that entry. A missing mapping or entry yields null rather than an exception.
 */
package no.dravivio.il.xmlrpc.strategy;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MappingTransformer;
import no.dravivio.mgt.MappingTransformerEntry;

public class XmlRpcMappingTable extends ConfigContainerImpl
{
	private static Logger log = Logger.getLogger();

	public XmlRpcMappingTable()
	{
		super();
		// The resolver is installed in the constructor, so no instance exists without it.
		setEntityResolver(new XmlRpcMappingInheritanceResolver());
	}


	public ValueOrId getValueOrId(MOID bean, String attribute, boolean supressError, XmlRpcAdapter adapter)
	{
		// Unlike the other MOID lookups, this reads the container directly, so a missing mapping
		// returns null without logging.
		XmlRpcBeanMapping beanMapping = (XmlRpcBeanMapping) get(bean.getContext() + bean.getClassname());
		if (beanMapping != null) {
			XmlRpcMappingEntry entry = beanMapping.getAttributeEntry(attribute);
			if (entry != null) {
				return entry.getValueOrId(bean, attribute, supressError, adapter);
			}
		}
		return null;
	}


	public String getAttributeId(MOID bean, String attribute, boolean supressError, XmlRpcAdapter adapter)
	{
		XmlRpcBeanMapping beanMapping = getBeanMapping(bean.getContext() + bean.getClassname());
		if (beanMapping != null) {
			XmlRpcMappingEntry entry = beanMapping.getAttributeEntry(attribute);
			if (entry != null) {
				return entry.getAttributeId(bean, attribute, supressError, adapter);
			}
		}
		return null;
	}


	public String getAttributeType(MOID bean, String attribute)
	{

		XmlRpcBeanMapping beanMapping = getBeanMapping(bean.getContext() + bean.getClassname());
		if (beanMapping != null) {
			XmlRpcMappingEntry entry = beanMapping.getAttributeEntry(attribute);
			if (entry != null) {
				return entry.getAttributeType();
			}
		}
		return null;
	}


	/**
	 * beanClassId is used as the key unchanged; addMapping also stores a mapping under its class
	 * id, so either that id or the full class-name key finds it.
	 */
	public Map<String, String> getAttributeTypeParams(String beanClassId, String attribute)
	{

		XmlRpcBeanMapping result = (XmlRpcBeanMapping) get(beanClassId);
		if (result != null) {
			XmlRpcMappingEntry entry = result.getAttributeEntry(attribute);
			if (entry != null) {
				return entry.getAttributeTypeParams();
			}
		}
		return null;
	}


	/**
	 * Reads an attribute through its mapping entry. A miss returns null but is logged: an unknown
	 * attribute at error level, an unknown class at warn level.
	 */
	public Object get(MOID bean, String attribute, boolean supressError, XmlRpcAdapter adapter)
	{
		XmlRpcBeanMapping beanMapping = getBeanMapping(bean.getContext() + bean.getClassname());
		if (beanMapping != null) {
			XmlRpcMappingEntry entry = beanMapping.getAttributeEntry(attribute);
			if (entry != null) {
				return entry.get(bean, attribute, supressError, adapter);
			}
			else {
				// The exception is thrown and caught only so the log call gets a stack trace
				// showing which caller asked for the missing entry.
				try {
					throw new Exception("DebugInfo");
				} catch (Exception e) {
					log.error("No entry found for " + bean.getContext() + attribute + " [" + bean.getClassname() + "] in container " + getId(), e);
				}
			}
		}
		else {
			try {
				throw new Exception("DebugInfo");
			} catch (Exception e) {
				log.warn("No beanMapping found for " + bean.getClassname() + " (" + attribute + ")", e);
			}
		}
		return null;
	}


	/**
	 * Writes through the attribute's mapping entry, which may throw AttributeOperationException.
	 * An unknown class or attribute is only logged, and the call returns normally.
	 */
	public void set(MOID bean, String attribute, XmlRpcAdapter adapter, Object value) throws AttributeOperationException
	{
		XmlRpcBeanMapping beanMapping = getBeanMapping(bean.getContext() + bean.getClassname());
		if (beanMapping != null) {
			XmlRpcMappingEntry entry = beanMapping.getAttributeEntry(attribute);
			if (entry != null) {
				entry.set(bean, attribute, adapter, value);
			}
			else {
				log.error("No mapping found for " + bean.getClassname() + ":" + bean.getContext() + attribute);
			}
		}
	}


	/**
	 * Shared lookup for most MOID-based methods; it logs each miss at error level before returning
	 * null.
	 */
	public XmlRpcBeanMapping getBeanMapping(String beanClassname)
	{
		XmlRpcBeanMapping result = (XmlRpcBeanMapping) get(beanClassname);
		if (result != null) {
			return result;
		}
		log.error("No beanmapping found for class '" + beanClassname + "'");
		return null;
	}


	public String getClassId(String beanClassname)
	{
		XmlRpcBeanMapping result = (XmlRpcBeanMapping) get(beanClassname);
		if (result != null) {
			return result.getClassId();
		}
		log.error("No beanmapping found for class '" + beanClassname + "'");
		return null;
	}


	public String getClassName(String beanClassId)
	{

		XmlRpcBeanMapping result = (XmlRpcBeanMapping) get(beanClassId);
		if (result != null) {
			return result.getBeanClassname();
		}
		log.error("No beanmapping found for id '" + beanClassId + "'");
		return null;
	}


	/**
	 * Unlike its neighbours, a miss here returns null without logging.
	 */
	public String getTmnId(String beanClassname)
	{
		XmlRpcBeanMapping result = (XmlRpcBeanMapping) get(beanClassname);

		if (result != null) {
			return result.getTmnId();
		}
		return null;
	}


	public String getOidPattern(String beanClassname)
	{
		XmlRpcBeanMapping result = (XmlRpcBeanMapping) get(beanClassname);

		if (result != null) {
			return result.getOidPattern();
		}
		log.error("getOidPattern: No beanmapping found for class '" + beanClassname + "'");
		return null;
	}


	public String getOidNumbers(String beanClassname)
	{
		XmlRpcBeanMapping result = (XmlRpcBeanMapping) get(beanClassname);

		if (result != null) {
			return result.getOidNumbers();
		}
		log.error("getOidNumbers: No beanmapping found for class '" + beanClassname + "'");
		return null;
	}


	/**
	 * A null ctx means no prefix; otherwise the key is ctx in angle brackets followed by the bean
	 * class name, so ctx "x" and class "Card" give "<x>Card".
	 */
	public void addMapping(String ctx, XmlRpcBeanMapping beanMapping)
	{

		if (ctx == null) {
			ctx = "";
		}
		else {
			ctx = "<" + ctx + ">";
		}

		String beanClassname = ctx + beanMapping.getBeanClassname();
		String beanClassId = beanMapping.getClassId();

		// Only the first mapping for a key registers the class id as a second key, and only when
		// that id is not the empty string.
		if (!containsKey(beanClassname)) {
			add(beanClassname, beanMapping);
			if (!"".equals(beanClassId)) {
				add(beanClassId, beanMapping);
			}
		}
		else {
			// A repeat registration merges into the stored mapping. New attribute entries and
			// operations are copied in; any key already present keeps its first entry, and an
			// error is logged for it.
			XmlRpcBeanMapping xbm = getBeanMapping(beanClassname);
			Set<String> keys = beanMapping.keySet();
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				if (xbm.get(key) != null) {
					log.error(xbm.getBeanClassname() + ":" + key.toString() + " already exists.");
				}
				else {
					xbm.put(key, beanMapping.get(key));
				}
			}

			Collection<OperationEntry> ops = beanMapping.getOpEntries();
			if (ops != null) {
				Iterator<OperationEntry> opIter = ops.iterator();
				while (opIter.hasNext()) {
					OperationEntry op = opIter.next();
					String context = op.getContext();
					String key = op.getOperationName();
					// The key checked for duplicates is the operation's context, when set,
					// followed by its name.
					if (context != null) {
						key = context + key;
					}
					if (xbm.getOperationEntry(key) != null) {
						log.error(xbm.getBeanClassname() + ":" + key + " already exists");
					}
					else {
						xbm.addEntry(op);
					}
				}
			}
		}
	}


	/**
	 * Runs the class's transformers in list order, each receiving the previous one's output. With
	 * no mapping or no transformers, the given list object itself is returned.
	 */
	public AttributeList transform(String classname, AttributeList attributes)
	{
		AttributeList transformedAtts = attributes;

		XmlRpcBeanMapping xbm = getBeanMapping(classname);

		if (xbm != null) {

			if (xbm.getTransformerEntries() != null) {

				int transformerCount = xbm.getTransformerEntries().size();

				if (transformerCount > 0) {

					MappingTransformerEntry[] trans = xbm.getTransformerEntries().toArray(new MappingTransformerEntry[transformerCount]);

					for (int i = 0; i < transformerCount; i++) {
						MappingTransformer transformer = trans[i].getTransformer();
						transformedAtts = transformer.transform(trans[i], transformedAtts);
					}
				}
			}
		}
		return transformedAtts;
	}
}
