package no.dravivio.il.xmlrpc;

import java.util.HashMap;

import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.notification.AlarmLocation;
import no.dravivio.mgt.notification.LayerRate;
import no.dravivio.mgt.notification.Severity;

/**
 * Abstract <em>(XML RPC based)</em> SUMS notification mapper class. Subclasses
 * provides specific mapping rules depending on XML RPC NE software version.
 */
public abstract class AbstractNotificationMapper {
	
    /**
     * Mapper logger.
     */
    public static final Logger log = Logger.getLogger();	

    /**
     * Static tables filled from an instance initializer: every mapper construction repeats the
     * puts, which only overwrite the same keys with the same values.
     */
    protected static final HashMap<Integer, String> EVENT_TYPES = new HashMap<Integer, String>();
    protected static final HashMap<Integer, String> SWITCH_TYPES = new HashMap<Integer, String>();
    protected static final HashMap<Integer, String> SWITCH_REASONS = new HashMap<Integer, String>();

    // register event types etc.
    {
    	EVENT_TYPES.put(1, "information");
		EVENT_TYPES.put(2, "warning");   	

		SWITCH_TYPES.put(1, "sdh msp");
		SWITCH_TYPES.put(2, "sdh sncp");
		SWITCH_TYPES.put(3, "equipment protection");
		SWITCH_TYPES.put(4, "synchronization");
		SWITCH_TYPES.put(5, "agg switchover");
        SWITCH_TYPES.put(6, "sdh msspring 2f");
        SWITCH_TYPES.put(7, "sdh msspring 4f");
        SWITCH_TYPES.put(8, "otn sncp");
        // No switch type is registered for 9.
        SWITCH_TYPES.put(10, "otn sncp txp mxp");

		SWITCH_REASONS.put(1, "na");
		SWITCH_REASONS.put(2, "restored");
		SWITCH_REASONS.put(3, "signal fail");
		SWITCH_REASONS.put(4, "signal mismatch");
		SWITCH_REASONS.put(5, "signal degrade");
		SWITCH_REASONS.put(6, "automatic switch");
		SWITCH_REASONS.put(7, "manual");
		SWITCH_REASONS.put(8, "remote request");
		SWITCH_REASONS.put(9, "protection disabled");
		SWITCH_REASONS.put(10, "module fail");
		SWITCH_REASONS.put(11, "forced switch");
    }
    
    /**
     * Current notification configuration.
     */
    protected XmlRpcNotificationData dataHolder = null;
    
    /**
     * True unless the environment flag trapmapping.excludeNativeValues is set; fixed at
     * construction.
     */
    private boolean mapNatives = true;
    
    /**
     * Notification mapper constructor.
     * 
     * @param contId Current notification mapper container id.
     */
    public AbstractNotificationMapper(String contId) {
    	// immediate mapping rules
    	initMappingRules();    	
    	// attempt to get config 	
		ConfigManager confmgr = ConfigManager.Default.lookup();
		ConfigTypeManager typemgr = confmgr.getTypeManager("notifcfg");
    	// The container for contId is requested with true, presumably creating it if absent;
    	// dataHolder is assumed non-null by all resolve methods.
    	dataHolder = (XmlRpcNotificationData) typemgr.getContainer(contId, true);
    }
    
    /**
     * Calculates and returns the alarm type for the specified alarm id
     * 
     * @param alarmId The alarm id.
     * @return The configured alarm type, or <em>unknown</em> if not configured.
     */
    protected String resolveAlarmType(Integer alarmId) {
    	// The configuration row is indexed by position: 0 probable cause, 2 3GPP TMN id, 3 alarm
    	// type, 4 clearable flag.
    	String almCfg[] = dataHolder.getNotificationData(alarmId); 
    	if (almCfg == null)
    	     log.error("No alarm id found for '" + alarmId + "'. Check configuration for " + dataHolder.toString());
    	
    	// A missing configuration is logged and mapped to "unknown" rather than failing the
    	// notification.
    	return   almCfg == null ? "unknown" : almCfg[3];
    }

    /**
     * Calculates and returns the alarm clearable flag value for the 
     * specified alarm id.
     * 
     * @param alarmId The alarm id.
     * @return The alarm clearable flag value as true or false value.
     */
    protected boolean isClearable(Integer alarmId) {
    	String almCfg[] = dataHolder.getNotificationData(alarmId); 
    	if (almCfg == null) 
    	    log.error("No alarm id found for '" + alarmId + "'. Check configuration for " + dataHolder.toString());
    	
    	// Only the exact string "true" counts as clearable; anything else, or a missing row,
    	// yields false.
    	return   (almCfg == null ? false : "true".equals(almCfg[4]));
    }
    
