/*
 * Detects a container running in a Kubernetes pod and builds a machine identity for it.
 * createVMInfo gets a cached API client, which is created only when the service host and port
 * variables and the service account certificate and token files exist. generateUniqueID then asks
 * the API server for the namespace and pod, and matches the pod's container statuses against the
 * mount info file to pick this container's name. The identity is the namespace UID, pod name and
 * container name joined by slashes, and its hash becomes the numeric machine id. HTTPS calls send
 * the account's bearer token and take trust material only from ca.crt.
 */
package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * VM detector for containers running in Kubernetes pods.
 */
public class KubernetesDetector implements IVEnvDetector {
  /**
   * Service account mount inside a pod; getClient requires both the certificate and the token file
   * under it.
   */
  private static final File SERVICE_ACCOUNT = new File("/var/run/secrets/kubernetes.io/serviceaccount");
  private static final File CA_CERT = new File(SERVICE_ACCOUNT, "ca.crt");
  private static final File TOKEN = new File(SERVICE_ACCOUNT, "token");
  /**
   * Turns a 2xx body into a JSONObject. A body that is not a JSON object, or any other status,
   * becomes an IOException carrying the status and either the parse message or the body.
   */
  private static final ResponseHandler<JSONObject> JSON_PARSER = response -> {
    int sc = response.getStatusLine().getStatusCode();
    String entity = EntityUtils.toString(response.getEntity());
    String errorMsg = "";
    if (sc >= 200 && sc < 300) {
      try {
        return new JSONObject(entity);
      } catch (JSONException exc) {
        errorMsg = exc.getMessage();
      }
    } else {
      errorMsg = entity;
    }
    throw new IOException("Kubernetes API call fails with status=" + sc + " error=" + errorMsg);
  };
  /**
   * Cached for the process. Only a created client is stored, so while detection fails the
   * environment is checked again on each call.
   */
  private static KubernetesAPIClient apiClient = null;

  @Override
  public boolean isAllowed( EVMStrategy vmStrategy ) {
    boolean isEnbl;
    // Enabled only on Linux, and only when the strategy names Kubernetes or all VM types.
    if (ArchInfo.isLinux() && (vmStrategy == EVMStrategy.KUBERNETES_VM || vmStrategy == EVMStrategy.ALL_VM)) {
      isEnbl = true;
    } else {
      isEnbl = false;
      Logger.getLogger().info(EVMType.Kubernetes + ": " + "VM UUID disabled.");
    }
    return isEnbl;
  }

  @Override
  public IVMInfo createVMInfo() {
    PerformanceMeter meter = Profiler.getProfiler("VM Info Profiler").getMeter(VMInfoFactory.class, EVMType.Kubernetes.toString());
    meter.start();
    try {
      KubernetesAPIClient client = getClient();
      if (client == null) {
        Logger.getLogger().info(EVMType.Kubernetes + ": Environment was not detected.");
        return null;
      }
      // On failure generateUniqueID returns "", which gives machine id 0 from String.hashCode.
      String sUUID = generateUniqueID(client).trim(); // Ensure there is no trailing + leading whitespace
      // The numeric id is the String hash of the full identity, so equal identities give equal
      // ids.
      int iMachineId = sUUID.hashCode();
      return new VMInfoFactory.BasicVMInfo(iMachineId, EVMType.Kubernetes, sUUID);
    } finally {
      meter.stop();
    }
  }

  public static String generateUniqueID(KubernetesAPIClient client) {
    // Names the step in progress so the catch block can log which value could not be read; it
    // stays null if setting up the endpoints fails.
    String fieldName = null;
    try {
      // Configure our resource endpoints for namespace and pod
      client.configureResourceEndpoints();

      // Obtain namespace UID
      fieldName = "namespace UID";
      // A missing metadata or uid property throws JSONException, which the catch below handles.
      String namespaceUID = client.getNamespace().getJSONObject("metadata").getString("uid");

      // Obtain pod name
      fieldName = "pod name";
      JSONObject podInfo = client.getPod();
      String podName = podInfo.getJSONObject("metadata").getString("name");

      // Obtain container name
      fieldName = "container name";
      // Maps container id to container name for each status whose containerID has a prefix, in
      // status order.
      Map<String, String> containers = new LinkedHashMap<String, String>();
      JSONObject podStatus = podInfo.getJSONObject("status");
      JSONArray containerStatuses = podStatus.getJSONArray("containerStatuses");
      int n = containerStatuses.length();
      for (int i = 0; i < n; ++i) {
        // A status lacking containerID makes getString throw, which aborts the whole identity
        // through the catch below.
        JSONObject containerStatus = containerStatuses.getJSONObject(i);
        // extract container id from the following format: <prefix>://<container-id>
        String id = extractContainerId(containerStatus.getString("containerID"));
        if (id != null) {
          String name = containerStatus.getString("name");
          containers.put(id, name);
        }
      }
      // Picks the one container whose id or name appears in the mount info file; no match or
      // several matches give null and so the empty result below.
      String containerName = findMatchingContainer(new File(DockerDetector._MOUNTINFO_PATH), containers);
      
      // Valid if all fields ids are available
      if (!UString.isEmpty( namespaceUID )
          && !UString.isEmpty( podName )
          && !UString.isEmpty( containerName )) {
        Logger.getLogger().info(EVMType.Kubernetes + ": System detected.");
        // e.g. namespace UID u1, pod web-0 and container app give u1/web-0/app.
        return String.join("/", namespaceUID, podName, containerName);
      } else {
        if (UString.isEmpty( namespaceUID )) {
          Logger.getLogger().debug(EVMType.Kubernetes + ": Cannot obtain namespace UID.");
        }
        if (UString.isEmpty( podName )) {
          Logger.getLogger().debug(EVMType.Kubernetes + ": Cannot obtain pod name.");
        }
        if (UString.isEmpty( containerName )) {
          Logger.getLogger().debug(EVMType.Kubernetes + ": Cannot obtain container name.");
        }
      }
    } catch (Exception exc) {
      if (fieldName != null) {
        Logger.getLogger().debug(EVMType.Kubernetes + ": Cannot obtain " + fieldName + ".");
      }
      Logger.getLogger().debug(EVMType.Kubernetes + ": " + exc.getMessage());
    }
    // Reached after an exception or a missing part; callers get an empty string instead of an
    // exception.
    Logger.getLogger().warn(EVMType.Kubernetes + ": Cannot generate machine ID because API fails to get UUID.");
    return "";
  }

