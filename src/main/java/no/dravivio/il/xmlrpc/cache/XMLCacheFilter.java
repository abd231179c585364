package no.dravivio.il.xmlrpc.cache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import no.dravivio.common.cache.AxxCacheFilter;

/**
 * Names the set of cached entries of an XMLCache under one oid (a name space of a class) that
 * hold the given attributes. Without attributes the filter asks for whole entries, whose set is
 * complete as soon as it is cached; with attributes it is complete once the set of a filter
 * containing it (same class and oid, more or all attributes) has been taken for it.
 */
public class XMLCacheFilter extends AxxCacheFilter {

    private final String classId;
    private final String oid;
    /** The attribute names, or null for all attributes. */
    private final Set<String> attributes;

    public XMLCacheFilter(String classId, String oid, String[] attributes) {
        // Complete from the start only when it asks for whole entries.
        super(attributes == null);
        this.classId = classId;
        this.oid = oid;
        // Duplicate names collapse and the order is lost.
        this.attributes = attributes == null ? null : new HashSet<String>(Arrays.asList(attributes));
    }

    public String getClassId() {
        return classId;
    }

    public int compareTo(AxxCacheFilter other) {
        if (!(other instanceof XMLCacheFilter)) {
            return UNRELATED;
        }
        XMLCacheFilter o = (XMLCacheFilter) other;
        // A different class or oid is never related, whatever the attributes.
        if (!Objects.equals(classId, o.classId) || !Objects.equals(oid, o.oid)) {
            return UNRELATED;
        }
        // Two null sets, meaning all attributes, are also EQUAL.
        if (Objects.equals(attributes, o.attributes)) {
            return EQUAL;
        }
        // null means all attributes, so it contains every filter. {a,b,c} contains {a,b}.
        if (attributes == null || (o.attributes != null && attributes.containsAll(o.attributes))) {
            return CONTAINS;
        }
        // The mirror case: {a,b} is contained in {a,b,c} or in null.
        if (o.attributes == null || o.attributes.containsAll(attributes)) {
            return CONTAINED;
        }
        // Overlapping sets such as {a,b} and {b,c} are unrelated.
        return UNRELATED;
    }

    /** Equal when compareTo gives EQUAL; completeness does not count. */
    public boolean equals(Object other) {
        return other instanceof XMLCacheFilter && compareTo((XMLCacheFilter) other) == EQUAL;
    }

    public int hashCode() {
        // Uses the same fields that decide EQUAL. A set's hash does not depend on order.
        return Objects.hash(classId, oid, attributes);
    }

    public String toString() {
        return oid + (attributes == null ? "" : attributes.toString());
    }
}