    /**
     * Calculates and returns the alarm resource for the alarm(ed) 
     * 
     * @param alarmedMOID The source MOID (resource).
     * @param ref	  The reference MOID if applicable.
     * @return	The MOID of the aggregated object, if applicable. Otherwise, 
     * 			the incoming source MOID will be returned as-is. <b>Note: </b> the
     * 			incoming source MOID will also be returned if the resolving process
     * 			failed. 
     */ 
    protected MOID resolveAggregation(MOID alarmedMOID, MOID ref) {
    	
    	// A non-null, non-empty reference MOID takes precedence over the alarmed MOID as the
    	// source of aggregation.
    	MOID src = (ref == null||ref.isNull()) ? alarmedMOID : ref;
		XmlRpcNotificationData.AggregationInfo aggConfig = dataHolder.getAggregationInfo(src.getClassname());
		if (aggConfig != null) {
		  try {			
			  String aggIdx = null;
			  Integer idxmap = aggConfig.getMappingRule();
			  if (idxmap != null) {
				  
				  // Rule S_TYPE takes one index part and SP_TYPE two parts starting at position 1; any
				  // other rule falls back to the full index below.
				  switch(idxmap.intValue()) {
					  case XmlRpcNotificationData.S_TYPE:
						  aggIdx = MOIDUtil.getIndexPart(src, 1, 1);
						  break;
					  case XmlRpcNotificationData.SP_TYPE:
						  aggIdx = MOIDUtil.getIndexPart(src, 1, 2);
						  break;
					  default:
						  break;					  
				  }
			  }
			  // aggregate idx must be resolved at this state            
			  if (aggIdx == null) 
               aggIdx = MOIDUtil.getIndexPart(src);
			  
			  // The aggregated MOID is the configured bean class with the base OID followed by the
			  // chosen index, keeping the source's resource id.
			  return new MOID(aggConfig.getBeanClass(), aggConfig.getBaseOid() + aggIdx, src.getResourceId());
		  }
		  catch(Exception ex) {
			  log.error("Unable to resolve aggregation for " + alarmedMOID, ex);
			  // On failure the chosen source (possibly the reference MOID) is returned, not
			  // necessarily alarmedMOID.
			  return src;
		  }
		}
		return src;    	    	
    }
    
    /**
     * Calculates and returns the avalailability status.
     * 
     * @param source The notifier source MOID.
     * @param ref    The optional reference MOID if available.
     * @return		 The availability status in terms of Alarm Location.
     */
    protected  AlarmLocation resolveLocation(MOID source, MOID ref) {
    	// no location mapping; always an empty location
    	return new AlarmLocation();
    }
    
    /**
     * Calculates the severity value for the alarmed event.
     *  
     * @param severity The (potential) severity value.
     * @return The analyzed severity from the specified potential
     * value.
     */
    protected Severity resolveSeverity(Integer severity) {
    	
    	// Unboxing throws NullPointerException for a null severity. Values 2 to 6 map to critical
    	// through cleared; everything else is indeterminate.
    	switch(severity.intValue()) {
    		case 2:
    			return Severity.SEVERITY_CRITICAL;
    		case 3:
    			return Severity.SEVERITY_MAJOR;
    		case 4:
    			return Severity.SEVERITY_MINOR;
    		case 5:
    			return Severity.SEVERITY_WARNING;
    		case 6:
    			return Severity.SEVERITY_CLEARED;	
    		default:
    			log.warn("Unknown Severity value '" + severity + "'");
    			return Severity.SEVERITY_INDETERMINATE;
    	}		
    }
    
    /**
     * Calculates and returns the alarm layer rate. 
     * 
     * @param source The notifier source MOID.
     * @return The layer rate for the clazz specified in the
     * notifier source MOID.
     */
    protected LayerRate resolveLayerRate(MOID source) {
    	// Classes without a configured layer rate get LR_Not_Applicable instead of null.
    	LayerRate layerRate = dataHolder.getLayerrateInfo(source.getClassname());
    	if (layerRate == null)
    	   return LayerRate.LR_Not_Applicable;
    	
    	return layerRate;
    }    
    
    /**
     * Resolves the probable cause for the specified 
     * alarm id.
     * 
     * @param almId The alarm id.
     * @return The probable cause.
     */
    protected  String resolveProbCause(Integer almId) {
    	    
    	String almCfg[] = dataHolder.getNotificationData(almId); 

    	if (almCfg == null) 
    	     log.error("No probable cause found for '" + almId + "'. Check configuration for " + dataHolder.toString());
    	// Unconfigured ids show as the id in parentheses, for example 42 becomes "(42)".
    	String probCause =  (almCfg == null ? "(" + almId + ")" : almCfg[0]);
    	return probCause;
    }
    
    /**
     * Resolves the 3GPPTMN id for the specified 
     * alarm id.
     * 
     * @param almId The alarm id.
     * @return The 3GPPTMN id.
     */
    protected String resolveAlarmId(Integer almId) {
    	
    	String almCfg[] = dataHolder.getNotificationData(almId);
    	if (almCfg == null) 
     	    log.error("No alarm id found for '" + almId + "'. Check configuration for " + dataHolder.toString());
    	
    	// Unconfigured ids fall back to the TMN id "1.1.1".
    	String tmnId = (almCfg == null ? "1.1.1" : almCfg[2]);  	
    	return tmnId;
    }
    
    private void initMappingRules() {
    	
    	mapNatives = !Env.getInstance().getBoolean("trapmapping.excludeNativeValues");    	
    }
    
    /**
     * Signals if the mapper is allows native (uninterpreted) 
     * attribute and/or fields to be added to the notification.
     * 
     * @return true if native attribute/fields may be added to the
     * bus value for the notification.
     */
    protected boolean mapNatives() {
    	return mapNatives;
    }
}
