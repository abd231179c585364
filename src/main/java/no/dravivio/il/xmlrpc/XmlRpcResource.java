/*
 * Maps managed-object operations onto an XML-RPC style adapter for one network element: attribute
 * reads and writes, filtered queries, batches, row add, delete and edit, and method invocation.
 * The constructor loads the mapping table and error decoder through setConfig. connect() then
 * builds the adapter chain and rpcMapper, and startup() wires notification handling, the pinger,
 * the subscription and the access helper onto that adapter, so connect() has to run before
 * startup(). On every path the mapping table supplies class ids, oid patterns, oid numbers and
 * attribute ids, and convertToJava and convertToXmlRpc translate values in each direction.
 * shutdown() releases these parts roughly in the reverse order they were set up.
 */
package no.dravivio.il.xmlrpc;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.ThrowableAxxIterator;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.thread.DistributorThreadConfig;
import no.dravivio.common.thread.DistributorThreadContainer;
import no.dravivio.common.val.AxxValue;
import no.dravivio.common.val.ByteArray;
import no.dravivio.il.axxrpc.AxxRpcAdapter;
import no.dravivio.il.axxrpc.AxxRpcException;
import no.dravivio.il.axxrpc.AxxRpcPinger;
import no.dravivio.il.axxrpc.NeInfoReader;
import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.axxrpc.batch.XmlBatchOp;
import no.dravivio.il.axxrpc.batch.XmlBatchSet;
import no.dravivio.il.contextcache.ContextCachedAdapter;
import no.dravivio.il.xmlrpc.eventsync.AbstractNotificationSyncImpl;
import no.dravivio.il.xmlrpc.eventsync.NotificationSubscriptionHandler;
import no.dravivio.il.xmlrpc.strategy.DefaultAddRowStrategy;
import no.dravivio.il.xmlrpc.strategy.DefaultDeleteRowStrategy;
import no.dravivio.il.xmlrpc.strategy.OperationEntry;
import no.dravivio.il.xmlrpc.strategy.SimpleEntry;
import no.dravivio.il.xmlrpc.strategy.ValueEntry;
import no.dravivio.il.xmlrpc.strategy.ValueOrId;
import no.dravivio.il.xmlrpc.strategy.XmlRpcAbstractMoidMappingUtil;
import no.dravivio.il.xmlrpc.strategy.XmlRpcBeanMapping;
import no.dravivio.il.xmlrpc.strategy.XmlRpcMappingEntry;
import no.dravivio.il.xmlrpc.strategy.XmlRpcMappingTable;
import no.dravivio.il.xmlrpc.vc.XmlRpcValueConverter;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.BatchOp;
import no.dravivio.mgt.BatchSet;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.InvalidAttributeValueException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.NetworkElementResource;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.deploy.ComponentListImpl;
import no.dravivio.mgt.impl.AbstractManagedResource;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.query.LoaderManager;

import org.apache.commons.collections.Transformer;

@SuppressWarnings("unchecked")
public class XmlRpcResource extends AbstractManagedResource implements Serializable, NetworkElementResource {
	/**
	 * Name of the distributor type that every instance's pinger task joins; the type itself is
	 * registered only by the first resource that finds it missing.
	 */
	private static final String TASK_NAME = "XRPC.pinger";
	/**
	 * Defaults for the pinger's distributor config; readProperties on the current profile's
	 * properties can override them.
	 */
	private static final long DEFAULT_POLLING_INTERVAL = 60;
	private static final long DEFAULT_MIN_DELAY = 15;
	private static final int DEFAULT_NO_THREADS = 1;
	static Logger log = Logger.getLogger();


	/**
	 * Set by connect() and cleared by shutdown(); isConnected() reports false while it is false.
	 */
	private transient boolean isStarted = false;
	private transient AbstractNotificationSyncImpl notifSync;
	private transient AxxRpcPinger pinger;
	   
	private String ip;
	private int port=3100;
	private String user;
	private String password;

	/**
	 * Built in connect(), so it is null before that call and every method using it needs a prior
	 * connect().
	 */
	private XmlRpcAdapter adapter;

	/**
	 * Created in connect() from the mapping table, the converter and the adapter; used to
	 * translate sets, batches and where clauses.
	 */
	private AxxRpcMapper rpcMapper;
	NeInfoReader neInfo = null;
	private NotificationSubscriptionHandler ts = null;

	/**
	 * Key of the error entry in adapter results.
	 */
	public static final String KEY_ERRORS = "ERROR";

	/**
	 * Block size for next_n reads and for the number of object ids sent in one multiple-get call.
	 */
	private final int MULTIPLE_OPERATION_SIZE = 10;

	/**
	 * Loaded in setConfig for the equipment type; it stays null if that lookup fails.
	 */
	XmlRpcMappingTable mappingTable;
	protected XmlRpcValueConverter converter = new XmlRpcValueConverter();
	/**
	 * Turns adapter exceptions into messages for the set, add and delete paths; also created in
	 * setConfig.
	 */
	private XRPCErrorDecoder exDecoder;
	private SnmpTrapReceiver trapReceiver=null;
	private BeanAnalyzer beanAnalyzer;
	private String rootClazz;
	private IPAccessHelper ipAccessHelper=null;
	/**
	 * Created in startup(); addRows and deleteRows fall back to these when the row class maps no
	 * AddRow or DeleteRow operation.
	 */
	private OperationEntry defaultAddRowEntry=null; 
	private OperationEntry defaultDelRowEntry=null;   
	
	/**
	 * setEquipmentType runs before the root-class lookup and setConfig because both read the
	 * equipment type back through getEquipmentType().
	 */
	public XmlRpcResource(RID resourceId,String ip,String user,String password, String eqType) {
		beanAnalyzer= new BeanAnalyzer();
		this.user = user;
		this.password = password;
		setEquipmentType(eqType);
		this.ip= ip;
		// Root class comes from the component list's "Class" property; a missing value is only
		// logged, and the null is later used for the root MOID, the pinger and the notification
		// synchronizer.
		rootClazz=ComponentListImpl.getInstance().getProperty(eqType, "Class");
		if(rootClazz==null)
			log.warn("Could not find root class for "+eqType);
		setRID(resourceId);
		setLoaderManager(new LoaderManager(this));
		setConfig();
	}

	/**
	 * Stacks the cached adapters over the real one and sets the root MOID before connecting the
	 * real adapter. rpcMapper is built only after the wrapped adapter exists, and a login is sent
	 * only if the wrapped adapter still reports not connected. The method returns true or throws.
	 */
	protected boolean connect() throws Exception {
		AxxRpcAdapter realAdapter=AxxRpcAdapter.getInstance(ip,getEquipmentType(), user,password);
		adapter=new ContextCachedAdapter(new CachedXMLAdapter(getEquipmentType(), realAdapter));
		adapter.setRootMoid(new MOID(rootClazz,"eqroot",getRID()));
		realAdapter.connect();  
		rpcMapper = new AxxRpcMapper(mappingTable,converter,getAdapter());

		if (!adapter.isConnected()) {
			adapter.login(user, password);
		}
		isStarted=true;
		return true;
	}

