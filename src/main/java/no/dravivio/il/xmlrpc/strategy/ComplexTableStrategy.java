/*
 * Maps an attribute of a managed bean to a table bean whose rows are read from an XML-RPC
 * resource. get derives the table object id from the parent bean's id and the attribute. The first
 * time, it creates the table bean on the management server with a row provider and an access mode;
 * later calls reuse the bean it finds. createEntry reads classId, className and an optional
 * filter, and a comma in classId gives a joined entry that chains one row provider per class. The
 * row providers turn the filter and the parent's index into an index filter used when listing
 * rows.
 */
package no.dravivio.il.xmlrpc.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.il.xmlrpc.XmlRpcResource;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;

public class ComplexTableStrategy extends AbstractXmlRpcMappingStrategy {
    protected static Logger cat = Logger.getLogger();

    /**
     * Filled by getServer and shared by every instance; get reads it through getServer into a
     * local of the same name.
     */
    static ManagementServer server;
    /**
     * Holds the entry of the latest get call on this instance; each call overwrites it.
     */
    protected XmlRpcMappingEntry mappingEntry;


    /**
     * Returns the oid of the table MBean built from the attribute and the given MBean.
     * The MBean oid must contain an entry index.
     */
    public String getAttributeId(MOID mbean, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
        final String oid = mbean.getObjectId().toString();
        // Only the presence of a colon is checked; its position is not used, and the returned id
        // comes from createOid alone.
        int index = oid.lastIndexOf(':');
        if (index == -1) {
            String msg = "ComplexTableStrategy: MBean OID does not contain entryIndex. MOID=" + mbean;
            msg += ",attribute=" + attribute;
            cat.error(msg);
            throw new IllegalArgumentException(msg);
        }
        final String attOid = createOid(attribute, mbean, entry);
        if (cat.isDebugEnabled()) {
            cat.debug("ComplexTableStrategy:getOID(" + mbean + "," + attribute + ", attOID=" + attOid);
        }

        return attOid;
    }


    /**
     * The table MOID is built here, the NE holds no attribute by the table oid.
     */
    public ValueOrId getValueOrId(MOID moid, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
        // Passes 0 as the first value together with the table MOID, which is null when get fails.
        return new ValueOrId(0, get(moid, attribute, entry, supressError, adapter));
    }

