package no.dravivio.il.xmlrpc;

import java.util.List;

import no.dravivio.il.xmlrpc.strategy.ValueEntry;
import no.dravivio.mgt.MoAttributeList;

import org.apache.commons.collections.Transformer;

/**
 * XmlRpcAdapter specific transformer class;
 * <br />
 * Appends the configured values to a <code>MoAttributeList</code>.
 */
@SuppressWarnings("unchecked")
public class AppendValuesTransformer implements Transformer {
  private List<ValueEntry> appendValues = null;
  /**
   * @param appendValues The values to append.
   */
  public AppendValuesTransformer(List<ValueEntry> appendValues) {
    this.appendValues = appendValues;
  }
  
  public Object transform(Object input) {
    
    /* adding values from adapter configuration*/
    if (appendValues != null  &&  appendValues.size() > 0) {
      MoAttributeList attList = (MoAttributeList)input;
      for (ValueEntry entry : appendValues) {
        String attname = entry.getAttribute();
        // Each value is computed per MOID, so appended values can differ between instances.
        Object value = entry.get(attList.getMOID(), attname, false, null);
        attList.add(attname, value);
      }
    }
    return input;
  }
}
