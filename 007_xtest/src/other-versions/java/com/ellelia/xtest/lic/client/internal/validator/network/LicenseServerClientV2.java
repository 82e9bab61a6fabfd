/*
 * Talks to a license server through per-tool core LicenseClient instances and turns their token
 * results and errors into this package's LicenseStatus and FeatureStatus values. getClient keeps
 * one static instance and replaces it, after releasing every held token, whenever the URI, user or
 * password differ. Inside that instance, core clients are cached in a map keyed by tool name and
 * "major.minor" version. The add-on getLicense creates or reuses one and requests a token, and
 * releaseLicense with the same name and version releases that token and drops the client. The
 * single-feature getLicense and getServerVersion only test the connection.
 */
package com.ellelia.xtest.lic.client.internal.validator.network;

import com.ellelia.license.core.client.LicenseClient;
import com.ellelia.license.core.validator.Validator;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.internal.FeatureStatus;
import com.ellelia.xtest.lic.client.internal.LicenseResult;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

public class LicenseServerClientV2 implements ILicenseServerClient {
  /**
   * Token lifetime in minutes; DURATION wraps it as the Duration passed to every requestToken
   * call.
   */
  protected static final int DEFAULT_TOKEN_DURATION_MINUTES = 15;
  private static final Duration DURATION = Duration.ofMinutes(DEFAULT_TOKEN_DURATION_MINUTES);

  /**
   * The instance shared by all getClient callers; it is replaced, not reconfigured, when the
   * configuration changes.
   */
  private static LicenseServerClientV2 v2Client;

  /**
   * Server URI and credentials used by every core client and by testConnection.
   */
  private final LicenseServerClientV2Config config;
  /**
   * Keys compare by tool name and version string, so the same tool at versions "1.2" and "1.3"
   * gets two separate core clients and tokens.
   */
  private final HashMap<LicenseClientConfig,LicenseClient> coreClients = new HashMap<LicenseClientConfig,LicenseClient>();

  /**
   * Gets a client for the License Server with the provided URI information. This method's
   * behavior depends on whether there has been a previous client created and what information
   * the client was last used with. When this method is called:
   * 
   * The first time, the client will be created with the URI information provided.
   * Every subsequent time, if the information the client was last used with is the same as the
   * information provided, the client that was made the first time will be returned.
   * If the information the client was last used with is NOT the same, the current client's aquired
   * tokens and request tokens will be dropped, and a new instance of a client will be created with
   * the provided configuration.
   * 
   * @param uri - a {@link URI} instance
   * @param user - {@link String} username
   * @param password - {@link String}
   * @return an instance of {@link LicenseServerClientV2}
   */
  public static LicenseServerClientV2 getClient( URI uri, String user, String password ) {
    // Create a new configuration
    final LicenseServerClientV2Config newConfig = new LicenseServerClientV2Config( uri, user, password );
    // Create the client if it's not created yet
    if( v2Client == null ) {
      v2Client = new LicenseServerClientV2( newConfig );
    }
    // Recreate the client if the configuration has changed
    else if( !v2Client.config.equals( newConfig ) ) {
      // Releases the tokens of all core clients held by the old instance before it is discarded.
      v2Client.close();
      v2Client = new LicenseServerClientV2( newConfig );
    }
    // Return the existing client as is
    return v2Client;
  }

  public static void enableLogging( File logDir ) { Validator.enableLogging( logDir ); }

  public static void disableLogging() { Validator.disableLogging(); }

  /**
   * Protected so subclasses can supply their own configuration; callers normally go through
   * getClient.
   */
  protected LicenseServerClientV2( LicenseServerClientV2Config config ) { this.config = config; }

  protected HashMap<LicenseClientConfig,LicenseClient> getCoreClients() { return coreClients; }

  private void close() {
    // Removing through the iterator lets entries be dropped while looping; a failed release is
    // logged and ignored, and the client is still closed.
    for( Iterator<Map.Entry<LicenseClientConfig,LicenseClient>> itr = coreClients.entrySet().iterator(); itr.hasNext(); ) {
      releaseTokenAndClose( itr.next().getValue() );
      itr.remove();
    }
  }

  /**
   * Lazily creates and caches a core client for the tool name and version; later calls with an
   * equal key reuse it.
   */
  private LicenseClient getCoreClient( LicenseClientConfig coreClientConfig ) {
    LicenseClient client = coreClients.get( coreClientConfig );
    if( client == null ) {
      removeClient( coreClientConfig ); // ensure no core client remains
      client = createCoreClient( coreClientConfig );
      coreClients.put( coreClientConfig, client );
    }
    return client;
  }