	public XmlRpcAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Keeps, in request order, only the attributes that have an entry in the class's bean mapping;
	 * for example ["a","b"] with only "b" mapped gives ["b"].
	 */
	public String[] getMappedAttributes(MOID moid,String[] attributes){
		List<String> resAtts=new ArrayList<String>(attributes.length);
		for(int i=0;i<attributes.length;i++){
			XmlRpcBeanMapping mapping=mappingTable.getBeanMapping(moid.getClassname());
			if(mapping.getAttributeEntry(attributes[i])!=null){
				resAtts.add(attributes[i]);
			}
		}
		return resAtts.toArray(new String[resAtts.size()]);
	}
	
	/**
	 * Reads one value through the mapping table and converts it with the attribute's mapped type,
	 * so local and remote values take the same conversion path.
	 */
	public Object getAttribute(MOID moid, String attribute, boolean supressError) {

		Object value=mappingTable.get(moid,attribute,supressError,adapter);
		String convType=this.mappingTable.getAttributeType(moid,attribute);
		return convertToJava(moid.getClassname(),attribute,convType,value);
	}

	/**
	 * Works in two passes. The first pass adds locally known values and missing-mapping errors
	 * right away and collects remote attribute ids. A single adapter call then fetches all
	 * collected ids. Example: x local with value 5 and y remote with id "7" adds x, calls the
	 * adapter with ["7"], and appends y. Local values therefore come before remote ones in the
	 * result.
	 */
	public AttributeList getAttributes(MOID moid, String[] attributes, boolean supressError) {
		AttributeList retval = new AttributeList();
		HashMap<String,String> att2Id = new HashMap<String,String>();
		HashMap<String,String> att2Type = new HashMap<String,String>();


		ArrayList<String> oidList = new ArrayList<String>();
		for (int i = 0; i < attributes.length; i++) {
			String type = mappingTable.getAttributeType(moid, attributes[i]);
			if (type != null) {
				att2Type.put(attributes[i], type);
			}
			ValueOrId valOid = mappingTable.getValueOrId(moid,attributes[i],supressError,adapter);
			if(valOid == null){
				if (!supressError)
				{
					log.error("Unable to find mapping for "+attributes[i]);
				}
				// A missing mapping does not stop the call; the attribute carries an exception and
				// the list is flagged as containing one.
				AttributesOperationException ex=new AttributesOperationException("Missing XRPC mapping");
				retval.add(new Attribute(attributes[i],ex));
				retval.setContainsException(true);
			}else{
				// type 1: value must be fetched remotely by its attribute id
				if(valOid.getType()==1){
					String attrOid=(String)valOid.getValue();
					oidList.add(attrOid);
					att2Id.put(attrOid,attributes[i]);
				}else{
					retval.add(new Attribute(attributes[i],convertToJava(moid.getClassname(),attributes[i],type,valOid.getValue())));
				}
			}
		}

		// This check runs after the first pass and outside the try, so a missing class id throws
		// even when every value was local, whatever supressError says.
		String classId = mappingTable.getClassId(moid.getClassname());
		if (classId == null) {
			log.error("Could not find classId for moid:"+moid);
			throw new AttributesOperationException(moid, "Could not find classId for moid:"+moid);
		}

		String oidPattern = mappingTable.getOidPattern(moid.getClassname());
		String oidNumbers = mappingTable.getOidNumbers(moid.getClassname());

		try {
			Map<String,Object> adapterRes;
			// With no remote ids the adapter is not called, and the empty map makes the error
			// check and the second pass no-ops.
			if(oidList.size()>0){
				String[] atts=oidList.toArray(new String[oidList.size()]);
				adapterRes = adapter.getAttributes(classId, moid.getObjectId().toString(), oidPattern, oidNumbers, atts, false);
			}else{
				adapterRes=new HashMap<String,Object>();
			}
			// The adapter reports a failure under KEY_ERRORS. A message containing "20010" becomes
			// an InstanceNotFoundException for this moid, and any other message a RemoteException;
			// both keep the adapter error as cause.
			AxxRpcException error=(AxxRpcException)adapterRes.get(KEY_ERRORS);
			if (error != null) {
				String errmsg=error.getMessage();
				if(errmsg.indexOf("20010")!=-1){
					InstanceNotFoundException ex=new InstanceNotFoundException(errmsg,moid);
					ex.initCause(error);
					throw ex;
				}
				RemoteException ex = new RemoteException(errmsg);
				ex.initCause(error);
				throw ex;
			}
			if (log.isDebugEnabled()) {
				String resStr = "XmlRpcResource - GetAttributes returned:\n";
				Set<String> keys = adapterRes.keySet();
				Iterator<String> iter = keys.iterator();
				while (iter.hasNext()) {

					String key = iter.next();
					Object value = adapterRes.get(key);
					if (log.isDebugEnabled()) resStr += "  " + key + ":" + value + "\n";

				}
				log.debug(resStr);
			}

			// Walks the ids in request order and maps each back to its attribute name and type
			// through att2Id and att2Type.
			Iterator<String> oidIter = oidList.iterator();
			while (oidIter.hasNext()) {
				String key = oidIter.next();
				String attrName = att2Id.get(key);
				String convType = att2Type.get(attrName);
				
				Object value = null;
				if (key != null)
					value = adapterRes.get(key);
				// A missing remote value becomes an exception value whose message depends on the
				// live connection state. It is logged only when errors are not suppressed and the
				// adapter is connected.
				if (value == null) {
					boolean connected=this.adapter.isConnected();
					if (!supressError && connected) {
						String attName = att2Id.get(key) ;						
						log.error("Returned value was null for " + key + " (" + attName + ")");
					}
					String m=connected?"Value NA":"Not connected";
					value=new AttributesOperationException(m);
					retval.setContainsException(true);
				}
				value = convertToJava(moid.getClassname(), attrName, convType, value);
				retval.add(new Attribute(att2Id.get(key), value));
			}
			return retval;
		} catch (AttributesOperationException aoe) {
			if(!supressError){
				throw new RemoteException(aoe.getMessage());
			}
		}
		return new AttributeList();
	}