  static String extractContainerId( String prefixedContainerId ) {
    if (prefixedContainerId == null) {
      Logger.getLogger().debug(EVMType.Kubernetes + ": null prefixed container id.");
      return null;
    }
    int index = prefixedContainerId.indexOf( "://" );
    if (index < 0) {
      Logger.getLogger().debug(EVMType.Kubernetes + ": prefixed container id missing expected protocol segment: " + prefixedContainerId);
      return null;
    }
    String id = prefixedContainerId.substring( index + 3 );
    Logger.getLogger().debug(EVMType.Kubernetes + ": container id: " + id);
    return id;
  }

  static void setClient( KubernetesAPIClient client ) {
    // Replaces the cached client; getClient then returns it without checking the environment.
    apiClient = client;
  }

  private static KubernetesAPIClient getClient() {
    if (apiClient != null) {
      // Reuse a client created earlier or set via setClient
      return apiClient;
    }
    String host = System.getenv("KUBERNETES_SERVICE_HOST");
    // Null when the port variable is unset or not a number, and then no client is created.
    Integer port = getEnvironmentVariableAsInt("KUBERNETES_SERVICE_PORT", null);
    // Connect and socket timeout in milliseconds: 15000 unless the variable holds an integer.
    int timeout = getEnvironmentVariableAsInt("PARASOFT_KUBERNETES_SERVICE_TIMEOUT", 15000); // Milliseconds
    if (host != null && port != null && CA_CERT.exists() && TOKEN.exists()) {
      // The constructor never throws. A setup failure is stored and rethrown by each request, and
      // the client is still cached.
      apiClient = new KubernetesAPIClient(host, port, timeout);
    }
    return apiClient;
  }

  private static Integer getEnvironmentVariableAsInt(String name, Integer defaultVal) {
    String val = System.getenv(name);
    if (val != null) {
      try {
        // A non-integer value is logged and replaced by defaultVal.
        return Integer.parseInt(val);
      } catch (NumberFormatException nfe) {
        Logger.getLogger().debug(EVMType.Kubernetes + ": Environment found an unexpected data type");
      }
    }
    return defaultVal;
  }

  static class KubernetesAPIClient {
    private HttpClientBuilder httpClientBuilder;
    private URI baseURI;
    private String token;
    private String namespaceResource;
    private String podResource;
    /**
     * Holds a failure from the constructor; doGet rethrows it, so setup errors surface at request
     * time.
     */
    private Exception setupException;

    public KubernetesAPIClient(String host, int port, int timeout) {
      try {
        this.baseURI = new URIBuilder()
            .setScheme("https")
            .setHost(host)
            .setPort(port)
            .build();

        // Read whole with the platform default charset and used unchanged in the Authorization
        // header.
        this.token = new String(Files.readAllBytes(TOKEN.toPath()));

        SSLContext sslContext = SSLContextBuilder.create()
            .loadTrustMaterial(convertToKeyStore(CA_CERT), null)
            .build();
        
        RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(timeout)
            .setSocketTimeout(timeout)
            .build();

        // Kept as a builder; doGet builds a new client from it for each request and closes it
        // afterwards.
        this.httpClientBuilder = HttpClientBuilder.create()
            .setDefaultRequestConfig(requestConfig)
            .setSSLContext(sslContext);
      } catch (Exception exc) {
        Logger.getLogger().debug(EVMType.Kubernetes + ": Error initializing client: " + exc.getMessage());
        setupException = exc;
      }
    }

