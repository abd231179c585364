package no.dravivio.il.axxrpc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.axxrpc.batch.XmlBatchGetMany2;
import no.dravivio.il.xmlrpc.XmlRpcOID;
import no.dravivio.il.xmlrpc.vc.MacAddressValueConverter;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.EquipmentCommunicationException;

import org.apache.log4j.PropertyConfigurator;

/**
 * Console front end that controls a local TCP listener. Each request on that listener is carried
 * out through the script runner that the last successful login created.
 */
public class XRPCScriptServer {
    private boolean debug_enabled = false;

    private String ipaddr = "";

    private String username = "";

    private CommandListener listener = null;

    private XRPCScriptRunner scriptRunner = null;

    private KeepAliveThread kat = null;

    public void readInput() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String command;
        boolean finished = false;

        while (!finished) {
            try {
                System.out.print("CMD>");
                command = in.readLine();
                if (command == null) {
                    return;
                }

                finished = executeCommand(splitCommand(command));
                if (finished && listener != null) {
                    // Closing the listen socket makes the blocked accept() throw, which ends the
                    // listener thread. That thread is not a daemon, so if it kept running the JVM
                    // would not exit after "exit".
                    listener.listenSocket.close();
                }
                if (finished) {
                    if (kat != null) {
                        // The interrupt wakes the keep-alive thread from its 30 s sleep so that it
                        // sees the cleared flag at once.
                        kat.running = false;
                        kat.interrupt();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected List<String> splitCommand(String command) {
        StringTokenizer st = new StringTokenizer(command);
        List<String> v = new ArrayList<String>();
        while (st.hasMoreElements()) {
            v.add(st.nextToken());
        }
        return v;
    }

    protected boolean executeCommand(List<String> command) {
        boolean exit = false;

        // A blank line gives an empty list, so no branch matches and nothing is printed.
        if (command.size() > 0 && command.get(0).equals("exit")) {
            System.out.println("Bye");
            exit = true;
        } else if (command.size() > 0 && command.get(0).equals("help")) {
            printCommands();
        } else if (command.size() > 0 && command.get(0).equals("info")) {
            printCurrentInfo();
        } else if (command.size() > 0 && command.get(0).equals("start")) {
            startPortListener(command);
        } else if (command.size() > 0 && command.get(0).equals("stop")) {
            stopPortListener();
        } else if (command.size() > 0 && command.get(0).equals("debug")) {
            enableDebug(command);
        } else if (command.size() > 0 && command.get(0).equals("login")) {
            login(command);
        } else if (command.size() > 0 && command.get(0).equals("logout")) {
            logout();
        } else if (command.size() > 0) {
            System.out.println("'" + command.get(0) +
                               "' is not recognized as a valid command.");
            printCommands();
        }
        return exit;
    }

    private void startPortListener(List<String> command) {
        int port;

        if (listener != null) {
            System.out.println("Listener already exists ( port " +
                               listener.getListenPort() + ")");
            return;
        }

        if (command.size() != 2) {
            System.out.println("Wrong usage. start [tcpport].");
        } else {
            // A non-numeric port throws NumberFormatException. That is not an IOException, so the
            // catch below does not handle it.
            port = Integer.valueOf(command.get(1));
            try {
                listener = new CommandListener(port);
                System.out.println("Listening to port " + port + ".");
            } catch (IOException ex) {
                System.out.println("Exception in listener:" + ex.getMessage());
            }
        }
    }

    private void stopPortListener() {
        if (listener != null) {
            try {
                listener.listenSocket.close();
            } catch (IOException ex) {
            }
            // The field is cleared even if close() failed, so a later "start" can bind a new
            // listener.
            listener = null;
        }
    }

    private void login(List<String> command) {
        XmlBatch rc = null;

        // A runner that exists but is not logged in does not block a new login.
        if (scriptRunner != null && scriptRunner.isLoggedIn()) {
            System.out.println("Already logged in. Please logout first.");
        } else if (command.size() != 4) {
            System.out.println("Wrong usage. Syntax is login [ip] [user] [pw].");
        } else {
            try {
                scriptRunner =
                        new XRPCScriptRunner(command.get(1), command.get(2), command.get(3));
                rc = scriptRunner.login();
                if (!rc.hasError()) {
                    username = command.get(2);
                    ipaddr = command.get(1);
                    // Only one keep-alive thread exists per login. A repeated login reuses it
                    // until logout clears it.
                    if (kat == null) {
                        kat = new KeepAliveThread();
                    }
                    System.out.println("Loggin as " + username + " to " + ipaddr + ".");
                } else {
                    // A rejected login leaves no runner behind, so "info" and the request handlers
                    // see the state as not logged in.
                    scriptRunner = null;
                    System.out.println("Unexpted error on login: " + rc.getError().getMessage());
                }
            } catch (Throwable ex) {
                System.out.println("Unexpted error on login: " + ex.getMessage());
            }
        }
    }

    private void logout() {
        if (scriptRunner != null) {
            scriptRunner.logout();
            scriptRunner = null;
            System.out.println("Logged out");
        }
        if (kat != null) {
            kat.running = false;
            kat.interrupt();
            kat = null;
        }
    }

    private void enableDebug(List<String> command) {
        if (command.size() != 2) {
            System.out.println("Wrong usage. Syntax is debug [boolean].");
        } else {
            // Only "true", in any case, turns debug on. Any other word turns it off.
            debug_enabled = Boolean.valueOf(command.get(1));
        }
    }

    private void printCurrentInfo() {
        // "OK" needs both a listener and a runner, but the runner does not have to be logged in.
        String state = (listener != null && scriptRunner != null) ? "OK" : "NOT OK";
        System.out.println("Current state " + state);
        if (listener != null) {
            System.out.println("  Listening on port " + listener.getListenPort());
        } else {
            System.out.println("  Listener not running!");
        }
        if (scriptRunner != null && scriptRunner.isLoggedIn()) {
            System.out.println("  Logged in as " + username + " to " + ipaddr + ".");
        } else {
            System.out.println("  Not logged in!");
        }
        System.out.println("  Debug is " + (debug_enabled ? "on." : "off."));
    }

    private void printCommands() {
        System.out.println("Available commands:");
        System.out.println("  start [tcpport]        : Starts the listener at the given TCP port");
        System.out.println("  login [ip] [user] [pw] : Login to the network element");
        System.out.println("  logout                 : Logout of the network element");
        System.out.println("  stop                   : Stop the listerner at the TCP port");
        System.out.println("  info                   : Print info about the current state of this server");
        System.out.println("  debug [boolean]        : If set to true it will print received messages to the console");
        System.out.println("  exit                   : Exit completely");
        System.out.println("  help                   : Prints the list of available commands");
    }


    public static void main(String[] args) {
        PropertyConfigurator.configure("bin/logging.properties");

        System.out.println("Starting XRPC SCRIPT SERVER");

        Map<String, String> params = new HashMap<String, String>();
        // Each "-key" takes the next argument as its value. For example, "-port 9000 -debug true"
        // gives -port=9000 and -debug=true. A trailing key with no value is dropped, and a
        // repeated key keeps its last value.
        for (int i = 0; i < args.length; i++) {
            String key = args[i];
            if (key.startsWith("-")) {
                String val = null;
                //Is val available?
                if (args.length > (i + 1)) {
                    val = args[i + 1];
                    params.put(key, val);
                }
            }
        }

        String port = params.get("-port");
        String ip = params.get("-ip");
        String user = params.get("-user");
        String pw = params.get("-password");
        String dbg = params.get("-debug");

        // Start server (listener) at given port
        XRPCScriptServer server = new XRPCScriptServer();

        // Startup options go through the same handlers as console commands, so they get the same
        // checks and messages.
        List<String> cmd = new ArrayList<String>();
        if (port != null) {
            System.out.println("Starting listener at port " + port);
            cmd.clear();
            cmd.add("start");
            cmd.add(port);
            server.startPortListener(cmd);
        }

        if (ip != null && user != null && pw != null) {
            System.out.println("Logging on as " + user + " to " + ip);
            cmd.clear();
            cmd.add("login");
            cmd.add(ip);
            cmd.add(user);
            cmd.add(pw);
            server.login(cmd);
        }

        if (dbg != null) {
            System.out.println("Setting debug to " + Boolean.valueOf(dbg));
            cmd.clear();
            cmd.add("debug");
            cmd.add(dbg);
            server.enableDebug(cmd);
        }

        server.readInput();
    }


    class CommandListener extends Thread {
        ServerSocket listenSocket;
        int server_port = 0;
        boolean running = true;

        public CommandListener(int port) throws IOException {
            super("Command Listener");
            server_port = port;
            // The socket is bound to loopback only, so only local clients can connect. A backlog
            // of 0 lets the platform pick its default.
            listenSocket = new ServerSocket(server_port, 0, InetAddress.getLoopbackAddress());
            start();
        }

        public int getListenPort() {
            return server_port;
        }

        public void run() {
            try {
                while (running) {
                    Socket clientSocket = listenSocket.accept();
                    // The listener stops when the socket is closed and accept() throws, not
                    // through this flag. The loop then ends in the catch below and prints the
                    // close exception.
                    if (running) {
                        Thread c = new Thread(new Connection(clientSocket),
                                              "Connection-" + clientSocket.getPort());
                        c.start();
                    }
                }
            } catch (Exception ex) {
                System.out.println("Exception in listener:" + ex.getMessage());
            }
        }
    }

    class Connection implements Runnable {
        private Socket socket;
        private DataInputStream in;
        private DataOutputStream out;

        public Connection(Socket sock) throws IOException {
            socket = sock;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        public void run() {
            try {
                String rcex = null, rc = null;
                String rccust = null;
                String input = null;
                // Each connection carries exactly one request and one reply, each framed by
                // readUTF/writeUTF with a 2-byte length. A reply longer than 65535 encoded bytes
                // makes writeUTF throw, and the catch below reports it.
                input = in.readUTF();
                input = input.trim();

                if (debug_enabled) {
                    System.out.println("\n##### NEW COMMAND RECEIVED ##### ");
                    System.out.println(input);
                }

                // Requests are told apart by the text they start with. Before login scriptRunner
                // is null, and the resulting exception is sent back as an error reply.
                if (input.startsWith("<xrcpscript")) {
                    try {
                        // getBytes() uses the platform default charset.
                        List<XmlBatch> batches = scriptRunner.runScript(new ByteArrayInputStream(input.getBytes()));
                        //Check for errors
                        for (XmlBatch xmlBatch : batches) {
                            if (xmlBatch.hasError()) {
                                rcex = xmlBatch.getError().getMessage();
                            }
                            for (int i = 0; i < xmlBatch.getBatchList().size(); i++) {
                                if (xmlBatch.getBatchList().get(i).hasError()) {
                                    Map<String, Object> map = (Map<String, Object>)xmlBatch.getResult(i);
                                    Object errobj = map.get("ERROR");
                                    if (errobj instanceof Throwable) {
                                        rcex = ((Throwable)errobj).getMessage();
                                    } else {
                                        rcex = errobj.toString();
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Some exceptions have no message, so toString() is used to keep the reply
                        // from reading "ERROR:null".
                        rcex = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                    }
                } else if (input.startsWith("<portinfo")) {
                    try {
                        // The filter is detected by a literal substring, so it must be written
                        // exactly as filter="true" with double quotes.
                        boolean filter = input.indexOf("filter=\"true\"") != -1;
                        rccust = handlePortInfo(filter);
                    } catch (Exception ex) {
                        rcex = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                    }
                } else if (input.startsWith("<resetbridge/>")) {
                    try {
                        rccust = handleBridgeReset();
                    } catch (Exception ex) {
                        rcex = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                    }
                } else {
                    rcex = "Unknown command : '" + input + "'";
                }

                //result back to sender
                rc = null;
                // Any error wins over a custom result. Errors go back prefixed with "ERROR:", and
                // a plain success reply is "OK".
                if (rcex != null) {
                    rc = "ERROR:" + rcex;
                } else if (rccust != null) {
                    rc = rccust;
                } else {
                    rc = "OK";
                }
                out.writeUTF(rc);
            } catch (IOException ex) {
                System.out.println("Exception in Connection:" + ex.getMessage());
            } finally {
                try {
                    socket.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    class KeepAliveThread extends Thread {
        boolean running = true;

        public KeepAliveThread() {
            super("Keep-Alive");
            setDaemon(true);
            start();
        }

        public void run() {
            while (running) {
                try {
                    // The 30000 ms sleep means the check below runs about every 30 s.
                    sleep(30000);
                } catch (InterruptedException ex) {
                }
                // The flags are checked again after waking, because logout or exit may have run
                // during the sleep.
                if (running && scriptRunner != null && scriptRunner.isLoggedIn() &&
                    debug_enabled) {
                    System.out.println("KEEP-ALIVE");
                }
            }
        }
    }

    class PortInfo {
        private String port_id;
        private String port_name;
        private String port_type;
        private String port_mac;
        private String port_capacity;
        private String port_operstat;

        public PortInfo(XmlRpcOID oid) {
            this.port_id = oid.getOIDIndex();
        }

        /**
         * Fields that were never filled print as "null". For example, a port whose index matched
         * no LAN/WAN/LAG instance gives id="null:5".
         */
        public String getXmlRepresentation() {
            StringBuilder sb = new StringBuilder();
            sb.append("<port id=\"").append(port_name).append(":").append(port_id);
            sb.append("\" type=\"").append(port_type);
            sb.append("\" mac=\"").append(port_mac);
            sb.append("\" cap=\"").append(port_capacity);
            sb.append("\" status=\"").append(port_operstat).append("\"/>");
            return sb.toString();
        }
    }

    private String handlePortInfo(boolean filter) {
        String CID_LAN = "86";
        String CID_WAN = "208";
        String CID_LAG = "534";
        String CID_SWITCHPORT = "177";

        Map<String, PortInfo> infoMap = new HashMap<String, PortInfo>();
        IWhere where = null;
        AxxIterator iter = getInstances(CID_SWITCHPORT, null, null, null, null, where);
        while (iter.hasNext()) {
            // Instances are fetched in chunks of up to 25.
            Object[] next_n = iter.next_n(25);
            for (int i = 0; i < next_n.length; i++) {
                @SuppressWarnings("unchecked")
                Map<String, Object> next = (Map<String, Object>) next_n[i];
                XmlRpcOID id = (XmlRpcOID) next.get("0");

                PortInfo pi = new PortInfo(id);
                Integer pbPortType = (Integer) next.get("12");
                // Unboxing a missing attribute throws NullPointerException, which becomes the
                // error reply. A value outside 1..3 leaves port_type null, so the filter drops
                // that port.
                switch (pbPortType) {
                case 1:
                    pi.port_type = "PNP";
                    break;
                case 2:
                    pi.port_type = "CNP";
                    break;
                case 3:
                    pi.port_type = "CEP";
                    break;
                }
                if (!filter) {
                    infoMap.put(id.getOIDIndex(), pi);
                } else {
                    if ("PNP".equals(pi.port_type)) {
                        infoMap.put(id.getOIDIndex(), pi);
                    }
                }
            }
        }

        MacAddressValueConverter mac_vc = new MacAddressValueConverter();
        // These arrays are parallel: index i selects the class and its MAC, speed and status
        // attribute keys. The switch on i below names the ports by the same order, so all of them
        // must stay aligned.
        String[] ethports = new String[] { CID_LAN, CID_WAN, CID_LAG };
        String[] macatts = new String[] { "3", "3", "4" };
        String[] ethatts = new String[] { "26", "21", "6" };
        String[] statatts = new String[] { "14", "8", "3" };

        for (int i = 0; i < ethports.length; i++) {
            AxxIterator eth_iter = getInstances(ethports[i], null, null, null, null, null);
            while (eth_iter.hasNext()) {
                Object[] next_n = eth_iter.next_n(25);
                for (int j = 0; j < next_n.length; j++) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> next = (Map<String, Object>) next_n[j];
                    XmlRpcOID id = (XmlRpcOID) next.get("0");

                    // Ethernet instances are joined to switch ports by OID index. An instance with
                    // no switch-port entry is skipped. If the same index appears in several
                    // classes, the later class overwrites the earlier values, with LAG last.
                    PortInfo pi = infoMap.get(id.getOIDIndex());
                    if (pi != null) {
                        switch (i) {
                        case 0:
                            pi.port_name = "LAN";
                            break;
                        case 1:
                            pi.port_name = "WAN";
                            break;
                        case 2:
                            pi.port_name = "LAG";
                            break;
                        }

                        pi.port_mac = mac_vc.convertToJava(next.get(macatts[i])).toString();

                        Integer pt = (Integer) next.get(ethatts[i]);
                        switch (pt) {
                        case 1:
                            pi.port_capacity = "100M";
                            break;
                        case 2:
                            pi.port_capacity = "1000M";
                            break;
                        case 3:
                            pi.port_capacity = "10G";
                            break;
                        }

                        Integer stat = (Integer) next.get(statatts[i]);
                        switch (stat) {
                        case 1:
                            pi.port_operstat = "down";
                            break;
                        case 2:
                            pi.port_operstat = "up";
                            break;
                        case 3:
                            pi.port_operstat = "na";
                            break;
                        }
                    }
                }
            }
        }

        //Create xml representation
        StringBuilder sb = new StringBuilder();
        sb.append("<portinfo>\n");
        // HashMap iteration order is not defined, so the order of the ports in the output can
        // change between calls.
        for (PortInfo portInfo : infoMap.values()) {
            sb.append("  ").append(portInfo.getXmlRepresentation()).append("\n");
        }
        sb.append("</portinfo>");
        return sb.toString();
    }

    /**
     * Each class is deleted in its own batch, in the order shown. A failure throws and skips the
     * remaining classes, and deletions that already ran stay in effect.
     */
    private String handleBridgeReset() {
        int deleted_vlans = 0;
        int deleted_vlanports = 0;
        int deleted_static_mcs = 0;

        //Delete Static Multicasts
        deleted_static_mcs = deleteAll("174", "i.ba", null);

        //Delete VLANPort
        deleted_vlanports = deleteAll("206", null, null);

        //Delete VLAN
        deleted_vlans = deleteAll("205", null, null);

        StringBuilder sb = new StringBuilder();
        sb.append("<resetbridge>\n");
        sb.append("  <delete class=\"VLAN\" count=\"").append(deleted_vlans).append("\"/>\n");
        sb.append("  <delete class=\"VLANPort\" count=\"").append(deleted_vlanports).append("\"/>\n");
        sb.append("  <delete class=\"StaticUnicast\" count=\"").append(deleted_static_mcs).append("\"/>\n");
        sb.append("</resetbridge>");
        return sb.toString();
    }

    /**
     * Collects every instance of the class before sending a single batch. With no instances, an
     * empty batch is still executed and 0 is returned.
     */
    private int deleteAll(String cid, String pattern, String numbers) {
        XmlBatch batch = new XmlBatch();

        AxxIterator iter = getInstances(cid, null, null, null, null, null);
        while (iter.hasNext()) {
            Object[] next_n = iter.next_n(100);
            for (int i = 0; i < next_n.length; i++) {
                @SuppressWarnings("unchecked")
                Map<String, Object> next = (Map<String, Object>)next_n[i];
                XmlRpcOID id = (XmlRpcOID) next.get("0");
                // The pattern and numbers arguments are passed unchanged to every delete in the
                // batch.
                batch.delete(id.getClassId(), id.getObjectId(), pattern, numbers);
            }
        }
        XmlBatch result = scriptRunner.executeCommand(batch);
        if (result.hasError()) {
            throw new AttributesOperationException(result.getError().getMessage());
        }
        for (int i = 0; i < result.size(); i++) {
            if (result.hasError(i)) {
                // The first failing item aborts the whole call with its stored error.
                throw (AxxRpcException) ((Map<String, Object>) result.getResult(i)).get("ERROR");
            }
        }
        // The count is returned only after every item result has been checked for errors.
        return batch.size();
    }


    public AxxIterator getInstances(String clazzId, String contFromOid,
            String filter, String pattern,
            String numbers,
            IWhere where)
            throws AttributesOperationException, EquipmentCommunicationException {
        XmlBatch result;
        boolean hasMore = false;

        XmlBatch batch = new XmlBatch();
        // The getMany2 handle is kept because the has-more flag is read from it after the batch
        // runs.
        XmlBatchGetMany2 getMany2 =
            batch.getMany2(clazzId, contFromOid, filter, pattern, numbers, where);


        try {
            result = scriptRunner.executeCommand(batch);
        } catch (EquipmentCommunicationException ece) {
            throw ece;
        }

        if (result.hasError()) {
            Throwable error = result.getError();
            AttributesOperationException aoe =
                new AttributesOperationException(error.toString());
            aoe.initCause(error);
            throw aoe;
        }

        // An item error gives an empty iterator instead of an exception. Message id 10001 is not
        // printed, and every other error is printed.
        if (result.hasError(0)) {
            Object error = result.getResult(0);
            if (error instanceof AxxRpcException) {
                int errorCode = ((AxxRpcException)error).getMsgId();
                if (errorCode != 10001) {
                    System.out.println("getInstances:" + error);
                }
            } else {
                System.out.println("getInstances:" + error);
            }
            return EmptyIterator.getInstance();
        }

        List list = (List)result.getResult(0);
        if (list == null) {
            return EmptyIterator.getInstance();
        }

        // A missing flag counts as "no more data".
        if (getMany2.getHasMoreFlag() != null) {
            hasMore = getMany2.getHasMoreFlag().equals("1");
        } else {
            System.out.println("getInstances: has more flag is null");
        }

        // hasMore is passed on to GetInstancesIterator together with the first page of results.
        return new GetInstancesIterator(list, hasMore);
    }
}
