/*
 * Keeps an in-memory copy of instance lists and attribute maps for the classes of one management
 * context, filled from an XmlRpcAdapter, and answers the adapter-style read calls (getAttributes,
 * getInstances, getIterator, executeBatch) from that copy. Which classes to cache comes from a
 * static Properties table shared by every instance, loaded once from a file and rewritten whenever
 * a newly requested class is fetched with at least one instance; each key joins the NM context,
 * the equipment type and the class id. Construction fills the cache for every listed class of this
 * context and equipment type, and a read of an unlisted class first runs a blocking fetch through
 * isCached and addCachable. A class whose listing fails with a non-scalar error is sent to the
 * source on every later call, and a scalar class is stored as a single instance. The static table
 * is also the lock around fetching and persisting.
 */
package no.dravivio.il.contextcache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.Globals;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.expr.IWhere;
import no.dravivio.il.axxrpc.AxxRpcException;
import no.dravivio.il.axxrpc.GetInstancesIterator;
import no.dravivio.il.axxrpc.GetMIterator;
import no.dravivio.il.axxrpc.XRPCConstants;
import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.axxrpc.batch.XmlBatchGet;
import no.dravivio.il.axxrpc.batch.XmlBatchGetMany;
import no.dravivio.il.axxrpc.batch.XmlBatchOp;
import no.dravivio.il.xmlrpc.MOIDFilterWhere;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.il.xmlrpc.XmlRpcOID;
import no.dravivio.il.xmlrpc.XmlRpcWhere;
import no.dravivio.il.xmlrpc.avlf.expr.MFSettings;
import no.dravivio.il.xmlrpc.strategy.XmlRpcBeanMapping;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.context.CacheContextInfo;
import no.dravivio.mgt.query.avlf.AVLFExpression;
import no.dravivio.mgt.query.avlf.AVLFOperator;

/**
 * Cache management for context<br>
 * 
 */
public class ContextCache {
    /**
     * Supplies the NM context and equipment root used to build keys; fetchFromSource also writes
     * the resolved equipment type into it under EQTYPE, which every later property key depends on.
     */
    private CacheContextInfo info;
    /**
     * Adapter used both to fill the cache and to answer calls for pass-through classes and batches
     * that are not get-only.
     */
    private XmlRpcAdapter source;
    /**
     * Static, so one list of cachable classes and one file serve every ContextCache; each key has
     * the form context--eqtype--classId with an empty value, and the object itself is the lock for
     * fill, addCachable and isCached.
     */
    private static Properties cachableClasses;
    /**
     * Class id, then instance OID, then attribute map. An instance is entered with a null map when
     * it is listed, and a map is put in only for a successful attribute operation.
     */
    private Map<String, Map<XmlRpcOID, Map<String, Object>>> cache = new HashMap<String, Map<XmlRpcOID, Map<String, Object>>>();
    /**
     * Classes whose listing failed with a non-scalar error; every read for them goes straight to
     * the source. They are never written to the properties file, so another ContextCache instance
     * tries to cache them again on first request.
     */
    private Set<String> passThruClasses = new HashSet<String>();
    /**
     * Classes reported as scalar during listing; getAttributes uses it to retry a miss with an
     * empty object id.
     */
    private Set<String> scalarClasses = new HashSet<String>();
    private static Logger log = Logger.getLogger();

    private static final String PROPERTIES_FILE = "ContextCache.properties";
    /**
     * Filler for a ba pattern part when parseOID gets no oidNumbers.
     */
    private static final String DEFAULT_BYTE_ARRAY = "000000000000";
    /**
     * Initialized before the static block below, which reads it. The directory comes from the
     * profile property ContextCache.CacheableFileLoc and defaults to the user data directory;
     * addCachable always writes to this file.
     */
    private static File cachablesFile = new File(ApplicationRunner.getCurrentProfile().getProperty(
                        "ContextCache.CacheableFileLoc", Globals.getUserDataDir().getAbsolutePath())
                + "/" + PROPERTIES_FILE);

