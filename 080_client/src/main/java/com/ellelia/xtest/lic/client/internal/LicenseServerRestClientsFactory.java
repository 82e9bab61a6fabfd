/*
 * Creates license server REST clients from a server descriptor. The base path is first cut from
 * the descriptor's service URI, then the requested interface picks the client: bulk test creation
 * gives a TokenCounterClient and contributing developers gives an SCMInfoClient. Both need server
 * version 3 or higher, and the first also needs controller info, which the two-argument overload
 * always passes as null. Any other requested type is refused with CLIENT_NOT_SUPPORTED, and the
 * descriptor's OIDC service and credentials go to whichever client is built.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.lic.client.internal.validator.network.SCMInfoClient;
import com.ellelia.xtest.lic.client.internal.validator.network.TokenCounterClient;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.rest.ClientNotAvailableException;
import com.ellelia.xtest.services.api.license.rest.IBulkTestCreationRestClient;
import com.ellelia.xtest.services.api.license.rest.IContributingDevelopersRestClient;
import com.ellelia.xtest.services.api.license.rest.ILicenseServerRestClient;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Provides the implementation of {@link ILicenseServerRestClient}.
 */
class LicenseServerRestClientsFactory {

  /**
   * Creates the license server REST client of the requested type.
   */
  public <API extends ILicenseServerRestClient> API createClient( 
    Class<API> clazz, LicenseServerDescriptor serverDescriptor, LicenseControllerInfo controllerInfo )
    throws ClientNotAvailableException {

    // The base path is worked out before the type check, so a bad service URI fails even for
    // unsupported types.
    URI endpoint = getServerRestBasePath( serverDescriptor );
    IOidcService oidcService = serverDescriptor.getOpenIDConnectService();
    String userName = serverDescriptor.getUserName();
    String password = serverDescriptor.getPassword();
    
    // The match is on exact class equality, so asking for an implementation class or a
    // sub-interface goes to the unsupported branch.
    if ( IBulkTestCreationRestClient.class.equals( clazz ) ) {      
      int serverVersion = serverDescriptor.getServerVersion();
      // Example: a descriptor with version 2 gives a ClientNotAvailableException of type
      // OUTDATED_SERVER_VERSION carrying 2.
      if ( serverVersion < 3 ) {
        throw new ClientNotAvailableException( 
          Messages.NO_NETWORK_TOKEN_COUNTER, ClientNotAvailableException.ErrorType.OUTDATED_SERVER_VERSION, serverVersion );
      }
      
      if ( controllerInfo == null ) {
        throw new ClientNotAvailableException( Messages.MISSING_CONTROLLER_INFO );
      }

      IBulkTestCreationRestClient client = new TokenCounterClient( endpoint, oidcService, userName, password, controllerInfo );
      // The unchecked cast holds because clazz was just shown to be this exact interface, which
      // the created client implements.
      @SuppressWarnings("unchecked")
      API result = (  API ) client;
      return result;
    }
    
    if ( IContributingDevelopersRestClient.class.equals( clazz ) ) {
      int serverVersion = serverDescriptor.getServerVersion();
      if ( serverVersion < 3 ) {
        throw new ClientNotAvailableException( 
          Messages.NO_NETWORK_SCM_INFORMATION, ClientNotAvailableException.ErrorType.OUTDATED_SERVER_VERSION, serverVersion );
      }

      IContributingDevelopersRestClient client = new SCMInfoClient( endpoint, oidcService, userName, password );
      @SuppressWarnings("unchecked")
      API result = (  API ) client;
      return result;
    }
        
    Logger.getLogger().errorTrace( "Unable to create client of class " + clazz.getName() );
    throw new ClientNotAvailableException( Messages.CLIENT_TYPE_NOT_SUPPORTED, ClientNotAvailableException.ErrorType.CLIENT_NOT_SUPPORTED );
  }

  public <API extends ILicenseServerRestClient> API createClient( 
    Class<API> clazz, LicenseServerDescriptor serverDescriptor ) throws ClientNotAvailableException 
  {
    // Passing null controller info means a bulk test creation client cannot be made through this
    // overload.
    return createClient( clazz, serverDescriptor, null );
  }
  
  /** Returns the base path extracted from the LS service URI. */
  private static URI getServerRestBasePath( LicenseServerDescriptor serverDescriptor ) throws ClientNotAvailableException {
    final URI lsServiceUri = serverDescriptor.getServiceUri();
    final String lsServiceString = lsServiceUri.toASCIIString();
    // we expect that the URI contains licenseserver/api/.......
    if ( !lsServiceString.contains( "licenseserver/api/" ) ) {
      Logger.getLogger().warn( "Unexpected LS service URI: " + lsServiceString + ", trying to find service under root path." );
      return lsServiceUri.resolve( "/" );
    }
    
    final String path = lsServiceString.substring( 0, lsServiceString.lastIndexOf( "licenseserver/api/" ) );
    try {
      return new URI( path );
    }
    catch ( URISyntaxException e ) {
      Logger.getLogger().error( e );
      // The syntax error is logged, then reported as an unavailable client naming both the service
      // URI and the cut path.
      throw new ClientNotAvailableException( "Unable to construct API URI for license server " + lsServiceUri + " and path " + path );
    }
  }
}
