package no.dravivio.il.xmlrpc.strategy;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.ManagedResourceWhereHolder;

/**
 * ComplexTable implementation taking the current Where-statement from the ManagedResourceWhereHolder.
 * When the property "FilteredComplexTable.returnAllOnNullFilter" IS NOT set to "enabled",
 * no result will be returned if the ManagedResourceWhereHolder is empty.
 */
public class FilteredComplexTableStrategy extends ComplexTableStrategy {

    @Override
    protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix, String classId, String parentIndex, String filter) {
        return new FilteredRowProvider(rowClassname, oidPrefix, classId, parentIndex, filter);
    }


    public class FilteredRowProvider extends ComplexTableRowProvider {
        public FilteredRowProvider(String rowClassname, String oidPrefix, String classId, String parentIndex, String filter) { 
            super(rowClassname, oidPrefix, classId, parentIndex, filter);            
        }

        @Override
        public AxxIterator getRowIterator(ManagedResource mr, String[] fields) {
            AxxIterator res = null;                
            ManagedResourceWhere where = ManagedResourceWhereHolder.getWhere();
            // With no where set, the result is empty unless the profile property is "enabled"; the
            // default "disabled" gives empty.
            if ( where == null && !"enabled".equals(ApplicationRunner.getCurrentProfile().getProperty("FilteredComplexTable.returnAllOnNullFilter", "disabled")) ) {
                // where not specified to return entries for, just return empty list.
                res = EmptyIterator.getInstance();
            } else {
                // Unlike the base class, this calls the resource directly and needs no
                // XmlRpcResource cast.
                res = mr.getIterator(rowClassname, null, where,  fields);
            }
            return res;
        }



    }

}