    static {
        // Properties subclass returning its keys in sorted order
        cachableClasses = new Properties() {
            private static final long serialVersionUID = 6419000647027832764L;

            /**
             * @see java.util.Hashtable#keys()
             */
            @Override
            public synchronized Enumeration<Object> keys() {
                // Copies every key into a Vector and returns them sorted in natural order; if
                // anything in that throws, such as keys that are not mutually comparable, the
                // enumeration obtained from super is returned instead.
                Enumeration<Object> e = super.keys();
                try {
                    Vector sorted = new Vector<Object>();
                    if (e != null) {
                        while (e.hasMoreElements()) {
                            sorted.add(e.nextElement());
                        }
                    }
                    Collections.sort(sorted);
                    return sorted.elements();
                } catch (Exception err) {
                    return e;
                }
            }
        };
        // Reads the persisted file if it exists, otherwise the copy under ../res/config relative
        // to the working directory; if neither can be opened the table stays empty and fill caches
        // nothing until classes are requested.
        FileInputStream stream = null;
        try {
            File fallbackFile = new File("../res/config/" + PROPERTIES_FILE);
            if (cachablesFile.exists()) {
                stream = new FileInputStream(cachablesFile);
            } else {
                stream = new FileInputStream(fallbackFile);
            }
            cachableClasses.load(stream);
        } catch (FileNotFoundException e) {
            // This will happen if we've never added cache classes
            if (log.isDebugEnabled()) {
                log.debug(PROPERTIES_FILE + " not found. First run?", e);
            }
        } catch (IOException e) {
            log.warn(PROPERTIES_FILE + " not read due to IOException", e);
        } finally {
            // The stream is closed whichever path was taken; a failure to close is only logged.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    log.warn("Could not close stream (stack trace provided if log level set to debug), " + e);
                    if (log.isDebugEnabled()) {
                        log.debug("Stacktrace for above warning follows:", e);
                    }
                }
            }
        }
    }

    /**
     * Constructor
     * 
     * @param info
     *            to the cache
     * @param source
     *            adapter to fill cache from
     */
    public ContextCache(CacheContextInfo info, XmlRpcAdapter source) {
        if (log.isDebugEnabled()) {
            log.debug("ContextCache instantiated");
        }
        this.info = info;
        this.source = source;
        // Filling runs inside the constructor, so construction waits for the source lookups and
        // the attribute batch for every listed class of this context.
        fill();
    }

    private void fill() {
        if (log.isDebugEnabled()) {
            log.debug("Filling");
        }
        // Holding the shared lock keeps addCachable, from this or any other instance, from adding
        // keys or rewriting the file while the keys are iterated.
        synchronized (cachableClasses) {
            // All keys are passed; fetchFromSource itself skips those not prefixed with this
            // context and equipment type.
            fetchFromSource(cachableClasses.keySet().iterator());
        }
        if (log.isDebugEnabled()) {
            log.debug("Filled");
        }
    }

    private void storeInstance(XmlRpcOID oid, ConfigContainer config, XmlBatch attributesBatch) {
        // The class map is created on first use, so a class appears in cache only once at least
        // one instance has been listed; addCachable relies on that to judge whether a fetch
        // worked.
        Map<XmlRpcOID, Map<String, Object>> _instances = cache.get(oid.getClassId());
        if (_instances == null) {
            _instances = new HashMap<XmlRpcOID, Map<String, Object>>();
            cache.put(oid.getClassId(), _instances);
        }
        _instances.put(oid, null); // We're going to fill it anyway, so we don't
        // need the actual attributes here

        String oidPattern = oid.getOidPattern();
        // Pattern and numbers carried on the OID take precedence; only when they are null or empty
        // are they taken from the class bean mapping in config, and with a null config the OID
        // values are used as they are.
        if (config != null && (oidPattern == null || oidPattern.length() == 0)) {
            oidPattern = ((XmlRpcBeanMapping) config.get(oid.getClassId())).getOidPattern();
        }
        String oidNumbers = oid.getOidNumbers();
        if (config != null && (oidNumbers == null || oidNumbers.length() == 0)) {
            oidNumbers = ((XmlRpcBeanMapping) config.get(oid.getClassId())).getOidNumbers();
        }
        // Only queues a get on the shared batch; nothing is fetched until fetchFromSource executes
        // the batch.
        attributesBatch.getAttributes(oid.getClassId(), oid.getObjectId(), oidPattern, oidNumbers);

    }

    /**
     * Every element of keys must be a String property key. Each class is listed in chunks of 50.
     * All instances of all the classes then share one attributes batch, which is executed once at
     * the end.
     */
    private void fetchFromSource(Iterator<? extends Object> keys) {
        // One batch collects the attribute gets of every instance of every class handled in this
        // call.
        XmlBatch attributesBatch = new XmlBatch();
        long startTime = System.currentTimeMillis();
        ConfigContainer config = null;
        try {
            // Resolves the equipment type of the context root; on any failure config stays null
            // and EQTYPE keeps whatever value info already held, which then forms the key prefix
            // below.
            ManagementServer ms = (ManagementServer) ServiceLocator.getInstance().lookup(
                        "ManagementServer", true);
            String eqtype = ms.getEquipmentType(info.getEqroot().getResourceId());
            config = ConfigManager.Default.lookup().getContainer("xmlrpc", eqtype, false);
            info.set("EQTYPE", eqtype);
        } catch (Exception e) {
            log.warn("Could not get config container 'xmlrpc' for " + info.getEqroot()
                        + ". Cache may be incomplete.", e);
        }
        // Example: context ctxA with equipment type typeB gives prefix ctxA--typeB, so key
        // ctxA--typeB--ifTable is handled as class ifTable, the text after the last double dash.
        String keyType = info.getNmContext() + "--" + info.get("EQTYPE");
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // Keys belonging to other contexts or equipment types in the shared table are skipped.
            if (key.startsWith(keyType)) {
                String classId = key.substring(key.lastIndexOf("--") + 2);
                try {
                    // Lists instances straight from the source through the five-argument
                    // getIterator, taking OIDs in groups of 50 and queueing an attribute get for
                    // each.
                    AxxIterator ai = getIterator(classId, null, null, null, null);
                    while (ai.hasNext()) {
                        Object[] nextBatch = ai.next_n(50);
                        for (int i = 0; i < nextBatch.length; i++) {
                            XmlRpcOID oid = (XmlRpcOID) nextBatch[i];
                            storeInstance(oid, config, attributesBatch);
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Class: " + classId + " Stored " + ai.size() + " instances");
                    }
                } catch (AttributesOperationException aoe) {
                    // A listing error whose message mentions a scalar class still yields one
                    // cached entry; any other listing error makes the class pass-through.
                    if (aoe.getMessage().indexOf("scalar class") > -1) {
                        if (log.isDebugEnabled()) {
                            log.debug("Found scalar class. Adding it anyway. Class id was " + classId);
                        }
                        String coid = "";
                        // An id of the form a:b is split at the colon into class a and object id
                        // b; without a colon the object id stays empty, which is the key
                        // getAttributes retries for scalar classes.
                        if (classId != null && classId.indexOf(":") > -1) {
                            String[] parts = classId.split(":");
                            classId = parts[0];
                            coid = parts[1];
                        }
                        // Stored as the only instance under the colon-free class id, and that
                        // class is marked scalar for getAttributes.
                        XmlRpcOID oid = new XmlRpcOID(classId, coid, null, null);
                        scalarClasses.add(classId);
                        storeInstance(oid, config, attributesBatch);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Exception returned from NE, will be fetching class " + classId
                                        + " from source: " + aoe.getMessage());
                        }
                        // Nothing is cached for this class, so addCachable will not persist it and
                        // every later read goes to the source.
                        passThruClasses.add(classId);
                    }
                }
            }
        }
        // Executed once, after every class has been listed; when no key matched, the batch is
        // empty.
        XmlBatch attributesResult = source.executeBatch(attributesBatch);
        List<XmlBatchOp> reqs = attributesResult.getBatchList();
        int stored = 0;
        int errors = 0;
        int warnings = 0;
        // Each successful result is stored under a fresh OID built from the operation's class id
        // and oid, in the class map created by storeInstance; failed operations are only logged
        // and counted.
        for (XmlBatchOp operation : reqs) {
            if (!operation.hasError()) {
                HashMap<String, Object> attRes = (HashMap<String, Object>) operation.getResult();
                stored++;
                Map<XmlRpcOID, Map<String, Object>> instances = cache.get(operation.getClazzId());
                instances.put(new XmlRpcOID(operation.getClazzId(), operation.getOid(), null, null), attRes);
            } else {
                log.error("Batch operation had error: " + operation.getOid() + " said " + operation.getResult());
                errors++;
            }
            // Warnings are counted whether or not the operation also had an error.
            if (operation.hasWarning()) {
                warnings++;
            }
        }
        if (log.isDebugEnabled()) {
            // Elapsed time is truncated to whole seconds by the integer division.
            log.debug("Batch executed and stored with " + stored + " stored values, " + errors + " errors and "
                        + warnings + " warnings in " + ((System.currentTimeMillis() - startTime) / 1000) + " s");
        }

    }

    private String generatePropertyKey(String clazzId) {
        // Builds the same context--eqtype--classId key used in the properties file; EQTYPE is read
        // from info, where fetchFromSource stores it.
        return info.getNmContext() + "--" + info.get("EQTYPE") + "--" + clazzId;
    }

    private void addCachable(String id) {
        synchronized (cachableClasses) {
            // Fetches just this class by feeding one generated key through the normal fill path,
            // which lists its instances and loads their attributes.
            fetchFromSource(Arrays.asList(new String[] { generatePropertyKey(id) }).iterator());
            // A class that listed no instances, or became pass-through, has no class map here and
            // is neither added to the table nor saved; a class with no instances is therefore
            // fetched again on every later access.
            Map<XmlRpcOID, Map<String, Object>> instances = cache.get(id);
            if (instances == null) {
                return; // The fetch failed, so we shall fail...
            }
            // The value is empty; only the presence of the key matters.
            cachableClasses.put(generatePropertyKey(id), "");
            FileOutputStream fos = null;
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Adding cachable class " + id);
                }
                // The whole table, including keys of other contexts and equipment types, is
                // rewritten to the file each time a class is added, creating the parent directory
                // if needed.
                cachablesFile.getParentFile().mkdirs();
                fos = new FileOutputStream(cachablesFile);
                cachableClasses.store(fos, null);
            } catch (FileNotFoundException e) {
                log.warn("Could not store cache properties", e);
            } catch (IOException e) {
                log.warn("Could not store cache properties", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        log.warn("Failed closing output stream. Debug will turn on stack trace. " + e1);
                        if (log.isDebugEnabled()) {
                            log.debug("Stack for preceeding warning", e1);
                        }
                    }
                }
            }
        }
    }

    private boolean isCached(String clazzId) {
        // Returns whether the class was already listed; when it was not, it is fetched and
        // possibly added before false is returned, so callers ignore the result and read cache
        // afterwards. Check and add share one lock, so a second thread waiting on it sees the
        // class already listed.
        boolean res = false;
        synchronized (cachableClasses) {
            res = cachableClasses.containsKey(generatePropertyKey(clazzId));
            if (!res) {
                addCachable(clazzId);
            }
        }
        return res;
    }

    /**
     * Execute the batch.
     * 
     * @param batch
     *            the XmlBatch
     * @return an XmlBatch with the results
     */
    public XmlBatch executeBatch(XmlBatch batch) {
        XmlBatch res = null;
        // Only a batch made entirely of gets is answered from the cache; one op of another type
        // sends the whole batch to the source. An empty batch counts as get-only and yields an
        // empty result batch.
        if (isGetOnlyBatch(batch)) {
            res = new XmlBatch();
            Iterator<XmlBatchOp> it = batch.iterator();
            while (it.hasNext()) {
                XmlBatchGet op = (XmlBatchGet) it.next();
                // Each get is answered with its attribute list and suppressError true, and the
                // same op object, now carrying the cached map, is added to the result batch.
                Map<String, Object> batchRes = getAttributes(op.getClazzId(), op.getOid(), op.getOidPattern(), op
                            .getOidNumbers(), op.getAttributeList(), true);
                op.setResult(batchRes);
                res.getBatchList().add(op);
            }
        } else {
            log.error("Non-get-only batch execution deferred to source");
            res = source.executeBatch(batch);
        }
        return res;
    }

    private boolean isGetOnlyBatch(XmlBatch batch) {
        // Stops at the first op whose type is not OP_GET.
        boolean res = true;
        Iterator<XmlBatchOp> it = batch.iterator();
        while (res && it.hasNext()) {
            XmlBatchOp op = it.next();
            if (op.getType() != XRPCConstants.OP_GET) {
                res = false;
            }
        }
        return res;
    }

    // ///////////// getAttributes

    /**
     * Gets the attributes of an instance from the cache, or from the source
     * for classes that are not cached.
     * 
     * @param clazzId
     *            the class id
     * @param oid
     *            Object ID
     * @param oidPattern
     *            Object ID Pattern
     * @param oidNumbers
     *            Object ID Numbers
     * @return the attributes as a map
     */
    public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers) {
        // Passes no attribute list and suppressError false; both matter only for pass-through
        // classes.
        return getAttributes(clazzId, oid, oidPattern, oidNumbers, null, false);
    }

    /**
     * Gets the attributes of an instance from the cache, or from the source
     * for classes that are not cached.
     * 
     * @param clazzId
     *            the class ID
     * @param oid
     *            Object ID
     * @param oidPattern
     *            Object ID Pattern
     * @param oidNumbers
     *            Object ID Numbers
     * @param suppressError
     *            passed on when fetching from the source
     * @return the attributes as a map
     */
    public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers,
                boolean suppressError) {
        // Passes no attribute list; suppressError reaches the source only for pass-through
        // classes.
        return getAttributes(clazzId, oid, oidPattern, oidNumbers, null, suppressError);
    }

    /**
     * Gets the attributes of an instance from the cache, or from the source
     * for classes that are not cached.
     * 
     * @param clazzId
     *            the class ID
     * @param oid
     *            Object ID
     * @param oidPattern
     *            Object ID Pattern
     * @param oidNumbers
     *            Object ID Numbers
     * @param attributes
     *            Attributes we'd like to get
     * @param suppressError
     *            supress error
     * @return the attributes as a map
     */
    public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers,
                String[] attributes, boolean suppressError) {
        Map<String, Object> res = null;
        // Pass-through classes skip the cache entirely, and the attribute list and suppressError
        // are used only on that path.
        if (!passThruClasses.contains(clazzId)) {
            String oidStr = parseOID(oid, oidPattern, oidNumbers);
            // When a pattern is given and the normalized id has no colon, the class id and a colon
            // are put in front. Example: class ifEntry, oid 3, pattern i gives object id
            // ifEntry:3; with a null pattern the parsed id is used as it is.
            XmlRpcOID key = new XmlRpcOID(clazzId, oidPattern != null && oidStr.indexOf(':') < 0 ? clazzId + ":" + oidStr : oidStr, null, null);
            // Ensures the class is loaded, which on first access runs a blocking fetch.
            isCached(clazzId);
            Map<XmlRpcOID, Map<String, Object>> _instances = cache.get(clazzId);
            if (_instances != null) {
                res = _instances.get(key);
                // A miss is retried under an empty object id when the id equals the class id or
                // the class was listed as scalar, matching the empty object id fetchFromSource
                // uses for a scalar class id without a colon.
                if (res == null && ((oidStr != null && oidStr.equals(clazzId)) || scalarClasses.contains(clazzId))) {
                    // Okay, this was a scalar class, so try again
                    key = new XmlRpcOID(clazzId, "", null, null);
                    res = _instances.get(key);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("getAttributes about to return " + res + " for " + clazzId + "/" + oidStr);
            }
        } else {
            log.info("attributes for clazzId=" + clazzId + " fetched from source");
            res = source.getAttributes(clazzId, oid, oidPattern, oidNumbers, attributes, suppressError);
        }
        // Callers never get null: a miss yields a new empty map, while a hit returns the map held
        // in the cache itself, so changing it changes the cache.
        return res == null ? new HashMap<String, Object>() : res;
    }

    private String parseOID(String oid, String oidPattern, String oidNumbers) {
        // Rewrites oid into the dotted form of oidPattern, filling missing leading parts from
        // oidNumbers or from defaults; with a null oid or pattern the oid comes back unchanged.
        String res = oid;
        // first try to parse the oid into a string which we recognize...
        if (oidPattern != null && oid != null) {
            // When the pattern has no colon, any prefix up to the first colon is dropped, so
            // ifEntry:5.7 becomes 5.7.
            if (oidPattern.indexOf(':') == -1 && oid.indexOf(':') > -1) {
                if (oid.indexOf(':') == oid.length()) {
                    oid = "";
                } else {
                    oid = oid.substring(oid.indexOf(':') + 1);
                }
            }

            String[] oidParts = oid.split("\\.");
            String[] patternParts = oidPattern.split("\\.");
            String[] numberParts = null;
            // Without oidNumbers each pattern part gets a default, i giving 0 and ba giving
            // DEFAULT_BYTE_ARRAY, so pattern i.ba.i defaults to 0, the byte array, then 0; any
            // other part makes the method return the oid at once.
            if (oidNumbers == null) {
                Vector<String> v = new Vector<String>();
                for (int i = 0; i < patternParts.length; i++) {
                    if ("i".equals(patternParts[i])) {
                        v.add("0");

                    } else if ("ba".equals(patternParts[i])) {
                        v.add(DEFAULT_BYTE_ARRAY);
                    } else {
                        if (log.isDebugEnabled()) { // Don't log this unless
                            // the log level is
                            // at DEBUG
                            log.debug("Unknown oidPattern: " + patternParts[i] + " in " + oid + "/" + oidPattern
                                        + "/" + oidNumbers);
                        }
                        return oid; // Unknown pattern part, return the oid
                        // as it is
                    }

                }
                numberParts = v.toArray(new String[] {});

            } else {
                // numberParts is indexed by pattern position below, so given numbers need at least
                // as many parts as the pattern.
                numberParts = oidNumbers.split("\\.");
            }
            res = "";
            // Walks pattern and oid from the right, so oid parts line up with the last pattern
            // parts and defaults fill the front. Example: pattern i.i.i, no numbers, oid 5.7 gives
            // 0.5.7. An oid with more parts than the pattern uses only defaults, 1.2.3 against i.i
            // giving 0.0, and an empty part, as from an empty oid, also takes the default.
            int oidCounter = oidParts.length - 1;
            for (int i = patternParts.length - 1; i > -1; i--) {
                if (oidParts.length <= patternParts.length && oidCounter > -1 && !"".equals(oidParts[oidCounter])) {
                    // Prepends the part followed by a dot, except at the last pattern position, so
                    // no trailing dot appears.
                    res = oidParts[oidCounter] + (i == patternParts.length - 1 ? "" : ".") + res;
                    oidCounter--;
                } else {
                    res = numberParts[i] + (i == patternParts.length - 1 ? "" : ".") + res;
                }
            }
        }
        return res;
    }

    // ///////////// getInstances

    /**
     * Gets the instances of a class from the cache, or from the source for
     * classes that are not cached.
     * 
     * @param clazzId
     *            the class ID
     * @return the instances
     */
    public AxxIterator getInstances(String clazzId) {
        // Passes no continuation OID or filters, the only form the cached path handles.
        return getInstances(clazzId, null, null, null, null);
    }

    /**
     * Gets the instances of a class from the cache, or from the source for
     * classes that are not cached.
     * 
     * @param clazzId
     *            the class ID
     * @param filter
     *            the index filter
     * @param filterPtrn
     *            index filter pattern
     * @param filterNbrs
     *            index filter numbers
     * @return the instances
     */
    public AxxIterator getInstances(String clazzId, String filter, String filterPtrn, String filterNbrs) {
        return getInstances(clazzId, null, filter, filterPtrn, filterNbrs);
    }

    /**
     * Gets the instances of a class from the cache, or from the source for
     * classes that are not cached.
     * 
     * @param clazzId
     *            the class ID
     * @param contFromOid
     *            continue from this OID
     * @param filter
     *            the index filter
     * @param filterPtrn
     *            index filter pattern
     * @param filterNbrs
     *            index filter numbers
     * @return the instances
     */
    public AxxIterator getInstances(String clazzId, String contFromOid, String filter, String filterPtrn,
                String filterNbrs) {
        AxxIterator res = null;
        if (!passThruClasses.contains(clazzId)) {
            // Loads the class on first access before reading its instance map.
            isCached(clazzId);
            // Continuation and filter arguments are only logged here; the cached path returns
            // every instance of the class regardless.
            if ((contFromOid != null && contFromOid.length() > 0)
                        || (filter != null && filter.length() > 0)
                        || (filterPtrn != null && filterPtrn.length() > 0)
                        || (filterNbrs != null && filterNbrs.length() > 0)) {
                log.error("Unexpected parameters in getInstances, parameters: clazzId=" + clazzId + "contFromOid="
                            + contFromOid + " filter=" + filter + " filterPtrn=" + filterPtrn + " filterNbrs="
                            + filterNbrs);
            }
            Map<XmlRpcOID, Map<String, Object>> _instances = cache.get(clazzId);
            if (_instances != null) {
                // Wraps an iterator over the class map's key set, which includes instances whose
                // attribute map is still null.
                res = new AxxIteratorWrapper(_instances.keySet().iterator());
            }
            if (log.isDebugEnabled()) {
                log.debug("getInstances about to return " + (res == null ? "0" : (res.size() + " instances for clazzId="
                            + clazzId + " filter=" + filter)));
            }
        } else {
            log.info("instances for clazzId=" + clazzId + " fetched from source");
            res = source.getInstances(clazzId, contFromOid, filter, filterPtrn, filterNbrs);
        }
        // An unknown class yields EmptyIterator.getInstance() instead of null.
        return res == null ? EmptyIterator.getInstance() : res;
    }

    // /////////// getIterator

    /**
     * Iterates over the cached instances matching the where clause, each as a
     * map with the OID under "Id" plus its attributes unless instancesOnly is
     * set. Classes that are not cached are fetched from the source.
     */
    public AxxIterator getIterator(String clazzId, String ptrn, String numbers, IWhere where, boolean instancesOnly,
                RID rid) {

        AxxIterator res = null;

        if (!passThruClasses.contains(clazzId)) {
            isCached(clazzId);
            Map<XmlRpcOID, Map<String, Object>> _instances = cache.get(clazzId);
            String idfilter = null;
            Collection<AVLFExpression> avlfs = null;
            // AND is the default combination and is kept when the where has no AVLF expressions,
            // so avlfMatch then accepts every instance.
            int type = ManagedResourceWhere.AVLF_AND;
            if (where instanceof XmlRpcWhere) {
                if (((XmlRpcWhere) where).getAVLFExpressions().size() > 0) {
                    avlfs = ((XmlRpcWhere) where).getAVLFExpressions();
                    type = ((XmlRpcWhere) where).getAVLFExpressionType();
                }
                if (((XmlRpcWhere) where).getIndexFilter() != null) {
                    // Index filters become regular expressions: dots are escaped, each star
                    // matches one dot-free part, and the tail (\D.*|$) stops a match inside a
                    // longer number. Example: 1.* becomes ^1\.[^.]+(\D.*|$), matching 1.5 and
                    // 1.5.2 but not 12.5; filter 1 matches 1 and 1.4 but not 12.
                    idfilter = ((XmlRpcWhere) where).getIndexFilter().replace(".", "\\.").replace("*", "[^.]+");
                    if (idfilter.length() > 0) {
                        idfilter = "^" + idfilter + "(\\D.*|$)";
                    }
                }
            } else if (where instanceof MOIDFilterWhere) {
                if (((MOIDFilterWhere) where).getIndexFilter() != null) {
                    // Same conversion for MOID filters, which supply no AVLF expressions.
                    idfilter = ((MOIDFilterWhere) where).getIndexFilter().replace(".", "\\.").replace("*", "[^.]+");
                    if (idfilter.length() > 0) {
                        idfilter = "^" + idfilter + "(\\D.*|$)";
                    }
                }
            } else if (where != null) {
                // Other where types are logged and then ignored, so no filtering applies.
                log.error("Unexpected where type " + where.getClass().getName());
            }

            // A statement that produced neither expressions nor an index filter is only logged;
            // all instances are then returned.
            if (where != null
                        && where.getStatement() != null
                        && where.getStatement().length() > 0
                        && ((avlfs == null || avlfs.size() == 0) && (idfilter == null || idfilter.length() == 0))) {
                log.error("Unhandled Where.getStatement was unexpectedly not empty: " + where.getStatement());
            }
            // The result list is built now, so instances added to the cache later do not show up
            // in an iterator already returned.
            LinkedList<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
            if (_instances != null) {
                Iterator<XmlRpcOID> it = _instances.keySet().iterator();
                while (it.hasNext()) {
                    XmlRpcOID instance_oid = it.next();
                    // The index filter is tested against getOIDIndex when present, otherwise
                    // against the object id; the AVLF test runs only after the index filter
                    // passes.
                    if (((idfilter == null) || ((instance_oid.getOIDIndex() != null && instance_oid.getOIDIndex()
                                .matches(idfilter)) || (instance_oid.getOIDIndex() == null && instance_oid
                                .getObjectId().matches(idfilter))))
                                && avlfMatch(instance_oid, avlfs, type)) {
                        // Each result is a new map with the OID under Id; attributes are copied in
                        // unless instancesOnly, and an instance without fetched attributes still
                        // appears with Id alone.
                        HashMap<String, Object> value = new HashMap<String, Object>();
                        value.put("Id", instance_oid);
                        values.add(value);
                        if (!instancesOnly && _instances.get(instance_oid) != null) {
                            value.putAll(_instances.get(instance_oid));
                        }
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("getIterator About to return " + values.size() + " of " + _instances.size()
                                + " instances of class " + clazzId + " for filter " + idfilter);
                }

            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Instances was null for clazzId=" + clazzId);
                }
            }
            res = new AxxIteratorWrapper(values.iterator());
        } else {
            log.info("iterator for clazzId=" + clazzId + " fetched from source");
            // Pass-through classes go to the source with all arguments, including ptrn, numbers
            // and rid, which the cached path does not use.
            res = source.getIterator(clazzId, ptrn, numbers, where, instancesOnly, rid);
        }
        return res;
    }

    /**
     * Make sure something matches a given expression.
     * 
     * @param oid
     *            the OID
     * @param avlfs
     *            the expressions
     * @param masterType
     *            the expression type (AND/OR)
     * @return true if the expresion matches
     */
    private boolean avlfMatch(XmlRpcOID oid, Collection<AVLFExpression> avlfs, int masterType) {
        // Starts at the neutral value of the master combination, true for AND and false for OR;
        // with a null collection the method returns that value unchanged.
        boolean res = true;
        if (masterType == ManagedResourceWhere.AVLF_OR) {
            res = false;
        }
        if (avlfs != null) {
            try {
                // Expressions are evaluated against the cached attribute map of this one instance.
                Map<String, Object> attribs = cache.get(oid.getClassId()).get(oid);
                for (AVLFExpression exp : avlfs) {
                    // Type 1 marks an AND expression. subRes starts true for AND and false
                    // otherwise, and the loop runs only while subRes still equals that start, so
                    // AND stops at the first false operator and the other type at the first true
                    // one. Example: AND of equals(a,1) and equals(b,2) with a=1, b=3 ends false.
                    boolean andExpression = exp.getExpressionType() == 1;
                    boolean subRes = andExpression;
                    if (exp.getExpressionSequence() != null) {
                        Iterator<AVLFOperator> it = exp.getExpressionSequence().iterator();
                        while (subRes == andExpression && it.hasNext()) {
                            AVLFOperator op = it.next();
                            // Equality compares toString forms of the attribute and the operator
                            // value, so Integer 5 and the string 5 are equal.
                            if (subRes == andExpression && op.getOperatorType() == 1) {
                                // equals
                                subRes = attribs.get(op.getIdentifier()).toString().equals(op.getValue().toString());
                            } else if (subRes == andExpression && op.getOperatorType() == 2) {
                                // not equals
                                subRes = !attribs.get(op.getIdentifier()).toString().equals(op.getValue().toString());
                            } else if (subRes == andExpression && op.getOperatorType() == 10) {
                                // OP_MF: match against a managed relation
                                MFSettings mfs = (MFSettings) op.getValue();
                                // The relation check needs the attribute to hold an XmlRpcOID;
                                // then the class id and index filter, when given, must match, the
                                // filter being compared with either the OID index or the object
                                // id.
                                if (attribs.get(op.getIdentifier()) instanceof XmlRpcOID) {
                                    XmlRpcOID attOid = (XmlRpcOID) attribs.get(op.getIdentifier());
                                    if (subRes == andExpression && mfs.getClassId() != null) {
                                        subRes = mfs.getClassId().equals(attOid.getClassId());
                                        if (log.isDebugEnabled()) {
                                            log.debug("AVLFOperator.OP_MF: MFSettings.getClassId="
                                                        + mfs.getClassId() + " m.getClassId=" + attOid.getClassId()
                                                        + " res = " + subRes);
                                        }
                                    } else if (mfs.getClassId() == null) {
                                        log.error("No class ID in AVLFOperator, unhandled situation");
                                    }
                                    if (subRes == andExpression && mfs.getIndexFilter() != null) {
                                        subRes = mfs.getIndexFilter().equals(attOid.getOIDIndex()) || mfs.getIndexFilter().equals(attOid.getObjectId());
                                    }
                                    if (subRes == andExpression && mfs.getIndexPattern() != null) {
                                        // The index pattern never changes subRes; it is only used
                                        // to log an index filter that does not fit it.
                                        String ip = mfs.getIndexPattern();

                                        // Replace 'i' with [0-9]+
                                        // Replace . with \.
                                        // Replace ba (bytearray) with
                                        // ([0-9A-Fa-f][0-9A-Fa-f])+

                                        ip = ip.replaceAll("i", "[0-9]+").replaceAll("\\.", "\\\\.").replace("ba",
                                                    "([0-9A-Fa-f][0-9A-Fa-f])+");
                                        if (mfs.getIndexFilter() != null && !mfs.getIndexFilter().matches(ip)) {
                                            log.error("AVLFOperator.OP_MF: Unhandled query: IndexPattern/IndexFilter "
                                                        + "mismatch " + mfs.getIndexFilter() + "/"
                                                        + mfs.getIndexPattern());
                                        }
                                    }
                                } else {
                                    subRes = false;
                                }
                            } else if (subRes == andExpression
                                        && op.getOperatorType() == 12) {
                                // Operator 12 holds when the attribute is an XmlRpcOID.
                                subRes = attribs.get(op.getIdentifier()) instanceof XmlRpcOID;
                            } else if (subRes == andExpression
                                        && op.getOperatorType() == 11) {
                                // Operator 11 holds when the attribute is absent or mapped to
                                // null.
                                subRes = (attribs.get(op.getIdentifier()) == null);
                            } else {
                                // Unknown operator types count as matching, after being logged.
                                subRes = true;
                                log.error("Unhandled AVLFOperator type " + op.getOperatorType());
                            }
                        }
                    }
                    // The master combination short-circuits: OR returns at the first matching
                    // expression, AND at the first failing one.
                    if (masterType == ManagedResourceWhere.AVLF_OR) {
                        res |= subRes;
                        if (subRes) {
                            return res;
                        }
                    } else { // expressionType == ManagedResourceWhere.AVLF_AND
                        res &= subRes;
                        if (!subRes) {
                            return res;
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Failed parsing avlf", e);
                // Attributes that are missing or not yet fetched do not match.
                res = false;
            }
        }
        return res;
    }

    // //////////////// multiple...

    /**
     * Gets the attributes of several instances of a class, keyed by OID.
     */
    public Map<String, Object> multipleGetAttributes(String clazzId, String[] oids, String oidPattern, String oidNumbers) {
        // Results are keyed by the oid strings as given, so a repeated oid yields one entry; each
        // goes through getAttributes with its cache and pass-through handling.
        Map<String, Object> res = new HashMap<String, Object>();
        for (String oid : oids) {
            Map<String, Object> part = getAttributes(clazzId, oid, oidPattern, oidNumbers);
            if (part != null) {
                res.put(oid, part);
            } else {
                res.put(oid, new HashMap<String, Object>());
            }
        }
        return res;
    }

    /**
     * Iterates over the instances of a class, fetched directly from the
     * source through a get-many batch.
     */
    public AxxIterator getIterator(String clazzId, String contFromOid, String filter, String pattern, String numbers)
                throws AttributesOperationException, EquipmentCommunicationException {
        // Reads straight from the source without touching the cache; fetchFromSource uses it to
        // list instances while filling.
        boolean hasMore = false;
        XmlBatch batch = new XmlBatch();
        // The get-many op is kept so its has-more flag can be read after execution.
        XmlBatchGetMany getMany = batch.getMany(clazzId, contFromOid, filter, pattern, numbers);
        XmlBatch result = null;
        try {
            result = source.executeBatch(batch);
        } catch (EquipmentCommunicationException ece) {
            throw ece;
        }
        // A batch-level error is rethrown as AttributesOperationException with the original as its
        // cause.
        if (result.hasError()) {
            Throwable error = result.getError();
            AttributesOperationException aoe = new AttributesOperationException(error.toString());
            aoe.initCause(error);
            throw aoe;
        }
        // An error on the single op is always thrown; only the logging is skipped for an
        // AxxRpcException with message id 10001. The exception message is the error's toString,
        // which fetchFromSource searches for the text scalar class.
        if (result.hasError(0)) {
            Object error = result.getResult(0);
            if (error instanceof AxxRpcException) {
                int errorCode = ((AxxRpcException) error).getMsgId();
                if (errorCode != 10001) {
                    log.error("getIterator:" + error);
                }
            } else {
                log.error("getIterator:" + error);
            }

            throw new AttributesOperationException(error.toString());
        }
        List list = (List) result.getResult(0);
        // A null result list yields an empty iterator instead of an exception.
        if (list == null) {
            log.warn("getIterator: result list is null");
            return EmptyIterator.getInstance();
        }
        // Only the flag value 1 means more results; a null flag is treated as no more.
        if (getMany.getHasMoreFlag() != null) {
            hasMore = getMany.getHasMoreFlag().equals("1");
        } else {
            log.warn("getIterator: has more flag is null");
        }
        // GetMIterator receives the first page together with the source and the query parameters.
        return new GetMIterator(clazzId, filter, pattern, numbers, source, new GetInstancesIterator(list, hasMore));
    }

}
