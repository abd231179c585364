// Stand-in for the host (the management server that loads this plug-in): sets up the host's
// services, loads an NE through XmlRpcDiscovery and runs typed commands on its objects; every
// notification that reaches the host's notification service is printed.
package stubs.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.xmlrpc.XmlRpcDiscovery;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchOp;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.ManagedResourceWhereHolder;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.context.CacheContext;
import no.dravivio.mgt.impl.AbstractManagedResource;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.query.avlf.AVLFExpression;
import no.dravivio.mgt.query.avlf.AVLFOperator;

import org.apache.log4j.PropertyConfigurator;

public class HostStandIn {

	static final String HELP = "commands:\n"
			+ "  load <ip> <user> <password>\n"
			+ "  get <bean> <oid> <attr>[,<attr>...] [<attr>=<value> ...]   (the values filter a table's rows)\n"
			+ "  set <bean> <oid> <attr>=<value> ...\n"
			+ "  list <bean> [<index filter>|*] [<attr>=<value> ...]\n"
			+ "  create <bean> <attr>=<value> ...\n"
			+ "  delete <bean> <oid>\n"
			+ "  invoke <bean> <oid> <method> [<value> ...]\n"
			+ "  batch <get|set ...>; <get|set ...> ...\n"
			+ "  cache on|off      (a cache context around the commands that follow)\n"
			+ "  help, quit\n"
			+ "<bean> is a bean class name, its package no.dravivio.im.axxsw. may be left out; a value of\n"
			+ "digits is an Integer, any other value a String.";

	private final PrintStream out;
	private final MBeanContainer container = new MBeanContainer();
	private ManagedResource resource;
	private MOID root;

	public HostStandIn(PrintStream out) {
		this.out = out;
		ServiceLocator locator = ServiceLocator.getInstance();
		locator.register("MBeanContainer", container);
		locator.register("ManagementServer", new HostManagementServer(container));
		NotificationHandler handler = new NotificationHandler();
		locator.register("NotificationHandler", handler);
		handler.addNotificationListener(new NotificationListener() {
			public void handleNotification(Notification notification, Object handback) {
				out.println("NOTIFICATION " + notification);
			}

			public void handleNotifications(List<Notification> notifications, Object handback) {
				for (Notification notification : notifications) {
					handleNotification(notification, handback);
				}
			}
		}, null, null);
	}

	public static void main(String[] args) throws Exception {
		PropertyConfigurator.configure("bin/logging.properties");
		HostStandIn host = new HostStandIn(System.out);
		System.out.println("Host stand-in. " + HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && host.run(line); line = in.readLine()) {
		}
		host.shutdown();
		System.exit(0);
	}

