/*
 * Stand-in for the "resources" (team share) service of the report server that the remote share
 * (107_internal, share.internal.dtp.DTPShareClient) talks to over HTTPS; the real server cannot be had
 * here. The client first asks the server's service registry for the service's URL:
 *   GET    /grs/api/<version>/dtpServices   {"services":{"resources":"https://<host>:<port>/api/v1.6/resources"}}
 * With --license-server URL the registry also lists that licence server (licenseServerV1.1), as a report
 * server lists its own; the client uses the versioned resources service only of a server that lists one.
 * Files live in a folder on disk, under the paths the client uses after the service's base path
 * (global/... or projects/<project>/...). It answers the calls the client makes:
 *   GET    <base>/<path>/<name>                      the stored bytes
 *   PUT    <base>/<path>/<name>                      stores the request body
 *   DELETE <base>/<path>[/<name>]                    removes the file or folder
 *   GET    <base>/<path>?data=children              {"children":[{"name":...,"type":"File"|"Directory"}]}
 *   GET    <base>/<path>/<name>?data=metadata        {"name":...,"type":...,"timestamp":<last modified>}
 *   GET    <base>/<path>?data=properties            {"properties":{...}} read from the folder's
 *                                                     share.properties file, when it has one
 *   GET    <base>/<path>?data=isEditable            {"isEditable":true|false} (whether the folder is writable)
 *   GET    <base>/<project path>?data=status        {"status":"OK"}
 * A missing path is answered with 404 and {"status":"Error","message":...}.
 *
 * Usage: java com.ellelia.stubs.reportserver.ShareResourcesServer [--port N] [--license-server URL] <storage folder>
 * <PKCS12 keystore> <keystore password> (the keystore is made with keytool; clients trust it through
 * javax.net.ssl.trustStore).
 */