    public MOID get(MOID moid, String attribute, XmlRpcMappingEntry mentry, boolean supressError, XmlRpcAdapter adapter) {
        /*
        moid for tables is technical and made up to be able to work with AxxMBTable.
        Therefore the "moid" is flipped in attribute and oid.
         */
        mappingEntry = mentry;
        // The cast requires a ComplexTableEntry or a subclass such as JoinedComplexTableEntry; any
        // other entry type throws ClassCastException.
        final ComplexTableEntry entry = (ComplexTableEntry) mentry;
        MOID tableMoid = null;
        final ManagementServer server = getServer();

        if (server == null) {
            cat.error("Could not connect to Management Server");
        } else {
            final String classId = getClassId(moid, attribute, entry, supressError, adapter);
            if (classId == null) {
                cat.error("Attribute " + attribute + " has no mapping to class! moid = " + moid);
            } else {
                /*
                 Used for class of rows in table
                */
                String rowClassname = entry.getClassName();
                final String oidPrefix = entry.getContext();

                int tableAccess = 0; //Read-only as default if mbean info not found...

                // Access comes from the parent bean's attribute info when that exists, is 3 when
                // the attribute is unknown, and stays 0 when the bean info lookup throws.
                try {
                    MBeanInfo parentInfo = server.getMBeanInfo(moid);
                    final MBeanAttributeInfo attInfo = parentInfo.getAttribute(attribute);
                    if (attInfo != null)
                        tableAccess = attInfo.getTableAccess();
                    else {
                        // add/delete allowed
                        tableAccess = 3;
                        if (cat.isDebugEnabled())
                            cat.debug("Could not find attribute info for " + moid + ":" + attribute + ", table ops set to add/delete");
                    }
                } catch (Exception e) {
                    cat.warn("Could not find bean info for " + moid + ", table operation disabled", e);
                }

                /*
                 * The filter is used by supported Resources to filter what
                 * rows are available. For more information on filter syntax,
                 * see the resource implementation doc
                 */
                String parentIndex = null;
                String filter = entry.getFilter();
                // The parent index is only needed when a filter exists, because without a filter
                // the row providers build no where clause.
                if (filter != null) {
                    // filter is defined make sure we get index part of MOID as well
                    // index part can then be used in filter as "p" to use current value in negotiation.
                    parentIndex = MOIDUtil.getIndexPart(moid);
                }

                AxxMBTable.RowProvider rowProvider;
                // Joined entries carry parallel arrays of class names, prefixes and ids, and the
                // inner provider builds each part through getRowProvider, so a subclass overriding
                // getRowProvider changes joined tables too.
                if (entry instanceof JoinedComplexTableEntry) {
                    JoinedComplexTableEntry jcte = (JoinedComplexTableEntry) entry;
                    rowProvider = new JoinedComplexTableRowProvider(
                                jcte.getClassNames(),
                                jcte.getOidPrefixes(),
                                jcte.getClassIDs(),
                                parentIndex, filter);
                } else {
                    rowProvider = getRowProvider(rowClassname, oidPrefix, classId, parentIndex, filter);
                }

                // The object id comes from createOid, so the same parent and attribute always give
                // the same table id, and the query below finds a table built by an earlier call.
                tableMoid = new MOID("no.dravivio.mgt.AxxMBTable",
                        createOid(attribute, moid, entry),
                        moid.getResourceId());

                try {
                    MOIDList ml = server.queryMBeans(tableMoid);
                    // The signature must match the AxxMBTable constructor that takes a RowProvider
                    // and an int, in that order; when tables already match, the first is reused
                    // and the row provider built above is not used.
                    if (ml.size() == 0) {
                        //AxxMBTable.RowProvider provider, int tableAccess
                        final String[] signature = new String[]{AxxMBTable.RowProvider.class.getName(),
                                int.class.getName()};
                        final Object[] params = new Object[]{rowProvider, new Integer(tableAccess)};
                        server.create(tableMoid, params, signature);
                    } else {
                        tableMoid = ml.get(0);
                    }
                } catch (Exception ex) {
                    // Any failure in the query or the create is logged and gives a null result.
                    cat.error("ComplexTableStrategy get moid=" + moid + " attribute=" + attribute, ex);
                    return null;
                }
            }
        }

        return tableMoid;
    }

    protected String createOid(String attribute, MOID moid, XmlRpcMappingEntry entry) {
        final StringBuilder newOid = new StringBuilder();

        // Without a parent context the id is the entry context (if any), the attribute, a dot and
        // the parent object id: attribute "Ports" and id "eth:1" with no entry context give
        // "Ports.eth:1". With a context, that context is the prefix and as many leading characters
        // are cut from the id: context "c" and id "ceth:1" give "cPorts.eth:1".
        if (moid.getContext().length() == 0) {
            if (entry.getContext() != null)
                newOid.append(entry.getContext());
            newOid.append(attribute);
            newOid.append(".");
            newOid.append(moid.getObjectId().getId());
        } else {
            newOid.append(moid.getContext());
            newOid.append(attribute);
            newOid.append(".");
            newOid.append(moid.getObjectId().getId().substring(moid.getContext().length()));
        }

        return newOid.toString();
    }