	/**
	 * An empty attNames array, unlike null, asks for instances only, and then no attribute maps
	 * are built. The adapter iterator is wrapped twice: first to turn raw attribute ids into bean
	 * attributes, then to append the mapping's fixed ValueEntry values.
	 */
	public AxxIterator getIterator(String beanClassName, String context, IWhere where, String[] attNames) {

		boolean instancesOnly = attNames != null && attNames.length == 0;

		XmlRpcBeanMapping beanMapping = mappingTable.getBeanMapping(beanClassName);
		if(beanMapping==null){
			log.error("No mappnig found for class '" + beanClassName + "'");
			return EmptyIterator.getInstance();
		}

		String classId = beanMapping.getClassId();
		String ptrn = beanMapping.getOidPattern();
		String nbrs = beanMapping.getOidNumbers();

		HashMap<String,String> attId2Name=null; // from internal attribute id to bean attribute name
		HashMap<String,String> attId2Type=null;
		List<ValueEntry> appendValues=null;

		if (!instancesOnly) {
			attId2Name = new HashMap<String,String>();
			attId2Type = new HashMap<String,String>();
			appendValues = new ArrayList<ValueEntry>();

			// Collection values
			Collection<XmlRpcMappingEntry> coll = beanMapping.values();
			Iterator<XmlRpcMappingEntry> iter = coll.iterator(); 
			while (iter.hasNext()) {
				Object entry = iter.next();
				if (entry instanceof SimpleEntry) {
					String attId = ((SimpleEntry)entry).getAttributeId();
					String attName = ((SimpleEntry)entry).getAttribute();
					String attType=((SimpleEntry)entry).getAttributeType();
					attId2Name.put(attId,attName);
					attId2Type.put(attId,attType);
				} else if (entry instanceof ValueEntry) {
					appendValues.add((ValueEntry)entry);
				}
			}
		}

		// A where clause with attribute expressions turns instancesOnly off, so the adapter
		// returns values for those expressions. The clause is also rewritten into adapter terms
		// before the call.
		if(where instanceof ManagedResourceWhere){
			if(instancesOnly){
				instancesOnly =((ManagedResourceWhere)where).getAVLFExpressions().size()==0;
			}
			where=rpcMapper.mapXmlRpcWhere(beanClassName,(ManagedResourceWhere)where);
		}
		AxxIterator iter = adapter.getIterator(classId, ptrn, nbrs, where,instancesOnly, getRID());		
		AxxIteratorWrapper transformValues=new AxxIteratorWrapper(iter,new AdapterValueTransformer(beanClassName,attId2Name,attId2Type,this));
		return new AxxIteratorWrapper(transformValues,new AppendValuesTransformer(appendValues));
	}

	/**
	 * True when query() yields at least one row. A RemoteException counts as absent, and the
	 * iterator is closed on every path.
	 */
	public boolean exists(MOID moid){
		AxxIterator iter = null;
		try {
			iter = query(moid);
			return iter.hasNext();
		} catch (RemoteException re) {
			return false;
		} finally {
			if (iter != null)
				iter.close();
		}
	}

	/**
	 * Reads every instance of the class in blocks of MULTIPLE_OPERATION_SIZE ids, each block in
	 * one remote call, and keeps the moid's own object. Any failure is logged and gives an empty
	 * iterator.
	 */
	private AxxIterator query(MOID moid) {

		HashMap<String,String> attId2Name = new HashMap<String,String>(); // from internal attribute id to bean attribute name
		HashMap<String,String> attId2Type = new HashMap<String,String>();
		XmlRpcBeanMapping beanMapping = mappingTable.getBeanMapping(moid.getClassname());

		// Collection values
		Collection<XmlRpcMappingEntry> coll = beanMapping.values();
		Iterator<XmlRpcMappingEntry> iter = coll.iterator(); 
		while (iter.hasNext()) {
			Object entry = iter.next();
			if (entry instanceof SimpleEntry) {
				String attId = ((SimpleEntry)entry).getAttributeId();
				String attName = ((SimpleEntry)entry).getAttribute();
				String attType=((SimpleEntry)entry).getAttributeType();
				attId2Name.put(attId,attName);
				attId2Type.put(attId,attType);
			}
		}

		String classId = mappingTable.getClassId(moid.getClassname());
		String ptrn = mappingTable.getOidPattern(moid.getClassname());
		String nbrs = mappingTable.getOidNumbers(moid.getClassname());
		String tmnId = mappingTable.getTmnId(moid.getClassname());


		try {
			ArrayList<AttributeList> holder=new ArrayList<AttributeList>();
			// Enumerates all object ids of the class and reads their attributes a block at a time
			// with multipleGetAttributes.
			AxxIterator instances = adapter.getInstances(classId);
			try { while (instances.hasNext()) {
				Object[] next_n = instances.next_n(MULTIPLE_OPERATION_SIZE);
				String[] oids=new String[next_n.length];
				for(int i=0;i<next_n.length;i++) oids[i]=((XmlRpcOID)next_n[i]).getObjectId();
				Map<String,Object> allAtts=adapter.multipleGetAttributes(classId,oids,ptrn,nbrs);
				for(int i=0;i<next_n.length;i++){
					XmlRpcOID objId=((XmlRpcOID) next_n[i]);
					// When the class has a tmnId, every row gets that fixed object id instead of
					// the remote one, so equality with the moid rests on it.
					MOID row=new MOID(moid.getClassname(),tmnId!=null?tmnId:objId.getObjectId(),getRID());
					AttributeList list=new AttributeList();
					list.add("Id",row);
					// Attribute ids without a SimpleEntry mapping are skipped; the rest are
					// converted with their mapped type.
					Map objAtts=(Map)allAtts.get(objId.getObjectId());
					Set keys=objAtts.keySet();
					Iterator keyIter=keys.iterator();
					while(keyIter.hasNext()){
						Object key=keyIter.next();
						String attName=attId2Name.get(key);
						if(attName!=null){
							Object attValue=objAtts.get(key);
							String attType=attId2Type.get(key);
							attValue=convertToJava(moid.getClassname(),attName,attType,attValue);
							list.add(attName,attValue);
						}
					}
					// Only rows equal to the requested moid are kept, so the result holds that
					// object's row or nothing.
					if(row.equals(moid)){
						holder.add(list);
					}
				}
			} } finally { instances.close(); }

			return new AxxIteratorWrapper(holder.iterator());
		} catch (Exception ex) {
			log.error("Query(" + moid + ") failed.", ex);
		}

		return EmptyIterator.getInstance();
	}

	public boolean isConnected() {
		// Reports false until connect() has set both the adapter and isStarted; after that it
		// reflects the adapter's own connection state.
		if (adapter == null || !isStarted) {
			return false;
		}
		try {
			if(adapter != null)
				return adapter.isConnected();
			Socket socket = new Socket(ip, port);
			socket.close();
			return true;
		} catch (UnknownHostException e) {
			log.error("Unknown Host");
			return false;
		} catch (IOException e) {
			return false;
		}
	}


	/**
	 * Wraps the single value in a list so that mapping, error decoding and relation updates all go
	 * through setAttributes.
	 */
	public void setAttribute(MOID moid, String attribute, Object value) throws AttributeOperationException {
		AttributeList attrList = new AttributeList();
		attrList.add(new Attribute(attribute,value));
		setAttributes(moid,attrList);
	}

	/**
	 * rpcMapper returns one map holding the class id, oid, pattern, numbers and the attribute-id
	 * map for the adapter call. An adapter error is decoded into an AttributesOperationException.
	 * The relation service is updated only when no exception escapes, including when nothing was
	 * sent.
	 */
	public void setAttributes(MOID moid, AttributeList attrList) throws AttributesOperationException {
		try {
			Map<String,Object> map=rpcMapper.mapSetAttributes(moid,attrList);
			String clazzId=(String)map.get(AxxRpcMapper.CLAZZID);
			String oid=(String)map.get(AxxRpcMapper.OID);
			String pattern=(String)map.get(AxxRpcMapper.PATTERN);
			String numbers=(String)map.get(AxxRpcMapper.NUMBERS);
			Map<String,Object> attrMap=(Map<String,Object>)map.get(AxxRpcMapper.ATTRMAP);
			// An empty attribute map skips the remote call entirely.
			if(attrMap.size()>0)
				getAdapter().setAttributes(clazzId,oid,pattern,numbers,attrMap);
		} catch (AxxRpcException are) {
			String message=exDecoder.decodeException(rpcMapper,moid,are,"set");
			throw new AttributesOperationException(message);
		}
		updateRelationService(moid, attrList);
	}

