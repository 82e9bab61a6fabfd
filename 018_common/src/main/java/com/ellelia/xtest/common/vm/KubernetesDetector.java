/*
 * Detects a Kubernetes pod on Linux and builds a machine ID of the form
 * namespaceUID/podName/containerName from the Kubernetes API. createVMInfo gets a shared, lazily
 * built KubernetesAPIClient, which exists only when the service host and port variables and the
 * service-account token and CA file are present. generateUniqueID then sets the namespace and pod
 * endpoints from environment variables and fetches both over HTTPS with the bearer token. It picks
 * the container whose ID or name appears in the mount info file. Any failure yields an empty ID
 * instead of an exception.
 */
package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.encoding.EncodingUtil;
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
 * Provides access to the Kubernetes environment information.
 */
public class KubernetesDetector implements IVEnvDetector {

    /**
     * The service-account mount directory. Both token and ca.crt must exist for getClient to build
     * a client.
     */
    private static final File SERVICE_ACCOUNT = new File( "/var/run/secrets/kubernetes.io/serviceaccount" ); //$NON-NLS-1$
    private static final File CA_CERT = new File( SERVICE_ACCOUNT, "ca.crt" ); //$NON-NLS-1$
    private static final File TOKEN = new File( SERVICE_ACCOUNT, "token" ); //$NON-NLS-1$
    /**
     * Returns the parsed body for any 2xx status with valid JSON. A non-2xx status uses the body
     * as the error text, and invalid JSON uses the parse message. Both become an IOException, e.g.
     * "status=403 error=<body>".
     */
    private static final ResponseHandler<JSONObject> JSON_PARSER = response -> {
        int statusCode = response.getStatusLine().getStatusCode();
        String payload = EntityUtils.toString( response.getEntity() );
        String errorMessage = ""; //$NON-NLS-1$
        if( 200 <= statusCode && statusCode < 300 ) {
            try {
                return new JSONObject( payload );
            } catch( JSONException jsone ) {
                errorMessage = jsone.getMessage();
            }
        } else {
            errorMessage = payload;
        }
        throw new IOException( new StringBuilder( "Kubernetes API call fails with status=" ).append( statusCode ) //$NON-NLS-1$
                .append( " error=" ).append( errorMessage ).toString() ); //$NON-NLS-1$
    };

    /**
     * Shared by every instance and null until getClient finds the environment. A client whose
     * setup failed is still cached, so later calls reuse it and its stored exception.
     */
    private static KubernetesAPIClient apiClient = null;

    @Override
    public boolean isAllowed( EVMStrategy strategy ) {
        // Allowed only on Linux with KUBERNETES_VM or ALL_VM.
        if( ArchInfo.isLinux() &&
                (strategy == EVMStrategy.KUBERNETES_VM || strategy == EVMStrategy.ALL_VM) ) {
            return true;
        }
        Logger.getLogger().info( EVMType.Kubernetes + ": VM UUID disabled." ); //$NON-NLS-1$
        return false;
    }

    @Override
    public IVMInfo createVMInfo() {
        PerformanceMeter meter = Profiler.getProfiler( PROFILER_IDENTIFIER ).getMeter( VMInfoFactory.class, EVMType.Kubernetes.toString() );
        meter.start();
        try {
            KubernetesAPIClient client = getClient();
            if( client == null ) {
                Logger.getLogger().info( EVMType.Kubernetes + ": Environment was not detected." ); //$NON-NLS-1$
                return null;
            }
            // generateUniqueID returns "" on any failure. In that case the UUID is empty, the
            // machine ID is "".hashCode(), which is 0, and a BasicVMInfo is still returned.
            String sUUID = generateUniqueID( client ).trim();
            int iMachineId = sUUID.hashCode();
            return new VMInfoFactory.BasicVMInfo( iMachineId, EVMType.Kubernetes, sUUID );
        } finally {
            meter.stop();
        }
    }

