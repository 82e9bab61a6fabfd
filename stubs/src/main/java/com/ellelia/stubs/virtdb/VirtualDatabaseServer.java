/*
 * Stand-in for the virtualization server that the JDBC proxy driver (001_ellelia) talks to over HTTP; the real
 * server is a commercial product that cannot be had here. It answers the calls the driver makes:
 *   POST /servlet/VirtualDatabase/recorder?type=record   body: JDBC URL line, then the recorded CSV (query line,
 *                                                         column line, rows); stored per URL and query, answers OK
 *   POST /<any path>?type=virtualize&url=<JDBC URL>       body: the query; answers the recorded column line and rows,
 *                                                         or "No ResultSet found for query: ..." when none was recorded
 *   POST /ServerLogger?type=log                           body: log lines of the driver, printed here
 *   POST /soavirt/api/v5/jdbcControllers/{id}/register    JSON of the driver's settings; answers the JDBC controller
 *                                                         (mode, logLevel, logType, logFilePath) configured for the
 *                                                         group id with --controller, else the settings it was sent
 *   PUT  /soavirt/api/v5/jdbcControllers/{id}/acknowledge JSON of the settings the driver applied; kept and answered
 *   GET  /virtualize/config/v1/broker/jdbc[/registration]  with --jms-port: the JMS settings of the configuration topic
 *                                                         (or the registration queue) of the embedded broker that
 *                                                         JmsConfigurationBroker starts
 * Everything it answers comes from what it was given: recorded traffic and the configured controllers.
 *
 * Usage: java com.ellelia.stubs.virtdb.VirtualDatabaseServer [--port N] [--jms-port N] [--controller GROUP=MODE[,LOGLEVEL]]...
 */