	/**
	 *@param moid Moid to convert
	 *@param attrList AttributeList to convert
	 */
	private HashMap<String,Object> convertAttListToMap(MOID moid,AttributeList attrList){
		HashMap<String, Object> attributeMap = new HashMap<String,Object>();
		for (int i = 0; i < attrList.size(); i++) {
			Attribute attr = attrList.getAttribute(i);
			// An attribute without an id stops the whole conversion with an
			// AttributesOperationException. The result is keyed by attribute id, not by name.
			String attrId = mappingTable.getAttributeId(moid,attr.getName(),false,adapter);
			if (attrId == null) {
				log.error("Could not find xmlrpc mapping for moid:"+moid+" attribute:"+attr.getName());
				throw new AttributesOperationException(moid,"Could not find xmlrpc mapping for moid:"+moid+" attribute:"+attr.getName());
			}
			String convType= mappingTable.getAttributeType(moid,attr.getName());
			Object val = attr.getValue();
			// AxxValue wrappers are unwrapped to their raw value, except ByteArray, which reaches
			// the converter as it is.
			if(val instanceof AxxValue && !(val instanceof ByteArray)){
				val=((AxxValue)val).getValue();
			}
			val=convertToXmlRpc(moid.getClassname(),attr.getName(),convType,val);
			attributeMap.put(attrId, val);
		}
		return attributeMap;
	}


	public int getMultipleOperationsSize() {
		return MULTIPLE_OPERATION_SIZE;
	}

	/**
	 * Returns a new array without any occurrence of removeAtt, for example ["a","b","a"] minus "a"
	 * gives ["b"]. An empty input is returned unchanged.
	 */
	private String[] removeAttribute(String[] atts,String removeAtt){
		String[] res=atts;
		if(atts.length>0){
			List<String> resList=new ArrayList<String>(atts.length-1);
			for(int i=0;i<atts.length;i++){
				String att=atts[i];
				if(!att.equals(removeAtt)){
					resList.add(att);
				}
			}
			res=resList.toArray(new String[resList.size()]);
		}
		return res;
	}


	/** 
	 * Execute an Batch.
     * Get ops that have only reference to local attributes are exluded from 
     * the batch to improve performance.
     */
	public void executeBatch(Batch batch) {

		if (batch != null && !batch.isEmpty()) {
       
            // Initial capacities are capped at 10; the lists still grow as needed.
            int size = batch.size();
            List<Object[]> ignoreList=new ArrayList<Object[]>(size>10?10:size);
            List<BatchGet> localList=new ArrayList<BatchGet>(size>10?10:size);
            List<BatchOp> batchList= batch.getBatchList();
            // i is the op's position in the original batch, stored so that removed get ops can be
            // put back at the same index.
            int i=0;
            Iterator<BatchOp> it=batch.iterator();
            while(it.hasNext()) {
                BatchOp op=it.next();
                MOID moid;
                
                switch(op.getType()) {
                    case 5: // get
                        BatchGet getOp=(BatchGet)op;
                        moid = getOp.getMoid();
                        String[] attrs = getOp.getAttributes();
                        
                        // Iterates the attribute array captured before the loop, so removing
                        // answered attributes from the op does not disturb the loop. A missing
                        // mapping aborts the whole batch with an ApplicationException.
                        for(int j=0;j<attrs.length;j++){
                            String attr=attrs[j];
                            ValueOrId valOid = mappingTable.getValueOrId(moid,attr,false,adapter);
                            if(valOid == null){
                                throw new ApplicationException("Unable to find mapping for "+attr);
                            }
                            // type 0: value is known locally
                            if(valOid.getType()==0){
                                Object val= convertToJava(moid.getClassname(),attr,mappingTable.getAttributeType(moid,attr),valOid.getValue());
                                // Local results are stored under the execution-data key
                                // "res:local". An op is added to localList only when that list is
                                // first created, so each op appears there once.
                                AttributeList tmpList=(AttributeList)getOp.getExecutionData("res:local");
                                if(tmpList==null){
                                    tmpList=new AttributeList();
                                    getOp.putExecutionData("res:local",tmpList);
                                    localList.add(getOp);
                                }
                                tmpList.add(attr,val);
                                getOp.setAttributes(removeAttribute(getOp.getAttributes(),attr));
                            }
                        }
                        attrs = getOp.getAttributes();
                        // A get op with nothing left to fetch remotely is removed through the
                        // iterator and remembered with its original index.
                        if(attrs.length==0){
                            //Remove op and place in ignore list
                            it.remove();
                            Object[] entry=new Object[2];
                            entry[0]=new Integer(i);
                            entry[1]=getOp;
                            ignoreList.add(entry); 
                        }
                        break;
                }
                i++;
            }
            // The adapter is called only if some op still needs remote work; otherwise the batch
            // was fully answered locally.
            if(!batch.isEmpty()){
                XmlBatch xmlBatch = rpcMapper.map2XmlBatch(batch);
                XmlBatch resultBatch=getAdapter().executeBatch(xmlBatch);
                List list = resultBatch.getBatchList();

                // batch has an error but no op is marked: put it on the first op
                if (resultBatch.hasError() && list.size()>0) {
                    int j=0;
                    // Finds the first op marked with an error; j equal to the list size means the
                    // batch error was attached to none of them.
                    for (j=0;j<list.size() && !resultBatch.hasError(j);j++);
                    
                    if (j==list.size()){
                        ((XmlBatchOp)list.get(0)).setHasError(true);
                        
                        Map result=new HashMap();
                        result.put(KEY_ERRORS,resultBatch.getError().getMessage());
                        ((XmlBatchOp)list.get(0)).setResult(result);
                    }                       
                }
                // Writes the adapter results back onto the ops of the original batch, converted
                // from the xmlrpc form.
                rpcMapper.mapFromXmlBatch(xmlBatch,batch,getRID()); //this will convert all from xmlrpc format to emi format
            }
            
            // ignoreList is in ascending original index, so inserting in that order restores
            // positions. Example: [g0,s1,g2] with g0 and g2 fully local leaves [s1]; inserting g0
            // at 0 gives [g0,s1], then g2 at 2 gives [g0,s1,g2].
            Iterator<Object[]> ignoredIter=ignoreList.iterator();
            while(ignoredIter.hasNext()){
                Object[] entry=ignoredIter.next();
                int idx=((Integer)entry[0]).intValue();
                BatchGet getOp =(BatchGet)entry[1];
                batchList.add(idx,getOp);
            }
            
            //fill out results for ignored ops
            Iterator<BatchGet> localIter=localList.iterator();
            while(localIter.hasNext()){
                BatchGet getOp=localIter.next();
                AttributeList localAttList=(AttributeList)getOp.getExecutionData("res:local");
                AttributeList remoteAttList=(AttributeList)getOp.getResult();
                //Rewrite req.
                addNames(getOp,localAttList.getNames());
                if(remoteAttList!=null){
                    remoteAttList.addAll(localAttList);
                    getOp.setResult(remoteAttList);
                }else{
                    getOp.setResult(localAttList);
                }
            }
            
            //Fire updates
            Iterator<BatchOp> opIter=batch.iterator();
            while(opIter.hasNext()){
                BatchOp op=opIter.next();
                switch(op.getType()) {
                    case 3: // set
                    	BatchSet setOp=(BatchSet)op;
                        updateRelationService(setOp.getMoid(), setOp.getAttributes());
                    }
                i++;
            }
		}
	}
           
