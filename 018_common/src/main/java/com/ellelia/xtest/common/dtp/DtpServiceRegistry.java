package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.UnsecureHttpException;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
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

/**
 * Registry of DTP service endpoints keyed by API version, then by service id. Maps are loaded
 * lazily per version, backed by a cache file, and wiped whenever preferences or OIDC token state
 * change.
 */
public class DtpServiceRegistry implements IDtpServiceRegistry, IDiagnosableService, IParasoftServiceWithDispose {

  private static final String DTP_SERVICES_FILE = ".dtp_services_cache"; //$NON-NLS-1$

  /**
   * Service ids a deprecated DTP still exposes. getServiceURI and validateServices let only these
   * through when _bDeprecated is set.
   */
  private static final Set<String> UNVERSIONED_SERVICES = new HashSet<>(Arrays.asList("licenseServer", "licenseServerV1.1", "resources", "testConfigurationsExtended"));

  private final IParasoftServiceContext _context;
  private final IDtpPreferences _dtpPreferences;
  private final IConsole _console;

  private boolean _bInitialized;
  private boolean _bInitReported;
  private boolean _bDeprecated = false;
  private PreferencesListener _listener = null;

  /**
   * Map containing, for each supported version of DTP, a map containing
   * all the services and the corresponding url links.
   */
  private volatile Map<String, Map<String, URI>> _dtpServices;

  /**
   * Preferences and console come from the context. The console is obtained through the safe
   * lookup, so writeOnConsole can call it without a null check.
   */
  public DtpServiceRegistry( IParasoftServiceContext context ) {
    this(PreferencesServiceUtil.getPreferences(IDtpPreferences.class, context),
        ConsoleServiceUtil.getConsoleSafe(context), context);
  }

  public DtpServiceRegistry( IDtpPreferences preferences, IConsole console, IParasoftServiceContext context ) {
    _dtpPreferences = preferences;
    _console = console;
    _bInitialized = false;
    _bInitReported = false;
    _dtpServices = Collections.synchronizedMap( new HashMap<>() );
    _context = context;
    // Runs before the listener is registered, so a preference change during construction does not
    // trigger a second check. This call can already contact the server, because it asks whether
    // v1.9 is supported.
    checkForDeprecatedDtp();
    _listener = new PreferencesListener();
    _dtpPreferences.addPreferencesListener( _listener );
    IOidcStatefulService oidcService = OidcPreferences.getStatefulOidcService(context);
    if( oidcService != null ) {
      oidcService.addServiceStateListener( _listener );
    }
  }

  @Override
  public String[] getServicesIds() throws DtpException {
    return getServicesIds( "v1" );
  }

  @Override
  public String[] getServicesIds( String sVersion ) throws DtpException {
    Map<String, URI> services;
    synchronized( this ) {
      initialize( sVersion );
      services = _dtpServices.get( sVersion );
    }
    // After initialize there is always a map for sVersion, possibly empty, so this does not throw
    // a NullPointerException. Entries in that map are added only when loading succeeds.
    return services.keySet().toArray( new String[services.size()] );
  }

  @Override
  public URI getServiceURI( String sServiceId ) throws DtpException {
    return getServiceURI( sServiceId, "v1" );
  }

  @Override
  public URI getServiceURI( String sServiceId, String sVersion ) throws DtpException {
    // Initializes before the deprecation check, because for version v1.9 initialization itself can
    // change what is returned.
    initialize( sVersion );

    // a deprecated DTP only exposes the unversioned services
    if( _bDeprecated && !UNVERSIONED_SERVICES.contains(sServiceId) ) {
      return null;
    }

    // determine the right version
    Map<String, URI> services = _dtpServices.get( sVersion );
    if( services != null ) {
      return services.get( sServiceId );
    }
    Logger.getLogger().warn( "Cannot obtain services for version: " + sVersion );
    return null;
  }

