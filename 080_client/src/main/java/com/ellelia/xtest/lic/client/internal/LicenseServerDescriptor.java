/*
 * Describes one license server endpoint: its service URI, detected server version, license type,
 * and an optional OpenID Connect service with user credentials. The two static factories find the
 * URI either in the DTP service registry or in standalone network preferences, then ask
 * getServerVersion, which reads a static per-URI version cache unless a preference disables it. A
 * second static map remembers which messages were already written to the console for each URL, so
 * a failure that keeps repeating is reported once. One shared listener, registered on the
 * preferences and on a stateful OIDC service, clears both maps when preferences change or an
 * access token appears or expires.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.DeprecatedVersionException;
import com.ellelia.xtest.common.ParasoftException;
import com.ellelia.xtest.common.UnsecureHttpException;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.DtpUtil;
import com.ellelia.xtest.common.dtp.ExplainedDtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.oidc.IOidcStatefulService;
import com.ellelia.xtest.lic.client.LicenseUtils;
import com.ellelia.xtest.lic.client.internal.validator.network.ILicenseServerClient;
import com.ellelia.xtest.lic.client.internal.validator.network.LicenseServerClient;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LicenseServerDescriptor  {

  /** The map of LS versions, the cache */
  @SuppressWarnings( "boxing" )
  private static final Map<URI, Integer> _LS_VERSIONS_CACHE = Collections.synchronizedMap( new HashMap<URI, Integer>() );
  
  /**
   * Keyed by the URL string passed to writeOnConsole, which is the resolved service URI for DTP
   * and the raw preference URL for a standalone server; each value holds the exact message texts
   * already shown.
   */
  @SuppressWarnings( "boxing" )
  private static final Map<String, Set<String>> _CONSOLE_MESSAGES = Collections.synchronizedMap( new HashMap<String, Set<String>>() );
  
  private final URI _serviceUri;
  private final int _serverVersion;
  private final LicenseType _licenseType;

  /**
   * Never null: the constructor turns null into an empty string, so callers can pass these
   * straight to REST clients.
   */
  private final String _userName;
  private final String _password;
  private final IOidcService _oidcService;
  
  /**
   * Builds a descriptor with no authentication: no OIDC service and empty user name and password.
   */
  public LicenseServerDescriptor( URI serviceUri, int serverVersion, LicenseType licenseType ) {
    this(serviceUri, serverVersion, licenseType, null /* oidcService */, "" /* user */, "" /* password */ );
  }  
  
  public LicenseServerDescriptor( URI serviceUri, int serverVersion, LicenseType licenseType, 
    IOidcService oidcService, String userName, String password ) {    
    _serviceUri = serviceUri;
    _serverVersion = serverVersion;
    _licenseType = licenseType;
    _oidcService = oidcService;
    _userName = ( userName == null ) ? "" : userName;
    _password = ( password == null ) ? "" : password;
  }
  
  public String getUserName(){
    return _userName;
  }
  
  public String getPassword(){
    return _password;
  }

  public URI getServiceUri() {
    return _serviceUri;
  }

  public int getServerVersion() {
    return _serverVersion;
  }

  public LicenseType getLicenseType() {
    return _licenseType;
  }

  public IOidcService getOpenIDConnectService() {
    return _oidcService;
  }

  /**
   * Only the service URI takes part, which matches equals; two descriptors with the same URI but
   * different versions or credentials are equal and hash the same.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_serviceUri == null) ? 0 : _serviceUri.hashCode());
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) return true;
    if( obj == null ) return false;
    if( getClass() != obj.getClass() ) return false;
    LicenseServerDescriptor other = (LicenseServerDescriptor)obj;
    if( _serviceUri == null ) {
      if( other._serviceUri != null ) return false;
    } else if( !_serviceUri.equals( other._serviceUri ) ) return false;
    return true;
  }
  
  @Override
  public String toString() {
    return _serviceUri.toString();
  }


  /**
   * Creates the descriptor for license server available on DTP.
   * @throws DtpException if IDtpServiceRegistry is unavailable or cannot obtain license server service URL
   */
  public static LicenseServerDescriptor createForLicServOnDTP( LicenseType licType, IParasoftServiceContext context ) 
    throws ParasoftException {

    // Without the registry there is no way to look up service URIs, so this fails at once with a
    // DtpException.
    IDtpServiceRegistry serviceRegistry = (IDtpServiceRegistry)ServiceUtil.getService( IDtpServiceRegistry.class, context );
    if( serviceRegistry == null ) {
      throw new DtpException( "IDtpServiceRegistry is not available." );
    }

    // The timing covers both the URI lookup and the version detection, which may contact the
    // server.
    final long start = System.currentTimeMillis();
    // The newest API key is tried first, then v1.1; the unversioned key is only consulted when the
    // legacy protocol is enabled, and if all lookups give null a DtpException is thrown.
    URI serviceUri = serviceRegistry.getServiceURI( "licenseServerV1.2" );
    if ( serviceUri == null ) {
      serviceUri = serviceRegistry.getServiceURI( "licenseServerV1.1" );
    }
    if( serviceUri == null && DtpUtil.isDTPLegacyProtocolEnabled() ) {
      serviceUri =  serviceRegistry.getServiceURI( "licenseServer" );
    }

    if( serviceUri == null ) {
      throw new DtpException( "License Server REST API URI cannot be obtained." );
    }

    // May be null; it is passed on unchanged to the version query and the descriptor.
    IOidcService oidcService = 
        (IOidcService) ServiceUtil.getService( IOidcService.class, context );

    IDtpPreferences prefs = serviceRegistry.getPreferences();

    int serverVersion = -1;
    try {
      // Uses the DTP preference credentials, and the same credentials are stored in the resulting
      // descriptor.
      serverVersion = getServerVersion( serviceUri, prefs.getUser(), prefs.getPassword(), oidcService, context );
    } catch( IOException ex ) {
      final String message = LicenseUtils.getLSErrorMessage( ex );
      writeOnConsole( serviceUri.toString(), message, MessageSeverity.HIGH, context ); 
      throw new ParasoftException( ex );
    } catch( URISyntaxException ex ) {
      final String message = LicenseUtils.getLSErrorMessage( ex );
      writeOnConsole( serviceUri.toString(), message, MessageSeverity.HIGH, context ); 
      throw new ParasoftException( ex );
    }
    final long duration = System.currentTimeMillis() - start;
    Logger.getLogger().debug( serviceUri + " has been obtained in " + duration + " [ms] and is going to be used "
        + "to connect to LS version " + serverVersion );

    LicenseServerDescriptor result = 
        new LicenseServerDescriptor( serviceUri, serverVersion, licType, oidcService, prefs.getUser(), prefs.getPassword() );
    return result;
  }

  /**
   * Creates the descriptor for standalone license server
   */
  public static LicenseServerDescriptor createForLicServStandalone( LicenseType licType, 
    ILicenseNetworkAdvancedPreferences licNetAdvPrefs, IParasoftServiceContext context ) throws ParasoftException {   
    
    // The null case is logged and thrown here, before any preference or listener is touched.
    if( licNetAdvPrefs == null ) {
      Logger.getLogger().error( "ILicenseNetworkAdvancedPreferences are not available." );
      throw new ParasoftException( "ILicenseNetworkAdvancedPreferences are not available." );
    }
    
    // The OIDC service is only looked up when authorization is enabled; otherwise the version
    // query runs without it.
    IOidcService oidcService = null;
    if ( licNetAdvPrefs.isAuthorizationEnabled() ) {
      oidcService = 
          (IOidcService) ServiceUtil.getService( IOidcService.class, context );
      
      // Removing and then adding the shared listener leaves it registered once per call, provided
      // removal drops an earlier registration of the same instance.
      if( oidcService instanceof IOidcStatefulService ) {
        ((IOidcStatefulService)oidcService).removeServiceStateListener( _preferencesListener );
        ((IOidcStatefulService)oidcService).addServiceStateListener( _preferencesListener );
      } 
    }

    licNetAdvPrefs.removePreferencesListener( _preferencesListener );
    licNetAdvPrefs.addPreferencesListener( _preferencesListener );   

    // A null URL makes startsWith throw; that error is caught by the Throwable handler below,
    // reported and wrapped like any other failure.
    String sLicServerUrl = licNetAdvPrefs.getLicenseUrl();
    try {
      // Plain http is refused with UnsecureHttpException unless the legacy protocol is enabled,
      // and when allowed it only gives a NORMAL warning, shown once per URL.
      if( sLicServerUrl.startsWith( "http://" ) ) {
        if( !DtpUtil.isDTPLegacyProtocolEnabled() ) {
          throw new UnsecureHttpException();
        }
        // http is not secure, inform user
        writeOnConsole( sLicServerUrl, 
            com.ellelia.xtest.lic.client.Messages.URL_HTTP_PROTOCOL_WARNING, MessageSeverity.NORMAL, context );    
      }
        
      // This v1 URI is used only to ask the server its version; the final URI is built later once
      // the API version is known.
      URI serviceUriV1 = new URL( sLicServerUrl + LicenseUtils.getLicenseServerURI( "v1" ) ).toURI();

      if ( !DtpUtil.isValidPort( serviceUriV1 ) ) {
        Logger.getLogger().warn( "Invalid port number: " + serviceUriV1.getPort() );
        // The message is formatted with 65535, the highest valid TCP port.
        final String message = NLS.getFormatted( com.ellelia.xtest.lic.client.Messages.URL_PORT_ERROR, new Object[]{ 65535 } );
        throw new ExplainedDtpException( message );  
      }

      // get the server version
      int serverVersion = 
          getServerVersion( serviceUriV1, licNetAdvPrefs.getUser(), licNetAdvPrefs.getPassword(), oidcService, context ); 
      // A reported version of 0 or 1 is refused.
      if ( serverVersion < 2 ) {
        throw new DeprecatedVersionException();
      }
      
      String apiVersion;
      // Example: version 2 or 3 selects "v1.1"; version 4 or higher selects "v1.2".
      if ( serverVersion < 4 ) {
        apiVersion = "v1.1";
      } else {
        apiVersion = "v1.2";
      }

      URI serviceUri = new URL( sLicServerUrl + LicenseUtils.getLicenseServerURI( apiVersion ) ).toURI();
      
      // Without authorization the version query still used the preference user and password, but
      // the descriptor is built with no OIDC service and empty credentials.
      if ( licNetAdvPrefs.isAuthorizationEnabled() ) {
        return new LicenseServerDescriptor( 
            serviceUri, serverVersion, licType, oidcService, licNetAdvPrefs.getUser(), licNetAdvPrefs.getPassword() );
      }
      return new LicenseServerDescriptor( serviceUri, serverVersion, licType );         
    } 
    catch( Throwable ex ) {
      final String message = LicenseUtils.getLSErrorMessage( ex );
      writeOnConsole( sLicServerUrl, message,  MessageSeverity.HIGH, context ); 
      if( ex instanceof ParasoftException ) {
        throw (ParasoftException)ex;
      }
      throw new ParasoftException( ex );
    }
  }

  /**
   * Get the license server version.
   * @throws URISyntaxException if license server base URL is malformed
   */
  private static int getServerVersion( 
    URI serviceUri, String user, String password, IOidcService oidcService, IParasoftServiceContext context ) 
      throws URISyntaxException, IOException {
   
    // -1 means unknown; it is both the cache-miss value and the trigger for asking the server.
    int serverVersion = -1;
    
    // Boolean.parseBoolean gives false for null or any text other than "true" in any case, so the
    // cache is read unless the property is set to true.
    String sDisableCache = context.getPreferences().getProperty( "license.network.disable.cache" );
    
    if( !Boolean.parseBoolean( sDisableCache ) ) {    
      serverVersion = getServerVersionFromCache( serviceUri );
    }      
     
    if( serverVersion == -1 ) {
      ILicenseServerClient client = new LicenseServerClient( serviceUri, oidcService, user, password );
      final String sServerVersion = client.getServerVersion();
      // A reply that is not a decimal integer throws NumberFormatException, which this method does
      // not catch.
      serverVersion = Integer.parseInt( sServerVersion );
      // The fetched version is stored even when cache reading is disabled, so turning the property
      // off later uses it.
      cacheServerVersion( serviceUri, serverVersion );
      Logger.getLogger().info( "Detected License Server version: " + serverVersion );
    }
    return serverVersion;
  }
     
  /**
   * Updates LS version cache for the specified URI.
   * @param uri A key
   * @param serverVersion A value
   */
  private static void cacheServerVersion( URI uri, int serverVersion ) {
    // The map is synchronized, so concurrent detections for the same URI just overwrite each other
    // with the last value.
    _LS_VERSIONS_CACHE.put( uri, serverVersion );
  }

  /**
   * @param uri A url with path
   * @return the LS version in the cache, -1 if not present
   */
  private static int getServerVersionFromCache( URI uri ) {
    Integer version = _LS_VERSIONS_CACHE.get( uri );
    return version != null ? version.intValue() : -1;
  }  
  
  /**
   * Clears the caches when preferences or the access token change.
   */
  private static class PreferencesListener implements 
  IPreferencesListener, IOidcStatefulService.IOidcStateListener  {

    /**
     * Token events are handled like a preference change, since a new or expired token can change
     * what the server answers.
     */
    @Override
    public void accessTokenAvailable( boolean firstAccessToken ) {
      preferencesChanged();
    }

    @Override
    public void accessTokenExpired() {
      preferencesChanged();
    }

    @Override
    public void preferencesChanged() {
      // After clearing, the next version lookup contacts the server again and messages that were
      // suppressed are shown again.
      _LS_VERSIONS_CACHE.clear();
      _CONSOLE_MESSAGES.clear();
    }
  };
  
  /**
   * One shared instance, so remove and add in createForLicServStandalone act on the same listener
   * object.
   */
  private static PreferencesListener _preferencesListener = new PreferencesListener();

  /**
   * Writes the message on the console with each line prefixed, unless it was already reported for the url.
   */
  private static void writeOnConsole( String url, String message, MessageSeverity severity, IParasoftServiceContext context ) {
    // Creates the set for a URL on first use; the get and put are separate calls on the
    // synchronized map.
    Set<String> messagesForUrl = _CONSOLE_MESSAGES.get( url );
    if( messagesForUrl == null ) {
      messagesForUrl = new HashSet<String>();
      _CONSOLE_MESSAGES.put( url, messagesForUrl );
    }
    
    // Set.add returns false for a message already reported for this URL, which suppresses the
    // repeat.
    if( !messagesForUrl.add( message ) ) {
      return;
    }
    
    // Each line gets the prefix; for example "A\nB" becomes "<prefix> A\n<prefix> B".
    final String[] lines = message.split( "\n" ); 
    
    StringBuilder sb = new StringBuilder();
    sb.append( com.ellelia.xtest.lic.client.Messages.LS_CMD_PREFIX ).append( ' ' ).append( lines[ 0 ] );
    for( int lineIdx = 1; lineIdx < lines.length; lineIdx++ ) {
      sb.append( '\n' ).append( com.ellelia.xtest.lic.client.Messages.LS_CMD_PREFIX ).append( ' ' ).append( lines[ lineIdx ] );
    }
    final String finalMessage = sb.toString();
    // The same prefixed text goes to the console at the given severity and to the log at info
    // level.
    ConsoleServiceUtil.getConsoleSafe( context ).writeln( finalMessage, severity );
    Logger.getLogger().info( finalMessage );
  }
}
