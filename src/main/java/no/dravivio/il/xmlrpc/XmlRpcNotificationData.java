/*
 * Holds the notification mapping tables for XML-RPC equipment in the inherited configuration
 * store. Each add method files a value under a MultiKey made of a category tag and the caller's
 * key, so equal keys in different categories do not clash. The matching get method rebuilds that
 * MultiKey and casts the stored value. Mapping rule names are turned into integer codes through a
 * static table. Layer-rate names are turned into LayerRate constants.
 */
package no.dravivio.il.xmlrpc;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.mgt.notification.LayerRate;

import org.apache.commons.collections.keyvalue.MultiKey;

public class XmlRpcNotificationData extends ConfigContainerImpl {
   
   public static final String KEY_EQ_ROOT_CLASS = "KEY_EQ_ROOT_CLASS";
   public static final String KEY_EQ_ENTERPRISE = "KEY_EQ_ENTERPRISE";
   
   public static final String KEY_SNMP_NETIME = "KEY_SNMP_NETIME";
   public static final String KEY_SNMP_NOTIFID = "KEY_SNMP_NOTIFID";
   public static final String KEY_SNMP_SEQNR = "KEY_SNMP_SEQNR";
   public static final String KEY_SNMP_ADDTXT = "KEY_SNMP_ADDTXT";
   public static final String KEY_SNMP_SOURCE = "KEY_SNMP_SOURCE";
   public static final String KEY_SNMP_REF = "KEY_SNMP_REF";
   public static final String KEY_SNMP_SEVERITY = "KEY_SNMP_SEVERITY";
   public static final String KEY_SNMP_PBC = "KEY_SNMP_PBC";
   public static final String KEY_SNMP_PBCQ = "KEY_SNMP_PBCQ";
   public static final String KEY_SNMP_EVTYPE = "KEY_SNMP_EVTYPE";
   public static final String KEY_SNMP_EVCAUSE = "KEY_SNMP_EVCAUSE";
   public static final String KEY_SNMP_SWTYPE = "KEY_SNMP_SWTYPE";
   public static final String KEY_SNMP_SWREASON = "KEY_SNMP_SWREASON";
   public static final String KEY_SNMP_SWFROM = "KEY_SNMP_SWFROM";
   public static final String KEY_SNMP_SWTO = "KEY_SNMP_SWTO";
   public static final String KEY_SNMP_LAYER = "KEY_SNMP_LAYER";
   
   /**
    * Int forms of the codes that MAPPINGRULE_VALUES maps rule names to.
    */
   public static final int NA_TYPE  = 0;
   public static final int I_TYPE   = 1;
   public static final int S_TYPE   = 2;
   public static final int SP_TYPE  = 3;
   public static final int SPD_TYPE = 4;

   /**
    * The static fields it reads are already set before any constructor runs. Each instance re-puts
    * the same five entries into the shared map.
    */
   public XmlRpcNotificationData() {
      MAPPINGRULE_VALUES.put("NA_TYPE", _NA_TYPE);
      MAPPINGRULE_VALUES.put("I_TYPE", _I_TYPE);
      MAPPINGRULE_VALUES.put("S_TYPE", _S_TYPE);
      MAPPINGRULE_VALUES.put("SP_TYPE", _SP_TYPE);
      MAPPINGRULE_VALUES.put("SPD_TYPE", _SPD_TYPE);
   }

   private static final Integer _NA_TYPE  = new Integer(0);
   private static final Integer _I_TYPE   = new Integer(1);
   private static final Integer _S_TYPE   = new Integer(2);
   private static final Integer _SP_TYPE  = new Integer(3);
   private static final Integer _SPD_TYPE = new Integer(4);
   /**
    * Shared by all instances and filled only by the constructor, so lookups give null until one
    * instance has been built.
    */
   private static final Map<String, Integer> MAPPINGRULE_VALUES = new HashMap<String, Integer>();
   
   private static final String MKEY_CONSTANT               = "CONSTANT";
   private static final String MKEY_NOTIFICATION_DATA      = "NOTIFICATION_DATA";
   private static final String MKEY_XML_RPC_MAPPING        = "XML_RPC_MAPPING";
   private static final String MKEY_AGGREGATION_CLASS      = "AGGREGATION_CLASS";
   private static final String MKEY_LAYERRATE_CLASS        = "LAYERRATE_CLASS";
   
   /**
    * Any key object is accepted here. getConstant finds it only with an equal String key, and
    * casts the value to String.
    */
   public void addConstant(Object key, Object value) {
      MultiKey m_key = new MultiKey(MKEY_CONSTANT, key);
      super.add(m_key, value);
   }

   public String getConstant(String key) {
      MultiKey m_key = new MultiKey(MKEY_CONSTANT, key);
      return (String) super.get(m_key);
   }
   
   /**
    * The array layout is fixed: 0 text, 1 alarm id, 2 TMN id, 3 alarm type, 4 clearable flag.
    */
   public void addNotificationData (String almId, String txt, String tmnId,
                                    String almType, String isClearable) {
      String[] value = new String[5];
      value[0] = txt;
      value[1] = almId;
      value[2] = tmnId;
      value[3] = almType;
      value[4] = isClearable;
      // almId must parse as an integer, or NumberFormatException is thrown. For example, "17" is
      // stored under Integer 17, so getNotificationData must be called with 17, not "17".
      MultiKey m_key = new MultiKey(MKEY_NOTIFICATION_DATA, new Integer(almId));
      super.add(m_key, value);
   }
   