  /**
   * Returns true if requested version is understood by the server.
   * 
   * @throws DtpException Thrown if versions must be read from server but an exception occurs.
   */
  @Override
  public boolean isVersionSupported( String sVersion ) throws DtpException {

    // v1 is answered without a server round trip. checkForDeprecatedDtp relies on this so it can
    // ask about v1.9 without recursing on v1.
    if( "v1".equals( sVersion ) ) {
      // DTP v1 is always supported
      return true;
    }
    
    // try to load services in case they weren't loaded before
    if( !_dtpServices.containsKey( sVersion ) ) {
      initialize( sVersion );
    }

    Map<String, URI> services = _dtpServices.get( sVersion );

    // initialize stores an empty map even when loading fails or the version string is invalid. So
    // "supported" means at least one service was registered.
    return services != null && !services.isEmpty();
  }

  @Override
  public DtpProjectInfo[] getAllProjects() {
    List<DtpProjectInfo> projectsList = readProjectsInfo();
    if( projectsList == null ) {
      return new DtpProjectInfo[0];
    }
    return projectsList.toArray( new DtpProjectInfo[projectsList.size()] );
  }

  @Override
  public IDtpPreferences getPreferences() {
    return _dtpPreferences;
  }

  // IDiagnosableService -------------------------------------------------------