  private LicenseStatus releaseTokenAndClose( LicenseClient client ) {
    // The finally block closes the client whether or not the release succeeded; an ApiError
    // becomes a status via getStatus(ApiError).
    try {
      client.releaseToken();
    }
    catch( com.ellelia.license.core.client.ApiError e ) {
      Logger.getLogger().error( "Release token failed", e );
      return getStatus( e );
    }
    finally {
      client.close();
    }
    return LicenseStatus.OK;
  }

  private LicenseStatus removeClient( LicenseClientConfig coreClientConfig ) {
    // Stays NO_LICENSE when no client exists for the key, for example when releasing a feature
    // that was never requested.
    LicenseStatus status = LicenseStatus.NO_LICENSE;
    final LicenseClient client = coreClients.get( coreClientConfig );
    if( client != null ) {
      status = releaseTokenAndClose( client );
      coreClients.remove( coreClientConfig );
    }
    return status;
  }

  protected LicenseClient createCoreClient( LicenseClientConfig coreClientConfig ) {
    // Each core client combines the shared server URI and credentials with the tool name and
    // version from its key.
    final LicenseClient coreClient =
      new LicenseClient( config.uri, config.user, config.password, coreClientConfig.toolName, coreClientConfig.toolVersion );
    return coreClient;
  }

  /**
   * Builds the version part of a cache key, e.g. (10, 2) gives "10.2".
   */
  private static String getVersionStr( int major, int minor ) { return new StringBuilder( String.valueOf( major ) ).append( "." ).append( minor ).toString(); }

  // --------------------------------------------------------------------------
  // Interface methods
  // --------------------------------------------------------------------------

  @Override
  public String getServerVersion( boolean verifyConnectionMode ) {
    // Returns the string "1" when the connection test succeeds and null on an ApiError;
    // verifyConnectionMode only chooses between debug and error logging.
    try {
      testConnection();
    }
    catch( com.ellelia.license.core.client.ApiError e ) {
      if( verifyConnectionMode ) {
        Logger.getLogger().debug( "License server version check failed: " + e.getMessage() );
      }
      else {
        Logger.getLogger().error( "Test connection failed", e );
      }
      return null;
    }
    return String.valueOf( 1 );
  }

  @Override
  public String getCompanyName() { return null; }

  @Override
  public boolean getStartDeactivated() { return false; }

  @Override
  public LicenseResult getLicense( int machineId, String sFeatureName, int majorVersion, int minorVersion,
    String sClientId ) {
    // Requests no token; a reachable server gives CONTINUE, and an ApiError is mapped to a status.
    try {
      testConnection();
    }
    catch( com.ellelia.license.core.client.ApiError e ) {
      Logger.getLogger().error( "Test connection failed", e );
      return new LicenseResult( getStatus( e ) );
    }
    return new LicenseResult( LicenseStatus.CONTINUE );
  }