   public String[] getNotificationData (Integer key) {
      MultiKey m_key = new MultiKey(MKEY_NOTIFICATION_DATA, key);
      return (String[]) super.get(m_key);
   }

   public void addXmlRpcMappingInfo(String snmpKey, String beanClass, String beanOid, String mappingRule) {
      // A rule name not in the table gives a null rule code, which is stored without complaint.
      Integer mappingRuleValue = MAPPINGRULE_VALUES.get(mappingRule);
      NotificationSourceMappingInfo info = new NotificationSourceMappingInfo(beanClass, beanOid, mappingRuleValue);
      MultiKey m_key = new MultiKey(MKEY_XML_RPC_MAPPING, snmpKey);
      super.add(m_key, info);
   }
   
   public NotificationSourceMappingInfo getXmlRpcMappingInfo(String key) {
      MultiKey m_key = new MultiKey(MKEY_XML_RPC_MAPPING, key);
      return (NotificationSourceMappingInfo) super.get(m_key);
   }
   
   public void addAggregationInfo(String key, String beanClass, String beanOid, String mappingRule) {
      // Same rule-name lookup as in addXmlRpcMappingInfo, with the same null result for unknown
      // names.
      Integer mappingRuleValue = MAPPINGRULE_VALUES.get(mappingRule);
      AggregationInfo info = new AggregationInfo(beanClass, beanOid, mappingRuleValue);
      MultiKey m_key = new MultiKey(MKEY_AGGREGATION_CLASS, key);
      super.add(m_key, info);
   }

   public AggregationInfo getAggregationInfo(String key) {
      MultiKey m_key = new MultiKey(MKEY_AGGREGATION_CLASS, key);
      return (AggregationInfo) super.get(m_key);
   }

   public void addLayerrateInfo(String key, String value) {
      LayerRate lrValue = null;
      // Unrecognised names fall back to LR_Not_Applicable. For example, "LR_E1_2M" stores
      // LayerRate.LR_E1_2M, while "LR_X" stores LR_Not_Applicable. A null value throws
      // NullPointerException.
      if (value.equals("LR_Not_Applicable"))
         lrValue = LayerRate.LR_Not_Applicable;
      else if (value.equals("LR_E1_2M"))
         lrValue = LayerRate.LR_E1_2M;
      else if (value.equals("LR_E3_34M"))
         lrValue = LayerRate.LR_E3_34M;
      else if (value.equals("LR_AU4_VC4"))
         lrValue = LayerRate.LR_AU4_VC4;
      else if (value.equals("LR_TU3_VC3"))
         lrValue = LayerRate.LR_TU3_VC3;
      else if (value.equals("LR_TU12_VC12"))
         lrValue = LayerRate.LR_TU12_VC12;
      else if (value.equals("LR_VC4_4c"))
         lrValue = LayerRate.LR_VC4_4c;
      else if (value.equals("LR_VC4_16c"))
         lrValue = LayerRate.LR_VC4_16c;
      else
         lrValue = LayerRate.LR_Not_Applicable;
      MultiKey m_key = new MultiKey(MKEY_LAYERRATE_CLASS, key);
      super.add(m_key, lrValue);
   }

   public LayerRate getLayerrateInfo(String key) {
      MultiKey m_key = new MultiKey(MKEY_LAYERRATE_CLASS, key);
      return (LayerRate) super.get(m_key);
   }

   /**
    * Value holder for one notification source mapping: bean class, base oid and rule code, fixed
    * at construction. As a non-static inner class it keeps a reference to its enclosing container.
    */
   class NotificationSourceMappingInfo {
 
      private String beanClass = null;
      private String baseOid = null;
      private Integer mappingRule = null;
   
      public NotificationSourceMappingInfo(String beanClass, String baseOid, Integer mappingRule) {
         this.beanClass = beanClass;
         this.baseOid = baseOid;
         this.mappingRule = mappingRule;
      }
      /**
       * @return Returns the beanClass.
       */
      public String getBeanClass() {
         return beanClass;
      }
      /**
       * @return Returns the baseOid.
       */
      public String getBaseOid() {
         return baseOid;
      }
      /**
       * @return Returns the mappingRule.
       */
      public Integer getMappingRule() {
         return mappingRule;
      }   

   }
   
   /**
    * Same shape as NotificationSourceMappingInfo, stored under the aggregation category instead.
    */
   class AggregationInfo {

         private String beanClass = null;
         private String baseOid = null;
         private Integer mappingRule = null;
         
         public AggregationInfo(String beanClass, String baseOid, Integer mappingRule) {
            this.beanClass = beanClass;
            this.baseOid = baseOid;
            this.mappingRule = mappingRule;
         }
         /**
          * @return Returns the beanClass.
          */
         public String getBeanClass() {
            return beanClass;
         }
         /**
          * @return Returns the baseOid.
          */
         public String getBaseOid() {
            return baseOid;
         }
         /**
          * @return Returns the mappingRule.
          */
         public Integer getMappingRule() {
            return mappingRule;
         }   

      }

}