  @Override
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    return DtpServiceRegistryDiagnostics.getServiceSettings( context );
  }

  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level ) {
    return DtpServiceRegistryDiagnostics.getDiagnosticInfo( this );
  }
  
  // IParasoftServiceWithDispose -------------------------------------------------------

  @Override
  public void dispose() {
    // Removes the listener from both sources it was added to in the constructor. If either removal
    // is skipped, a disposed registry keeps reacting to changes.
    IOidcStatefulService oidcService = OidcPreferences.getStatefulOidcService(_context);
    if( oidcService != null ) {
      oidcService.removeServiceStateListener( _listener );
    }
    _dtpPreferences.removePreferencesListener( _listener );
  }

  //==================================================================================================================
  // private methods
  //==================================================================================================================

  /**
   * Flags DTP as deprecated when version v1.9 is not supported and reports
   * deprecated or legacy DTP to the user.
   */
  private void checkForDeprecatedDtp() {
    try {
      // Reports only when the flag was previously false, so a repeated check does not print the
      // same error again while the DTP stays deprecated.
      boolean oldDeprecated = _bDeprecated;
      // isVersionSupported("v1.9") calls initialize, so this can reach the server. A DtpException
      // here leaves the old flag unchanged.
      _bDeprecated = !isVersionSupported( "v1.9" );
      if( !oldDeprecated && _dtpPreferences.isEnabled() ) {
        // licenseServerV1.1 is looked up under v1. While _bDeprecated is true this still works,
        // because that id is in UNVERSIONED_SERVICES.
        boolean isLegacy = (getServiceURI( "licenseServerV1.1" ) == null);

        if( _bDeprecated ) {
          writeOnConsole( _console, DtpUtil.getDtpDepricatedErrorMessage(), MessageSeverity.HIGH );
          String message = NLS.getFormatted( Messages.DTP_MISSING_SERVICES, "2024.1.0" );
          SetupProblemsUtil.reportSetupProblem( new DtpServiceSetupProblem( message ), _context );
        } else if( isLegacy ) {
          writeOnConsole( _console, DtpUtil.getDtpDepricatedWarningMessage(), MessageSeverity.NORMAL );
        }
      }
    } catch( DtpException dtpe ) {
      // The registry for the given DTP is not available.
      Logger.getLogger().info( dtpe );
    }
  }

  /**
   * Synchronized, so concurrent callers for the same version do not load it twice. _bInitialized
   * false means a reset is pending, so every version map is discarded before this one is loaded.
   */
  private synchronized void initialize( String sVersion )
    throws DtpException
  {
    if( !_bInitialized ) {
      _dtpServices.clear();
    }
    if( _dtpServices.containsKey( sVersion ) ) {
      return;  // Initialized this version already
    }
    // create a services map
    Map<String, URI> services = Collections.synchronizedMap( new HashMap<>() );
    // The placeholder is stored before loading, so a failed or invalid version is not retried on
    // every call until the next reset. An exception still leaves the empty map in place.
    _dtpServices.put( sVersion, services );
    // validate a version string for a specific server
    if( !validateVersion( sVersion ) ) {
      return;
    }
    // get services map and validate it
    Map<String, URI> loadedMap = null;
    try {
      loadedMap = readServices( sVersion );

      // validate and set loaded map to services
      if( loadedMap != null ) {
        services.putAll( loadedMap );
        // Validation runs on the copy already stored in _dtpServices, so services it removes are
        // removed from the registry too.
        validateServices( services, sVersion );

        // print services that have been successfully registered
        if( !services.keySet().isEmpty() ) {
          writeOnConsole( _console,
                          NLS.bind( Messages.REGISTERED_SERVICES, services.keySet().toString() ),
                          MessageSeverity.LOW );
        } else {
          writeOnConsole( _console, Messages.NO_AVAILABLE_SERVICES_FOUND, MessageSeverity.LOW );
        }

      }
      // Set even when loadedMap is null, for example when DTP is disabled. Later calls then skip
      // the reset, and the "disabled" console message is not repeated.
      _bInitialized = true;
    } catch( DtpException dtpe ) {
      // Marks the failure as reported, so console errors are not printed again for other versions
      // before the next preference change.
      _bInitReported = true;
      throw dtpe;
    }
  }

  /**
   * @param sVersion Version string to validate
   * @return true Returns true if version is in a valid version format (e.g. {@code v1} or {@code v1.8}).
   */
  private static boolean validateVersion( String sVersion ) {
    if( UString.isEmptyTrimmed( sVersion ) ) {
      return false;
    }

    // check if the version String starts with 'v' 
    return sVersion.startsWith( "v" );
  }

  /**
   * Reads services from the DTP server, falling back to the last known services
   * stored in the cache file.
   * 
   * @throws DtpException Thrown when exception occurs while loading remote services
   *                          and no services could be read from the cache file.
   */
  protected Map<String, URI> readServices( String sVersion )
    throws DtpException
  {
    // read services from server if DTP enabled
    if( !_dtpPreferences.isEnabled() ) {
      if (UString.isEmpty(_dtpPreferences.getServerUrl())) {
        if( !_bInitialized ) {
          String sMessage = NLS.bind( Messages.DTP_SERVICE_REGISTRY_DISABLED, "dtp.url" );
          writeOnConsole( _console, sMessage, MessageSeverity.LOW );
        }
      } else {
        // when oidc is turned on dtp can be disabled temporarily
        Logger.getLogger().debug( "DTP not available due to oidc not being ready yet." );
      }
      return null;
    }
    String dtpUrl = _dtpPreferences.getServerUrl();
    // Plain HTTP is rejected unless the legacy protocol is allowed. The exception is thrown
    // without trying the cache, so an http URL never falls back to cached services.
    if( dtpUrl.startsWith( "http://" ) ) {//$NON-NLS-1$
      if( DtpUtil.isDTPLegacyProtocolEnabled() ) {
        // show warning if this is first initialization of DTP services
        if( !_bInitialized ) {
          writeOnConsole( _console, Messages.URL_HTTP_PROTOCOL_WARNING, MessageSeverity.NORMAL );
        }
      } else {
        // report error
        if( !_bInitReported ) {
          writeOnConsole( _console,
                          NLS.bind( Messages.ERROR_READING_SERVICE_REGISTRY, sVersion, dtpUrl ),
                          MessageSeverity.HIGH );
          writeOnConsole( _console, Messages.URL_HTTP_PROTOCOL_ERROR, MessageSeverity.HIGH );
        }
        throw new DtpException( Messages.URL_HTTP_PROTOCOL_ERROR, new UnsecureHttpException() );
      }
    }

    String sServerSpec = dtpUrl;
    if (!"v1".equals(sVersion)) {
      sServerSpec = sVersion + "_" + sServerSpec; //$NON-NLS-1$
    }

    //read services from server
    Map<String, URI> services = null;
    try {
      DtpServicesClient client = createDTPClient(dtpUrl, sVersion, _dtpPreferences);
      services = client.getServices();
      // write the loaded map to the last known services registry 
      writeToFile( sServerSpec, services );
    } catch( Throwable thr ) {
      if( !_bInitReported ) {
        writeOnConsole( _console,
                        NLS.bind( Messages.ERROR_READING_SERVICE_REGISTRY, sVersion, dtpUrl ),
                        MessageSeverity.HIGH );
        writeOnConsole( _console, getReason( thr ), MessageSeverity.HIGH );
      }

      // couldn't load services from server - read services from last known services registry 
      services = readFromFile( sServerSpec );
      if( services == null ) {
        File servicesFile = getServicesFile();
        String msg = "Unable to read services from file after failed to read from remote " + sServerSpec + "\n  file: " + servicesFile;
        if( servicesFile != null ) {
          try {
            msg += "\n  content: " + FileUtil.readFile( servicesFile );
          } catch( IOException ioe ) {
            msg += "\n  content read failure: " + ioe.getMessage();
          }
          Logger.getLogger().warn( msg );
        }
        // Rethrows DtpException as it is, so an ExplainedDtpException keeps its type. Other
        // throwables are wrapped.
        if( thr instanceof DtpException ) {
          throw (DtpException)thr;
        }
        throw new DtpException( thr );
      }
      Logger.getLogger().info( thr );
      writeOnConsole( _console,
                      NLS.bind( Messages.USING_LAST_KNOWN_SERVICE_REGISTRY, sVersion, dtpUrl ),
                      MessageSeverity.HIGH );
    }
    return services;
  }

  private static void writeOnConsole( IConsole console, String message, MessageSeverity severity ) {
    // Each line of a multi-line message gets the prefix. For example, "a\nb" becomes "<prefix>
    // a\n<prefix> b".
    String[] lines = message.split( "\n" ); //$NON-NLS-1$
    StringBuilder sb = new StringBuilder();
    sb.append( Messages.DTP_SERVICES_CMD_PREFIX ).append( ' ' ).append( lines[0] );

    for( int lineIdx = 1; lineIdx < lines.length; lineIdx++ ) {
      sb.append( '\n' ).append( Messages.DTP_SERVICES_CMD_PREFIX ).append( ' ' ).append( lines[lineIdx] );
    }
    String finalMessage = sb.toString();
    console.writeln( finalMessage, severity );
    Logger.getLogger().info( finalMessage );
  }

  private static String getReason( Throwable exception ) {
    Throwable cause = exception.getCause();
    // Only the direct cause is inspected, which matches how prepareFullPath wraps URL and URI
    // errors.
    if( cause instanceof MalformedURLException ) {
      return Messages.BAD_URL_SYNTAX;
    }
    if( cause instanceof URISyntaxException ) {
      return Messages.BAD_URI_SYNTAX;
    }
    return DtpUtil.getDTPErrorMessage( exception );
  }

  /**
   * Validates services content, called after loading services map.
   * 
   * @param services Services map to be validated.
   */
  private void validateServices( Map<String, URI> services, String sVersion ) {
    if( services == null || services.isEmpty() ) {
      return;
    }

    // A blank version empties the map rather than leaving unvalidated entries.
    if( UString.isEmptyTrimmed( sVersion ) ) {
      services.clear();
      return;
    }

    // Without licenseServerV1.1 and with legacy HTTP disabled, every non-v1 version is emptied, so
    // isVersionSupported reports false for it.
    if( !DtpUtil.isDTPLegacyProtocolEnabled() && !services.containsKey( "licenseServerV1.1" ) ) { //$NON-NLS-1$
      if( !"v1".equals( sVersion ) ) {
        services.clear();
        return;
      }
    }

    Iterator<Map.Entry<String, URI>> iterator = services.entrySet().iterator();
    while( iterator.hasNext() ) {
      Map.Entry<String, URI> entry = iterator.next();
      String service = entry.getKey();
      // entry.getValue() is assumed non-null. Maps from the client and the cache never store null
      // values.
      String servicePath = entry.getValue().getPath();
      if( "v1".equals( sVersion ) ) {
        // for a deprecated DTP only the unversioned services stay accessible
        if( _bDeprecated && !UNVERSIONED_SERVICES.contains(service) ) {
          iterator.remove();
        }
        continue;
      }
      // keep only services whose path matches the requested version
      if( servicePath == null || !servicePath.contains( sVersion ) ) {
        iterator.remove();
      }
    }
  }

  /**
   * Reads projects info from DTP REST service.
   */
  protected List<DtpProjectInfo> readProjectsInfo() {
    if( !_dtpPreferences.isEnabled() ) {
      if (UString.isEmpty(_dtpPreferences.getServerUrl())) {
        // couldn't get projects info and DTP preferences are disabled
        Logger.getLogger().info( "Failed to read DTP projects because DTP server is not specified (" //$NON-NLS-1$
                                 + "dtp.url"
                                 + ")" ); //$NON-NLS-1$
      } else {
        // when oidc is turned on dtp can be disabled temporarily
        Logger.getLogger().debug( "DTP not available due to oidc not being ready yet." );
      }
      return null;
    }

    List<DtpProjectInfo> projects = null;
    try {
      // A null URI, for example on a deprecated DTP, is passed to the client unchanged. Any
      // failure is logged and yields null, which getAllProjects turns into an empty array.
      URI serviceURI = getServiceURI( "projects", "v1.9" );
      XRestProjectsClient client = new XRestProjectsClient( serviceURI, _context, _dtpPreferences );
      projects = client.getAllProjects();
    } catch( DtpException dtpe ) {
      Logger.getLogger().warn( dtpe );
    } catch( Throwable thr ) {
      Logger.getLogger().error( thr );
    }
    return projects;
  }

  /**
   * Creates the DtpServiceClient or subclass.
   * @return non-null DtpServicesClient instance
   * @throws DtpException
   */
  protected DtpServicesClient createDTPClient( String dtpUrl, String version, IDtpPreferences prefs )
    throws DtpException
  {
    // Passes the report flag, so the client skips its "loading" message once a failure has been
    // shown.
    return new DtpServicesClient( dtpUrl, _console, _bInitReported, version, _context, prefs );
  }

  //==================================================================================================================
  // local functions support:
  //==================================================================================================================

  /**
   * Stores services map into the cache file under the given server key.
   */
  private void writeToFile( String sServerKey, Map<String, URI> services ) {

    if( services == null ) {
      // nothing to write
      return;
    }

    File file = getServicesFile();
    if( file == null ) {
      return;
    }

    // create Properties with all resources
    String sServicesValue;
    try {
      Properties properties = fromURIMap( services );
      // Stores the whole map as a single value, with ':' between key and value and ';' between
      // entries, UTF-8 encoded. readFromFile must decode it with the same separators.
      sServicesValue = PropertiesUtil.propertiesToString( properties, ':', ';', true, "UTF-8" );
    } catch( UnsupportedEncodingException uee ) {
      Logger.getLogger().warn( uee );
      return;
    }

    updateServicesFile( file, sServerKey, sServicesValue );
  }

  /**
   * Read, modify, write of the whole file: the entries of other servers are kept and only
   * sServerKey is replaced. An empty value removes the key. This is not guarded against concurrent
   * writers.
   */
  private static void updateServicesFile( File file, String sServerKey, String sServicesValue ) {

    Properties props = new Properties();

    FileInputStream fis = null;
    FileOutputStream fos = null;

    try {
      // load properties from file (if file exists)
      if( file.exists() ) {
        fis = new FileInputStream( file );
        props.load( fis );
      }

      // delete previous entry from properties
      props.remove( sServerKey );

      if( sServicesValue == null || sServicesValue.length() <= 0 ) {
        // don't write empty entry
      } else {
        // put new value
        props.setProperty( sServerKey, sServicesValue );
      }

      // write properties to file
      fos = new FileOutputStream( file );
      props.store( fos, null );
      Logger.getLogger().debug( "Updated services cache file in " + file );
    } catch( IOException ioe ) {
      Logger.getLogger().warn( ioe );
    } finally {
      IOUtils.close( fis );
      IOUtils.close( fos );
    }
  }

  private static Properties fromURIMap( Map<String, URI> services ) {
    Properties result = new Properties();
    for( Map.Entry<String, URI> entry : services.entrySet() ) {
      result.setProperty( entry.getKey(), entry.getValue().toString() );
    }
    return result;
  }

  private static Map<String, URI> toURLMap( Properties properties ) {
    Map<String, URI> result = new HashMap<>();
    for( Map.Entry<Object, Object> entry : properties.entrySet() ) {
      try {
        Object key = entry.getKey();
        Object value = entry.getValue();
        // A malformed cached URI is skipped and logged, and the rest of the entries are still
        // loaded.
        URI uri = new URI( value.toString() );
        result.put( key.toString(), uri );
      } catch( URISyntaxException urie ) {
        Logger.getLogger().warn( urie );
      }
    }
    return result;
  }

  /**
   * Reads services map from cache file.
   * @return services map or null if there is no cache file, there is no entry for required key in cache file or cache file is corrupted
   * @param sServerKey
   */
  private Map<String, URI> readFromFile( String sServerKey ) {
    File file = getServicesFile();
    if( file == null || !file.exists() || !file.canRead() ) {
      return null;
    }

    // load Properties from file
    Properties props = new Properties();
    FileInputStream fis = null;
    try {
      fis = new FileInputStream( file );
      props.load( fis );

      // read and decode the list of resources for the given server
      String sStoredMap = props.getProperty( sServerKey );
      if( sStoredMap == null ) {
        // no entry for given server
        return null;
      }
      Properties loadedProperties = PropertiesUtil.loadPropertiesFromString( sStoredMap,
                                                                             ':',
                                                                             ';',
                                                                             true,
                                                                             "UTF-8" );
      Logger.getLogger().debug( "Loaded services cache file from " + file );
      return toURLMap( loadedProperties );
    } catch( IOException ioe ) {
      Logger.getLogger().warn( ioe );
      return null;
    } finally {
      IOUtils.close( fis );
    }
  }

  private File getServicesFile() {
    if( _context == null ) {
      return null;
    }

    Properties preferences = _context.getPreferences();
    if( preferences == null ) {
      return null;
    }

    // disable cache files if 'dtp.registry.disable.services.cache' = true
    String sDisable = preferences.getProperty( "dtp.registry.disable.services.cache" );
    // Returning null disables both reading and writing the cache, because every cache path checks
    // for null.
    if( Boolean.parseBoolean( sDisable ) ) {
      return null;
    }

    File localStorageDir = FileUtil.getLocalStorageDir( _context );
    return new File( localStorageDir, DTP_SERVICES_FILE );
  }

  //==================================================================================================================
  // local classes
  //==================================================================================================================

  
  /**
   * DTP Services REST Client.
   */
  static class DtpServicesClient extends XRestAuthorizedClient {

    private final IConsole _console;
    private final boolean _bInitReported;

    /**
     * @param dtpUrl the DTP URL 
     * @throws DtpException if there is a problem invoking the REST client.
     */
    public DtpServicesClient( String dtpUrl, IConsole console, boolean bInitReported, String version, IParasoftServiceContext context, IDtpPreferences prefs )
      throws DtpException
    {
      super( prepareFullPath( dtpUrl, version ), context, prefs );
      _console = console;
      _bInitReported = bInitReported;
    }

    private static URI prepareFullPath( String dtpUrl, String version )
        throws DtpException
    {
      try {
        // request version-specific HTTP services response
        String sServicePath = "/grs/api/{0}/dtpServices";
        // The version is placed into the path. For example, v1.9 gives dtpUrl +
        // "/grs/api/v1.9/dtpServices". dtpUrl is appended as it is, so a trailing slash produces a
        // double slash.
        URL serverUrl = new URL( dtpUrl + NLS.getFormatted( sServicePath, version ) );
        URI serverUri = serverUrl.toURI();
        if( !DtpUtil.isValidPort( serverUri ) ) {
          Logger.getLogger().warn( "Invalid port number: " + serverUrl.getPort() ); //$NON-NLS-1$
          // 0xFFFF is 65535, the largest TCP port, shown as the bound in the message.
          String message = NLS.getFormatted( Messages.URL_PORT_ERROR, 0xFFFF );
          throw new ExplainedDtpException( message );
        }
        return serverUri;
      } catch( MalformedURLException mue ) {
        Logger.getLogger().error( "Invalid server URL: " + mue ); //$NON-NLS-1$
        throw new DtpException( "Could not configure DTP REST client: " + mue.getMessage(), mue ); //$NON-NLS-1$
      } catch( URISyntaxException urie ) {
        Logger.getLogger().error( "Invalid server URI synatx: " + urie );//$NON-NLS-1$
        throw new DtpException( "Could not configure DTP REST client: " + urie.getMessage(), urie ); //$NON-NLS-1$
      }
    }

    protected Map<String, URI> getServices()
      throws DtpException
    {
      Map<String, URI> result = new HashMap<>();
      String sJSON = null;
      try {
        URI registryUri = getEndpointURI();
        if( !_bInitReported ) {
          String sMessage = NLS.bind( Messages.LOADING_DTP_SERVICES, registryUri );
          DtpServiceRegistry.writeOnConsole( _console, sMessage, MessageSeverity.LOW );
        }
        sJSON = getString( registryUri );
        Logger.getLogger().debug( "JSON: " + sJSON ); //$NON-NLS-1$
        if (sJSON == null) {
          Logger.getLogger().warn( "No data at registry endpoint " + registryUri );
          // A null return counts as a failure-free empty result. readServices then caches nothing
          // and returns null without using the cache file.
          return null;
        }
        JSONObject map = new JSONObject( sJSON );
        JSONObject servicesJSONObject = map.optJSONObject( "services" );
        // When server was not able to read available services
        if (servicesJSONObject == null) {
          Logger.getLogger().warn( "No services present at registry endpoint " + registryUri );
          return null;
        }
        for( Iterator<?> itr = servicesJSONObject.keys(); itr.hasNext(); ) {
          // getString throws JSONException for a non-string value. That exception aborts the whole
          // load rather than skipping the entry.
          String sKey = (String)itr.next();
          String service = servicesJSONObject.getString( sKey );
          URIBuilder builder = new URIBuilder( service );
          URI endpointURI = builder.build();
          Logger.getLogger().debug( "JSON entry: " + sKey + ":" + endpointURI ); //$NON-NLS-1$ //$NON-NLS-2$
          result.put( sKey, endpointURI );
        }
      } catch( IOException ioe ) {
        throw new DtpException( "Could not retrieve available services: " + ioe.getMessage(), ioe ); //$NON-NLS-1$
      } catch( URISyntaxException urie ) {
        throw new DtpException( "Could not retrieve available services: " + urie.getMessage(), urie ); //$NON-NLS-1$
      } catch( JSONException je ) {
        throw new DtpException( "Unable to parse response: " + sJSON + ", " + je.getMessage(), je ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return result;
    }
  }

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
      // Clearing _bInitialized also forces initialize to discard the maps, in case a reload starts
      // before the clear below. The deprecation check is redone against the new settings.
      synchronized( DtpServiceRegistry.this ) {
        _bInitialized = false;
        _bInitReported = false;
        _dtpServices.clear();
      }
      checkForDeprecatedDtp();
    }
  }
}
