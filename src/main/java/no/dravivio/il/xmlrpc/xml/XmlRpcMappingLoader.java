/*
 * Builds XML-RPC mapping tables from an XML configuration by registering a tree of tag handlers: a
 * mapping root that holds strategy and transformer definitions and mbean elements, and mbeans that
 * hold attribute, operation and transformer elements. Definitions are created by reflection and
 * stored in name-keyed maps in the shared XmlContext, where later elements look them up by name.
 * Simple child tags are copied by XmlAttCollector into one shared fields map, which the enclosing
 * element clears on its start tag and reads on its end tag to build an entry. Each finished mbean
 * mapping is added to the loader's current container under its context.
 */
package no.dravivio.il.xmlrpc.xml;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.StringUtil;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.il.xmlrpc.strategy.OperationEntry;
import no.dravivio.il.xmlrpc.strategy.OperationStrategy;
import no.dravivio.il.xmlrpc.strategy.XmlRpcBeanMapping;
import no.dravivio.il.xmlrpc.strategy.XmlRpcMappingEntry;
import no.dravivio.il.xmlrpc.strategy.XmlRpcMappingStrategy;
import no.dravivio.il.xmlrpc.strategy.XmlRpcMappingTable;
import no.dravivio.il.xmlrpc.strategy.XmlRpcStrategy;
import no.dravivio.mgt.MappingTransformer;
import no.dravivio.mgt.MappingTransformerEntry;

import org.xml.sax.Attributes;

public class XmlRpcMappingLoader extends XmlConfigLoader
{
	private static final String PTRN1 = "ba";
	private static final String PTRN2 = "ba.i";
	private static final String PTRN3 = "i.ba";
	private static final String PTRN4 = "i.ba.i.i";
	private static final String PTRN5 = "i.i.ba";
	private static final String PTRN6 = "i.i.ba.i";
	/**
	 * Maps each known OID pattern to the identical constant string, so a lookup yields the shared
	 * constant for a known pattern and null for any other.
	 */
	private static final HashMap<String,String> OIDPATTERN_MAP = new HashMap<String,String>();

	/**
	 * Keys under which handlers keep their working state in the XmlContext; start and end handlers
	 * of the same element must use the same key.
	 */
	private static final String CTX_CURRENT_MBEAN   = "cmb";
	private static final String CTX_CURRENT_STRAT   = "cstr";
	private static final String CTX_CURRENT_FIELDS  = "cf";
	private static final String CTX_CURRENT_ATT     = "ca";
	private static final String CTX_CURRENT_OP      = "co";
	private static final String CTX_CURRENT_OPSTRAT = "opstrategy";
	private static final String CTX_CURRENT_CONTEXT = "ccon";
	private static final String CTX_CURRENT_TRANS   = "ctr";
	private static final String CTX_CURRENT_TRANSATT = "ctra";

	private static final String CTX_STRATEGIES  = "strats";
	private static final String CTX_TRANSFORMERS  = "trans";

	private static final String XMLATTS_CLASSID     = "classId";
	private static final String XMLATTS_CONTEXT     = "context";
	private static final String XMLATTS_EXTENDS     = "extends";
	private static final String XMLATTS_NAME        = "name";
	private static final String XMLATTS_OIDPATTERN  = "oidPattern";
	private static final String XMLATTS_OIDNUMBERS  = "oidNumbers";
	private static final String XMLATTS_STRATEGY    = "strategy";
	private static final String XMLATTS_TMNID       = "tmnId";

	// Initialiser
	{
		OIDPATTERN_MAP.put(PTRN1,PTRN1);
		OIDPATTERN_MAP.put(PTRN2,PTRN2);
		OIDPATTERN_MAP.put(PTRN3,PTRN3);
		OIDPATTERN_MAP.put(PTRN4,PTRN4);
		OIDPATTERN_MAP.put(PTRN5,PTRN5);
		OIDPATTERN_MAP.put(PTRN6,PTRN6);
	}

	/**
	 * One mapper per element that has children; each mapper lists the handlers for the tags
	 * allowed directly inside that element.
	 */
	private XmlTagMapper mappingMap, mbeanMap, attMap, opMap, transMap;

	XmlTagHandler mappingTag, strategyTag;
	@Deprecated
	XmlTagHandler transformerTag;
	XmlTagHandler mbeanTag, attTag;
	@Deprecated
	XmlTagHandler transTag;
	XmlTagHandler opTag;

