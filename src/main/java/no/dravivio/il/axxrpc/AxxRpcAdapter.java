/*
 * Gives one adapter object per network-element IP, held in a static map, and turns attribute
 * reads, writes, method invocations and instance listings into XmlBatch requests sent over HTTP. A
 * call passes from executeBatch to pExecuteBatch, then reallyExecuteBatch, then doExecute. The
 * batch is split into chunks of at most BATCH_LIMIT operations. Each chunk is encoded by the
 * protocol that connect() chose, stamped with the current session id, posted, and the decoded
 * chunks are joined again. Errors at batch level go to analyzeBatchError, which may reconnect, log
 * in again and replay the batch once. connect() supplies the URL and protocol, and login()
 * supplies the session id that later requests carry. Traps and ping reports for the IP and its
 * aliases are passed on to registered listeners.
 */
package no.dravivio.il.axxrpc;

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.common.msg.Msg;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.msg.ShutdownInProgressException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.common.netw.PingReportListener;
import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.axxrpc.batch.XmlBatchGetMany;
import no.dravivio.il.axxrpc.batch.XmlBatchGetMany2;
import no.dravivio.il.axxrpc.batch.XmlBatchUtil;
import no.dravivio.il.axxrpc.protocol_1_2.AxxRpcProtocol_1_2;
import no.dravivio.il.cyberons.TrapReceiver;
import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.TrapEvent;
import no.dravivio.il.snmp.TrapListener;
import no.dravivio.il.xmlrpc.ErrorCodesUtil;
import no.dravivio.il.xmlrpc.MOIDFilterWhere;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.security.AxxLoginException;

