/*
 * Turns one raw attribute map returned over XML-RPC into a MoAttributeList for a fixed bean class
 * and resource, and serves as a commons-collections Transformer. The object id is read from the
 * map's "Id" entry, falling back to "0", and becomes the list's MOID. Every other key is renamed
 * through keyToAttrName and converted by XmlRpcResource.convertToJava using the type from
 * keyToAttrType.
 */
package no.dravivio.il.xmlrpc;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;

import org.apache.commons.collections.Transformer;

/**
 * XmlRpcAdapter specific transformer class;
 * <br />
 * Transforms a <code>Map&lt;String, Object&gt;</code> to
 * a <code>MoAttributeList</code>.
 */
@SuppressWarnings("unchecked")
public class AdapterValueTransformer implements Transformer {
  private String beanClassName;
  private RID rid;
  /**
   * Both maps are keyed by the raw map key. If either one is null, transform returns a list that
   * holds only the Id.
   */
  private Map<String,String> keyToAttrName;
  private Map<String,String> keyToAttrType;
  private XmlRpcResource res;

  public AdapterValueTransformer(String beanClassName, Map<String,String> keyToAttrName, Map<String,String> keyToAttrType, XmlRpcResource resource) {
    this.beanClassName = beanClassName;
    this.keyToAttrName = keyToAttrName;
    this.keyToAttrType = keyToAttrType;
    this.rid = resource.getRID();
    this.res = resource;
  }
  
  public Object transform(Object input) {
    
    
    Map<String,Object> adapter_values = (Map<String,Object>)input;

    // The cast expects an XmlRpcOID. If neither "Id" nor "0" is present, adapterId stays null and
    // the getObjectId call below throws NullPointerException.
    XmlRpcOID adapterId = (XmlRpcOID) adapter_values.get("Id");
    if(adapterId==null) {
    	adapterId = (XmlRpcOID) adapter_values.get("0"); // fall back to key "0"
    }
    MOID moid = new MOID(beanClassName, adapterId.getObjectId(), rid);
    
    MoAttributeList attList = new MoAttributeList(moid);
    /* attList always has moid attribute */
    attList.add("Id", moid);
    
    if(keyToAttrName!=null && keyToAttrType!=null) {

      Set<Map.Entry<String,Object>> entries = adapter_values.entrySet();
      Iterator<Map.Entry<String,Object>> entryIter = entries.iterator();
   
      while(entryIter.hasNext()) {
        Map.Entry<String, Object> next_entry = entryIter.next();
   
        String key = next_entry.getKey();
        String attName = keyToAttrName.get(key);
        // Keys with no mapped name are dropped. A key that maps to "Id" is skipped, so the MOID
        // added above remains the only Id value added.
        if(attName!=null && !attName.equals("Id")) {
          Object attValue = next_entry.getValue();
          // attType is null when keyToAttrType has no entry for the key, and it is passed to
          // convertToJava that way.
          String attType = keyToAttrType.get(key);
          attValue = res.convertToJava(moid.getClassname(), attName, attType,attValue);
          attList.add(attName, attValue);
        }
      }
   
    }
    
    return attList;
  }
}
