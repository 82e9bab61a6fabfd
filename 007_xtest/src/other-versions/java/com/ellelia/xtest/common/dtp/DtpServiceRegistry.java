/*
 * Resolves the endpoint URI of each DTP service for a given API version. It fetches a service map
 * from the server's registry endpoint, filters it by version and deprecation, and caches it in
 * memory per version. It also keeps a local properties file, keyed by version plus server URL,
 * which serves as a fallback when the server cannot be read. Public lookups call initialize, which
 * loads one version at a time and wipes every cached version while _bInitialized is false.
 * Preference changes and OIDC token events reset that flag and re-run the deprecation check, so
 * the next lookup refetches from the server. Diagnostics are delegated to
 * DtpServiceRegistryDiagnostics.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.oidc.IOidcStatefulService;
import com.ellelia.xtest.common.preferences.OidcPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.client.utils.URIBuilder;

public class DtpServiceRegistry implements IDtpServiceRegistry, IDiagnosableService, IParasoftServiceWithDispose {

  private static final String DTP_SERVICES_FILE = ".dtp_services_cache";
  /**
   * Service ids still answered when the server is deprecated (has no "v1.6" services);
   * getServiceURI and the "v1" branch of validateServices drop every other id in that case.
   */
  private static final Set<String> UNVERSIONED_SERVICES =
      new HashSet<String>(Arrays.asList("licenseServer", "license", "resources", "testConfigurationsExtended"));

  private final IParasoftServiceContext _context;

  private final IDtpPreferences _dtpPreferences;
  private final IConsole _console;

  /** True if DTP service registry already initialized. */
  private boolean _bInitialized;
  /** True if initialization problem was already reported. */
  private boolean _bInitReported;
  /**
   * Set by checkForDeprecatedDtp to true when isVersionSupported("v1.6") finds no services; that
   * includes the case where DTP is disabled and nothing is read.
   */
  private boolean _bDeprecated = false;
  private PreferencesListener _listener = null;

  /**
   * All DTP services available in this connection, each entry contains Map relative to DTP version
   * and map of services that is available for that DTP version.
   */
  private volatile Map<String, Map<String, URI>> _dtpServices;


  /**
   * Creates registry using preferences and console taken from the given context.
   */
  public DtpServiceRegistry(IParasoftServiceContext context) {
    this(PreferencesServiceUtil.getPreferences(IDtpPreferences.class, context),
        ConsoleServiceUtil.getConsoleSafe(context), context);
  }

  /**
   * Creates registry.
   *
   * @param preferences preferences
   * @param console console output object
   * @param context context
   */
  public DtpServiceRegistry(IDtpPreferences preferences, IConsole console,
      IParasoftServiceContext context) {
    _dtpPreferences = preferences;
    _console = console;
    _bInitialized = false;
    _bInitReported = false;
    _dtpServices = Collections.synchronizedMap(new HashMap<String, Map<String, URI>>());
    _context = context;
    // Runs before the listener is registered and already calls initialize("v1.6"), so constructing
    // the registry may contact the server or read the cache file.
    checkForDeprecatedDtp();
    _listener = new PreferencesListener();
    _dtpPreferences.addPreferencesListener(_listener);
    IOidcStatefulService oidcService = OidcPreferences.getStatefulOidcService(context);
    if (oidcService != null) {
      oidcService.addServiceStateListener(_listener);
    }
  }


  // From IDtpServiceRegistry

  /**
   * @see IDtpServiceRegistry#getServicesIds()
   */
  @Override
  public String[] getServicesIds() throws DtpException {
    return getServicesIds("v1");
  }

  /**
   * @see IDtpServiceRegistry#getServicesIds(String)
   */
  @Override
  public String[] getServicesIds(String sVersion) throws DtpException {
    // initialize stores a map for the version before loading anything, so after a normal return
    // the get below is non-null; an invalid or failed version yields an empty array.
    initialize(sVersion);
    Map<String, URI> services = _dtpServices.get(sVersion);
    return services.keySet().toArray(new String[services.size()]);
  }

  /**
   * @see IDtpServiceRegistry#getServiceURI(String)
   */
  @Override
  public URI getServiceURI(String sServiceId) throws DtpException {
    return getServiceURI(sServiceId, "v1");
  }

  /**
   * @see IDtpServiceRegistry#getServiceURI(String, String)
   */
  @Override
  public URI getServiceURI(String sServiceId, String sVersion) throws DtpException {
    initialize(sVersion);
    // On a deprecated server only UNVERSIONED_SERVICES resolve, whatever version is requested.
    if (_bDeprecated && !UNVERSIONED_SERVICES.contains(sServiceId)) {
      return null;
    }
    if (_dtpServices.containsKey(sVersion)) {
      Map<String, URI> services = _dtpServices.get(sVersion);
      return services.get(sServiceId);
    } else {
      Logger.getLogger().error("Cannot obtain services for version: " + sVersion);
      return null;
    }
  }

  /**
   * @see IDtpServiceRegistry#isVersionSupported(String)
   */
  @Override
  public boolean isVersionSupported(String sVersion) throws DtpException {
    // "v1" is reported as supported without contacting the server.
    if ("v1".equals(sVersion)) {
      return true;
    }
    // A version already cached, even as an empty map after a failure, is not refetched here until
    // a reset clears _dtpServices.
    if (!_dtpServices.containsKey(sVersion)) {
      initialize(sVersion);
    }
    Map<String, URI> services = _dtpServices.get(sVersion);
    // An empty map means unsupported; for example, "v1.6" is unsupported when the registry
    // returned no service whose path contains "v1.6".
    if (services == null || services.isEmpty()) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * @see IDtpServiceRegistry#getAllProjects()
   */
  @Override
  public DtpProjectInfo[] getAllProjects() {
    // readProjectsInfo returns null when DTP is disabled or any error occurred; callers then get
    // an empty array.
    List<DtpProjectInfo> projectsList = readProjectsInfo();
    if (projectsList == null) {
      return new DtpProjectInfo[0];
    }
    return projectsList.toArray(new DtpProjectInfo[projectsList.size()]);
  }

  @Override
  public IDtpPreferences getPreferences() {
    return _dtpPreferences;
  }


  // From IDiagnosableService

  @Override
  public Properties getServiceSettings(IParasoftServiceContext context) {
    return DtpServiceRegistryDiagnostics.getServiceSettings(context);
  }

  @Override
  public String getDiagnosticInfo(IParasoftServiceContext context,
      IDiagnosableService.VerbosityLevel level) {
    // The context and verbosity level are not used; the report always has the same content.
    return DtpServiceRegistryDiagnostics.getDiagnosticInfo(this);
  }


  /**
   * Removes dtp listeners.
   * 
   * @see com.ellelia.xtest.common.services.IParasoftServiceWithDispose#dispose()
   */
  @Override
  public void dispose() {
    // Both the preferences listener and the OIDC listener are removed.
    _dtpPreferences.removePreferencesListener(_listener);
    IOidcStatefulService oidcService = OidcPreferences.getStatefulOidcService(_context);
    if (oidcService != null) {
      oidcService.removeServiceStateListener(_listener);
    }
  }

  /**
   * Console messages and the setup problem are emitted only when the state changes from not
   * deprecated to deprecated while DTP is enabled. Because resets do not clear _bDeprecated, a
   * server that stays deprecated is reported once.
   */
  private void checkForDeprecatedDtp() {
    try {
      boolean deprecated = !isVersionSupported("v1.6");
      if (!_bDeprecated && deprecated && _dtpPreferences.isEnabled()) {
        _console.writeln(NLS.getFormatted(Messages.DTP_DEPRECATED, "v1.6"));
        _console.writeln(NLS.getFormatted(Messages.DTP_MISSING_SERVICES));
        SetupProblemsUtil.reportSetupProblem(new DtpServiceSetupProblem(Messages.DTP_MISSING_SERVICES), _context);
        Logger.getLogger().warn(NLS.getFormatted(Messages.DTP_DEPRECATED, "v1.6"));
      }
      _bDeprecated = deprecated;
    } catch (DtpException dtpe) {
      log(dtpe);
    }
  }

  /**
   * Loads available DTP services - for particular DTP version.
   *
   * @throws DtpException
   */
  private synchronized void initialize(String sVersion) throws DtpException {

    // After construction or a reset, every cached version is discarded, so each version is
    // refetched on its next request.
    if (!_bInitialized) {
      _dtpServices.clear();
    }

    if (_dtpServices.containsKey(sVersion)) {
      return;
    }

    Map<String, URI> services = Collections.synchronizedMap(new HashMap<String, URI>());
    _dtpServices.put(sVersion, services);
    // An invalid version returns without setting _bInitialized, so the next call for any version
    // clears all cached maps again.
    if (!validateVersion(sVersion)) {
      return;
    }

    Map<String, URI> loadedMap = null;
    try {
      loadedMap = readServices(sVersion);
      if (loadedMap != null) {
        services.putAll(loadedMap);
        // Drops entries whose URI path does not match the version, or unversioned ids on a
        // deprecated server.
        validateServices(services, sVersion);
        String sMessage;
        if (!services.keySet().isEmpty()) {
          sMessage = NLS.bind(Messages.REGISTERED_SERVICES, services.keySet().toString());
        } else {
          sMessage = Messages.NO_AVAILABLE_SERVICES_FOUND;
        }
        _console.writeln(sMessage, MessageSeverity.LOW);
      }
      // Set even when loadedMap is null because DTP is disabled, so a disabled registry is not
      // retried until a preference or token event.
      _bInitialized = true;
    } catch (DtpException dtpe) {
      // Marks the failure as reported so that later attempts in this reset cycle do not repeat the
      // console error or loading messages.
      _bInitReported = true;
      throw dtpe;
    }
  }

  /**
   * Accepts only non-blank versions starting with "v"; for example "v1.6" passes, while "1.6" or "
   * " cause an empty service map to be cached.
   */
  private static boolean validateVersion(String sVersion) {
    if (UString.isEmptyTrimmed(sVersion)) {
      return false;
    }
    return sVersion.startsWith("v");
  }

  /**
   * Reads DTP services registry from DTP server.
   */
  protected Map<String, URI> readServices(String sVersion) throws DtpException {
    // DTP is disabled either because no server URL is set or, with a URL present, because OIDC is
    // not ready. Returning null leaves the version cached as an empty map.
    if (!_dtpPreferences.isEnabled()) {
      if (UString.isEmpty(_dtpPreferences.getServerUrl())) {
        String sMessage = NLS.bind(Messages.DTP_SERVICE_REGISTRY_DISABLED, "dtp.url");
        if (!_bInitialized) {
          _console.writeln(sMessage, MessageSeverity.LOW);
        }
        Logger.getLogger().info(sMessage);
      } else {
        Logger.getLogger().debug("DTP not available due to oidc not being ready yet.");
      }
      return null;
    }

    /*
     * Try to read from the server.
     */

    String dtpUrl = _dtpPreferences.getServerUrl();
    // The plain-HTTP warning appears at most once per reset cycle, and not after an initialization
    // failure has been reported.
    if (!_bInitialized && !_bInitReported && dtpUrl.startsWith("http://")) {
      Logger.getLogger().warn("Detected unsafe HTTP protocol in URL. Please consider using HTTPS instead.");
      _console.writeln(Messages.URL_HTTP_PROTOCOL_WARNING, MessageSeverity.NORMAL);
    }
    String sServerSpec = dtpUrl;
    // Builds the cache-file key. "v1" uses the bare URL, while other versions are prefixed; for
    // version "v1.6" and URL U the key is "v1.6_U".
    if (!"v1".equals(sVersion)) {
      sServerSpec = sVersion + "_" + sServerSpec;
    }


    DtpServicesClient client;
    Map<String, URI> services = null;
    try {
      // Throwable is caught so that any failure, including runtime errors, falls back to the
      // cached file.
      client = createDTPClient(dtpUrl, sVersion, _dtpPreferences);
      services = client.getServices();

      // Remember in the file.
      writeToFile(sServerSpec, services);
    } catch (Throwable thr) {

      /*
       * Try to read from the file.
       */

      services = readFromFile(sServerSpec);

      String sMessage = NLS.bind(Messages.ERROR_READING_SERVICE_REGISTRY, sVersion, dtpUrl);
      // A DtpException with no cached fallback is logged with the cache file's content and
      // rethrown. Any other throwable is never rethrown; the cached map, or null, is returned
      // instead.
      if (thr instanceof DtpException) {
        String sReason = getReason((DtpException) thr);
        if (!_bInitReported) {
          _console.writeln(sMessage + " - " + sReason, MessageSeverity.HIGH);
        }
        if (services == null) {
          File servicesFile = getServicesFile();
          String msg = "Unable to read services from file after failed to read from remote " + sServerSpec
              + "\n  file: " + servicesFile;
          if (servicesFile != null) {
            try {
              msg += "\n  content: " + FileUtil.readFile(servicesFile);
            } catch (IOException ioe) {
              msg += "\n  content read failure: " + ioe.getMessage();
            }
            Logger.getLogger().warn(msg);
          }
          throw (DtpException) thr;
        }
      } else {
        if (!_bInitReported) {
          _console.writeln(sMessage, MessageSeverity.HIGH);
        }
        log(thr);
      }
      // Tells the user that a stale registry from the cache file is being used.
      if (services != null) {
        sMessage = NLS.bind(Messages.USING_LAST_KNOWN_SERVICE_REGISTRY, sVersion, dtpUrl);
        _console.writeln(sMessage, MessageSeverity.HIGH);
      }
    }

    return services;
  }

  /**
   * Maps the exception's cause to a user message; any cause not listed, including non-401 HTTP
   * responses, is reported as connection refused.
   */
  private static String getReason(DtpException exception) {
    Throwable cause = exception.getCause();
    if (cause instanceof UnknownHostException) {
      return Messages.UNKNOWN_HOST;
    }
    if (cause instanceof ResponseWithContentException) {
      if (((ResponseWithContentException) cause).getStatusCode() == 401) {
        return Messages.UNAUTHORIZED;
      }
    }
    if (cause instanceof MalformedURLException) {
      return Messages.BAD_URL_SYNTAX;
    }
    if (cause instanceof URISyntaxException) {
      return Messages.BAD_URI_SYNTAX;
    }

    return Messages.CONNECTION_REFUSED;
  }

  /**
   * With a blank version the map is emptied. For "v1" entries are kept unless the server is
   * deprecated. For other versions an entry survives only if its URI path contains the version, so
   * for "v1.6" a path "/grs/api/v1.6/x" stays and "/grs/api/v1/x" is removed.
   */
  private void validateServices(Map<String, URI> services, String sVersion) {
    if (services == null || services.isEmpty()) {
      return;
    }
    if (UString.isEmptyTrimmed(sVersion)) {
      services.clear();
      return;
    }
    final Iterator<Map.Entry<String, URI>> iterator = services.entrySet().iterator();
    while (iterator.hasNext()) {
      final Map.Entry<String, URI> entry = iterator.next();
      String service = entry.getKey();
      String servicePath = entry.getValue().getPath();
      if ("v1".equals(sVersion)) {
        // Depends on _bDeprecated at load time; getServiceURI applies the same check again at
        // lookup time.
        if (_bDeprecated && !UNVERSIONED_SERVICES.contains(service)) {
          iterator.remove();
        }
      } else {
        if (servicePath != null && servicePath.contains(sVersion)) {
          continue;
        }
        iterator.remove();
      }
    }
  }

  /**
   * Reads projects info stored in DTP server.
   *
   * @return DTP projects
   */
  protected List<DtpProjectInfo> readProjectsInfo() {
    // Uses the "v1.6" projects service. Any failure, including a runtime error, is logged and null
    // is returned instead of throwing.
    if (!_dtpPreferences.isEnabled()) {
      if (UString.isEmpty(_dtpPreferences.getServerUrl())) {
        Logger.getLogger().info("Failed to read DTP projects because DTP server is not specified (dtp.url)");
      } else {
        Logger.getLogger().debug("DTP not available due to oidc not being ready yet.");
      }
      return null;
    }

    List<DtpProjectInfo> projects = null;
    try {
      URI serviceURI = getServiceURI("projects", "v1.6");
      XRestProjectsClient client = new XRestProjectsClient(serviceURI, _context, _dtpPreferences);
      projects = client.getAllProjects();
    } catch (DtpException dtpe) {
      Logger.getLogger().warn(dtpe);
    } catch (Throwable thr) {
      Logger.getLogger().error(thr);
    }

    return projects;
  }


  /**
   * Creates client used to read the services registry.
   */
  protected DtpServicesClient createDTPClient(String dtpUrl, String version, IDtpPreferences prefs) throws DtpException {
    // Passes the current _bInitReported flag, so the client skips its loading message once an
    // initialization failure has been reported.
    return new DtpServicesClient(dtpUrl, _console, _bInitReported, version, _context, prefs);
  }


  /**
   * Nothing is written when the server returned no map or when caching is disabled, which
   * getServicesFile signals with null.
   */
  private void writeToFile(String sServerKey, Map<String, URI> services) {
    if (services == null) {
      return;
    }

    File file = getServicesFile();
    if (file == null) {
      return;
    }

    try {
      Properties properties = fromURIMap(services);
      // Encodes the whole map into one string with the same separators and encoding that
      // readFromFile uses to decode it.
      String sServicesValue = PropertiesUtil.propertiesToString(properties, ':', ';', true, "UTF-8");
      updateServicesFile(file, sServerKey, sServicesValue);
    } catch (UnsupportedEncodingException uee) {
      Logger.getLogger().warn(uee);
    }
  }

  /**
   * Read-modify-write of the shared cache file: entries for other server keys are preserved. A
   * null or empty value removes this key, and IO errors are only logged.
   */
  private static void updateServicesFile(File file, String sServerKey, String sServicesValue) {
    Properties props = new Properties();
    FileInputStream fis = null;
    FileOutputStream fos = null;
    try {
      if (file.exists()) {
        fis = new FileInputStream(file);
        props.load(fis);
      }

      props.remove(sServerKey);
      if (sServicesValue != null && sServicesValue.length() > 0) {
        props.setProperty(sServerKey, sServicesValue);
      }

      fos = new FileOutputStream(file);
      props.store(fos, null);

      Logger.getLogger().debug("Updated services cache file in " + file);
    } catch (IOException ioe) {
      Logger.getLogger().warn(ioe);
    } finally {
      IOUtils.close(fis);
      IOUtils.close(fos);
    }
  }

  private static Properties fromURIMap(Map<String, URI> services) {
    Properties result = new Properties();
    for (Map.Entry<String, URI> entry : services.entrySet()) {
      result.setProperty(entry.getKey(), entry.getValue().toString());
    }
    return result;
  }

  /**
   * Entries whose stored value is not a valid URI are logged and skipped rather than failing the
   * whole load.
   */
  private static Map<String, URI> toURLMap(Properties properties) {
    Map<String, URI> result = new HashMap<String, URI>();
    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
      try {
        Object key = entry.getKey();
        Object value = entry.getValue();
        URI uri = new URI(value.toString());
        result.put(key.toString(), uri);
      } catch (URISyntaxException urie) {
        Logger.getLogger().warn(urie);
      }
    }
    return result;
  }

  /**
   * Returns null when the file is missing or unreadable, has no entry for the key, or cannot be
   * read; readServices then treats the cache as empty.
   */
  private Map<String, URI> readFromFile(String sServerKey) {
    File file = getServicesFile();
    if (file == null || !file.exists() || !file.canRead()) {
      return null;
    }

    Properties props = new Properties();
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      props.load(fis);
      String sStoredMap = props.getProperty(sServerKey);
      if (sStoredMap == null) {
        return null;
      }
      Properties loadedProperties =
          PropertiesUtil.loadPropertiesFromString(sStoredMap, ':', ';', true, "UTF-8");

      Logger.getLogger().debug("Loaded services cache file from " + file);
      return toURLMap(loadedProperties);
    } catch (IOException ioe) {
      Logger.getLogger().warn(ioe);
      return null;
    } finally {
      IOUtils.close(fis);
    }
  }

  /**
   * Returns null, which disables the file cache, when there is no context, no preferences, or the
   * property dtp.registry.disable.services.cache is "true".
   */
  private File getServicesFile() {
    if (_context == null) {
      return null;
    }

    Properties preferences = _context.getPreferences();
    if (preferences == null) {
      return null;
    }

    String sDisable = preferences.getProperty("dtp.registry.disable.services.cache");
    if (Boolean.parseBoolean(sDisable)) {
      return null;
    }

    File localStorageDir = FileUtil.getLocalStorageDir(_context);
    return new File(localStorageDir, DTP_SERVICES_FILE);
  }

  /**
   * Setting dtp.registry.skip.reporting.problems to "true" downgrades the error to a debug message
   * of the exception text only.
   */
  private void log(Throwable thr) {
    String suppress = _context.getPreferences().getProperty("dtp.registry.skip.reporting.problems");
    if (Boolean.parseBoolean(suppress)) {
      Logger.getLogger().debug(thr.getMessage());
    } else {
      Logger.getLogger().error(thr);
    }
  }


  // inner classes

  static class DtpServicesClient extends XRestAuthorizedClient {

    private final IConsole _console;
    /**
     * Copied at construction, so the client keeps using the value from the moment it was created.
     */
    private final boolean _bInitReported;

    public DtpServicesClient(String dtpUrl, IConsole console, boolean bInitReported, String version, IParasoftServiceContext context, IDtpPreferences prefs)
        throws DtpException {
      super(prepareFullPath(dtpUrl, version), context, prefs);
      _console = console;
      _bInitReported = bInitReported;
    }

    /**
     * Replaces "v1" in the registry path with the requested version; for "v1.6" the URL becomes
     * dtpUrl + "/grs/api/v1.6/dtpServices". Syntax errors are wrapped in a DtpException whose
     * cause getReason turns into a URL or URI syntax message.
     */
    private static URI prepareFullPath(String dtpUrl, String version) throws DtpException {
      try {
        String sServicePath = "/grs/api/v1/dtpServices";
        final URL serverUrl = new URL(dtpUrl + sServicePath.replace("v1", version));
        return serverUrl.toURI();
      } catch (MalformedURLException mue) {
        Logger.getLogger().error("Invalid server URL: " + mue);
        throw new DtpException("Could not configure DTP REST client: " + mue.getMessage(), mue);
      } catch (URISyntaxException urie) {
        Logger.getLogger().error("Invalid server URI synatx: " + urie);
        throw new DtpException("Could not configure DTP REST client: " + urie.getMessage(), urie);
      }
    }

    /**
     * Expects JSON of the form {"services": {"id": "uri", ...}}. It returns null when there is no
     * response body or no "services" object, and wraps IO, URI and JSON errors in a DtpException
     * so that readServices falls back to the cache.
     */
    protected Map<String, URI> getServices() throws DtpException {
      Map<String, URI> result = new HashMap<String, URI>();
      String sJSON = null;
      try {
        URI registryUri = getEndpointURI();
        String sMessage = NLS.bind(Messages.LOADING_DTP_SERVICES, registryUri);
        if (!_bInitReported) {
          _console.writeln(sMessage, MessageSeverity.LOW);
        }

        sJSON = getString(registryUri);

        Logger.getLogger().debug("JSON: " + sJSON);

        if (sJSON == null) {
          Logger.getLogger().warn("No data at registry endpoint " + registryUri);
          return null;
        }

        JSONObject map = new JSONObject(sJSON);
        JSONObject servicesJSONObject = map.optJSONObject("services");
        if (servicesJSONObject == null) {
          Logger.getLogger().warn("No services present at registry endpoint " + registryUri);
          return null;
        }
        Iterator<?> itr = servicesJSONObject.keys();
        while (itr.hasNext()) {
          String sKey = (String) itr.next();
          String service = servicesJSONObject.getString(sKey);
          URIBuilder builder = new URIBuilder(service);
          URI endpointURI = builder.build();
          Logger.getLogger().debug("JSON entry: " + sKey + ":" + endpointURI);
          result.put(sKey, endpointURI);
        }
      } catch (IOException ioe) {
        throw new DtpException("Could not retrieve available services: " + ioe.getMessage(), ioe);
      } catch (URISyntaxException urie) {
        throw new DtpException("Could not retrieve available services: " + urie.getMessage(), urie);
      } catch (JSONException je) {
        throw new DtpException("Unable to parse response: " + sJSON + ", " + je.getMessage(), je);
      }

      return result;
    }
  }

  /**
   * Any preference change or token event resets the registry. It clears every cached version and
   * re-runs the deprecation check, which immediately refetches "v1.6".
   */
  private class PreferencesListener implements IPreferencesListener, IOidcStatefulService.IOidcStateListener {

    @Override
    public void accessTokenAvailable(boolean firstAccessToken) {
      preferencesChanged();
    }

    @Override
    public void accessTokenExpired() {
      preferencesChanged();
    }

    @Override
    public void preferencesChanged() {
      _bInitialized = false;
      _bInitReported = false;
      _dtpServices.clear();
      checkForDeprecatedDtp();
    }
  }

}