	/** Runs one command line; false after quit. */
	public boolean run(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			switch (w[0]) {
				case "":
					break;
				case "quit":
					return false;
				case "help":
					out.println(HELP);
					break;
				case "load":
					load(w[1], w[2], w[3]);
					break;
				case "batch":
					batch(line.trim().substring(5));
					break;
				default:
					if (resource == null) {
						out.println("No NE loaded");
					}
					else {
						command(w);
					}
			}
		}
		catch (Exception e) {
			out.println("ERROR " + e);
		}
		return true;
	}

	private void load(String ip, String user, String password) {
		XmlRpcDiscovery discovery = new XmlRpcDiscovery();
		out.println("connect: " + discovery.connect(ip, "public", user, password));
		out.println("discover: " + discovery.discover());
		out.println("type: " + discovery.getEqType());
		try {
			out.println("user: " + discovery.validateUser());
		}
		catch (Exception e) {
			out.println("user refused: " + (discovery.getAuthMessage() != null ? discovery.getAuthMessage() : e.getMessage()));
			return;
		}
		out.println("serial: " + discovery.getSerialNumber());
		RID rid = new RID(ip);
		root = discovery.load(rid);
		out.println("root: " + root);
		resource = container.getMResource(rid);
	}

	private MOID moid(String bean, String oid) {
		return new MOID(bean.indexOf('.') == -1 ? "no.dravivio.im.axxsw." + bean : bean, oid, resource.getRID());
	}

	private static Object value(String text) {
		return text.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(text) : text;
	}

	private static AttributeList attributes(String[] w, int from) {
		AttributeList list = new AttributeList();
		for (int i = from; i < w.length; i++) {
			String[] nv = w[i].split("=", 2);
			list.add(nv[0], value(nv[1]));
		}
		return list;
	}

	private void command(String[] w) {
		switch (w[0]) {
			case "get":
				if (w[3].indexOf(',') == -1) {
					Object value = resource.getAttribute(moid(w[1], w[2]), w[3], false);
					out.println(w[3] + "=" + (value instanceof AxxIterator ? "" : value));
					if (value instanceof AxxIterator) {
						print((AxxIterator) value);
					}
					else if (value instanceof MOID) {
						rows((MOID) value, w.length > 4 ? where(null, w, 4) : null);
					}
				}
				else {
					out.println(resource.getAttributes(moid(w[1], w[2]), w[3].split(","), false));
				}
				break;
			case "set":
				resource.setAttributes(moid(w[1], w[2]), attributes(w, 3));
				out.println("OK");
				break;
			case "list":
				list(w);
				break;
			case "create":
				out.println(resource.create(moid(w[1], null).getClassname(), null, attributes(w, 2)));
				break;
			case "delete":
				resource.delete(moid(w[1], w[2]));
				out.println("OK");
				break;
			case "cache":
				if (w[1].equals("on")) {
					CacheContext.open("host", root);
				}
				else {
					CacheContext.close();
				}
				out.println("cache context " + w[1]);
				break;
			case "invoke":
				AttributeList params = new AttributeList();
				for (int i = 4; i < w.length; i++) {
					params.add(String.valueOf(i - 3), value(w[i]));
				}
				out.println(resource.invoke(moid(w[1], w[2]), w[3], params));
				break;
			default:
				out.println(HELP);
		}
	}

	/** The rows of a bean class, filtered by index and by attribute values (all must match). */
	private void list(String[] w) {
		ManagedResourceWhere where = w.length > 2 ? where(w[2].equals("*") ? null : w[2], w, 3) : null;
		print(resource.getIterator(moid(w[1], null).getClassname(), null, where, null));
	}

	/** The index filter, and the attribute values w[from], ... that must all match. */
	private static ManagedResourceWhere where(String indexFilter, String[] w, int from) {
		ManagedResourceWhere where = new ManagedResourceWhere();
		where.setIndexFilter(indexFilter);
		for (int i = from; i < w.length; i++) {
			String[] nv = w[i].split("=", 2);
			AVLFExpression exp = new AVLFExpression(1);
			exp.add(new AVLFOperator(1, nv[0], value(nv[1])));
			where.addAVLFExpression(exp);
		}
		return where;
	}

	/** The rows of a table bean, read as the host reads them: with the where of its query held. */
	private void rows(MOID table, ManagedResourceWhere where) {
		Mo mo = ((AbstractManagedResource) resource).getContainerDB().getMBean(table);
		if (mo instanceof AxxMBTable) {
			ManagedResourceWhereHolder.setWhere(where);
			try {
				MOID[] rows = ((AxxMBTable) mo).getRows();
				for (MOID row : rows) {
					out.println(row);
				}
				out.println(rows.length + " rows");
			}
			finally {
				ManagedResourceWhereHolder.setWhere(null);
			}
		}
	}

	private void print(AxxIterator rows) {
		int n = 0;
		while (rows.hasNext()) {
			for (Object row : rows.next_n(rows.getPreferredBatchSize())) {
				out.println(row);
				n++;
			}
		}
		rows.close();
		out.println(n + " rows");
	}

	/** Gets and sets run as one batch; each prints its result or exception. */
	private void batch(String ops) {
		Batch batch = new Batch();
		for (String op : ops.split(";")) {
			String[] w = op.trim().split("\\s+");
			if (w[0].equals("get")) {
				batch.getAttributes(moid(w[1], w[2]), w[3].split(","));
			}
			else {
				MoAttributeList list = new MoAttributeList(moid(w[1], w[2]));
				list.addAll(attributes(w, 3));
				batch.setAttributes(list);
			}
		}
		resource.executeBatch(batch);
		for (BatchOp op : batch.getBatchList()) {
			out.println(op.getException() != null ? "ERROR " + op.getException().getMessage() : op.getResult() == null ? "OK" : op.getResult());
		}
	}

	public void shutdown() {
		if (resource != null) {
			resource.shutdown(false);
		}
	}
}