	public XmlRpcMappingLoader()
	{
		mappingMap   = new XmlTagMapper();
		mbeanMap     = new XmlTagMapper();
		attMap       = new XmlTagMapper();
		opMap        = new XmlTagMapper();
		transMap     = new XmlTagMapper();

		mappingTag = new XmlTagHandler("mapping",mappingMap)
		{
            @SuppressWarnings("unchecked")
			@Override
			public void startElement(Attributes atts,XmlContext stack)
			{
				// Fresh maps for each mapping root, so definitions from an earlier document are
				// not visible to a later one.
				Map<String,XmlRpcStrategy> strats = new HashMap<String,XmlRpcStrategy>();
				Map<String,MappingTransformer> transformers = new HashMap<String,MappingTransformer>();
				stack.set(CTX_STRATEGIES,strats);
				stack.set(CTX_TRANSFORMERS,transformers);
				stack.set(CTX_CURRENT_FIELDS, new HashMap());
				// Pushing a placeholder and popping it at once leaves the strategy stack empty but
				// already present before the first attribute reads it through getCollection.
				stack.push(CTX_CURRENT_STRAT,"tmp");
				stack.pop(CTX_CURRENT_STRAT);
			}
		};
		strategyTag = new XmlTagHandler("strategydef")
		{
            @SuppressWarnings("unchecked")
			@Override
			public void startElement(Attributes atts,XmlContext stack)
			{
				// Reads the strategy map set up by the mapping start tag, so a strategydef is only
				// usable inside a mapping element.
				Map<String,XmlRpcStrategy> strats = (Map<String,XmlRpcStrategy>)stack.get(CTX_STRATEGIES);

				String strategyDefName = atts.getValue(XMLATTS_NAME);
				String strategyDefClass = atts.getValue("class");

				try {
					// Needs a no-argument constructor; a missing class, a failing constructor or a
					// wrong type is logged with the parse position and the name stays
					// unregistered, so later lookups of it return null.
					Class cl = Class.forName(strategyDefClass);
					XmlRpcStrategy strategy = (XmlRpcStrategy)(cl.newInstance());
					// A second definition with the same name replaces the first.
					strats.put(strategyDefName,strategy);
				}
				catch (Exception ex) {
					log.error("Could not create strategydef class " + strategyDefClass + " at line " + locator.getLineNumber() + ", column " + locator.getColumnNumber(),ex);
				}
			}
		};
		transformerTag = new XmlTagHandler("transformerdef")
		{
            @SuppressWarnings("unchecked")
			@Override
			public void startElement(Attributes atts,XmlContext stack)
			{
				// Same pattern as strategydef: reflection, name-keyed registration, and logging
				// instead of failing the parse.
				Map<String,MappingTransformer> transformers = (Map<String,MappingTransformer>)stack.get(CTX_TRANSFORMERS);

				String transformerDefName = atts.getValue(XMLATTS_NAME);
				String transformerDefClass = atts.getValue("class");

				try {
					Class cl = Class.forName(transformerDefClass);
					MappingTransformer transformer = (MappingTransformer)(cl.newInstance());
					transformers.put(transformerDefName,transformer);
				}
				catch (Exception ex) {
					log.error("Could not create transformerdef class " + transformerDefClass + " at line " + locator.getLineNumber() + ", column " + locator.getColumnNumber(),ex);
				}
			}
		};
		mbeanTag = new XmlTagHandler("mbean",mbeanMap)
		{
            @SuppressWarnings("unchecked")
			@Override
			public void startElement(Attributes atts,XmlContext stack)
			{
				String classname = atts.getValue(XMLATTS_NAME);
				String classId = atts.getValue(XMLATTS_CLASSID);
				String tmnId = atts.getValue(XMLATTS_TMNID);
				String oidPattern = atts.getValue(XMLATTS_OIDPATTERN);
				String oidNumbers = atts.getValue(XMLATTS_OIDNUMBERS);
				String cntxt = atts.getValue(XMLATTS_CONTEXT);
				String parentList = atts.getValue(XMLATTS_EXTENDS);
				// The context is pushed only when given, which is why the end tag checks for an
				// empty stack before popping it.
				if (cntxt != null) {
					stack.push(CTX_CURRENT_CONTEXT,cntxt);
				}
				String _oidPattern = null;
				// A known pattern resolves to its shared constant; any other pattern is kept as
				// written, so the stored text always equals the attribute, and a missing attribute
				// stays null.
				if (oidPattern != null) {
					_oidPattern = OIDPATTERN_MAP.get(oidPattern);
					if (_oidPattern == null) {
						_oidPattern = oidPattern;
					}
				}
				XmlRpcBeanMapping currentMBean = new XmlRpcBeanMapping(classname, classId, tmnId, _oidPattern, oidNumbers, cntxt);
				if (parentList != null) {
					// Parent names are split on the ", " separator and added in document order.
					String[] array = StringUtil.split(parentList, ", ");
					for (int i=0; i<array.length; i++) {
						currentMBean.addParent(array[i]);
					}
				}
				stack.push(CTX_CURRENT_MBEAN,currentMBean);
			}
			public void endElement(XmlContext stack)
			{
				String ctx = null;
				// The container is assumed to be an XmlRpcMappingTable; the cast fails for any
				// other container type.
				XmlRpcMappingTable currentTable = (XmlRpcMappingTable)XmlRpcMappingLoader.this.getCurrentContainer();
				// Popped here, after all child end tags have added their entries through peek.
				XmlRpcBeanMapping currentMBean = (XmlRpcBeanMapping)stack.pop(CTX_CURRENT_MBEAN);
				if (!stack.isEmpty(CTX_CURRENT_CONTEXT)) {
					ctx = (String)stack.pop(CTX_CURRENT_CONTEXT);
				}
				// Without a context attribute the mapping is filed under a null context.
				currentTable.addMapping(ctx,currentMBean);
			}
		};
		attTag = new XmlTagHandler("attribute",attMap)
		{
            @SuppressWarnings("unchecked")
			@Override
			public void startElement(Attributes atts,XmlContext stack)
			{
				Map<String,Map<String,String>> currentFields = (Map<String,Map<String,String>>)stack.get(CTX_CURRENT_FIELDS);
				// Clears what the previous sibling element left in the shared fields map, so each
				// attribute only sees its own child tags.
				currentFields.clear();

				XmlRpcMappingStrategy currentStrat = null;
				// An attribute without its own strategy inherits the one on top of the strategy
				// stack, if there is one.
				if (!stack.getCollection(CTX_CURRENT_STRAT).isEmpty()) {
					currentStrat = (XmlRpcMappingStrategy)stack.peek(CTX_CURRENT_STRAT);
				}
				String currentAttribute = atts.getValue(XMLATTS_NAME);
				stack.push(CTX_CURRENT_ATT,currentAttribute);
				String strategyName = atts.getValue(XMLATTS_STRATEGY);
				if (strategyName != null)
				{
					Map<String,XmlRpcStrategy> strats = (Map<String,XmlRpcStrategy>)stack.get(CTX_STRATEGIES);
					// The named strategy replaces the inherited one; an unknown name gives null,
					// which the end tag reports.
					currentStrat = (XmlRpcMappingStrategy)strats.get(strategyName);
				}

				// Pushed even when null, so the pop in the end tag always stays balanced with this
				// push.
				stack.push(CTX_CURRENT_STRAT,currentStrat);
			}
			public void endElement(XmlContext stack)
			{
				// Popped in reverse order of the pushes in the start tag.
				XmlRpcMappingStrategy currentStrat = (XmlRpcMappingStrategy)stack.pop(CTX_CURRENT_STRAT);
				String currentAttribute = (String)stack.pop(CTX_CURRENT_ATT);
				XmlRpcBeanMapping currentMBean = (XmlRpcBeanMapping)stack.peek(CTX_CURRENT_MBEAN);

				// With no strategy the attribute is logged and skipped, and the mbean gets no
				// entry for it.
				if (currentStrat == null) {
					XmlRpcMappingLoader.this.cat.error("Current strat is null for " + currentMBean.getBeanClassname() + "." + currentAttribute);
				} else {
					Map<String,Map<String,String>> currentFields = (Map<String,Map<String,String>>)stack.get(CTX_CURRENT_FIELDS);
					XmlRpcMappingEntry entry = currentStrat.createEntry(currentMBean.getBeanClassname(),currentAttribute,currentFields);
					entry.setBeanMapping(currentMBean);
					// The context child tag's "value" attribute overrides the entry's context;
					// unlike operations, there is no fallback to the bean's context here.
					if (currentFields.get(XMLATTS_CONTEXT) != null) {
						entry.setContext(currentFields.get(XMLATTS_CONTEXT).get("value"));
					}
					currentMBean.addEntry(entry);
				}
			}
		};
		transTag = new XmlTagHandler("transformer",transMap)
		{
            @SuppressWarnings("unchecked")
			@Override
			public void startElement(Attributes atts,XmlContext stack)
			{
				// The same shared map also takes plain string values under the "neatts" and
				// "listconstraint" keys, next to any maps added by child collectors.
				Map<String,String> currentFields = (Map<String,String>)stack.get(CTX_CURRENT_FIELDS);
				currentFields.clear();

				MappingTransformer currentTransformer = null;

				String currentTransformerName = atts.getValue(XMLATTS_NAME);
				String attribute              = atts.getValue("attribute");

				String attsNE                 = atts.getValue("attributesNE");
				String constraint             = atts.getValue("constraint");

				if (attsNE != null)       { currentFields.put("neatts",attsNE); }
				if (constraint != null)   { currentFields.put("listconstraint",constraint); }

				if (currentTransformerName != null)
				{
					HashMap transformers = (HashMap)stack.get(CTX_TRANSFORMERS);
					currentTransformer = (MappingTransformer)transformers.get(currentTransformerName);

					if (currentTransformer == null) {
						XmlRpcMappingLoader.this.cat.warn("No transformer found for '" + currentTransformerName + "'");
					}
				}
				// The entry is created on the closing tag, once the nested transformer child tags
				// are collected.
				stack.set(CTX_CURRENT_TRANS,currentTransformer);
				stack.set(CTX_CURRENT_TRANSATT,attribute);
			}
			@SuppressWarnings("unchecked")
			@Override
			public void endElement(XmlContext stack)
			{
				MappingTransformer currentTransformer = (MappingTransformer)stack.get(CTX_CURRENT_TRANS);
				if (currentTransformer != null) {
					// A copy, as the shared fields map is cleared by the next element.
					Map<String,String> currentFields = new HashMap<String,String>((Map<String,String>)stack.get(CTX_CURRENT_FIELDS));
					// The transformer builds the entry from the target attribute name and the
					// copied fields, and it is added to the enclosing mbean.
					MappingTransformerEntry mappingEntry = currentTransformer.createEntry(stack.getString(CTX_CURRENT_TRANSATT),currentFields);
					XmlRpcBeanMapping currentMBean = (XmlRpcBeanMapping)stack.peek(CTX_CURRENT_MBEAN);
					currentMBean.addEntry(mappingEntry);
				}
			}
		};

		opTag = new XmlTagHandler("operation",opMap)
		{
			@Override
			public void startElement(Attributes atts,XmlContext stack)
			{
				try
				{
					// Only names are recorded here; the strategy is resolved on the end tag, after
					// the child tags have filled the fields map.
					String strategyName = atts.getValue(XMLATTS_STRATEGY);
					String opName       = atts.getValue(XMLATTS_NAME);
					stack.set(CTX_CURRENT_OP,opName);
					stack.set(CTX_CURRENT_OPSTRAT,strategyName);
					Map<String,Map<String,String>> fields = (Map<String,Map<String,String>>)stack.get(CTX_CURRENT_FIELDS);
					fields.clear();
				}
				catch (Exception e)
				{
					String errMsg = e.getClass().getName() + " caught in operationHandler(start):";
					errMsg += "{[Strategy->"+atts.getValue(XMLATTS_STRATEGY)+"],[Opname->,";
					errMsg += atts.getValue(XMLATTS_NAME)+"]}";
					XmlRpcMappingLoader.this.cat.error(errMsg, e);
				}
			}

			@Override
			public void endElement(XmlContext stack)
			{
				try
				{
					XmlRpcBeanMapping currentMBean = (XmlRpcBeanMapping)stack.peek(CTX_CURRENT_MBEAN);
					Map<String,Map<String,String>> currentFields = (Map<String,Map<String,String>>)stack.get(CTX_CURRENT_FIELDS);
					String strategyName = stack.getString(CTX_CURRENT_OPSTRAT);
					String opName       = stack.getString(CTX_CURRENT_OP);

					// The one strategy map holds every strategydef, so an operation's strategy
					// name must refer to an OperationStrategy.
					Map<String,OperationStrategy> strategies = (Map<String,OperationStrategy>)stack.get(CTX_STRATEGIES);
					OperationStrategy strategy = strategies.get(strategyName);

					if (strategy != null) {
						OperationEntry entry = strategy.createEntry(currentMBean,opName,currentFields);
						String beanContext = null;
						// The bean context is read with peek, not pop, because the mbean end tag
						// pops it later.
						if (!stack.isEmpty(CTX_CURRENT_CONTEXT)) {
							beanContext = (String)stack.peek(CTX_CURRENT_CONTEXT);
						}

						// Context order: a context child tag wins, then the enclosing mbean's
						// context, else the entry keeps whatever context createEntry set.
						if (currentFields.get(XMLATTS_CONTEXT) != null) {
							entry.setContext(currentFields.get(XMLATTS_CONTEXT).get("value"));
						} else {
							if (beanContext != null) {
								entry.setContext(beanContext);
							}
						}
						currentMBean.addEntry(entry);
					} else {
						XmlRpcMappingLoader.this.cat.error("Strategy " + strategyName + " not found, operation " +
						                                       opName + " in bean " + currentMBean.getBeanClassname() + " disabled");
					}
				}
				catch (Exception e)
				{
					String errMsg = e.getClass().getName() + " caught in operationHandler(end):";
					errMsg += "{[Strategy->"+stack.getString(CTX_CURRENT_OPSTRAT)+"],[Opname->,";
					errMsg += stack.getString(CTX_CURRENT_OP)+"]}";
					XmlRpcMappingLoader.this.cat.error(errMsg, e);
				}
			}
		};

		// Wires the element tree: the mapping root accepts definitions and mbeans, and each mbean
		// accepts attributes, operations and transformers.
		mappingMap.addHandlers(new XmlTagHandler[]{strategyTag,transformerTag,mbeanTag});
		mbeanMap.addHandlers(new XmlTagHandler[]{attTag,opTag,transTag});

		// Every child tag of an attribute is collected under its own tag name for the strategy to
		// read in createEntry.
		attMap.addHandler(new XmlAttCollector("attId"));
		attMap.addHandler(new XmlAttCollector("typeId"));
		attMap.addHandler(new XmlAttCollector("typeIdParams"));
		attMap.addHandler(new XmlAttCollector("classId"));
		attMap.addHandler(new XmlAttCollector("className"));
		attMap.addHandler(new XmlAttCollector("oidName"));
		attMap.addHandler(new XmlAttCollector("oidFormat"));
		attMap.addHandler(new XmlAttCollector("context"));
		attMap.addHandler(new XmlAttCollector("oidPattern"));
		attMap.addHandler(new XmlAttCollector("filter"));
		attMap.addHandler(new XmlAttCollector("avfilter"));
		attMap.addHandler(new XmlAttCollector("cacheUpdater"));
		attMap.addHandler(new XmlAttCollector("rootClass"));
		attMap.addHandler(new XmlAttCollector("logClass"));
		attMap.addHandler(new XmlAttCollector("valueFactory"));

		opMap.addHandler(new XmlAttCollector("operId"));
		opMap.addHandler(new XmlAttCollector("paramInfo"));
		opMap.addHandler(new XmlAttCollector("convertParam"));

		transMap.addHandler(new XmlAttCollector("transformer"));

		// Registers the root handler with the parser, so parsing only starts from a mapping
		// element.
		super.initParser(mappingTag);
	}

	/**
	 * Child-tag handler that gathers one tag's XML attributes into the shared fields map under the
	 * tag name; a repeated tag within one element replaces the earlier copy.
	 */
	static class XmlAttCollector extends XmlTagHandler
	{
		XmlAttCollector(String tag) { super(tag); }

        @SuppressWarnings("unchecked")
		public void startElement(Attributes atts,XmlContext stack)
		{
			Map<String,Map<String,String>> fields = (Map<String,Map<String,String>>)stack.get(CTX_CURRENT_FIELDS);
			Map<String,String> values = copyAtts(atts,null);
			fields.put(getTag(),values);
		}
	}
}