package com.ellelia.stubs.reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareResourcesServer {

    /** Base path of the resources service, as the service registry would hand it out. */
    public static final String BASE_PATH = "/api/v1.6/resources";

    /** Path of the service registry, followed by /<version>/dtpServices. */
    public static final String REGISTRY_PATH = "/grs/api/";

    /** File whose entries a folder reports as its properties. */
    public static final String PROPERTIES_FILE = "share.properties";

    private final HttpsServer _server;
    private final File _root;
    private final String _sLicenseServerUrl;

    /**
     * @param sLicenseServerUrl URL of the licence server the registry lists, <code>null</code> for none
     */
    public ShareResourcesServer(int port, File root, String sKeyStore, char[] password, String sLicenseServerUrl)
            throws IOException, GeneralSecurityException {
        _root = root.getCanonicalFile();
        _sLicenseServerUrl = sLicenseServerUrl;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(sKeyStore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        _server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        _server.createContext(BASE_PATH, this::handle);
        _server.createContext(REGISTRY_PATH, this::handleRegistry);
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /** URL of the resources service, as the service registry hands it out. */
    public String getUrl() {
        return "https://" + _server.getAddress().getHostString() + ':' + getPort() + BASE_PATH;
    }

    private void handleRegistry(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/dtpServices")) {
            sendError(exchange, 404, "Not found: " + exchange.getRequestURI().getPath());
            return;
        }
        JSONObject services = new JSONObject().put("resources", getUrl());
        if (_sLicenseServerUrl != null) {
            services.put("licenseServerV1.1", _sLicenseServerUrl);
        }
        send(exchange, 200, "application/json", new JSONObject().put("services", services).toString());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String sRelative = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
            File file = new File(_root, sRelative).getCanonicalFile();
            if (!file.toPath().startsWith(_root.toPath())) {
                sendError(exchange, 400, "Path outside of the share: " + sRelative);
                return;
            }
            String sData = getQueryParameter(exchange.getRequestURI().getRawQuery(), "data");
            String sMethod = exchange.getRequestMethod();
            if ("PUT".equals(sMethod)) {
                file.getParentFile().mkdirs();
                try (InputStream in = exchange.getRequestBody()) {
                    Files.write(file.toPath(), in.readAllBytes());
                }
                send(exchange, 200, "application/json", new JSONObject().put("status", "OK").toString());
            } else if ("DELETE".equals(sMethod)) {
                if (!file.exists()) {
                    sendError(exchange, 404, "Not found: " + sRelative);
                    return;
                }
                delete(file);
                send(exchange, 200, "application/json", new JSONObject().put("status", "OK").toString());
            } else if ("GET".equals(sMethod) && "status".equals(sData)) {
                send(exchange, 200, "application/json", new JSONObject().put("status", "OK").toString());
            } else if ("GET".equals(sMethod) && sData != null) {
                if (!file.exists()) {
                    sendError(exchange, 404, "Not found: " + sRelative);
                    return;
                }
                send(exchange, 200, "application/json", metadata(file, sData).toString());
            } else if ("GET".equals(sMethod)) {
                if (!file.isFile()) {
                    sendError(exchange, 404, "Not found: " + sRelative);
                    return;
                }
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                sendError(exchange, 405, "Method not supported: " + sMethod);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    private static JSONObject metadata(File file, String sData) throws IOException {
        JSONObject result = new JSONObject();
        switch (sData) {
            case "children":
                JSONArray children = new JSONArray();
                File[] entries = file.listFiles();
                if (entries != null) {
                    for (File entry : entries) {
                        if (!PROPERTIES_FILE.equals(entry.getName())) {
                            children.put(new JSONObject().put("name", entry.getName()).put("type", type(entry)));
                        }
                    }
                }
                result.put("children", children);
                break;
            case "metadata":
                result.put("name", file.getName()).put("type", type(file)).put("timestamp", file.lastModified());
                break;
            case "properties":
                JSONObject properties = new JSONObject();
                File propertiesFile = new File(file, PROPERTIES_FILE);
                if (propertiesFile.isFile()) {
                    Properties stored = new Properties();
                    try (InputStream in = new FileInputStream(propertiesFile)) {
                        stored.load(in);
                    }
                    for (String sKey : stored.stringPropertyNames()) {
                        properties.put(sKey, stored.getProperty(sKey));
                    }
                }
                result.put("properties", properties);
                break;
            case "isEditable":
                result.put("isEditable", file.canWrite());
                break;
            default:
                throw new IllegalArgumentException("Unknown metadata type: " + sData);
        }
        return result;
    }

    private static String type(File file) {
        return file.isDirectory() ? "Directory" : "File";
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static String getQueryParameter(String sQuery, String sName) {
        if (sQuery == null) {
            return null;
        }
        for (String sPair : sQuery.split("&")) {
            String[] keyValue = sPair.split("=", 2);
            if (keyValue.length == 2 && sName.equals(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8))) {
                return URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void sendError(HttpExchange exchange, int code, String sMessage) throws IOException {
        send(exchange, code, "application/json",
            new JSONObject().put("status", "Error").put("message", sMessage).toString());
    }

    private static void send(HttpExchange exchange, int code, String sContentType, String sBody) throws IOException {
        send(exchange, code, sContentType, sBody.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String sContentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", sContentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int port = 9090;
        String sLicenseServerUrl = null;
        List<String> positional = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--license-server".equals(args[i]) && i + 1 < args.length) {
                sLicenseServerUrl = args[++i];
            } else if (!args[i].startsWith("--")) {
                positional.add(args[i]);
            } else {
                positional.clear();
                break;
            }
        }
        if (positional.size() != 3) {
            System.err.println("Usage: ShareResourcesServer [--port N] [--license-server URL] <storage folder>"
                + " <PKCS12 keystore> <keystore password>");
            System.exit(2);
        }
        File root = new File(positional.get(0));
        root.mkdirs();
        ShareResourcesServer server = new ShareResourcesServer(port, root, positional.get(1),
            positional.get(2).toCharArray(), sLicenseServerUrl);
        server.start();
        System.out.println("Share resources stand-in listening on " + server.getUrl());
    }
}