import org.apache.commons.collections.Transformer;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class AxxRpcAdapter implements XmlRpcAdapter, TrapListener {

	private static final Logger log = Logger.getLogger();
	/**
	 * When debug is on for this logger, doExecute writes every request and response body to it,
	 * but writes only a marker in place of the body of a login request.
	 */
	private static final Logger protLog = Logger.getLogger("ProtocolSniffer");
	/**
	 * Shared by all adapters and set up in the static block below; every request except login goes
	 * through it.
	 */
	protected static HttpClient defaultClient = null;
	/**
	 * Used only by login, so login requests get their own connection limit and timeouts.
	 */
	private static HttpClient loginClient = null;
	private AxxRpcProtocol protocol = null;
	protected String userName = null;
	protected String password = null;
	protected String eqId = null;
	protected String role = null;
	/**
	 * A value of null or "0" means not logged in: isConnected, isLoggedIn and reallyExecuteBatch
	 * all test for it. doExecute replaces it with the session id that each response carries.
	 */
	protected String sessionid = null;
	/**
	 * Once set, pExecuteBatch throws userValidationExeption on every call without sending
	 * anything, until login() calls clearUserValidation.
	 */
	private boolean userValidationFailed = false;
	private RemoteException userValidationExeption = null;
	/**
	 * Cleared by timeouts, exhausted socket retries and CONNECTION_LOST notifications. Set by
	 * clearUserValidation, by CONNECTION_OK, and by the outcome of verifyConnection.
	 */
	private boolean connected = false;
	/**
	 * Starts at -1, so the first time difference is far larger than the interval and the first
	 * verification runs.
	 */
	private long lastVerification = -1;
	/**
	 * Within this many milliseconds of the last verification, executeBatch fails at once when not
	 * connected, and verifyConnection returns the cached flag without probing.
	 */
	private long verificationInterval = 15000;
	/**
	 * The static block below overwrites this value, because it runs after this initializer; the
	 * maxBatchSize property decides it, with 100 as the default.
	 */
	private static int BATCH_LIMIT = 50;
	/**
	 * The address every request is posted to. It is built by neInfo.createUrl from the current IP,
	 * and connect() returns false when it has not changed.
	 */
	protected String sessionURL = null;
	private String ip = null;
	/**
	 * Filled by connect(); gives the SSL flag, the protocol version and the URL builder.
	 * isLoggedIn reports false while it is null.
	 */
	private NeInfoReader neInfo = null;
	private boolean useSSL = false;
	/**
	 * getIterator branches on this string ("1.2" or "1.3"), not on the protocol object.
	 */
	private String protocolVersion;
	private static String PROP_SYSTEM_TYPE = "DesktopService.SystemType";
	private static String PROP_CR_DEFAULT = "ConstraintRepository.Default";
	private static String SYSTEM_TYPE_LCT_STANDALONE = "LCT";
	private static String SYSTEM_TYPE_LCT_CLIENT = "LCTClient";
	private static String systemId;
	/**
	 * -1 means not yet resolved; initSystem sets it to SYSTEM_CRAFT or
	 * SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER the first time isCraft or isLCT asks.
	 */
	private static int system = -1;
	private static int SYSTEM_CRAFT = 0;
	private static int SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER = 3;
	/**
	 * Only the keys count: analyzeBatchError looks up the exact message text, and a match means it
	 * does not reconnect.
	 */
	private static HashMap<String, String> NO_CONNECTION_ERRORS = new HashMap<String, String>();
	private Collection<PingReportListener> pingReportListeners = new ArrayList<PingReportListener>();
	/**
	 * Optional. When set, it picks the IP to use, and while it reports no connected IP
	 * executeBatch refuses to send.
	 */
	private IPAccessHelper ipAccessHelper = null;
	/**
	 * Holds one pinger per alias, keyed by the alias; removeIpAlias and shutdown stop them.
	 */
	private HashMap<String, ResponsePinger> responsePingerMap = new HashMap<String, ResponsePinger>();

	/**
	 * Reads the property from the current profile, with the default passed in as text. A missing
	 * property therefore parses back to the default, and an unparsable one such as "abc" logs an
	 * error and also returns the default.
	 */
	private static int resolveIntProperty(String propertyName, int defaultValue) {
		String valueAsString = ApplicationRunner.getCurrentProfile().getProperty(propertyName, "" + defaultValue);

		try {
			return Integer.parseInt(valueAsString);
		}
		catch (NumberFormatException e) {
			log.error("Failed to parse value of " + propertyName);
			return defaultValue;
		}
	}

	static {
		/**
		 * Obtain max total connections from property, if property is not set use default
		 */
		int maxConn = AxxRpcAdapter.resolveIntProperty("httpClient.maxTotalConnections", 1);

		/**
		 * Login max total connections from property, if property is not set use default
		 */
		int maxLoginConn = AxxRpcAdapter.resolveIntProperty("httpClient.maxTotalLoginConnections", 1);

		/**
		 * ------------------------ default sessions params ------------------------
		 */

		/**
		 * Obtain defaultSocketTimeout from property, if property is not set use default
		 */
		int defaultSocketTimeout = AxxRpcAdapter.resolveIntProperty("httpClient.defaultSocketTimeout", 20000);

		/**
		 * Obtain defaultConnectionTimeout from property, if property is not set use default
		 */
		int defaultConnectionTimeout = AxxRpcAdapter.resolveIntProperty("httpClient.defaultConnectionTimeout", 10000);

		// Each client has its own multithreaded connection manager. With the default maximum of
		// one total connection, all adapters share a single pooled connection on the default
		// client.
		defaultClient = new HttpClient(new MultiThreadedHttpConnectionManager());
		defaultClient.getHttpConnectionManager().getParams().setSoTimeout(defaultSocketTimeout);
		defaultClient.getHttpConnectionManager().getParams().setConnectionTimeout(defaultConnectionTimeout);
		defaultClient.getHttpConnectionManager().getParams().setMaxTotalConnections(maxConn);

		/**
		 * ------------------------ login sessions params ------------------------
		 */

		/**
		 * Obtain defaultLoginSocketTimeout from property, if property is not set use default
		 */
		int loginSocketTimeout = AxxRpcAdapter.resolveIntProperty("httpClient.loginSocketTimeout", 20000);

		/**
		 * Obtain defaultLoginConnectionTimeout from property, if property is not set use default
		 */
		int loginConnectionTimeout = AxxRpcAdapter.resolveIntProperty("httpClient.loginConnectionTimeout", 10000);

		// Login traffic uses a separate pool with its own timeouts, so it does not compete with
		// ordinary requests for the default client's connections.
		loginClient = new HttpClient(new MultiThreadedHttpConnectionManager());
		loginClient.getHttpConnectionManager().getParams().setSoTimeout(loginSocketTimeout);
		loginClient.getHttpConnectionManager().getParams().setConnectionTimeout(loginConnectionTimeout);
		loginClient.getHttpConnectionManager().getParams().setMaxTotalConnections(maxLoginConn);

		/**
		 * Obtain MAX BATCH SIZE from property, if property is not set use 100
		 */
		AxxRpcAdapter.BATCH_LIMIT = AxxRpcAdapter.resolveIntProperty("httpClient.maxBatchSize", 100);
	}
	/**
	 * Keyed by the IP passed to getInstance. shutdown removes entries by value, because the
	 * adapter's ip field can change later.
	 */
	private static Map<String, AxxRpcAdapter> adapters = Collections
			.synchronizedMap(new HashMap<String, AxxRpcAdapter>());

	/**
	 * Returns the existing adapter for this IP if there is one, in which case eqId is ignored;
	 * otherwise it creates and stores a new adapter. Being synchronized, two callers cannot each
	 * create an adapter for the same IP.
	 */
	public static synchronized AxxRpcAdapter getInstance(String ip, String eqId) {

		AxxRpcAdapter res = adapters.get(ip);

		if (res == null) {
			res = new AxxRpcAdapter(ip, eqId);
			adapters.put(ip, res);
		}

		return res;
	}

	/**
	 * Credentials take effect only when a new adapter is created; an existing adapter keeps the
	 * user and password it already has.
	 */
	public static synchronized AxxRpcAdapter getInstance(String ip, String eqId, String user, String password) {

		AxxRpcAdapter res = adapters.get(ip);

		if (res == null) {
			res = new AxxRpcAdapter(ip, eqId, user, password);
			adapters.put(ip, res);
		}

		return res;
	}

	/**
	 * Private, so adapters come only from getInstance; nothing connects until connect() or a
	 * request is made.
	 */
	private AxxRpcAdapter(String ip, String eqId) {
		this.ip = ip;
		this.eqId = eqId;
	}

	private AxxRpcAdapter(String ip, String eqId, String user, String password) {
		this.ip = ip;
		this.eqId = eqId;
		this.userName = user;
		this.password = password;
	}

	private HttpClient getDefaultClient() {
		return defaultClient;
	}

	private HttpClient getLoginClient() {
		return loginClient;
	}

	/**
	 * Attached to every EquipmentCommunicationException thrown here; setAccessType uses its
	 * resource id.
	 */
	private MOID rootMoid;

	public void setRootMoid(MOID moid) {
		rootMoid = moid;
	}

	public MOID getRootMoid() {
		return rootMoid;
	}

	/**
	 * First follows the access helper's recommended interface if it has changed. It then reads NE
	 * info from port 80 at "info" and throws if that fails. It picks the protocol for the reported
	 * version, falling back to 1.2. It returns true only when the resulting URL differs from
	 * sessionURL. Example: with NE info present and the helper switching from A to B, sessionURL
	 * is set to the URL for B at once, so the later comparison matches and the method returns
	 * false.
	 */
	public boolean connect() {
		if (ipAccessHelper != null) {
			String newIP = ipAccessHelper.getRecommendedInterface();
			if (!newIP.equals(ip)) {
				ip = newIP;
				// On the first connect there is no NE info yet; the URL is made from it below.
				if (neInfo != null) {
					String newURL = neInfo.createUrl(ip);
					log.info("Setting new URL (new recommended interface) :'" + newURL + "'");
					sessionURL = newURL;
				}
			}
		}
		int[] ports = {80};
		String[] urls = {"info"};
		// NE info is read again on every call, so the SSL flag and protocol version follow what
		// the element reports now.
		neInfo = new NeInfoReader(ip, false, ports, urls);
		if (!neInfo.isSuccess()) {
			throw new EquipmentCommunicationException("Not connected to:" + ip, getRootMoid());
		}
		useSSL = neInfo.useSSL();
		protocolVersion = neInfo.getProtocolVersion();
		try {
			// On failure protocolVersion keeps the reported value, so getIterator still branches
			// on that string even though the 1.2 protocol is in use.
			protocol = ProtocolFactory.getProtocol(protocolVersion);
		}
		catch (Exception e) {
			log.error("Was not able to create protocol for " + protocolVersion + " Using 1.2");
			protocol = new AxxRpcProtocol_1_2();
		}
		String url = neInfo.createUrl(ip);
		if (sessionURL != null && sessionURL.equals(url)) {
			return false;
		}
		sessionURL = url;
		log.info("New URL is:" + sessionURL);
		log.debug("Protocol version:" + protocolVersion);
		if (useSSL) {
			log.info("Use SSL");
		}
		return true;
	}

	/**
	 * Changes only the stored password that analyzeBatchError uses for automatic re-login; nothing
	 * is sent to the element.
	 */
	public synchronized void changePassword(String newPassword) {
		password = newPassword;
	}

	/**
	 * Probes the session with a getAttributes on class "185", object "system". It calls
	 * reallyExecuteBatch directly, skipping executeBatch's checks and error repair, and reports
	 * true when the probe has no batch-level error.
	 */
	private boolean isLoggedIn() {

		// make a simple getAttributes request to check the session
		if ((sessionid != null) && (!sessionid.equals("0"))) {
			if (neInfo != null) {
				XmlBatch batch = new XmlBatch();
				batch.getAttributes("185", "system", null, null);
				batch = reallyExecuteBatch(getDefaultClient(), batch, true);
				return !batch.hasError();
			}
			else {
				return false;
			}
		}
		else {
			log.info("SessionID is null or 0, not logged in");
			return false;
		}
	}

	/**
	 * Sends a single invoke operation. A batch-level error becomes AttributesOperationException.
	 * For an error on the item, the item's "ERROR" entry is rethrown as it is only when its class
	 * is exactly AxxRpcException; subclasses and other objects are wrapped in
	 * AttributesOperationException.
	 */
	public Object invoke(String clazzId, String oid, String pattern, String numbers, String mName,
			Map<String, Object> paramMap) throws AttributesOperationException {

		XmlBatch batch = new XmlBatch();
		batch.invoke(clazzId, oid, pattern, numbers, mName, paramMap);
		XmlBatch result = executeBatch(batch);

		if (result.hasError()) {
			throw new AttributesOperationException(result.getError().toString());
		}

		if (result.hasError(0)) {
			Map<String, Object> map = (Map<String, Object>) result.getResult(0);
			Object ex = map.get("ERROR");

			if (ex.getClass() == AxxRpcException.class) {
				throw ((AxxRpcException) ex);
			}
			else {
				throw new AttributesOperationException(ex.toString());
			}
		}

		return result.getResult(0);
	}

	public AxxIterator getInstances(String clazzId) throws AttributesOperationException {
		return getInstances(clazzId, null, null, null);
	}

	public AxxIterator getInstances(String clazzId, String filter, String pattern, String numbers)
			throws AttributesOperationException {
		return getInstances(clazzId, null, filter, pattern, numbers);
	}

	/**
	 * Sends one getMany operation. A batch-level error is thrown with its cause attached. An error
	 * on the item, or a null list, gives an empty iterator; the error is logged unless it is an
	 * AxxRpcException with msgId 10001. A non-empty result is wrapped in GetMIterator, which
	 * receives the query parameters and this adapter.
	 */
	public AxxIterator getInstances(String clazzId, String contFromOid, String filter, String pattern, String numbers)
			throws AttributesOperationException, EquipmentCommunicationException {
		boolean hasMore = false;

		XmlBatch batch = new XmlBatch();

		XmlBatchGetMany getMany = batch.getMany(clazzId, contFromOid, filter, pattern, numbers);
		XmlBatch result = null;

		try {
			result = executeBatch(batch);
		}
		catch (EquipmentCommunicationException ece) {
			throw ece;
		}
		if (result.hasError()) {
			Throwable error = result.getError();

			AttributesOperationException aoe = new AttributesOperationException(error.toString());
			aoe.initCause(error);
			throw aoe;
		}

		if (result.hasError(0)) {
			Object error = result.getResult(0);
			if (error instanceof AxxRpcException) {
				int errorCode = ((AxxRpcException) error).getMsgId();
				if (errorCode != 10001) {
					log.error("getInstances:" + error);
				}
			}
			else {
				log.error("getInstances:" + error);
			}
			return EmptyIterator.getInstance();
		}

		List list = (List) result.getResult(0);
		if (list == null) {
			return EmptyIterator.getInstance();
		}

		// The flag counts as true only for the exact string "1"; a missing flag is treated as no
		// further data and logged as a warning.
		if (getMany.getHasMoreFlag() != null) {
			hasMore = getMany.getHasMoreFlag().equals("1");
		}
		else {
			log.warn("getInstances: has more flag is null");
		}

		AxxIterator iter = new GetInstancesIterator(list, hasMore);
		return new GetMIterator(clazzId, filter, pattern, numbers, this, iter);
	}

	/**
	 * With io true, only instance ids are fetched. A MOIDFilterWhere supplies the index filter, a
	 * ManagedResourceWhere supplies both the filter and the start oid, and any other where gives
	 * neither. Each id is turned into a map with the single key "Id". Otherwise the iterator type
	 * follows protocolVersion; a failed 1.2 constructor or an unknown version falls through to an
	 * empty iterator.
	 */
	public AxxIterator getIterator(String classId, String ptrn, String numbers, IWhere where, boolean io, RID rid) {

		if (io) {
			String filter = null;
			String fromOid = null;
			if (where instanceof MOIDFilterWhere) {
				filter = ((MOIDFilterWhere) where).getIndexFilter();
			}
			else if (where instanceof ManagedResourceWhere) {
				filter = ((ManagedResourceWhere) where).getIndexFilter();
				fromOid = ((ManagedResourceWhere) where).getFromOid();
			}
			AxxIterator instIter = getInstances(classId, fromOid, filter, ptrn, numbers);
			return new AxxIteratorWrapper(instIter, new InstanceOnlyTransformer());
		}
		else if ("1.2".equals(protocolVersion)) {
			try {
				return new MultiGetIterator_1_2(classId, ptrn, numbers, where, rid, this);
			}
			catch (Exception ex) {
				log.error("Failed creating MultiGetIterator_1_2.", ex);
			}
		}
		else if ("1.3".equals(protocolVersion)) {
			return new GetM2Iterator(classId, ptrn, numbers, where, rid, this);
		}
		else {
			log.error("Unhandled protcol version '" + protocolVersion + "'");
		}
		return EmptyIterator.getInstance();
	}

	/**
	 * Works like getInstances but sends getMany2 with the where clause, and returns the bare
	 * GetInstancesIterator. Errors are logged with all query parameters, except AxxRpcException
	 * with msgId 10001.
	 */
	protected AxxIterator getIterator_1_3(String clazzId, String contFrom, String filter, String pattern,
			String numbers, IWhere where) {
		boolean hasMore = false;

		XmlBatch batch = new XmlBatch();

		XmlBatchGetMany2 getMany2 = batch.getMany2(clazzId, contFrom, filter, pattern, numbers, where);
		XmlBatch result = null;

		try {
			result = executeBatch(batch);
		}
		catch (EquipmentCommunicationException ece) {
			throw ece;
		}
		if (result.hasError()) {
			throw new AttributesOperationException(result.getError().toString());
		}

		if (result.hasError(0)) {
			Object error = result.getResult(0);

			String params = clazzId + "," + contFrom + "," + filter + "," + pattern + "," + numbers + "," + where
					+ "error:" + error;

			if (error instanceof AxxRpcException) {
				int errorCode = ((AxxRpcException) error).getMsgId();
				if (errorCode != 10001) {
					log.error("getInstances:" + params, (Throwable) error);
				}
			}
			else if (error instanceof Throwable) {
				log.error("getInstances:" + params, (Throwable) error);
			}
			else {
				log.error("getInstances:" + params);
			}
			return EmptyIterator.getInstance();
		}

		List list = (List) result.getResult(0);
		if (list == null) {
			return EmptyIterator.getInstance();
		}

		if (getMany2.getHasMoreFlag() != null) {
			hasMore = getMany2.getHasMoreFlag().equals("1");
		}
		else {
			log.warn("getInstances: has more flag is null");
		}

		return new GetInstancesIterator(list, hasMore);
	}

	/**
	 * Puts one getAttributes per oid into a single batch and pairs result i with oids[i], so it
	 * depends on the result keeping request order. Items that failed map to an empty map rather
	 * than being left out.
	 */
	public Map<String, Object> multipleGetAttributes(String clazzId, String[] oids, String oidPattern, String oidNumbers) {
		XmlBatch batch = new XmlBatch();
		Map<String, Object> multGet = new HashMap<String, Object>();

		for (int i = 0; i < oids.length; i++) {
			batch.getAttributes(clazzId, oids[i], oidPattern, oidNumbers);
		}

		XmlBatch result = executeBatch(batch);

		for (int i = 0; i < result.size(); i++) {
			if (result.hasError(i)) {
				multGet.put(oids[i], new HashMap<String, Object>());
			}
			else {
				multGet.put(oids[i], result.getResult(i));
			}
		}

		return multGet;
	}

	public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers)
			throws AttributesOperationException {

		return getAttributes(clazzId, oid, oidPattern, oidNumbers, false);
	}

	/**
	 * suppressError only reaches reallyExecuteBatch, where it silences the invalid-session log
	 * line. A batch-level AxxRpcException is rethrown as it is, the message of an
	 * AxxRuntimeException is wrapped, and any other error is wrapped as text.
	 */
	public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers,
			boolean suppressError) throws AttributesOperationException {

		XmlBatch batch = new XmlBatch();
		batch.getAttributes(clazzId, oid, oidPattern, oidNumbers);

		XmlBatch result = executeBatch(batch, suppressError);
		if (result.hasError()) {

			Object error = result.getError();
			if (error instanceof AxxRpcException) {
				throw (AxxRpcException) error;
			}
			else if (error instanceof AxxRuntimeException) {
				AxxRuntimeException ex = (AxxRuntimeException) error;
				throw new AttributesOperationException(ex.getMsg());
			}
			else {
				throw new AttributesOperationException(result.getError().toString());
			}
		}

		return (Map) result.getResult(0);
	}

	/**
	 * Copies the result into a new map, so the caller can change what it gets without touching the
	 * batch result.
	 */
	public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers,
			String[] attributes, boolean suppressError) {

		Map<String, Object> rc = new HashMap<String, Object>();
		XmlBatch batch = new XmlBatch();
		batch.getAttributes(clazzId, oid, oidPattern, oidNumbers, attributes);
		XmlBatch result = executeBatch(batch, suppressError);
		if (result.hasError()) {
			throw new AttributesOperationException(result.getError().toString());
		}
		rc.putAll((Map<String, Object>) result.getResult(0));
		return rc;
	}

	/**
	 * A batch-level error is logged and thrown. For an error on the item, an exact AxxRpcException
	 * is rethrown and anything else goes to throwDefaultError; otherwise the map returned by the
	 * element is passed back.
	 */
	public Map<String, Object> setAttributes(String clazzId, String oid, String oidPattern, String oidNumbers,
			Map<String, Object> attrMap) throws AttributesOperationException {
		XmlBatch batch = new XmlBatch();
		batch.setAttributes(clazzId, oid, oidPattern, oidNumbers, attrMap);

		XmlBatch result = executeBatch(batch);
		if (result.hasError()) {
			log.error("setAttributes:" + result.getError().toString());
			throw new AttributesOperationException(result.getError().toString());
		}

		Map<String, Object> value = (Map<String, Object>) result.getResult(0);

		if (result.hasError(0)) {
			Object v = value.get("ERROR");

			if (v.getClass() == AxxRpcException.class) {
				throw ((AxxRpcException) v);
			}
			else {
				throwDefaultError("Error during setAttributes", value);
			}
		}
		return value;
	}

	public XmlBatch executeBatch(XmlBatch batch) {
		return executeBatch(batch, false);
	}

	/**
	 * Two checks decide whether to send before any network work. Example: with no helper IP
	 * connected, it throws at once. Not connected and last verified 5000 ms ago (less than 15000),
	 * it throws without probing. Not connected and last verified 20000 ms ago, it goes on, and
	 * pExecuteBatch verifies the connection.
	 */
	private XmlBatch executeBatch(XmlBatch batch, boolean suppressError) {
		long diff = System.currentTimeMillis() - lastVerification;
		if (!isIpAccessHelperConnected()) {
			throw new EquipmentCommunicationException("Not connected to:" + ip, getRootMoid());
		}
		if (!isConnected() && diff < verificationInterval) {
			throw new EquipmentCommunicationException("Not connected to: " + ip, getRootMoid());
		}

		return pExecuteBatch(batch, suppressError);
	}

	/**
	 * A stored user-validation failure is thrown first, so rejected credentials are not tried
	 * again on each call. A disconnected adapter must then pass verifyConnection before anything
	 * is sent.
	 */
	private synchronized XmlBatch pExecuteBatch(XmlBatch batch, boolean suppressError) {
		if (userValidationFailed) {
			throw userValidationExeption;
		}
		else if (!isConnected() && !verifyConnection()) {
			throw new EquipmentCommunicationException("Not connected to:" + ip, getRootMoid());
		}

		XmlBatch result = reallyExecuteBatch(getDefaultClient(), batch, suppressError);

		// Errors at batch level get one repair attempt (reconnect and/or login again, then
		// replay). The caller gets the replayed result.
		if (result.hasError()) {
			result = analyzeBatchError(result, batch);
		}

		return result;
	}

	/**
	 * Each chunk from splitBatch becomes its own HTTP request, and the decoded chunks are joined
	 * in order into rc.
	 */
	private synchronized XmlBatch reallyExecuteBatch(HttpClient client, XmlBatch batch, boolean suppressError) {
		XmlBatch[] batches = XmlBatchUtil.splitBatch(batch, BATCH_LIMIT);
		XmlBatch rc = new XmlBatch();
		for (int i = 0; i < batches.length; i++) {

			AxxRpcRequest request = getProtocol().createRequest(batches[i]);
			// build request with the current session id
			if ((sessionid != null) && (!sessionid.equals("0"))) {
				request.buildRequest(sessionid);
			}
			// no valid session: mark this part of the batch as failed
			else {
				if (!suppressError) {
					log.error("Non valid session id:" + sessionid);
				}
				Exception ex = new EquipmentCommunicationException(100, "receivedSessionId == 0, not logged in: "
						+ this.getIp(), getRootMoid());
				batches[i].setError(ex);
				rc = XmlBatchUtil.join(rc, batches[i]);
				continue;
			}

			// The recommended interface is read once per chunk; doExecute switches ip and the URL
			// when it differs.
			String newIP = ip;
			if (ipAccessHelper != null) {
				newIP = ipAccessHelper.getRecommendedInterface();
			}
			XmlBatch executed = null;
			int cnt = 0;
			// A SocketException is retried up to three attempts in all. On the third, in cnt order
			// 1, 2, 3, the adapter is marked disconnected, the helper's IPs are cleared and the
			// exception is thrown. Other failures come back from doExecute already converted.
			int SOCKET_EXCEPTION_RETRIES = 3;
			while ((cnt < SOCKET_EXCEPTION_RETRIES) && (executed == null)) {
				try {
					executed = doExecute(client, request, newIP, suppressError);
				}
				catch (SocketException se) {
					if (++cnt == SOCKET_EXCEPTION_RETRIES) {
						if (log.isDebugEnabled()) {
							log.debug(this.getIp() + ": Connection lost due to SocketException!", se);
						}
						connected = false;
						throwEquipmentCommunicationException(new EquipmentCommunicationException("Not connected "
								+ this.getIp(), getRootMoid()));
					}
				}
			}
			Throwable error = (executed != null ? executed.getError() : null);
			if (error != null) {
				log.debug("Error performing operation: " + error.toString());
				if (error instanceof EquipmentCommunicationException) {
					// A code-100 chunk is returned by itself, so later chunks are not sent and
					// results already joined are not included. Any other communication error is
					// thrown as a generic not-connected exception.
					if (((EquipmentCommunicationException) error).getMsgId() == 100) {
						return executed;
					}
					throwEquipmentCommunicationException(new EquipmentCommunicationException("Not connected "
							+ this.getIp(), getRootMoid()));
				}
			}

			rc = XmlBatchUtil.join(rc, executed);
		}

		return rc;
	}

	/**
	 * Send the request to the server
	 */
	private synchronized XmlBatch doExecute(HttpClient client, AxxRpcRequest request, String newIP, boolean suppressError)
			throws SocketException {

		long start = System.currentTimeMillis();
		// Once shutdown() has set the flag, every further request fails here.
		if (shutdownInProgress) {
			throw new ShutdownInProgressException("AxxRpcAdapter is shutting down:" + ip);
		}

		if (!newIP.equals(ip)) {
			ip = newIP;
			// neInfo must already be set by connect() for the URL to be rebuilt for the new
			// interface.
			sessionURL = neInfo.createUrl(ip);
		}

		PostMethod method = new PostMethod(sessionURL);
		// Only the default client asks to keep the connection alive; login requests do not.
		if (client == getDefaultClient()) {
			method.setRequestHeader("Connection", "keep-alive");
		}
		method.addRequestHeader("Accept-Encoding", "gzip");
		method.addRequestHeader("Accept-Encoding", "gzip");

		method.setRequestEntity(new StringRequestEntity(request.getRequest()));
		if (protLog.isDebugEnabled()) {
			String requestContent = request.getRequest();
			if (requestContent.indexOf("<login u=") == -1) {
				// skip login requests
				protLog.debug(requestContent);
			}
			else {
				protLog.debug("login reqest");
			}
		}
		XmlBatch result = null;
		try {
			try {
				start = System.currentTimeMillis();
				client.executeMethod(method);
				long received = System.currentTimeMillis();
				InputStream stream = null;
				//handle Gzip
				Header contentEncodingHeader = method.getResponseHeader("Content-Encoding");
				// The body is read through a gzip decoder only when the response declares gzip
				// encoding; otherwise it is read as sent.
				if ((contentEncodingHeader != null) && (contentEncodingHeader.getValue().equalsIgnoreCase("gzip"))) {
					stream = new GZIPInputStream(method.getResponseBodyAsStream());
				}
				else {
					stream = method.getResponseBodyAsStream();
				}

				if (protLog.isDebugEnabled()) {
					LoggerInputStream logStream = new LoggerInputStream(stream);
					result = request.decodeResponse(logStream);
					protLog.debug(logStream.getLoggedStream());
				}
				else {
					result = request.decodeResponse(stream);
				}

				long parsed = System.currentTimeMillis();
				if (log.isDebugEnabled()) {
					log.debug("Request:" + (received - start) + ", parse :" + (parsed - received));
				}
				// Every response's session id replaces the stored one. A "0" is stored as well and
				// marks the result with code 100, so isConnected turns false and later chunks are
				// marked failed without being sent. Any other id is also published in Env as
				// "localSession".
				if (null != request.getReceivedSessionId()) {
					if (!request.getReceivedSessionId().equals(sessionid)) {
						log.debug("Detected change in req id " + sessionid + "->" + request.getReceivedSessionId());

					}

					sessionid = request.getReceivedSessionId();
					if (request.getReceivedSessionId().equals("0")) {
						result.setError(new EquipmentCommunicationException(100, "receivedSessionId == 0, not logged in: "
								+ this.getIp(), getRootMoid()));
					}
					else {
						sessionid = request.getReceivedSessionId();
						Env.getInstance().set("localSession", sessionid);
					}
				}
				else {
					log.error("Did not fetch the sessionid");
				}
				return result;
			}
			catch (ConnectTimeoutException cte) {
				if (log.isDebugEnabled()) {
					log.debug(this.getIp() + ": Connection lost due to ConnectTimeoutException!", cte);
				}
				connected = false;
				throwEquipmentCommunicationException(new EquipmentCommunicationException("Not connected " + this.getIp(),
						getRootMoid()));
			}
			catch (SocketTimeoutException ste) {
				if (log.isDebugEnabled()) {
					log.debug(this.getIp() + ": Connection lost due to SocketTimeoutException!", ste);
				}
				connected = false;
				throwEquipmentCommunicationException(new EquipmentCommunicationException("Not connected " + this.getIp(),
						getRootMoid()));
			}
			catch (SocketException se) {
				throw se;
			}
			catch (Exception ex) {

				log.error("SEND REQUEST FAILED!!!", ex);

				throwEquipmentCommunicationException(new EquipmentCommunicationException("Not connected " + this.getIp(),
						getRootMoid()));
			}

		}
		finally {

			// Runs on every path, including the exception paths, so the pooled connection is
			// always given back.
			method.releaseConnection();
		}

		if (result == null) {
			result = new XmlBatch();
		}
		return result;
	}

	private synchronized boolean verifyConnection() {
		// Only allow one connection every verifycationInterval millis
		// if last verification was within the interval time then return the 
		// value of last verification, use the connected flag. 

		if ((System.currentTimeMillis() - lastVerification) > verificationInterval) {
			lastVerification = System.currentTimeMillis();

			XmlBatch result = null;
			if (getProtocol() == null) {
				try {
					connect();
				}
				catch (Exception e) {
					// A failed connect still moves lastVerification forward, so the next attempt
					// waits a full interval.
					lastVerification = System.currentTimeMillis();
					return false;
				}
			}

			XmlBatch batch = new XmlBatch();

			// simple request to check that the NE answers
			batch.getAttributes("173", "system", null, null);

			try {
				result = reallyExecuteBatch(getDefaultClient(), batch, true);
				if (result.hasError()) {
					result = analyzeBatchError(result, batch);
				}

			}
			catch (Exception ex) {
				result = new XmlBatch();
				result.setError(ex);
			}

			lastVerification = System.currentTimeMillis();
			connected = !result.hasError();
		}

		return connected;
	}

	/**
	 * Only EquipmentCommunicationException is repaired; other errors come back unchanged. The
	 * replay runs through reallyExecuteBatch without coming back here, so each call gets at most
	 * one repair. msgId 0 and msgIds 20305/100 are separate cases that test the same exception.
	 */
	private synchronized XmlBatch analyzeBatchError(XmlBatch result, XmlBatch orig) {
		Object error = result.getError();
		String ipadress = this.getIp();
		if (error instanceof EquipmentCommunicationException) {

			EquipmentCommunicationException ex = (EquipmentCommunicationException) error;

			if (ex.getMsgId() == 0) {
				try {
					log.debug("verifyConnection detected exception.", ex);

					// reconnect unless the error is one of the known no-connection errors
					boolean doConnect = NO_CONNECTION_ERRORS.get(ex.getMsg()) == null;
					if (doConnect) {
						connect();

						if (!isLoggedIn()) {
							login(userName, password, true);
						}

						// Clears the error left on the original batch so the replay starts clean.
						orig.setError(null);
						log.info("Now is it LCT: " + isLCT() + "  System : " + system);
						if (isLCT()) {
							try {
								this.setAccessType();
							}
							catch (Exception e) {
								log.error("set Access Type wrong after auto login");
							}
						}

						result = reallyExecuteBatch(getDefaultClient(), orig, true);
					}
					else {
						connected = false;
					}
				}
				catch (Exception e) {
					log.error("executeBatch, happens on ip [" + ipadress + "]", e);
				}
			}
			// For these codes it logs in again without probing first, using the stored
			// credentials. If that fails, the failure becomes the result's error.
			if (ex.getMsgId() == 20305 || ex.getMsgId() == 100) {
				log.info("Got invalid session ID. Log in again");

				try {
					login(userName, password, true);
					orig.setError(null);
					log.info("Now is it LCT: " + isLCT() + "  System : " + system);
					if (isLCT()) {
						try {
							this.setAccessType();
						}
						catch (Exception e) {
							log.error("set Access Type wrong after auto login");
						}
					}
					result = reallyExecuteBatch(getDefaultClient(), orig, true);
				}
				catch (Exception e) {
					result.setError(e);
					log.error("error happens on ip [" + ipadress + "]", e);
				}
			}
		}
		return result;
	}

	/**
	 * Marks every IP the helper lists as connected as not connected, then throws. While the helper
	 * reports no connected IP, executeBatch refuses to send.
	 */
	private void throwEquipmentCommunicationException(EquipmentCommunicationException ece) {
		if (ipAccessHelper != null) {
			Vector<String> connectedArray = ipAccessHelper.getConnectedIPs();

			for (String connectedIp : connectedArray) {
				ipAccessHelper.setConnected(connectedIp, false);
			}
		}

		throw ece;
	}

	protected AxxRpcProtocol getProtocol() {
		return protocol;
	}

	/**
	 * The public login logs invalid-session errors, since suppressError is false.
	 */
	public void login(String user, String passw) throws AxxLoginException {
		login(user, passw, false);
	}

	public SystemException getUserValidationException() {
		return userValidationExeption;
	}

	/**
	 * Also sets connected to true, so a login attempt starts from a connected state.
	 */
	private void clearUserValidation() {
		userValidationFailed = false;
		userValidationExeption = null;
		connected = true;
	}

	/**
	 * Clears any earlier failure first. It then marks failure only when the message id is a user
	 * violation according to ErrorCodesUtil; a null message never counts. On failure the exception
	 * is stored for pExecuteBatch and connected is set to false.
	 */
	private boolean setUserValidation(RemoteException axe) {
		clearUserValidation();

		Msg msg = axe.getMsg();
		if (msg != null) {
			int errorCode = msg.getMsgId();

			userValidationFailed = ErrorCodesUtil.isUserViolation(errorCode);
		}

		if (userValidationFailed) {
			userValidationExeption = axe;
			connected = false;
		}

		return userValidationFailed;
	}

	/**
	 * Reads "<resourceId>ownAccess" from Env, where "true" in any case means writable. A missing
	 * value throws, and the error is logged and rethrown. It then takes the first UserManagement
	 * MOID, reads its Session table, and calls setAccessType on every row whose UserName is "OSS
	 * User", passing the session id parsed as an Integer, so the session id must be numeric.
	 */
	private void setAccessType() throws Exception {
		Logger.getLogger().info("enter setAccessType because of idle timeout");

		Boolean writeable = false;
		String ownAccess = (String) Env.getInstance().getObject(rootMoid.getResourceId() + "ownAccess");
		try {
			if (ownAccess.equalsIgnoreCase("true"))
				writeable = true;
		}
		catch (Exception e) {
			Logger.getLogger().debug("First login, don't have accesstype");
			throw e;
		}

		MOID usermgmt = null;
		Logger.getLogger().info("execute setAccessType in " + rootMoid.toString());
		MOIDList usermgmtMOID = IMLookup.query(new MOID("no.dravivio.im.vines.security.UserManagement", null, rootMoid
				.getResourceId()));
		if (usermgmtMOID.size() > 0) {
			usermgmt = usermgmtMOID.get(0);

		}
		try {

			TableRef tableRefMA = (TableRef) IMLookup.getMS().getAttribute(usermgmt, "Session");

			MOID[] rows = ((AxxMBTableMBean) MBeanProxy.createInstance(tableRefMA.getMoid(), IMLookup.getMS()))
					.getRows();
			if (rows.length == 0) {
				log.debug("No session present.");

			}
			for (int i = 0; i < rows.length; i++) {
				MOID sessionRow = rows[i];
				String userName = (String) IMLookup.getMS().getAttribute(sessionRow, "UserName");
				if (userName.equals("OSS User")) {
					Object[] args = { Integer.parseInt(sessionid), writeable };
					String[] sigs = { "java.lang.Integer", "java.lang.Boolean" };
					IMLookup.getMS().invoke(sessionRow, "setAccessType", args, sigs);
					Logger.getLogger().info("exit setAccessType because of idle timeout");
				}
			}
		}
		catch (Exception e) {
			log.error("Exception Occured while Setting Access type from NE. ");
			throw e;
		}

	}

	/**
	 * Order matters. Connect if there is no NE info, store the credentials for automatic re-login,
	 * and give sessionid a value that is neither null nor "0". Without that value,
	 * reallyExecuteBatch would mark the login chunk failed instead of posting it; doExecute then
	 * replaces it with the id from the response.
	 */
	private synchronized void login(String user, String passw, boolean suppressError) throws AxxLoginException {
		Logger.getLogger().info("login in axxrpcadapter-emnqrsu");

		clearUserValidation();

		if (neInfo == null) {
			connect();
		}

		this.userName = user;
		this.password = passw;

		if (log.isDebugEnabled()) {
			log.debug("login(userName, ***)");
		}

		sessionid = "123456";

		XmlBatch batch = new XmlBatch();
		batch.login(user, passw);
		XmlBatch result = reallyExecuteBatch(getLoginClient(), batch, suppressError);

		Map<String, Object> map = null;

		if (result.hasError()) {
			SystemException se = (SystemException) result.getError();
			// A failed sub-result whose text contains "20300" ends as AxxLoginException with code
			// 6, and one containing "20308" with code 7. These are checked before the general
			// handling below.
			for (int i = 0; i < result.getBatchList().size(); i++) {
				if (result.getBatchList().get(i).hasError()) {
					String resultError = result.getBatchList().get(i).getResult().toString();
					System.out.println(resultError);
					if (resultError.contains("20300")) {
						throw new AxxLoginException(false, user, 6);
					}

					if (resultError.contains("20308")) {
						throw new AxxLoginException(false, user, 7);
					}
				}
			}
			if (se instanceof AxxRpcException) {
				setUserValidation((AxxRpcException) se);
			}
			else if (se instanceof EquipmentCommunicationException) {
				// Occuring for login
				int code = se.getMsgId();
				// For code 100 the item's "ERROR" entry, if it is an AxxRpcException, decides user
				// validation; any other result shape is ignored and the batch error is still
				// thrown.
				if (code == 100) {
					try {
						Map<String, Object> res = (Map<String, Object>) result.getResult(0);
						AxxRpcException error = (AxxRpcException) res.get("ERROR");
						if (error != null) {
							setUserValidation(error);
						}
					}
					catch (ClassCastException c) {
						;
					}

				}
			}
			throw se;
		}

		// An error on the item always counts toward user validation and is thrown.
		if (result.hasError(0)) {
			map = (Map<String, Object>) result.getResult(0);
			AxxRpcException axe = (AxxRpcException) map.get("ERROR");
			setUserValidation(axe);
			throw axe;
		}

		if (result.hasWarning(0)) {
			map = (Map<String, Object>) result.getResult(0);

			AxxRpcException ex = (AxxRpcException) map.get("WARNING");
			log.warn("Logon:" + ex.getMsg());
		}

		map = (Map<String, Object>) result.getResult(0);
		// role stays unchanged when the response has no "ROLE" entry.
		if ((map != null) && (map.get("ROLE") != null)) {
			role = (String) map.get("ROLE");
			log.debug("Successfully logged on with role:" + role);
		}
	}

	/**
	 * Sent only while the connected flag is set, over the default client. The result is not
	 * examined, and the stored session id is kept.
	 */
	public void logout() {
		if (connected) {
			XmlBatch batch = new XmlBatch();
			batch.logout();

			reallyExecuteBatch(getDefaultClient(), batch, false);
		}
		else {
			log.info(this.getIp() + " - adapter not connected. Unable to perform logout.");
		}
	}

	/**
	 * Without a helper this always reports connected; with one, it reports connected only if the
	 * helper lists at least one connected IP.
	 */
	private boolean isIpAccessHelperConnected() {
		if (ipAccessHelper != null) {
			Vector<String> ips = ipAccessHelper.getConnectedIPs();
			if (ips.isEmpty()) {
				return false;
			}

			return true;
		}
		else {
			return true;
		}

	}

	/**
	 * Needs both a usable session id and the connected flag; a null or "0" id reports false
	 * whatever the flag says.
	 */
	public boolean isConnected() {
		if ((sessionid != null) && (!sessionid.equals("0"))) {
			return connected;
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("isConnected(): " + connected + ", SessionID is null or 0, not logged in");
			}
			return false;
		}
	}

	/**
	 * Prefers the helper's recommendation and falls back to the stored ip, so the value can differ
	 * from the ip field until the next request switches over.
	 */
	public String getIp() {
		String recIp = null;
		if (ipAccessHelper != null) {

			recIp = ipAccessHelper.getRecommendedInterface();
		}
		if (recIp == null) {
			recIp = this.ip;
		}

		return recIp;
	}

	public synchronized String getUser() {
		return userName;
	}

	public synchronized String getPassword() {
		return password;
	}

	/**
	 * role is a string from login; null before login, or any non-numeric text, gives 0.
	 */
	public Integer getRole() {
		try {
			return new Integer(role);
		}
		catch (NumberFormatException ex) {
			log.error("Unable to parse 'role'. Value '" + role + "'");
			return new Integer(0);
		}
	}

	/**
	 * Non-null only while at least one trap listener is registered.
	 */
	private TrapReceiver trapReceiver = null;
	private Set<TrapListener> trapListeners = new HashSet<TrapListener>();
	private Set<String> ipAliases = new HashSet<String>();
	private boolean shutdownInProgress = false;

	/**
	 * The first listener registers this adapter with the receiver for the IP and every alias;
	 * later calls only add to the set, where a duplicate has no effect.
	 */
	public void addTrapListener(TrapListener trapListener) {
		//only IP by the moment
		if (trapReceiver == null) {
			Properties props = ApplicationRunner.getCurrentProfile().getProperties();
			trapReceiver = TrapReceiver.getInstance(props);
			trapReceiver.addTrapListener(this.ip, eqId, this);
			Iterator<String> iter = ipAliases.iterator();
			while (iter.hasNext()) {
				String element = iter.next();
				trapReceiver.addTrapListener(element, eqId, this);
			}

		}
		trapListeners.add(trapListener);
	}

	public void removeTrapListener(TrapListener trapListener) {
		trapListeners.remove(trapListener);

		// The adapter leaves the receiver with its last listener; the next one added registers it again.
		if (trapReceiver != null && trapListeners.isEmpty()) {
			trapReceiver.removeTrapListener(this.ip, this);
			Iterator<String> iter = ipAliases.iterator();
			while (iter.hasNext()) {
				String element = iter.next();
				trapReceiver.removeTrapListener(element, this);
			}
			trapReceiver = null;
		}
	}

	/**
	 * Each trap goes to every listener, in the set's iteration order.
	 */
	public void trapReceived(TrapEvent e) {
		Iterator<TrapListener> iter = trapListeners.iterator();
		while (iter.hasNext()) {
			TrapListener l = iter.next();
			l.trapReceived(e);
		}

	}

	public void trapsReceived(List traps) {
		Iterator<TrapListener> iter = trapListeners.iterator();
		while (iter.hasNext()) {
			TrapListener l = iter.next();
			l.trapsReceived(traps);
		}
	}

	/**
	 * Gives an empty set while no trap listener is registered.
	 */
	public Set<Integer> getUdpPorts() {
		if (trapReceiver != null) {
			return trapReceiver.getUdpPorts();
		}
		else {
			return new HashSet<Integer>();
		}
	}

	/**
	 * Connection-management events are ignored.
	 */
	public void connectionMgtChange(ConnectionMgtEvent evt) {
	}

	/**
	 * Returns the live set; changing it directly skips trap registration and the pingers.
	 */
	public Set<String> getIpAliases() {
		return ipAliases;
	}

	/**
	 * An alias found in both the old and new sets is removed and added again, so its pinger is
	 * shut down and recreated.
	 */
	public void setIpAliases(Set<String> ipAliases) {
		// iterate over a copy, removeIpAlias modifies this.ipAliases
		Iterator<String> iter = new HashSet<String>(this.ipAliases).iterator();
		while (iter.hasNext()) {
			String element = iter.next();
			this.removeIpAlias(element);
		}

		Iterator<String> newIter = ipAliases.iterator();
		while (newIter.hasNext()) {
			String element = newIter.next();
			this.addIpAlias(element);
		}
	}

	/**
	 * A duplicate alias is ignored. A new one is registered for traps if the receiver is active,
	 * and gets a pinger on port 80 unless it equals the adapter's own IP.
	 */
	public void addIpAlias(String ipalias) {
		if (log.isDebugEnabled()) {
			log.debug("IP alias added for " + this.getIp() + " - " + ipalias);
		}
		if (!this.ipAliases.contains(ipalias)) {
			this.ipAliases.add(ipalias);

			//Add trap listener for this IP
			if (trapReceiver != null) {
				trapReceiver.addTrapListener(ipalias, eqId, this);
			}

			//Add a ResponsePinger unless the alias is the adapter's own IP
			if (!ipalias.equals(ip)) {
				int[] httpPorts = {80};
				ResponsePinger responsePinger = new ResponsePinger(this, ipalias, httpPorts);
				this.responsePingerMap.put(ipalias, responsePinger);
			}
		}
	}

	/**
	 * Works for aliases that are not present: each removal step does nothing for a missing entry.
	 */
	public void removeIpAlias(String ipalias) {
		log.info("IP alias removed for " + this.getIp() + " - " + ipalias);
		//Remove trap listener for this IP
		if (trapReceiver != null) {
			trapReceiver.removeTrapListener(ipalias, this);
		}
		this.ipAliases.remove(ipalias);
		//Remove the ResponsePinger for this IP
		ResponsePinger responsePinger = this.responsePingerMap.get(ipalias);
		if (responsePinger != null) {
			responsePinger.shutdown();
		}
		this.responsePingerMap.remove(ipalias);

	}

	/**
	 * Turns a bare instance id into a map with the single key "Id", so instance-only iteration
	 * returns the same shape as attribute maps.
	 */
	private static class InstanceOnlyTransformer implements Transformer {
		public Object transform(Object id) {
			Map<String, Object> rc = new HashMap<String, Object>();

			rc.put("Id", id);

			return rc;
		}
	}

	/**
	 * Passes each report to every listener in the order they were added.
	 */
	public void handlePingReport(PingReport pingReport) {
		Iterator<PingReportListener> iter = pingReportListeners.iterator();
		while (iter.hasNext()) {
			PingReportListener element = iter.next();
			element.handlePingReport(pingReport);
		}
	}

	public void addPingReportListener(PingReportListener pingReportListener) {
		this.pingReportListeners.add(pingReportListener);
	}

	public void setAccessHelper(IPAccessHelper accessHelper) {
		this.ipAccessHelper = accessHelper;
	}

	/**
	 * First blocks new requests. Then stops the pingers and the helper, unregisters every trap
	 * listener (which also releases the receiver), and finally removes the adapter from the map.
	 */
	public void shutdown() {
		log.info("AxxRpcAdapter.shutdown: " + this.ip);
		shutdownInProgress = true;

		Collection<ResponsePinger> v = this.responsePingerMap.values();
		if (v != null) {
			// Copied to an array before the loop.
			Object[] responsePingers = v.toArray();
			for (int i = 0; i < responsePingers.length; i++) {
				((ResponsePinger) responsePingers[i]).shutdown();
			}
		}

		if (ipAccessHelper != null) {
			this.ipAccessHelper.shutdown();
		}

		// iterate over a copy, removeTrapListener modifies trapListeners
		Iterator<TrapListener> listeners = new HashSet<TrapListener>(trapListeners).iterator();
		while (listeners.hasNext()) {
			removeTrapListener(listeners.next());
		}

		synchronized (this) {
			// ip may have moved to the recommended interface since getInstance stored this adapter
			adapters.values().remove(this);
		}
	}

	/**
	 * initSystem only ever sets SYSTEM_CRAFT or SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER, so once
	 * resolved this returns true.
	 */
	public static boolean isCraft() {
		if (system == -1) {
			initSystem();
		}
		return (system == SYSTEM_CRAFT || system == SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER);
	}

	/**
	 * True in every case except when the system type property is "LCT" in any letter case.
	 */
	public static boolean isLCT() {
		if (system == -1) {
			initSystem();
		}
		return (system == SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER);
	}

	/**
	 * The system type property wins. Without it, the profile name is checked, and every fallback
	 * ends as SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER with a warning. The profile name is also
	 * stored in systemId.
	 */
	private static void initSystem() {
		String prop_systemtype = ApplicationRunner.getCurrentProfile().getProperty(PROP_SYSTEM_TYPE);
		log.info("prop_systemtype:  " + prop_systemtype);
		String name = systemId = ApplicationRunner.getCurrentProfile().getName();
		log.info("name :  " + name);

		if (SYSTEM_TYPE_LCT_STANDALONE.equalsIgnoreCase(prop_systemtype)) {
			system = SYSTEM_CRAFT;
		}
		else if (SYSTEM_TYPE_LCT_CLIENT.equalsIgnoreCase(prop_systemtype)) {
			system = SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER;
		}
		else if ("LCTClient".equals(name)) {
			log.warn("Specify property DesktopService.SystemType=LCTClient!");
			system = SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER;
		}
		else if ("SOOEMplugin".equals(name)) {
			log.warn("Specify property DesktopService.SystemType=LCTClient!");
			system = SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER;
		}
		else {
			log.warn("Specify property DesktopService.SystemType=LCTClient!");
			system = SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER;
		}
	}

	public String getSessionId() {
		return sessionid;
	}

	/**
	 * Only CONNECTION_LOST and CONNECTION_OK from AxxRpcPinger change the flag; every other
	 * notification is ignored.
	 */
	public void handleNotification(Notification notification, Object handback) {
		if (notification instanceof NeMgtNotification) {
			NeMgtNotification nmn = (NeMgtNotification) notification;
			if (nmn.getMgtNotifType() == AxxRpcPinger.CONNECTION_LOST) {
				connected = false;
			}
			else if (nmn.getMgtNotifType() == AxxRpcPinger.CONNECTION_OK) {
				connected = true;
			}
		}

	}

	public void handleNotifications(List<Notification> notifications, Object handback) {
		Iterator<Notification> iter = notifications.iterator();
		while (iter.hasNext()) {
			Notification element = iter.next();
			handleNotification(element, handback);
		}
	}

	/**
	 * Always throws. Example: a header of "Error during setAttributes" and an ERROR of "x" give
	 * "Error during setAttributes\nMessage:x".
	 */
	private void throwDefaultError(String header, Map<String, Object> value) {
		Object v = value.get("ERROR");
		log.warn("Expected AxxRpcException, but got " + v.getClass().getName());

		String error = value.get("ERROR").toString();
		StringBuilder errMsg = new StringBuilder();
		errMsg.append(header).append("\n");
		errMsg.append("Message:").append(error);

		throw new AttributesOperationException(errMsg.toString());
	}

	static {
		// Keys are compared with the exception message character for character; any other text,
		// even a slightly different one, leads analyzeBatchError to reconnect.
		NO_CONNECTION_ERRORS.put("org.apache.commons.httpclient.HttpRecoverableException:java.net.SocketTimeoutException: Read timed out",
				"");
		NO_CONNECTION_ERRORS.put("java.net.ConnectException:Connection refused: connect", "");
		NO_CONNECTION_ERRORS.put("java.net.ConnectException:Connection timed out: connect", "");
	}
}