	/**
	 * Appends names after the op's current attributes, for example ["a"] plus ["b","c"] gives
	 * ["a","b","c"].
	 */
	private void addNames(BatchGet getOp,String[] names){
	    String[] atts=getOp.getAttributes();
	    String[] apNames=new String[atts.length+names.length];
	    System.arraycopy(atts,0,apNames,0,atts.length);
	    System.arraycopy(names,0,apNames,atts.length,names.length);
	    getOp.setAttributes(apNames);
	}

	/**
	 * Parameters are keyed by 1-based position strings "1", "2", and so on. Their optional name
	 * and type come from the entry's convert info under keys like "1AttName" and "1AttType". The
	 * moid and parameter map go to the operation entry together with the adapter. A missing entry
	 * is logged and gives null.
	 */
	public Object invoke(MOID moid, String methodName, AttributeList params) {
		OperationEntry entry = mappingTable.getBeanMapping(moid.getClassname()).getOperationEntry(methodName);
		if(entry==null){
			log.error("Unable to find OperationEntry for "+moid+", "+methodName);
			return null;
		}
		HashMap<String,Object> paramMap=new HashMap<String,Object>();
		for(int i=0;i<params.size();i++){
			Attribute attr=params.getAttribute(i);
			String prmId=""+(i+1);
			Object val=attr.getValue();
			if(val instanceof AxxValue && !(val instanceof ByteArray)){
				val=((AxxValue)val).getValue();
			}
			String attName = null;
			String convType = null;
			if (entry.hasParameterConvertInfo()) {
				Map<String,String> convertInfo = entry.getParameterConvertInfo();
				attName = convertInfo.get(prmId + "AttName");
				convType = convertInfo.get(prmId + "AttType");
			}
			val=convertToXmlRpc(moid.getClassname(),attName,convType,val);
			paramMap.put(prmId,val);
		}
		Object[] paramArray = new Object[] {moid,paramMap};
		return entry.invoke(paramArray, adapter);
	}

	@Override
	public void shutdown(boolean removeActiveAlarms) {
		try{
		    if (pinger!=null) {
                pinger.shutdown();
            }
			if(trapReceiver!=null){
				trapReceiver.shutdown();
			}
			if(adapter!=null){
				try {adapter.removeTrapListener(trapReceiver);}catch(Exception ex){log.debug("Shutdown:adapter.removeTrapListener", ex);}
			}

			if (notifSync!=null) {
				try {notifSync.shutdown();} catch(Exception ex){log.warn("Shutdown:notifSync.shutdown", ex);}
			}

			// The handler is shut down before its subscription for this resource's ip is removed;
			// a failed removal is only logged.
			if(ts!=null) {
				ts.shutdown();
				try{
					ts.removeSubscription(ip);
				} catch(Exception ex){
					log.debug("Shutdown:NotificationSubscriptionHandler.removeSubscription", ex);
				}
			}

			if(ipAccessHelper!=null){
				ipAccessHelper.shutdown();
			}
			if (adapter!=null) {
				try{adapter.logout();} catch(Exception ex){log.debug("Shutdown: adapter.logout()", ex);}
				try{
					adapter.shutdown();
				} catch (Exception ex){
					log.debug("Shutdown: adapter.shutdown()",ex);
				}
			}

			isStarted=false;
			super.shutdown(removeActiveAlarms);
		}catch(Throwable t){
			log.fatal("Shutdown of XLM-RPC resource failed!",t);
		}
	}

	/**
	 * Sets up the default strategies, notification handling, the pinger,
	 * the notification subscription and the access helper.
	 */
	public void startup() {
	    try {
	        // The order matters: notification handling creates notifSync, which setupPinger then
	        // registers as a pinger listener. The first exception skips every remaining step and
	        // is only logged.
	        createDefaulStrategies();
            setupNotificationHandling();
            setupPinger();
            setupNotificationSubscription();
            setupAccessHelper();
	    }catch (Exception ex) {
	        log.error("startup",ex);
            ex.printStackTrace();
        }
        
	}
	
	/**
	 * The access helper implementation is loaded by name and built with this resource. It is then
	 * registered with the adapter both as ping-report listener and as access helper.
	 */
	private void setupAccessHelper() throws NoSuchMethodException, ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException{
		Constructor constructor=Class.forName("no.dravivio.im.discovery.IPAccessHelperImpl").getConstructor(new Class[]{NetworkElementResource.class});
		ipAccessHelper=(IPAccessHelper)constructor.newInstance(new Object[]{this});
		adapter.addPingReportListener(ipAccessHelper);
		adapter.setAccessHelper(ipAccessHelper);
	}
	
	/**
	 * The distributor type is registered once with the defaults, overridden by the current
	 * profile's properties. Each resource then adds its own pinger as a task. The pinger reports
	 * to the notification synchronizer and the adapter and starts in this resource's thread group.
	 */
	private void setupPinger() {
		pinger=new AxxRpcPinger(getAdapter(),getRID(),rootClazz);
		DistributorThreadContainer distributorThreadContainer=DistributorThreadContainer.getInstance();
		if(!distributorThreadContainer.distributorTypeExists(TASK_NAME)){
			DistributorThreadConfig config=new DistributorThreadConfig(TASK_NAME,DEFAULT_POLLING_INTERVAL,DEFAULT_MIN_DELAY,DEFAULT_NO_THREADS);
			Properties props=ApplicationRunner.getCurrentProfile().getProperties();
			config.readProperties(props);
			distributorThreadContainer.addDistributorType(config);
		}
		distributorThreadContainer.addTask(TASK_NAME,pinger);
		pinger.addNotificationListener(notifSync);
		pinger.addNotificationListener(adapter);
		pinger.start(this.getThreadGroup());
	}