    /**
     * Generates UUID based on Kubernetes environment.
     * @return "namespaceUID/podName/containerName" UUID string if successful,
     *         or empty UUID string ("") if unsuccessful
     */
    public static String generateUniqueID( KubernetesAPIClient client ) {
        String fieldName = null;
        try {
            // Must run first because getNamespace and getPod read the endpoints it sets. It throws
            // if either required pod variable is empty, and that case is logged with no field
            // name.
            client.configureResourceEndpoints();

            // Get namespace UID
            fieldName = "namespace UID"; //$NON-NLS-1$
            String namespaceUID = client.getNamespace().getJSONObject( "metadata" ).getString( "uid" ); //$NON-NLS-1$ //$NON-NLS-2$

            // Get pod name
            fieldName = "pod name"; //$NON-NLS-1$
            JSONObject podInfo = client.getPod();
            String podName = podInfo.getJSONObject( "metadata" ).getString( "name" ); //$NON-NLS-1$ //$NON-NLS-2$

            // Get names and IDs of all containers in the pod
            fieldName = "container name"; //$NON-NLS-1$
            // Keyed by container ID in API order. A repeated ID keeps the last name seen.
            Map<String, String> containers = new LinkedHashMap<>();
            JSONObject podStatus = podInfo.getJSONObject( "status" ); //$NON-NLS-1$
            JSONArray containerStatuses = podStatus.getJSONArray( "containerStatuses" ); //$NON-NLS-1$
            for( int i = 0, n = containerStatuses.length(); i < n; ++i ) {
                JSONObject containerStatus = containerStatuses.getJSONObject( i );
                // Statuses whose containerID is null or has no "://" separator are skipped.
                String containerId = extractContainerId( containerStatus.getString( "containerID" ) ); //$NON-NLS-1$
                if( containerId != null ) {
                    containers.put( containerId, containerStatus.getString( "name" ) ); //$NON-NLS-1$
                }
            }
            // Chooses the single container whose ID or name appears in the mount info file. It
            // gives null when none or several match.
            String containerName = findMatchingContainer( new File(DockerDetector._MOUNTINFO_PATH ), containers );

            // All three parts must be non-empty, e.g. "ns-uid/web-0/app". Otherwise each missing
            // part is logged and the method falls through to the empty result.
            if( !UString.isEmpty( namespaceUID ) && !UString.isEmpty( podName ) && !UString.isEmpty( containerName ) ) {
                Logger.getLogger().info( EVMType.Kubernetes + ": System detected." ); //$NON-NLS-1$
                return String.join( "/", namespaceUID, podName, containerName ); //$NON-NLS-1$
            } else {
                if( UString.isEmpty( namespaceUID ) ) {
                    Logger.getLogger().debug( EVMType.Kubernetes + ": Cannot obtain namespace UID." ); //$NON-NLS-1$
                }
                if( UString.isEmpty( podName ) ) {
                    Logger.getLogger().debug( EVMType.Kubernetes + ": Cannot obtain pod name." ); //$NON-NLS-1$
                }
                if( UString.isEmpty( containerName ) ) {
                    Logger.getLogger().debug( EVMType.Kubernetes + ": Cannot obtain container name." ); //$NON-NLS-1$
                }
            }
        } catch( Exception exc ) {
            if( fieldName != null ) {
                Logger.getLogger().debug( EVMType.Kubernetes + ": Cannot obtain " + fieldName + "." ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            Logger.getLogger().debug( EVMType.Kubernetes + ": " + exc.getMessage() ); //$NON-NLS-1$
        }

        // Reached on every failure path, since success returns earlier.
        Logger.getLogger().warn( EVMType.Kubernetes + ": Cannot generate machine ID because API fails to get UUID." ); //$NON-NLS-1$
        return ""; //$NON-NLS-1$
    }

    /** Extracts the container ID from the prefixed ID obtained from the Kubernetes API */
    static String extractContainerId( String prefixedContainerId ) {
        if( prefixedContainerId == null ) {
            Logger.getLogger().debug( EVMType.Kubernetes + ": null prefixed container id." ); //$NON-NLS-1$
            return null;
        }
        int indexOf = prefixedContainerId.indexOf( "://" ); //$NON-NLS-1$
        if( indexOf < 0 ) {
            Logger.getLogger().debug(
                    EVMType.Kubernetes + ": prefixed container id missing expected protocol segment: " + prefixedContainerId ); //$NON-NLS-1$
            return null;
        }
        String id = prefixedContainerId.substring( indexOf + 3 );
        Logger.getLogger().debug( EVMType.Kubernetes + ": container id: " + id ); //$NON-NLS-1$
        return id;
    }

    /** Set a custom client instance */
    static void setClient( KubernetesAPIClient client ) {
        // Replaces the cached client, for example with a substitute. Passing null makes the next
        // getClient rebuild from the environment.
        apiClient = client;
    }

    /** Get the current client instance */
    static KubernetesAPIClient getClient() {
        if( apiClient != null ) {
            return apiClient;
        }
        String host = System.getenv( "KUBERNETES_SERVICE_HOST" ); //$NON-NLS-1$
        // The port has no default, so a missing or non-numeric port means no client. The timeout
        // defaults to 15000 ms and is used for both the connect and socket timeouts.
        Integer port = getEnvironmentVariableAsInt( "KUBERNETES_SERVICE_PORT", null ); //$NON-NLS-1$
        int timeout = getEnvironmentVariableAsInt( "PARASOFT_KUBERNETES_SERVICE_TIMEOUT", 15000 ); //$NON-NLS-1$
        // All four conditions are needed. Otherwise apiClient stays as it is, which is null here,
        // and null is returned.
        if( host != null && port != null && CA_CERT.exists() && TOKEN.exists() ) {
            apiClient = new KubernetesAPIClient( host, port, timeout );
        }
        return apiClient;
    }

    /**
     * A non-numeric value is logged and the default returned, so "abc" gives defaultVal.
     */
    private static Integer getEnvironmentVariableAsInt( String name, Integer defaultVal ) {
        String val = System.getenv( name );
        if( val != null ) {
            try {
                return Integer.parseInt( val );
            } catch( NumberFormatException nfe ) {
                Logger.getLogger().debug( EVMType.Kubernetes + ": Environment found an unexpected data type" ); //$NON-NLS-1$
            }
        }
        return defaultVal;
    }

    /** Pull some REST traffic though Kubernetes API to get container information */
    static class KubernetesAPIClient {

        private HttpClientBuilder httpClientBuilder;
        private URI baseURI;
        private String token;
        private String namespaceResource;
        private String podResource;
        /**
         * Holds any constructor failure. doGet rethrows it, so a broken client fails on its first
         * request rather than at construction.
         */
        private Exception setupException;

        /** Create a new instance */
        public KubernetesAPIClient( String host, int port, int timeout ) {
            try {
                baseURI = new URIBuilder()
                        .setScheme( "https" ) //$NON-NLS-1$
                        .setHost( host )
                        .setPort( port )
                        .build();
                // The whole token file is read in the native encoding, untrimmed, and sent as the
                // bearer value.
                token = new String( Files.readAllBytes( TOKEN.toPath() ), EncodingUtil.getNativeEncoding() );
                // Trust material comes only from the certificates in ca.crt. A null trust strategy
                // leaves standard chain checking against that store.
                SSLContext sslContext = SSLContextBuilder.create()
                        .loadTrustMaterial( convertToKeyStore( CA_CERT ), null )
                        .build();
                RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout( timeout ).setSocketTimeout( timeout )
                        .build();
                // Only the builder is kept, and doGet builds a new client for each request.
                httpClientBuilder = HttpClientBuilder.create()
                        .setDefaultRequestConfig( requestConfig )
                        .setSSLContext( sslContext );
            } catch( Exception exc ) {
                Logger.getLogger().debug( EVMType.Kubernetes + ": " + "Error initializing client: " + exc.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$
                setupException = exc;
            }
        }

        /** Initialize the resource endpoints for this pod */
        public void configureResourceEndpoints() throws Exception {
            // Produces /api/v1/namespaces/<namespace> and
            // /api/v1/namespaces/<namespace>/pods/<pod>.
            namespaceResource = new StringBuilder( "/api/v1/namespaces/" ) //$NON-NLS-1$
                    .append( getRequiredEnv( "PARASOFT_POD_NAMESPACE" ) ) //$NON-NLS-1$
                    .toString();
            podResource = new StringBuilder( namespaceResource )
                    .append( "/pods/" ) //$NON-NLS-1$
                    .append( getRequiredEnv( "PARASOFT_POD_NAME" ) ) //$NON-NLS-1$
                    .toString();
        }

        private String getRequiredEnv( String name ) throws Exception {
            String value = getEnv( name );
            // An unset or empty variable throws an exception that names it.
            if( UString.isEmpty( value ) ) {
                throw new Exception( new StringBuilder( "Required environment " ).append( name ).append( " is not found." ).toString() ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return value;
        }

        /** Reads an environment variable */
        String getEnv( String name ) throws Exception {
            return System.getenv( name );
        }

        /** Get a namespace JSON object from Kubernetes API */
        public JSONObject getNamespace() throws Exception {
            return doGet( namespaceResource );
        }

        /** Get a pod JSON object from Kubernetes API */
        public JSONObject getPod() throws Exception {
            return doGet( podResource );
        }

        /** Performs a GET request on the given API resource */
        JSONObject doGet( String resource ) throws Exception {
            if( setupException != null ) {
                throw setupException;
            }
            HttpGet request = new HttpGet();
            // setPath replaces any path on the base URI with the resource path.
            request.setURI( new URIBuilder( baseURI ).setPath( resource ).build() );
            request.addHeader( "Content-Type", "application/json" ); //$NON-NLS-1$ //$NON-NLS-2$
            request.addHeader( "Authorization", new StringBuilder( "Bearer " ).append( token ).toString() ); //$NON-NLS-1$ //$NON-NLS-2$
            // try-with-resources closes the client after each request. JSON_PARSER reads the body
            // and converts the response or throws.
            try (CloseableHttpClient client = httpClientBuilder.build()) {
                return client.execute( request, JSON_PARSER );
            }
        }
    }

    private static KeyStore convertToKeyStore( File certificatePem ) throws Exception {
        // Loading with null initializes an empty keystore of the default type.
        KeyStore keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
        keyStore.load( null, null );
        CertificateFactory certificateFactory = CertificateFactory.getInstance( "X.509" ); //$NON-NLS-1$
        try (InputStream in = Files.newInputStream( certificatePem.toPath() )) {
            // Every certificate in the PEM file is stored under its subject name in RFC 2253 form.
            // Two certificates with the same subject keep only the last. A file with no
            // certificates throws.
            Collection<? extends Certificate> certs = certificateFactory.generateCertificates( in );
            if( certs.isEmpty() ) {
                throw new Exception( "Missing required server certificate in ca.crt file." ); //$NON-NLS-1$
            }
            for( Certificate cert : certs ) {
                X509Certificate certificate = (X509Certificate)cert;
                X500Principal principal = certificate.getSubjectX500Principal();
                keyStore.setCertificateEntry( principal.getName( "RFC2253" ), certificate ); //$NON-NLS-1$
            }
            return keyStore;
        }
    }

    /**
     * Checks each mount info line against each container, first for the container ID and then for
     * a "containers/<name>/" segment. Matches are keyed by ID, so one container seen on many lines
     * counts once. The name is returned only if exactly one container matched. A missing file
     * makes Scanner throw, which generateUniqueID catches.
     */
    private static String findMatchingContainer( File file, Map<String, String> containers ) throws Exception {
        Logger.getLogger().debug( EVMType.Kubernetes + ": Processing containers: " + containers ); //$NON-NLS-1$
        Map<String, String> matches = new HashMap<String, String>();
        try (Scanner scanner = new Scanner( file )) {
            Logger.getLogger().debug( EVMType.Kubernetes + ": Processing file: " + file.getName() ); //$NON-NLS-1$
            while( scanner.hasNextLine() ) {
                String sLine = scanner.nextLine();
                Logger.getLogger().debug( EVMType.Kubernetes + ": Processing line: " + sLine ); //$NON-NLS-1$
                for( Map.Entry<String, String> entry : containers.entrySet() ) {
                    if( sLine.contains( entry.getKey() ) ) {
                        Logger.getLogger().debug(
                                EVMType.Kubernetes + ": Found potential container id on line: " + entry.getKey() ); //$NON-NLS-1$
                        matches.put( entry.getKey(), entry.getValue() );
                        // Once the ID matched for this entry, the name check is skipped.
                        continue;
                    }
                    if( sLine.contains( new StringBuilder( "containers/" ).append( entry.getValue() ).append( "/" ).toString() ) ) { //$NON-NLS-1$ //$NON-NLS-2$
                        Logger.getLogger().debug(
                                EVMType.Kubernetes + ": Found potential container name on line: " + entry.getValue() ); //$NON-NLS-1$
                        matches.put( entry.getKey(), entry.getValue() );
                    }
                }
            }
        }
        if( matches.isEmpty() ) {
            Logger.getLogger().debug( EVMType.Kubernetes + ": no matching container information found." ); //$NON-NLS-1$
            return null;
        } else if( matches.size() > 1 ) {
            // Two different containers both appearing is ambiguous, so the result is null rather
            // than a guess.
            Logger.getLogger().debug( EVMType.Kubernetes + ": Multiple matches detected. Matches: " + matches ); //$NON-NLS-1$
            return null;
        }
        String name = matches.entrySet().iterator().next().getValue();
        Logger.getLogger().debug( EVMType.Kubernetes + ": Found container name: " + name ); //$NON-NLS-1$
        return name;
    }
}
