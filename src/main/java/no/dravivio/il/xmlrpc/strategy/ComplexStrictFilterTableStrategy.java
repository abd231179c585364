package no.dravivio.il.xmlrpc.strategy;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;

import org.apache.commons.collections.Predicate;

/**
 * Complex table strategy that only keeps rows whose index starts with
 * the parent index during row-iteration.
 */
public class ComplexStrictFilterTableStrategy extends ComplexTableStrategy {

    /**
     * Constructs a instance.
     */
    public ComplexStrictFilterTableStrategy() {
        super();
    }


    /**
     * Creates a RowProvider.
     *
     * @param rowClassname  the row class name.
     * @param oidPrefix  prefix of table index.
     * @param classId  AID class ID.
     * @param parentIndex  table index of parent.
     * @param filter  row filter.
     * @return the new RowProvider.
     */
    @Override
    protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix, String classId, String parentIndex, String filter) {

        return new ComplexStrictFilterTableRowProvider(rowClassname, oidPrefix, classId, parentIndex, filter);
    }


    /**
     * RowProvider used for 'complex tables'. Delegates calls using Predicates.
     */
    public class ComplexStrictFilterTableRowProvider extends ComplexTableStrategy.ComplexTableRowProvider {

        /**
         * Constructs a ComplexStrictFilterTableRowProvider instance.
         *
         * @param rowClassname  row class name.
         * @param oidPrefix  prefix of table index.
         * @param classId  AID class ID.
         * @param parentIndex  table index of parent.
         * @param filter  row filter.
         */
        public ComplexStrictFilterTableRowProvider(String rowClassname, String oidPrefix, String classId, String parentIndex, String filter) {
            super(rowClassname, oidPrefix, classId, parentIndex, filter);
        }


        /**
         * Creates a filtering iterator.
         *
         * @param mr  ManagedResource instance.
         * @param attIds  Attribute names.
         * @return the created iterator.
         */
        @Override
        public AxxIterator getRowIterator(ManagedResource mr, String[] attIds) {
            AxxIterator origIter = super.getRowIterator(mr, attIds);
            // The wrapper keeps only rows the StrictFilter accepts, on top of what the parent
            // iterator already filters.
            return new AxxIteratorWrapper(origIter, new StrictFilter(parentIndex));
        }
    }


    /**
     * Predicate filter that checks the MOID.
     */
    public class StrictFilter implements Predicate {

        /** The index prefix to filter on. */
        public String strictFilter = null;

        /**
         * Constructs a StrictFilter instance.
         *
         * @param fltr  index prefix to filter on.
         */
        public StrictFilter(String fltr) {
            strictFilter = fltr;
        }

        /**
         * The filter method.
         *
         * @param element  the row attribute list to check.
         * @return true if the row index starts with the filter.
         */
        public boolean evaluate(Object element) {
            // Matching is by whole index parts, so a parent index "1" accepts rows indexed "1.2"
            // but not "10.2"; a null index part or filter throws.
            String idxPart = MOIDUtil.getIndexPart(((MoAttributeList) element).getMOID());
            if(idxPart.concat(".").startsWith(strictFilter.concat("."))) {
                return true;
            } else {
                return false;
            }
        }
    }
}