package com.ellelia.stubs.virtdb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualDatabaseServer {

    private static final String JMS_CONFIGURATION = "/virtualize/config/v1/broker/jdbc";

    private static final Pattern CONTROLLER = Pattern.compile("/soavirt/api/v5/jdbcControllers/([^/]+)/(register|acknowledge)");

    private final HttpServer server;
    private final PrintStream out;
    private JmsConfigurationBroker jms;

    /** JDBC URL + "\n" + query -> column line and rows, as recorded */
    private final Map<String, String> recordings = new ConcurrentHashMap<String, String>();
    /** group id -> JDBC controller settings (mode, logLevel, logType, logFilePath) */
    private final Map<String, JSONObject> controllers = new ConcurrentHashMap<String, JSONObject>();
    /** group id -> the settings the driver last acknowledged */
    private final Map<String, JSONObject> acknowledged = new ConcurrentHashMap<String, JSONObject>();

    /**
     * Listens on the loopback address; port 0 picks a free port.
     */
    public VirtualDatabaseServer(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    /** Starts the embedded JMS broker on the loopback address; port 0 picks a free port. */
    public void startJms(int port) throws Exception {
        jms = new JmsConfigurationBroker(this, port);
        out.println("JMS broker listening on tcp://localhost:" + jms.getPort());
    }

    public void stop() {
        server.stop(0);
        if (jms != null) {
            try {
                jms.stop();
            } catch (Exception e) {
                out.println("JMS broker: " + e);
            }
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to give the driver as parasoft.virtualize.server.url. */
    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    /** Sets the JDBC controller that answers the drivers registering under the group id. */
    public void setController(String groupId, String mode, int logLevel) {
        JSONObject controller = new JSONObject();
        controller.put("mode", mode);
        controller.put("logLevel", logLevel);
        controllers.put(groupId, controller);
    }

    /** The column line and rows recorded for the query on the JDBC URL, or null. */
    public String getRecording(String jdbcUrl, String query) {
        return recordings.get(jdbcUrl + "\n" + query);
    }

    public Map<String, String> getRecordings() {
        return recordings;
    }

    public JSONObject getAcknowledged(String groupId) {
        return acknowledged.get(groupId);
    }

    JSONObject getController(String groupId) {
        return controllers.get(groupId);
    }

    void acknowledged(String groupId, JSONObject sent) {
        acknowledged.put(groupId, sent);
        out.println("controller " + groupId + " acknowledged " + sent);
    }

    void log(String line) {
        out.println(line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        try {
            Matcher controller = CONTROLLER.matcher(path);
            if (path.endsWith(JMS_CONFIGURATION) || path.endsWith(JMS_CONFIGURATION + "/registration")) {
                if (jms == null) {
                    send(exchange, 404, "text/plain", "No JMS broker: start with --jms-port");
                } else {
                    send(exchange, 200, "application/json", jms.settings(path.endsWith("/registration")).toString());
                }
            } else if (controller.matches()) {
                handleController(exchange, URLDecoder.decode(controller.group(1), "UTF-8"), controller.group(2), body);
            } else if ("record".equals(query.get("type"))) {
                handleRecord(exchange, body);
            } else if ("virtualize".equals(query.get("type"))) {
                handleVirtualize(exchange, query.get("url"), body);
            } else if ("log".equals(query.get("type"))) {
                for (String line : body.split("\r?\n")) {
                    if (line.length() > 0) {
                        out.println("[driver log] " + line);
                    }
                }
                send(exchange, 200, "text/plain", "OK");
            } else {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", "Bad JSON: " + e.getMessage());
        }
    }

    private void handleRecord(HttpExchange exchange, String body) throws IOException {
        // JDBC URL, query, column line, rows
        String[] parts = body.split("\r?\n", 3);
        if (parts.length < 3) {
            send(exchange, 400, "text/plain", "Expected the JDBC URL, the query and the columns");
            return;
        }
        String data = parts[2];
        recordings.put(parts[0] + "\n" + parts[1].trim(), data);
        int rows = data.split("\r?\n").length - 1;
        out.println("recorded " + rows + " row(s) for [" + parts[1].trim() + "] on " + parts[0]);
        send(exchange, 200, "text/plain", "OK");
    }

    private void handleVirtualize(HttpExchange exchange, String jdbcUrl, String body) throws IOException {
        String sql = body.trim();
        String data = getRecording(jdbcUrl, sql);
        if (data == null) {
            out.println("no recording for [" + sql + "] on " + jdbcUrl);
            send(exchange, 200, "text/plain", "No ResultSet found for query: " + sql);
            return;
        }
        out.println("answered [" + sql + "] on " + jdbcUrl);
        send(exchange, 200, "text/plain", data);
    }

    private void handleController(HttpExchange exchange, String groupId, String call, String body) throws IOException {
        JSONObject sent = body.trim().length() == 0 ? new JSONObject() : new JSONObject(body);
        if ("acknowledge".equals(call)) {
            acknowledged(groupId, sent);
            send(exchange, 200, "application/json", sent.toString());
            return;
        }
        JSONObject controller = controllers.get(groupId);
        if (controller == null) {
            // a new controller starts with the settings the driver has
            controller = sent;
            controllers.put(groupId, controller);
        }
        out.println("controller " + groupId + " registered, answering " + controller);
        send(exchange, 200, "application/json", controller.toString());
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    public static void main(String[] args) throws Exception {
        int port = 9080;
        int jmsPort = -1;
        VirtualDatabaseServer server = null;
        Map<String, String> controllers = new LinkedHashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--jms-port".equals(args[i]) && i + 1 < args.length) {
                jmsPort = Integer.parseInt(args[++i]);
            } else if ("--controller".equals(args[i]) && i + 1 < args.length) {
                String[] setting = args[++i].split("=", 2);
                if (setting.length < 2) {
                    System.err.println("--controller needs GROUP=MODE[,LOGLEVEL]: " + args[i]);
                    System.exit(2);
                }
                controllers.put(setting[0], setting[1]);
            } else {
                System.err.println("Usage: VirtualDatabaseServer [--port N] [--jms-port N] [--controller GROUP=MODE[,LOGLEVEL]]...");
                System.exit(2);
            }
        }
        server = new VirtualDatabaseServer(port, System.out);
        for (Map.Entry<String, String> controller : controllers.entrySet()) {
            String[] value = controller.getValue().split(",", 2);
            server.setController(controller.getKey(), value[0], value.length > 1 ? Integer.parseInt(value[1].trim()) : 1);
        }
        if (jmsPort >= 0) {
            server.startJms(jmsPort);
        }
        server.start();
        System.out.println("Virtualization server stand-in listening on " + server.getUrl());
    }
}