	/**
	 * Create notification subscrition using a notification subscription handler
	 * of the type provided in the equipment config
	 * 
	 * @throws NoSuchMethodException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private void setupNotificationSubscription() throws NoSuchMethodException, ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException {
		int role=adapter.getRole();
		// no subscription for role 4
		if(role!=XmlRpcAdapter.ROLE_GUEST){
			// The handler class comes from the equipment's "NotificationSubscriptionHandler"
			// property and must have a public constructor taking a ManagedResource.
			Constructor tsConstr;
			String tsClass = ComponentListImpl.getInstance().getProperty(getEquipmentType(), "NotificationSubscriptionHandler");
			if (tsClass != null) {
				tsConstr = Class.forName(tsClass).getConstructor(ManagedResource.class);
				ts = (NotificationSubscriptionHandler) tsConstr.newInstance(new Object[]{this});
				Set<Integer> udpPorts = adapter.getUdpPorts();
				// Subscribes this ip for the adapter's UDP ports. A CommunicationException is
				// ignored and other failures are logged, so the handler is started either way.
				try {
					ts.addSubscription(ip, udpPorts);
				} catch (CommunicationException e) {
				} catch (RemoteException e) {
					log.error("startup:" + e.getMsg());
				} catch (Exception e) {
					log.error("startup",e);
				}
				ts.startup();
			} else {
				log.fatal("Missing property 'NotificationSubscriptionHandler' for " + getEquipmentType());
			}
		}
	}

	/**
	 * Instansiate a notification type specific XmlTrapNotificationMapper, a
	 * generic SnmpTrapReceiver and a type specific notification
	 * synchronitzation class
	 * 
	 * @throws NoSuchMethodException
	 * @throws ClassNotFoundException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	private void setupNotificationHandling() throws InstantiationException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, NoSuchMethodException{
		// The equipment can name its own mapper class; without one, the generic
		// XmlTrapNotificationMapper is used.
		String nmClass = ComponentListImpl.getInstance().getProperty(
				getEquipmentType(), "XmlTrapNotificationMapper");
		if(nmClass==null){// Fallback			
			nmClass=XmlTrapNotificationMapper.class.getName();
		}
		Object[] args={getRID(),getEquipmentType()};
		// Uses the first entry of getConstructors(), which must accept the RID and the equipment
		// type. With several public constructors, the Java reflection API does not define which
		// one comes first.
		XmlTrapNotificationMapper trapMapper=(XmlTrapNotificationMapper)Class.forName(nmClass).getConstructors()[0].newInstance(args);
		trapReceiver=new SnmpTrapReceiver(trapMapper);
		adapter.addTrapListener(trapReceiver);

		// The adapter listens to mapped notifications only when a notification handler is present.
		NotificationHandler noth = getNotificationHandler();
		if (noth != null) {
		    trapMapper.addNotificationListener(adapter);
		}
		
		String nsClass = ComponentListImpl.getInstance().getProperty(
				getEquipmentType(), "NotificationSynchronizer");
		if (nsClass != null) {
			// The synchronizer class must have a public constructor taking a ManagedResource and
			// the root class name.
			Constructor nsConstr = Class.forName(nsClass).getConstructor(
					new Class[] { ManagedResource.class, String.class });
			notifSync = (AbstractNotificationSyncImpl) nsConstr.newInstance(
					new Object[] { this, rootClazz });
			
			trapMapper.addNotificationListener(notifSync);
		} else {
			log.fatal("Missing property 'NotificationSynchronizer' for "+
				getEquipmentType());
		}
	}
	
	private void createDefaulStrategies() {
		defaultAddRowEntry= new OperationEntry("ADD_ROW","0","NONE",null,new DefaultAddRowStrategy());
		defaultDelRowEntry=new OperationEntry("DEL_ROW","0","NONE",null, new DefaultDeleteRowStrategy());
	}

	/**
	 * Sends one row through addRows and drains the result. A block with other than one element is
	 * logged. An OperationException element is thrown, and a MOID element becomes the return
	 * value. The result is null when no MOID is seen.
	 */
	public MOID addRow(MOID tableMoid, AttributeList attrList, String rowClassname) throws AttributeNotFoundException, InvalidAttributeValueException {
		List<AttributeList> attLists=new ArrayList<AttributeList>();
		attLists.add(attrList);

		AxxIterator iter=addRows(tableMoid,attLists,rowClassname);
		//Grab single return value
		MOID created=null;
		try{while(iter.hasNext()){
			Object[] next_n=iter.next_n(MULTIPLE_OPERATION_SIZE);
			if(next_n.length!=1){
				String msg="addRow expects one elemenet in return, got "+next_n.length;
				for(int i=0;i<next_n.length;i++){
					msg+="\n"+i+":"+next_n[i];
				}
				log.warn(msg);
			}

			if(next_n[0] instanceof OperationException){
				throw (OperationException)next_n[0];
			}
			if(next_n[0]instanceof MOID){
				created=(MOID)next_n[0];				
			}else{
				if(next_n[0]==null){
					log.error("addRow failed. Returned null!");
				}else{
					log.error("addRow failed. Unexpected type returned:"+next_n[0].getClass().getName());
				}
			}
		}
		}finally{iter.close();}
		return created;
	}

	/**
	 * The row class's mapped "AddRow" entry wins over the default. Adapter exceptions in the
	 * result become AttributesOperationException through the decoder.
	 */
	public AxxIterator addRows(MOID tableMoid, List<AttributeList> attLists, String rowClassname) throws AttributeNotFoundException, InvalidAttributeValueException {
		OperationEntry addRowEntry=mappingTable.getBeanMapping(rowClassname).getOperationEntry("AddRow");
		if(addRowEntry==null){
			addRowEntry=defaultAddRowEntry;
		}
		AxxIterator iter=(AxxIterator)addRowEntry.invoke(new Object[]{tableMoid,attLists,rowClassname,rpcMapper},getAdapter());
		return new AxxIteratorWrapper(iter,new XRPCExceptionTransformer(exDecoder,rpcMapper,rowClassname,"add"));
	}

	/**
	 * Builds a table MOID with no class, whose object id is the context in angle brackets followed
	 * by "na". For example, context "1.2" gives "<1.2>na", "<1.2>" stays "<1.2>na", and a null
	 * context gives "na".
	 */
	public MOID create(String beanClassName, String context, AttributeList atts){
		String oid="na";
		if(context!=null){
			if(context.indexOf('<')==-1)
				context="<"+context+">";
			oid=context+oid;
		}
		MOID tableMoid= new MOID(null,oid,getRID());
		
		return addRow(tableMoid,atts,beanClassName);
	}
	
	/**
	 * Deletes the row of the given MOID.
	 */
	public void delete(MOID moid) {
		deleteRow(moid,moid.getClassname());
	}

	/**
	 * Deletes through the same path as multiple rows, using a one-element list.
	 */
	public void deleteRow(MOID rowMoid, String rowClassname) throws InstanceNotFoundException{
		MOIDList rowMoids=new MOIDList();
		rowMoids.add(rowMoid);

		AxxIterator iter=deleteRows(rowMoids,rowClassname);
		// drain the results so that errors are thrown
		ThrowableAxxIterator throwable=new ThrowableAxxIterator(iter);
		try{while(throwable.hasNext()){
			throwable.next_n(MULTIPLE_OPERATION_SIZE);
		}
		}finally{throwable.close();}
	}