    public void configureResourceEndpoints() throws Exception {
      // Must run before getNamespace or getPod, which otherwise have no path. Namespace ns and pod
      // p give /api/v1/namespaces/ns and /api/v1/namespaces/ns/pods/p.
      this.namespaceResource = new StringBuilder()
          .append("/api/v1/namespaces/")
          .append(getRequiredEnv("PARASOFT_POD_NAMESPACE"))
          .toString();
      this.podResource = new StringBuilder(this.namespaceResource)
          .append("/pods/")
          .append(getRequiredEnv("PARASOFT_POD_NAME"))
          .toString();
    }

    private String getRequiredEnv(String name) throws Exception {
      String value = getEnv(name);
      // An unset variable and an empty one both fail, with a message naming the variable.
      if (UString.isEmpty(value)) {
        throw new Exception(new StringBuilder()
            .append("Required environment ").append(name)
            .append(" is not found.").toString()
        );
      }
      return value;
    }

    String getEnv(String name) throws Exception {
      return System.getenv(name);
    }

    public JSONObject getNamespace() throws Exception {
      return this.doGet(this.namespaceResource);
    }

    public JSONObject getPod() throws Exception {
      return this.doGet(this.podResource);
    }

    JSONObject doGet(String resource) throws Exception {
      if (this.setupException != null) {
        throw this.setupException;
      }

      HttpGet request = new HttpGet();
      // setPath replaces the base URI's path, so resource must be an absolute API path.
      request.setURI(new URIBuilder(this.baseURI).setPath(resource).build());
      request.addHeader("Content-Type", "application/json");
      request.addHeader("Authorization", new StringBuilder().append("Bearer ").append(this.token).toString());

      // try-with-resources closes the client after JSON_PARSER has consumed the response inside
      // execute.
      try (CloseableHttpClient httpClient = this.httpClientBuilder.build()) {
        return httpClient.execute(request, JSON_PARSER);
      }
    }
  }

  private static KeyStore convertToKeyStore(File certificatePem) throws Exception {
    // Create a KeyStore containing our trusted CAs
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    // Loading with nulls gives an empty, initialized key store, which setCertificateEntry needs.
    keyStore.load(null, null);
    // Load certificate chain
    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
    try (InputStream fis = Files.newInputStream(certificatePem.toPath())) {
      Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(fis);
      // A file with no certificates is rejected instead of producing a store that trusts nothing.
      if (certificates.isEmpty()) {
        throw new Exception("Missing required server certificate in ca.crt file.");
      }
      for (Certificate certificate : certificates) {
        X509Certificate x509Cert = (X509Certificate) certificate;
        X500Principal principal = x509Cert.getSubjectX500Principal();
        // The alias is the subject name in RFC 2253 form, so certificates sharing a subject
        // overwrite one another's entry.
        keyStore.setCertificateEntry(principal.getName("RFC2253"), x509Cert);
      }
    }
    return keyStore;
  }

  private static String findMatchingContainer( File file, Map<String, String> containers ) throws Exception {
    Logger.getLogger().debug(EVMType.Kubernetes + ": Processing containers: " + containers);
    // Each line is checked against every container, by id substring or by a containers/<name>/
    // segment. Keys are ids, so a container seen on many lines counts once. With {a1→app,
    // b2→proxy}, lines naming only a1 give app, and lines naming both give null.
    Map<String, String> matches = new HashMap<>();
    // A missing file throws FileNotFoundException, which generateUniqueID logs as failing to get
    // the container name.
    try (Scanner scanner = new Scanner(file)) {
      Logger.getLogger().debug(EVMType.Kubernetes + ": Processing file: " + file.getName());
      while (scanner.hasNextLine()) {
        String sLine = scanner.nextLine();
        Logger.getLogger().debug(EVMType.Kubernetes + ": Processing line: " + sLine);
        for (Map.Entry<String, String> entry : containers.entrySet()) {
          if (sLine.contains(entry.getKey())) {
            // Line contains some text that looks like a container id.
            // Track it as a potential match candidate
            Logger.getLogger().debug(EVMType.Kubernetes + ": Found potential container id on line: " + entry.getKey());
            matches.put(entry.getKey(), entry.getValue());
          } else if (sLine.contains("containers/" + entry.getValue() + "/")) {
            // Line contains some text that looks like a container name.
            // Track it as a potential match candidate
            Logger.getLogger().debug(EVMType.Kubernetes + ": Found potential container name on line: " + entry.getValue());
            matches.put(entry.getKey(), entry.getValue());
          }
        }
      }
    }
    if (matches.isEmpty()) {
      // We couldn't find any matching content. We'll settle for nothing.
      Logger.getLogger().debug(EVMType.Kubernetes + ": no matching container information found.");
      return null;
    }
    if (matches.size() > 1) {
      // The match is ambiguous
      Logger.getLogger().debug(EVMType.Kubernetes + ": Multiple matches detected. Matches: " + matches);
      // Allow the invoker to handle this (return null)
      return null;
    }
    // At this point we should have a single match. That match must be the result we
    // need to return.
    String name = matches.entrySet().iterator().next().getValue();
    Logger.getLogger().debug(EVMType.Kubernetes + ": Found container name: " + name);
    return name;
  }
}