  @Override
  public LicenseResult getLicense( int machineId, String mainFeatureName, String[] featureNames, int majorVersion,
    int minorVersion, String sClientId ) {
    // The key must match the one releaseLicense later builds, or that token cannot be released.
    LicenseClientConfig coreConfig = new LicenseClientConfig ( mainFeatureName, getVersionStr( majorVersion, minorVersion ) );
    LicenseClient coreClient = getCoreClient( coreConfig );
    com.ellelia.license.core.validator.LicenseResult apiResult = null;
    try {
      // The request lists add-on names without the main feature and without its "main " prefix;
      // see adaptFeatureNames.
      apiResult = coreClient.requestToken( adaptFeatureNames( mainFeatureName, featureNames ), DURATION );
    }
    catch( com.ellelia.license.core.client.ApiError e ) {
      Logger.getLogger().error( "Request token failed", e );
      return new LicenseResult( getStatus( e ) );
    }
    LicenseStatus status = getStatus( apiResult.getStatus() );
    // On any non-OK status the result carries no per-feature list.
    if( !status.isOK() ) {
      return new LicenseResult( status );
    }
    // Insertion order is kept so leftover granted features are appended in the server's order.
    final Set<String> grantedFeatures = new LinkedHashSet<String>( apiResult.getTool().getFeatures() );
    // Add-ons may be named "main addon"; with main "cpp", "cpp rules" is matched against the
    // granted name "rules".
    final String featureNamePrefix = new StringBuilder( String.valueOf( mainFeatureName ) )
      .append( ' ' ).toString();
    // Sized for every add-on plus the main feature, which is always first.
    final List<FeatureStatus> aFeatureStatus = new ArrayList<FeatureStatus>( featureNames.length + 1 );
    aFeatureStatus.add( new FeatureStatus( mainFeatureName, status ) );
    for( String featureName : featureNames ) {
      String coreFeatureName = featureName;
      if( coreFeatureName.startsWith( featureNamePrefix ) ) {
        coreFeatureName = coreFeatureName.substring( featureNamePrefix.length() );
      }
      if( grantedFeatures.contains( coreFeatureName ) ) {
        aFeatureStatus.add( new FeatureStatus( featureName, status ) );
        // Removing matched names leaves only features the server granted but the caller did not
        // ask for.
        grantedFeatures.remove( coreFeatureName );
      }
      else {
        // Requested add-ons the server did not grant are reported as NO_FEATURE under their
        // original name.
        aFeatureStatus.add( new FeatureStatus( featureName, LicenseStatus.NO_FEATURE ) );
      }
    }
    if( !grantedFeatures.isEmpty() ) {
      for( String grantedFeature : grantedFeatures ) {
        // Unrequested granted features get the prefix back, e.g. granted "extra" under main "cpp"
        // is reported as "cpp extra" with the overall status.
        aFeatureStatus.add( new FeatureStatus( new StringBuilder( String.valueOf( featureNamePrefix ) )
          .append( grantedFeature ).toString(), status ) );
      }
    }
    return new LicenseResult( status, aFeatureStatus.toArray( new FeatureStatus[ aFeatureStatus.size() ] ) );
  }

  /**
   * Protected so subclasses can replace the connection check.
   */
  protected void testConnection() throws com.ellelia.license.core.client.ApiError {
    LicenseClient.testConnection( config.uri, config.user, config.password );
  }

  /**
   * Drops entries equal to the tool name and strips the "tool " prefix, e.g. tool "cpp" with
   * ["cpp", "cpp rules", "other"] gives ["rules", "other"].
   */
  protected static List<String> adaptFeatureNames( String toolName, String[] featureNames ) {
    final String prefix = new StringBuilder( String.valueOf( toolName ) )
      .append( ' ' ).toString();
    final List<String> ret = new ArrayList<String>( featureNames.length );
    for( String featureName : featureNames ) {
      if( !toolName.equals( featureName ) ) {
        ret.add( featureName.startsWith( prefix ) ? featureName.substring( prefix.length() ) : featureName );
      }
    }
    return ret;
  }

  protected static LicenseStatus getStatus( com.ellelia.license.core.validator.LicenseResult.Status status ) {
    // A missing status and any status not listed below both map to NO_LICENSE.
    if( status == null ) {
      return LicenseStatus.NO_LICENSE;
    }
    switch( status ) {
      case OK:
        return LicenseStatus.OK;
      case EXPIRED:
        return LicenseStatus.EXPIRED;
      case INCORRECT_TOOL_VERSION:
        return LicenseStatus.WRONG_VERSION;
      case INCORRECT_TYPE:
        return LicenseStatus.VALID_ON_SERVER_ONLY;
      case NOT_YET_VALID:
        return LicenseStatus.NOT_YET_VALID;
      default:
        return LicenseStatus.NO_LICENSE;
    }
  }

  /**
   * With a server response, 401 and 403 mean NO_AUTHENTICATE and 409 is split by message code;
   * without one, the deepest cause decides between network statuses.
   */
  protected static LicenseStatus getStatus( com.ellelia.license.core.client.ApiError e ) {
    final com.ellelia.license.core.client.IApiErrorResponse errorResponse = e.getIApiErrorResponse();
    if( errorResponse != null ) {
      final Integer status = errorResponse.getStatus();
      if( status == null ) {
        return LicenseStatus.NO_LICENSE;
      }
      switch( status ) {
        case 403: // Forbidden
        case 401: // Unauthorized
          return LicenseStatus.NO_AUTHENTICATE;
        case 409: // Conflict
          final Integer messageCode = errorResponse.getMessageCode();
          if( messageCode == null ) {
            return LicenseStatus.NO_LICENSE;
          }
          switch( messageCode ) {
            case 202: // No more tokens
              return LicenseStatus.NO_MORE_TOKENS;
            case 302: // Expired license
              return LicenseStatus.EXPIRED;
            default:
              return LicenseStatus.NO_LICENSE;
          }
        default:
          return LicenseStatus.NO_LICENSE;
      }
    }
    else {
      Throwable cause = getRootCause( e );
      // NoRouteToHostException is a SocketException, so it must be tested before the
      // SocketException branch to yield HOST_UNREACHABLE.
      if( cause instanceof UnknownHostException || cause instanceof NoRouteToHostException ) {
        return LicenseStatus.HOST_UNREACHABLE;
      }
      else if( cause instanceof SocketException || cause instanceof SSLException ) {
        return LicenseStatus.NO_LICSERV;
      }
      else if( cause instanceof InterruptedIOException ) {
        return LicenseStatus.REQUEST_TIMEOUT;
      }
      else {
        return LicenseStatus.NO_LICENSE;
      }
    }
  }