	/**
	 * Unlike addRows, the delete strategy receives the mapping table rather than rpcMapper. Its
	 * results pass through the same exception transformer.
	 */
	public AxxIterator deleteRows(MOIDList rowMoids, String rowClassname) throws InstanceNotFoundException{
		OperationEntry delRowEntry=mappingTable.getBeanMapping(rowClassname).getOperationEntry("DeleteRow");
		if(delRowEntry==null){
			delRowEntry=defaultDelRowEntry;
		}
		AxxIterator iter=(AxxIterator)delRowEntry.invoke(new Object[]{rowMoids,rowClassname,this.mappingTable},getAdapter());
		return new AxxIteratorWrapper(iter, new XRPCExceptionTransformer(exDecoder, rpcMapper, rowClassname, "delete"));
	}

	@Override
	public AxxIterator editRows(MoAttributeList[] setParams) {
		if(setParams.length<2)
			return super.editRows(setParams);

		long p1=System.currentTimeMillis();
		MoAttributeList[] customSetters=locateCustomSetters(setParams);
		MoAttributeList[] batchSetters=locateBatchSetters(setParams,customSetters);
		long p2=System.currentTimeMillis();
		if(log.isDebugEnabled()){
			StringBuffer msg=new StringBuffer();
			msg.append("Split "+setParams.length+" rows in "+(p2-p1)+"ms");
			msg.append("\n  "+customSetters.length+" custom rows");
			msg.append("\n  "+batchSetters.length+" in batch");
			log.debug(msg.toString());
		}
		AxxIterator custIter=super.editRows(customSetters);

		AxxIterator batchIter=EmptyIterator.getInstance();
		if(batchSetters.length>0){
			// Row class and table RID are taken from the first batch row and used for every result
			// MOID.
			String rowClass=batchSetters[0].getMOID().getClassname();
			RID tableRid=batchSetters[0].getMOID().getResourceId();
			XmlBatch xmlBatch=new XmlBatch();			
			for(int i=0;i<batchSetters.length;i++){
				MoAttributeList row=batchSetters[i];
				Map<String,Object> map=rpcMapper.mapSetAttributes(row.getMOID(),row.getAttributeList());
				String clazzId=(String)map.get(AxxRpcMapper.CLAZZID);
				String oid=(String)map.get(AxxRpcMapper.OID);
				String pattern=(String)map.get(AxxRpcMapper.PATTERN);
				String numbers=(String)map.get(AxxRpcMapper.NUMBERS);
				Map attrMap=(Map<String,Object>)map.get(AxxRpcMapper.ATTRMAP);
				xmlBatch.setAttributes(clazzId,oid,pattern,numbers,attrMap);
			}
			ArrayList<Object> successHolder=new ArrayList<Object>();
			boolean foundError=false;
			xmlBatch=getAdapter().executeBatch(xmlBatch);
			// Successful rows add their MOID. The first failing row adds a decoded exception and
			// ends the loop, so rows after it are not reported.
			for(int i=0;i<xmlBatch.size() && !foundError;i++){
				XmlBatchSet setOper=(XmlBatchSet)xmlBatch.getBatchList().get(i);
				MOID rowMoid=new MOID(rowClass,setOper.getOid(),tableRid);
				if(!xmlBatch.hasError(i)){
					successHolder.add(rowMoid);
				}else{
					Map<String,Object> result=(Map<String,Object>)xmlBatch.getResult(i);
					AxxRpcException ex=(AxxRpcException)result.get(KEY_ERRORS);
					String message=exDecoder.decodeException(rpcMapper,rowMoid,ex,"set");
					successHolder.add(new AttributesOperationException(message));
					foundError=true;
				}
			}
			batchIter=new ThrowableAxxIterator(successHolder.iterator());
		}
		ChainedAxxIterator rc=new ChainedAxxIterator();
		rc.add(custIter);
		rc.add(batchIter);
		
		return rc;
	}

	/**
	 * Only the first row's bean class and MBeanInfo are inspected, and that result applies to
	 * every row. With mixed setters, a row counts as custom if any of its attribute names is among
	 * the analyzer's setters; the inner loop stops at the first match, so each row is added at
	 * most once.
	 */
	private MoAttributeList[] locateCustomSetters(MoAttributeList[] setParams){
		if(setParams.length==0)
			return new MoAttributeList[0];
		
		//Locate the data-object
		Mo instance=this.getContainerDB().getMBean(setParams[0].getMOID());
		String rowClass=instance.getClass().getName();
		MBeanInfo info=this.getMBeanContainer().getMBeanInfo(setParams[0].getMOID());
		BeanAnalyzer.BeanAnalyzerResult br=beanAnalyzer.inspectBean(rowClass,info);
		// status 1: no custom setters, status 2: all rows use custom setters
		if(br.status==1){
			return new MoAttributeList[0];
		}else if(br.status==2){
			return setParams;
		}else{
			ArrayList<MoAttributeList> customHolder=new ArrayList<MoAttributeList>();
			for(int i=0;i<setParams.length;i++){
				boolean isCustom=false;
				AttributeList rowAtts=setParams[i].getAttributeList();
				for(int j=0; j<rowAtts.size()&&!isCustom;j++){
					if(br.setters.contains(rowAtts.getAttribute(j).getName())){
						isCustom=true;
						customHolder.add(setParams[i]);
					}
				}
			}

			MoAttributeList[] rc=new MoAttributeList[customHolder.size()];
			rc=customHolder.toArray(rc);
			return rc;
		}
	}
	
	/**
	 * Gives the rows not in cust, matched by MOID. The result follows HashMap order, not input
	 * order, and input rows sharing a MOID collapse into the last one.
	 */
	private MoAttributeList[] locateBatchSetters(MoAttributeList[] allRows,MoAttributeList[] cust){
		if(cust.length==0){
			return allRows;
		}else if(cust.length==allRows.length){
			return new MoAttributeList[0];
		}else{
			Map<MOID,MoAttributeList> allRowsHolder=new HashMap<MOID,MoAttributeList>();
			for(int i=0;i<allRows.length;i++){
				allRowsHolder.put(allRows[i].getMOID(),allRows[i]);
			}
			
			for(int i=0;i<cust.length;i++){
				allRowsHolder.remove(cust[i].getMOID());
			}
			
			MoAttributeList[] batch=new MoAttributeList[allRowsHolder.values().size()];
			batch=allRowsHolder.values().toArray(batch);
			return batch;
		}
	}
	
	// ==================================================================
	// === INTERNAL METHODS =============================================
	// ==================================================================

	private void setConfig() {
		// Failures here are only logged, which leaves mappingTable and exDecoder null for all
		// later calls.
		try {
			String mappingType=getEquipmentType();
			super.setEquipmentType(mappingType);
			initFeatures();
			
			ConfigManager confmgr = ConfigManager.Default.lookup();
			ConfigTypeManager typemgr = confmgr.getTypeManager("xmlrpc");
			// The mapping table is the equipment type's container in the "xmlrpc" config type
			// manager.
			mappingTable = (XmlRpcMappingTable)typemgr.getContainer(mappingType, true);
			exDecoder=new XRPCErrorDecoder(mappingType);
		} catch(Exception ex) {
			log.error("XmlRpcResource.setConfig caught " + ex.getClass().getName() + ":" + ex.getMessage(), ex);
		}
	}