    /**
     * Factory used for plain and joined tables alike; subclasses override it to return another
     * provider type.
     */
    protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix,
                                         String classId, String parentIndex, String filter) {
        return new ComplexTableRowProvider(rowClassname, oidPrefix, classId, parentIndex, filter);
    }


    /**
     * Returns the the real classId for this attribute, if one exists
     */
    public String getClassId(MOID mbean, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
        // Taken straight from the entry; mbean and attribute are used only in the debug log.
        String classId = ((ComplexTableEntry) entry).getClassId();
        if (cat.isDebugEnabled()) {
            cat.debug(new StringBuilder().append("ComplexTableStrategy::getClassId(")
                    .append(mbean).append(" ").append(attribute).append(" ").append("classID=").append(classId).toString());
        }
        return classId;
    }

    /**
     * Writes are ignored and report no error.
     */
    public void set(MOID moid, String attribute, XmlRpcMappingEntry entry, XmlRpcAdapter adapter, Object value) {
        //not supported...
    }

    public XmlRpcMappingEntry createEntry(String mbean, String attribute, Map<String, Map<String, String>> fields) {
        // classId and className are required and a missing one makes the whole entry null; filter
        // is optional.
        final String classID = readValue(fields, "classId", "value", mbean, attribute, true, cat);
        if (classID == null)
            return null;
        final String className = readValue(fields, "className", "value", mbean, attribute, true, cat);
        if (className == null)
            return null;
        final String filter = readValue(fields, "filter", "value", mbean, attribute, false, cat);
        if (cat.isDebugEnabled())
            cat.debug("ComplexTableStrategy: create entry " + mbean + " " + attribute + " " + classID + " " + className + " " + filter);

        // A comma in classId marks a joined table, and both values are then split with ", ", so
        // "A, B" and "X, Y" give two classes paired by position.
        if (classID.indexOf(',') != -1) {
            final String classIds[] = StringUtil.split(classID, ", ");
            final String classNames[] = StringUtil.split(className, ", ");
            return new JoinedComplexTableEntry(mbean, attribute, classIds, classNames, filter, this);
        } else
            return new ComplexTableEntry(mbean, attribute, classID, className, filter, this);
    }

    protected ManagementServer getServer() {
        // The lookup result is cached in the static field; a null result is not kept, so the next
        // call tries again.
        if (server == null) {
            server = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", false);
        }
        return server;
    }


    public static class ComplexTableRowProvider implements AxxMBTable.RowProvider {

        protected String rowClassname;
        protected String classId;
        protected String parentIndex;
        protected String filter;
        protected transient XmlRpcAdapter adapter = null;

        public ComplexTableRowProvider(String rowClassname, String oidPrefix, String classId, String parentIndex, String filter) {
            this.rowClassname = rowClassname;
            this.classId = classId;
            this.parentIndex = parentIndex;
            this.filter = filter;
        }

        public MOID[] getRows(ManagedResource mr) {
            MOIDList rcHolder = new MOIDList();

            // Only the Id field is requested since just each row's MOID is kept; rows are pulled
            // in batches of the iterator's preferred size until none remain.
            AxxIterator rowIter = getRowIterator(mr, new String[] { "Id" });
            while (rowIter.hasNext()) {
                Object[] next_n = rowIter.next_n(rowIter.getPreferredBatchSize());
                for (int i=0; i<next_n.length; i++) {
                    MoAttributeList next = (MoAttributeList)next_n[i];
                    rcHolder.add(next.getMOID());
                }
            }

            return rcHolder.toMOIDArray();
        }

        public AxxIterator getRowIterator(ManagedResource mr, String[] fields) {
            ManagedResourceWhere where = resolveWhereStatement();

            // The resource must be an XmlRpcResource; another ManagedResource type throws
            // ClassCastException.
            XmlRpcResource xmlRes  = (XmlRpcResource)mr;
            return xmlRes.getIterator(rowClassname, null, where, fields);
        }

        public String getRowClassname() {
            return rowClassname;
        }

        /**
         * This provider offers no row-count constraint and no attribute iterator.
         */
        public AxxIntConstraint getRowsConstraint() {
            return null;
        }

        public AxxIterator getAttributes(ManagedResource mr, String[] fields) {
            return null;
        }

        /**
         * Returns null when there is no filter, so every row of the class is listed. Otherwise
         * each dot-separated filter token is rewritten: "p" takes the parent index token at the
         * same position, "#n" takes the n-th parent token counting from 1, and "*" and plain
         * tokens are copied. Filter "999.*.p.#3" with parent index "5.6.7" gives "999.*.7.7".
         */
        protected ManagedResourceWhere resolveWhereStatement() {
            ManagedResourceWhere where = null;

            if (filter != null) {

                StringBuilder moidFilter = new StringBuilder(); //e.g. 999.*.p.#3.
                StringTokenizer pTokens = null;
                if (parentIndex != null)
                    pTokens = new StringTokenizer(parentIndex, ".");

                StringTokenizer fTokens = new StringTokenizer(filter, ".");
                while (fTokens.hasMoreTokens()) {
                    // loop all filter values
                    String nextP = null;
                    // A parent token is consumed for every filter token, not only for "p", so "p"
                    // always picks the parent token at its own position.
                    if (pTokens != null && pTokens.hasMoreTokens())
                        nextP = pTokens.nextToken();
                    String nextF = fTokens.nextToken();
                    if ("p".equals(nextF)) {
                        // p means insert value from parent - next from p-tokens
                        if (nextP != null)
                            moidFilter.append(nextP);
                        else {
                            // A wildcard stands in when the parent index is missing or shorter
                            // than the filter.
                            cat.error("Unable to inherit index from parent object. Using '*'.");
                            moidFilter.append("*");
                        }
                    } else if ("*".equals(nextF)) {
                        // wildcard, just insert
                        moidFilter.append("*");
                    } else if (nextF != null && nextF.startsWith("#")) {
                        // positional parameter from parent oid index, lookup value and use it as part of filter
                        try {
                            String pIdxValue = null;
                            int posCnt = 1;
                            // A "#" token whose number does not parse, or that runs with no parent
                            // index, is logged by the catch below and adds nothing between its
                            // dots.
                            final int pIdxPos = Integer.parseInt(nextF.substring(1));
                            StringTokenizer pIdxPosTokens = new StringTokenizer(parentIndex, ".");
                            while (pIdxPosTokens.hasMoreTokens() && pIdxValue == null) {
                                String nextIdx = pIdxPosTokens.nextToken();
                                if (posCnt == pIdxPos)
                                    pIdxValue = nextIdx;
                                posCnt++;
                            }
                            // A position past the end of the parent index, or zero or negative,
                            // matches no token and becomes a wildcard.
                            if (pIdxValue == null) {
                                cat.error("Unable to assign value for filter token '" + nextF + "'");
                                moidFilter.append("*");
                            } else
                                moidFilter.append(pIdxValue);
                        } catch (Exception ex) {
                            cat.error("Unable to decode filter token '" + nextF + "'", ex);
                        }
                    } else {
                        // normal token, just insert
                        moidFilter.append(nextF);
                    }

                    // Dots go only between tokens, so the result never ends with a dot.
                    if (fTokens.hasMoreTokens())
                        moidFilter.append(".");
                }

                where = new ManagedResourceWhere();
                where.setIndexFilter(moidFilter.toString());
            }

            return where;
        }
    }


    /**
     * A composite row provider satisfying the possibility of several classes "contributing"
     * to the same table row in the NE, which may be reflected in the Resource mapping.
     */
    public class JoinedComplexTableRowProvider implements AxxMBTable.RowProvider {
        /**
         * One provider per joined class, in the order of the entry's arrays.
         */
        final AxxMBTable.RowProvider[] providers;
        final String[] percievedRowClassName;

        /**
         * Every array is read up to the length of classNames, so oidPrefixes and classIDs must be
         * at least that long. Each name is split with "()"; the first piece is the class queried,
         * and the second, when present, is the name reported.
         */
        public JoinedComplexTableRowProvider(String[] classNames, String[] oidPrefixes, String[] classIDs, String parentIndex, String filter) {
            providers = new AxxMBTable.RowProvider[classNames.length];
            percievedRowClassName = new String[providers.length];
            for (int i = 0; i < providers.length; i++) {
                final String[] classname = StringUtil.split(classNames[i], "()");
                providers[i] = getRowProvider(classname[0], oidPrefixes[i], classIDs[i], parentIndex, filter);
                percievedRowClassName[i] = classname.length>1 ? classname[1] : classname[0];
            }
        }

        public AxxIterator getAttributes(ManagedResource mr, String[] fields) {
            // Iterators are chained in provider order, each added as its provider returns it.
            ChainedAxxIterator chain = new ChainedAxxIterator();
            for (int i = 0; i < providers.length; i++) {
                AxxMBTable.RowProvider provider = providers[i];
                chain.add(provider.getAttributes(mr, fields));
            }
            return chain;
        }

        public String getRowClassname() {
            // A table built from several classes reports the name of its first class only.
            if ( providers.length == 0)
                return null;
            return percievedRowClassName[0];
        }

        public AxxIterator getRowIterator(ManagedResource mr, String[] fields) {
            ChainedAxxIterator chain = new ChainedAxxIterator();
            for (int i = 0; i < providers.length; i++) {
                AxxMBTable.RowProvider provider = providers[i];
                chain.add(provider.getRowIterator(mr, fields));
            }
            return chain;
        }

        public MOID[] getRows(ManagedResource mgr) {
            final List<MOID> rowMoids = new ArrayList<MOID>();
            for (int i = 0; i < providers.length; i++) {
                AxxMBTable.RowProvider provider = providers[i];
                // Rows are concatenated in provider order and duplicates are kept.
                final MOID[] rows = provider.getRows(mgr);
                rowMoids.addAll(Arrays.asList(rows));
            }
            return rowMoids.toArray(new MOID[rowMoids.size()]);
        }

        public AxxIntConstraint getRowsConstraint() {
            return null;
        }
    }
}