  /**
   * Follows getCause until it is null or points back to the same throwable, returning the last one
   * reached; a throwable with no cause returns itself.
   */
  private static Throwable getRootCause( Throwable t ) {
    Throwable result = null;
    Throwable nested = t;
    while( true ) {
      result = nested;
      nested = result.getCause();
      if( nested == null || result == nested ) {
        return result;
      }
    }
  }

  @Override
  public LicenseResult borrowLicense( int machineId, String sFeatureName, int majorVersion, int minorVersion,
    String sClientId, long durationInMinutes ) {
    // Returns NOT_SUPPORTED without contacting the server.
    Logger.getLogger().warn( "The borrow license functionality is not yet supported." );
    return new LicenseResult( LicenseStatus.NOT_SUPPORTED );
  }

  @Override
  public LicenseStatus releaseLicense( int machineId, String sFeatureName, int majorVersion, int minorVersion,
    String sClientId ) {
    // sFeatureName and the version must equal the main feature name and version given to
    // getLicense to find the cached client.
    LicenseClientConfig coreClientConfig = new LicenseClientConfig( sFeatureName, getVersionStr( majorVersion, minorVersion ) );
    return removeClient( coreClientConfig );
  }

  @Override
  public void auth( String userName, String password ) {}

  // --------------------------------------------------------------------------
  // Helper classes
  // --------------------------------------------------------------------------

  protected static class LicenseClientConfig {
    /**
     * Immutable cache key; the constructor rejects nulls so equals and hashCode cannot fail.
     */
    private final String toolName;
    private final String toolVersion;

    private LicenseClientConfig( String toolName, String toolVersion ) {
      if( toolName == null || toolVersion == null ) {
        throw new IllegalArgumentException( new StringBuilder( String.valueOf( LicenseClientConfig.class.getName() ) ).append( " initialized with null argument(s)." ).toString() );
      }
      this.toolName = toolName;
      this.toolVersion = toolVersion;
    }

    @Override
    public boolean equals( Object other ) {
      if( !( other instanceof LicenseClientConfig ) ) {
        return false;
      }
      LicenseClientConfig otherConfig = (LicenseClientConfig)other;
      if( !toolName.equals( otherConfig.toolName ) ||
        !toolVersion.equals( otherConfig.toolVersion ) ) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() { return new StringBuilder( String.valueOf( toolName ) ).append( toolVersion ).toString().hashCode(); }
  }

  /**
   * Immutable server settings compared by getClient to decide whether the shared instance can be
   * reused.
   */
  protected static class LicenseServerClientV2Config {
    private final URI uri;
    private final String user;
    private final String password;

    protected LicenseServerClientV2Config( URI uri, String user, String password ) {
      if( uri == null || user == null || password == null ) {
        throw new IllegalArgumentException( new StringBuilder( String.valueOf( LicenseServerClientV2Config.class.getName() ) ).append( " initialized with null argument(s)." ).toString() );
      }
      this.uri = uri;
      this.user = user;
      this.password = password;
    }

    @Override
    public boolean equals( Object other ) {
      if( !( other instanceof LicenseServerClientV2Config ) ) {
        return false;
      }
      LicenseServerClientV2Config otherConfig = (LicenseServerClientV2Config)other;
      if( !uri.equals( otherConfig.uri ) ||
        !user.equals( otherConfig.user ) ||
        !password.equals( otherConfig.password ) ) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() { return new StringBuilder( String.valueOf( uri.toString() ) ).append( user ).append( password ).toString().hashCode(); }
  }
}