	/**
	 * A mapped type takes precedence: "AbstractClass" values are decoded by
	 * mapFromAbstractStructure, and other types by the converter. Untyped XmlRpcOID values become
	 * MOIDs; all other untyped values are returned unchanged.
	 */
	protected Object convertToJava(String beanClass,String attribute,String convType,Object value) {
		if(convType!=null){
			if("AbstractClass".equals(convType)){
				return mapFromAbstractStructure(beanClass,attribute,value,this.getRID());
			}
			return converter.convertToJava(convType,value);
		}
		
		if (value instanceof XmlRpcOID) {
			XmlRpcOID xoid = (XmlRpcOID)value;
			String clazzId = xoid.getClassId();
			// class id "0" denotes a null reference
			if ("0".equals(clazzId)) {
				value = MOID.NULL;
			} else {
				// The class name comes from the remote class id. A configured tmnId replaces the
				// remote object id, matching how query() builds row MOIDs.
				String clName = mappingTable.getClassName(clazzId);
				String objId = mappingTable.getTmnId(clName);
				if (objId == null) {
					objId = xoid.getObjectId();
				}
				value = new MOID(clName, objId,getRID());
			}
		}
		return value;
	}

	/**
	 * "AbstractClass" values skip the converter. Every other value goes through it, even with a
	 * null type, before MOID and MoAttributeList values are rewritten.
	 */
	protected Object convertToXmlRpc(String beanClass,String attribute,String convType,Object value){
		if("AbstractClass".equals(convType)){
			return mapToAbstractStructure(beanClass,attribute,value);
		}
		
		value = converter.convertToXmlRpc(convType, value);

		if(value instanceof MOID){
			MOID pMoid = (MOID) value;
			String clazz, oid, ptrn, nbrs;
			// A null MOID is sent as class "0" with oid "0.0" and no pattern or numbers, which
			// convertToJava reads back as MOID.NULL.
			if (pMoid.isNull()) {
				clazz = "0";
				oid = "0.0";
				ptrn = null;
				nbrs = null;
			} else {
				clazz = mappingTable.getClassId(pMoid.getClassname());
				oid = pMoid.getObjectId().getId();
				ptrn = mappingTable.getOidPattern(pMoid.getClassname());
				nbrs = mappingTable.getOidNumbers(pMoid.getClassname());
			}
			value = new XmlRpcOID(clazz, oid, ptrn, nbrs);			
		}else if(value instanceof MoAttributeList){
			MoAttributeList list=(MoAttributeList)value;			
			value=convertAttListToMap(list.getMOID(),list.getAttributeList());
		}
		return value;
	}

	/**
	 * Like the MOID branch of convertToXmlRpc, except that the attribute's type params can replace
	 * the oid numbers for the target class id. For example, rules {"12":"x"} and target class id
	 * "12" give numbers "x". Values that are not MOIDs are returned without conversion.
	 */
	private Object mapToAbstractStructure(String beanClass, String attribute, Object value) {
		if(value instanceof MOID) {
			MOID pMoid = (MOID) value;
			String nbrs=null;
			String clazz, oid, ptrn;
			if (pMoid.isNull()) {
				clazz = "0";
				oid = "0.0";
				ptrn = null;
			} else {
				clazz = mappingTable.getClassId(pMoid.getClassname());
				oid = pMoid.getObjectId().getId();
				ptrn = mappingTable.getOidPattern(pMoid.getClassname());
				nbrs = mappingTable.getOidNumbers(pMoid.getClassname());
				Map<String,String> rules=mappingTable.getAttributeTypeParams(beanClass,attribute);
				if(rules.containsKey(clazz)){
					nbrs=rules.get(clazz);
				}
			}
			return new XmlRpcOID(clazz, oid, ptrn, nbrs);
		}
		return value;
	}

	/**
	 * The value must be an XmlRpcOID. Class id "0" gives MOID.NULL. Otherwise a rule stored for
	 * that class id in the attribute's type params rewrites the object id before the MOID is
	 * built.
	 */
	private MOID mapFromAbstractStructure(String beanClass,String attribute,Object value,RID rid) {
		MOID stripped = MOID.NULL;
		XmlRpcOID xoid = (XmlRpcOID)value;
		String clazzId = xoid.getClassId();
		if (!"0".equals(clazzId)) {
			String clName = mappingTable.getClassName(clazzId);
			String objId = xoid.getObjectId();
			Map<String,String> rules=mappingTable.getAttributeTypeParams(beanClass,attribute);
			String classRule=rules.get(clazzId);
			if(classRule!=null)
				objId=XmlRpcAbstractMoidMappingUtil.mapOidFromAbstractStructure(objId,classRule);
			stripped = new MOID(clName, objId, rid);
		}
		return stripped;
	}

	public String getMainIp() {
		return ip;
	}

	/**
	 * The alias methods delegate straight to the adapter, so they need connect() to have run.
	 */
	public void addIpAlias(String ip_addr) {
		adapter.addIpAlias(ip_addr);
	}

	public void removeIpAlias(String ip_addr) {
		adapter.removeIpAlias(ip_addr);
	}
	
    public  Set<String> getIpAliases() {
		return adapter.getIpAliases();
	}

    public void setIpAliases(Set<String> ipAliases) {
		adapter.setIpAliases(ipAliases);
	}

	public IPAccessHelper getAccessHelper() {
		return ipAccessHelper;
	}

	public String getProtocol() {
		return "XML";
	}
	
	/**
	 * Used by addRows and deleteRows to turn adapter exceptions found in result iterators into
	 * AttributesOperationException with a decoded message; every other element passes through
	 * unchanged.
	 */
	public static class XRPCExceptionTransformer implements Transformer{
		private XRPCErrorDecoder decoder;
		private AxxRpcMapper mapper;
		private MOID moid;
		private String operType;
		
		public XRPCExceptionTransformer(XRPCErrorDecoder exDecoder,AxxRpcMapper axxrpcmapper,String rowclass,String operType){
			decoder=exDecoder;
			mapper=axxrpcmapper;
			moid=new MOID(rowclass, "dummy", new RID("dummy")); //Required by decoder
			this.operType=operType;
		}
		
		public Object transform(Object in) {
			// Compares the exact class, so subclasses of AxxRpcException pass through undecoded.
			if(in.getClass()==AxxRpcException.class){
				String message=decoder.decodeException(mapper,moid,(AxxRpcException)in,operType);
				return new AttributesOperationException(message);
			}else{
				return in;
			}
		}	
	}
	
	/**
	 * Runs the pinger once on a new thread in this resource's thread group, outside its scheduled
	 * task, and only when a pinger exists and reports itself connected.
	 */
	public void forceRunPinger() {
	    if (pinger!=null && pinger.isConnected()) {
			Thread thread = new Thread(this.getThreadGroup(),pinger,"AxxRpcPinger:"+adapter.getIp());
			thread.start();
	    }
	}
}
