/*
 * Produces an attribute value locally from the managed object's id instead of reading it from the
 * agent. createEntry checks the oidFormat, className and valueFactory fields and builds a
 * ValueEntry. get derives a parameter string, which is the index part of the object id, the
 * literal oidFormat, or a remapped index when oidFormat starts with "{". It passes that string to
 * the class's String constructor or to the value factory. set always throws.
 */
package no.dravivio.il.xmlrpc.strategy;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import no.dravivio.common.Logger;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.il.xmlrpc.strategy.idx.IndexBuilder;
import no.dravivio.il.xmlrpc.strategy.idx.IndexMapper;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * ValueStrategy is a strategy to make it possible to resolve a xmlrpc attribute value without doing an agent get operation.
 * This is usefull i.e. when an attribute points to an external managed object.
 */
public class ValueStrategy
    extends AbstractXmlRpcMappingStrategy {
    private static Logger log = Logger.getLogger(ValueStrategy.class);

    @Override
	public String getAttributeId(
        MOID mbean,
        String attribute,
        XmlRpcMappingEntry entry,
        boolean supressError,
        XmlRpcAdapter adapter) {
        /** @todo must recsive the attributeId */
        return null;
    }

    @Override
	public XmlRpcMappingEntry createEntry(String mbean, String attribute, Map fields) {
        ValueEntry entry = null;
        String argument = null;
        String className = null;
        Constructor constructor = null;
        @SuppressWarnings("unchecked")
        ValueStrategyValueFactory<? extends Object> valueFactory = null;

        // oidFormat is mandatory; without it an error is logged and null is returned.
        Hashtable values = (Hashtable) fields.get("oidFormat");
        if (values != null) {
            argument = (String) values.get("value");
            values = (Hashtable) fields.get("valueFactory");
            if (values != null) {
                String factoryClass = (String) values.get("value");
                // A factory that cannot be created leaves valueFactory null, so the className
                // checks below decide whether the entry is valid.
                valueFactory = createValueFactoryInstance(factoryClass);
            }

            values = (Hashtable) fields.get("className");
            if (values != null) {
                className = (String) values.get("value");
                if (className == null) {
                    log.error(
                        "ValueStrategy: value not defined for className in " + mbean + "." + attribute);
                    return null;
                }
                // Verify that class is supported
                if (valueFactory == null) {
                    constructor = isSupported(className);
                    if (constructor == null) {
                        log.error("ValueStrategy: the class " + className + " is not supported");
                        return null;
                    }
                }
            } else {
                // Without className a value factory is required.
                if (valueFactory == null) {
                    log.error("ValueStrategy: netiher class nor valueFactory defined for " + mbean + "." + attribute);
                    return null;
                }
            }
            entry = new ValueEntry(attribute, argument, className, constructor, valueFactory, this);
        } else {
            log.error("ValueStrategy: oidFormat not defined for " + mbean + "." + attribute);
        }

        return (entry);
    }

    /**
     * Creates an instane of the {@link ValueStrategyValueFactory} class.
     * @param factoryClass the class of the instance to be created.
     * @return the instance or <code>null</code> if the instance can not be created.
     */
    private ValueStrategyValueFactory<? extends Object> createValueFactoryInstance(String factoryClass) {
        try {
            // Instantiates through the class's no-argument constructor. The three failures below
            // are logged and give null.
            return (ValueStrategyValueFactory<?>) Class.forName(factoryClass).newInstance();
        } catch (InstantiationException e) {
            log.error("Not able to create ValueFactory from '" + factoryClass + "'", e);
        } catch (IllegalAccessException e) {
            log.error("Not able to create ValueFactory from '" + factoryClass + "'", e);
        } catch (ClassNotFoundException e) {
            log.error("Not able to create ValueFactory from '" + factoryClass + "'", e);
        }
        return null;
    }

    /**
     * Splits a dotted index into ints, e.g. "3.x.7" gives [3, 0, 7]; an empty string gives an
     * empty array.
     */
    private static int[] getIntegers(String parentIndex) {
        StringTokenizer tokenizer = new StringTokenizer(parentIndex, ".");
        int[] retval = new int[tokenizer.countTokens()];
        for (int i = 0; i < retval.length; i++) {
            try {
                retval[i] = Integer.parseInt(tokenizer.nextToken());
            } catch (NumberFormatException nFe) {
                // non-numeric index parts become 0
                retval[i] = 0;
            }
        }
        return retval;
    }

    @Override
	public Object get(MOID moid, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
        ValueEntry vEntry = (ValueEntry) entry;
        String oid = moid.getObjectId().toString();

        // Keeps only the text after the first colon, e.g. Net:3.1 becomes 3.1; without a colon the
        // whole id is used.
        int index = oid.indexOf(':');
        if (index != -1) {
            oid = oid.substring(index + 1);
        }

        if (vEntry.getArgument() != null) {
            String arg = vEntry.getArgument();

            // An oidFormat starting with { is parsed by IndexBuilder into mappers. Each mapper
            // appends its part of the new id from the numeric index, and the parts are joined with
            // dots.
            if (arg.startsWith("{")) {
                IndexMapper[] mappers = null;
                mappers = IndexBuilder.getMappers(arg);
                // The full id is reloaded here, so if the mappers cannot be built the parameter is
                // the whole object id, prefix included.
                oid = moid.getObjectId().toString();

                if (mappers == null) {
                    log.error("ValueStrategy: unable to create mappers: '" + arg + "'");
                } else {
                    StringBuffer newOid = new StringBuffer();
                    // indexOf gives -1 when there is no colon, so +1 starts at 0 and the whole id
                    // is parsed.
                    int[] integers = getIntegers(oid.substring(oid.indexOf(":") + 1));
                    for (int i = 0; i < mappers.length; i++) {
                        mappers[i].map(integers, newOid, adapter);
                        if (i < mappers.length - 1) {
                            newOid.append(".");
                        }
                    }

                    oid = newOid.toString();
                }
            } else {
                // Any other oidFormat is used verbatim as the parameter, whatever the object.
                oid = arg;
            }
        }

        if (oid == null) {
            log.error("Index part of oid is null. Could not resolve value");
            return null;
        }

        Object result = null;

        Constructor con = vEntry.getConstructor();
        ValueStrategyValueFactory<? extends Object> factory = vEntry.getValueFactory();

        // The String constructor takes precedence over the factory. A failure in either is logged
        // and yields a null result rather than an exception.
        if (con != null) {
            try {
                result = con.newInstance(oid);
            } catch (Exception e) {
                log.error("Failed creating instance of " + vEntry.getClassName() + " with " + oid + " as param");
            }
        } else {
            if (factory != null) {
                try {
                    result = factory.createInstance(oid);
                } catch (Exception e) {
                    log.error(
                        "Failed creating instance using " + factory.getClass().getName() + " with " + oid + " as param");
                }
            } else {
                log.error("ValueStrategy do not support class:" + vEntry.getClassName());
            }
        }

        return result;
    }

    @Override
	public void set(MOID moid, String attribute, XmlRpcMappingEntry entry, XmlRpcAdapter adapter, Object value)
        throws AttributeOperationException {
        // Values here are only computed from the object id, so every write is rejected.
        throw new AttributeOperationException(
            "ValueStrategy:set is not supported for attribute:" + attribute + " in MOID:" + moid);
    }

    /**
     * Returns the public constructor taking one String. It gives null when the class cannot be
     * loaded or has no such constructor, because every exception is swallowed.
     */
    public Constructor isSupported(String className) {
        Constructor constructor = null;
        try {
            Class clazz = Class.forName(className);
            constructor = clazz.getConstructor(new Class[] { java.lang.String.class });
        } catch (Exception e) {
            //Not supported
        }
        return constructor;
    }

}
