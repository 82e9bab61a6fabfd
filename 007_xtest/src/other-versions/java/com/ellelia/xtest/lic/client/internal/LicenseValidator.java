/*
 * Routes license requests either to a license server or to local and IDE license sources. Every
 * network method builds a fresh client from the given LicenseServerDescriptor through createClient
 * and then delegates to it. The client is V2 or V1 depending on LicenseVersion.isLicenseV2(). When
 * no client can be made, the network methods return a fallback instead of failing: NO_LICSERV,
 * false or null. The class holds no fields. The network methods are synchronized on the instance,
 * which serializes them per validator, while the local and IDE methods are not synchronized. Local
 * license checks and releases each build their own token storage and validator on every call.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.oidc.IOidcStatefulService;
import com.ellelia.xtest.common.oidc.OidcException;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.LicenseVersion;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicensePassword;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicenseValidator;
import com.ellelia.xtest.lic.client.internal.validator.network.ILicenseServerClient;
import com.ellelia.xtest.lic.client.internal.validator.network.LicenseServerClientV1;
import com.ellelia.xtest.lic.client.internal.validator.network.LicenseServerClientV2;
import com.ellelia.xtest.lic.client.internal.validator.tokens.TokenFilesStorage;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.LicenseFeature;

import java.io.File;
import java.net.URI;

public class LicenseValidator
{

  /**
   * Gets a network license from LicensingServer
   */
  public synchronized LicenseResult getLicservLicense( int machineId,
                                                       String sFeatureName,
                                                       int appMajorVersion,
                                                       int appMinorVersion,
                                                       String sClientId,
                                                       LicenseServerDescriptor serverDescriptor, 
                                                       IParasoftServiceContext context )
  {
    // The client is not cached, so each call reflects the descriptor it is given and the current
    // license version.
    ILicenseServerClient client = createClient( serverDescriptor );
    if (client == null) {
      // With no client, OIDC state decides which status is reported. A disabled or absent OIDC
      // service goes straight to NO_LICSERV.
      IOidcService oidcService = ServiceUtil.getService( IOidcService.class, context );
      if (oidcService != null && oidcService.isEnabled()) {
        // Readiness is checked before any token request, so a stateful service that is still
        // starting reports NOT_ACTIVE rather than a token failure.
        if (!oidcReady(oidcService)) {
          Logger.getLogger().debug( "Setting license not active as OIDC service is not ready yet." );
          return new LicenseResult( LicenseStatus.NOT_ACTIVE );
        }
        try {
          // The token is requested only to test whether it can be obtained, and the returned value
          // is discarded. An OidcException maps to ACCESS_TOKEN_UNAVAILABLE. A successful fetch
          // still ends in NO_LICSERV, because no client exists.
          oidcService.getAccessToken();
        } catch (OidcException e) {
          return new LicenseResult( LicenseStatus.ACCESS_TOKEN_UNAVAILABLE );
        }
      }
      return new LicenseResult( LicenseStatus.NO_LICSERV );
    }

    return client.getLicense(machineId, sFeatureName, appMajorVersion, appMinorVersion, sClientId);
  }
  
  private boolean oidcReady(IOidcService oidcService) {
    // Only stateful services expose readiness, so any other OIDC implementation is treated as
    // ready.
    if (oidcService instanceof IOidcStatefulService) {
      IOidcStatefulService statefulService = (IOidcStatefulService)oidcService;
      return statefulService.isReady();
    } else {
      return true;
    }
  }
  
  /**
   * Gets a network license from LicensingServer
   */
  public synchronized LicenseResult getLicservLicense( int machineId,
                                                              String mainFeature,
                                                              String[] asFeaturesNames,
                                                              int appMajorVersion,
                                                              int appMinorVersion,
                                                              String sClientId,
                                                              LicenseServerDescriptor serverDescriptor )
  {
    // This multi-feature overload has no service context and does no OIDC diagnosis. A missing
    // client always gives NO_LICSERV here.
    ILicenseServerClient client = createClient( serverDescriptor );
    if (client == null) {
      return new LicenseResult( LicenseStatus.NO_LICSERV );
    }

    return client.getLicense(machineId, mainFeature, asFeaturesNames, appMajorVersion, appMinorVersion, sClientId);
  }
  
  /**
   * Gets a network borrowed license from LicensingServer
   */
  public synchronized LicenseResult borrowLicservLicense( int machineId,
                                                          String sFeatureName,
                                                          int appMajorVersion,
                                                          int appMinorVersion,
                                                          String sClientId,
                                                          long lDurationInMinutes,
                                                          LicenseServerDescriptor serverDescriptor )
  {
    ILicenseServerClient client = createClient( serverDescriptor );
    if (client == null) {
      return new LicenseResult( LicenseStatus.NO_LICSERV );
    }
    
    // The borrow duration is passed to the client unchanged, in minutes.
    return client.borrowLicense(machineId, sFeatureName, appMajorVersion,
        appMinorVersion, sClientId, lDurationInMinutes );
  }
  
  /**
   * Release a network license from LicensingServer
   */
  public synchronized LicenseStatus releaseLicservLicense( int machineId,
                                                    String sFeatureName,
                                                    int appMajorVersion,
                                                    int appMinorVersion,
                                                    LicenseServerDescriptor serverDescriptor )
  {
    ILicenseServerClient client = createClient( serverDescriptor );
    if (client == null) {
      return LicenseStatus.NO_LICSERV;
    }
    // This overload releases without a client id by passing null. The overload below forwards the
    // caller's id.
    return client.releaseLicense(machineId, sFeatureName, appMajorVersion, appMinorVersion, null);
  }
  
  /**
   * Release a network license from LicensingServer
   */
  public synchronized LicenseStatus releaseLicservLicense( int machineId,
                                                    String sFeatureName,
                                                    int appMajorVersion,
                                                    int appMinorVersion,
                                                    LicenseServerDescriptor serverDescriptor,
                                                    String sClientId )
  {
    ILicenseServerClient client = createClient( serverDescriptor );
    if (client == null) {
      return LicenseStatus.NO_LICSERV;
    }
    return client.releaseLicense(machineId, sFeatureName, appMajorVersion, appMinorVersion, sClientId);
  }
  
  /**
   * Check if license server is set to start all features in deactive state
   */
  public synchronized boolean getLicservStartDeactivated( LicenseServerDescriptor serverDescriptor) {
    ILicenseServerClient client = createClient( serverDescriptor );
    if (client == null) {
      // Without a client, features are reported as not starting deactivated.
      return false;
    }
    return client.getStartDeactivated();
  }

  /**
   * Gets an internal IDE license information
   * @param manager  manager to lookup the license information
   * @param sFeatureName feature to lookup
   * @return license status of the feature.
   */
  public LicenseStatus getIdeLicense( IdeLicenseManager manager, String sFeatureName ) {
    // A missing license description or missing feature states are both reported as CANT_DECODE, so
    // callers cannot tell these two cases apart.
    final IdeLicenseDescription licDescription = manager.getLicense();
    if (licDescription == null) {
      return LicenseStatus.CANT_DECODE;
    }
    FeaturesStates featuresStates = licDescription.getFeaturesStates();
    if(featuresStates == null) {
      return LicenseStatus.CANT_DECODE;
    }
    // The lookup key is a new LicenseFeature built from the feature name.
    return featuresStates.getState(new LicenseFeature(sFeatureName));
  }

  /**
   * Gets a local license
   */
  public LicenseStatus getLocalLicense( int machineId,
                                        String sToolId,
                                        File installDir,
                                        String sFeatureName,
                                        int appMajorVersion,
                                        int appMinorVersion,
                                        String sPassword,
                                        boolean bExtendedCheckRequired)
  {
    // The same password object protects the token storage under installDir and is also passed to
    // the validator's check. The storage is therefore read with the password being validated.
    LocalLicensePassword password = new LocalLicensePassword( sPassword );
    TokenFilesStorage storage = new TokenFilesStorage( installDir, password );
    LocalLicenseValidator validator = new LocalLicenseValidator( machineId, sToolId, bExtendedCheckRequired, storage );
    return validator.getLocalLicense( sFeatureName, appMajorVersion, appMinorVersion, password );
  }
  
  /**
   * Release local license
   */
  public void releaseLocalLicense( int machineId,
                                   String sToolId,
                                   File installDir,
                                   String sFeatureName,
                                   int appMajorVersion,
                                   int appMinorVersion,
                                   String sPassword,
                                   boolean bExtendedCheckRequired )
  {
    // This builds the same password, storage and validator as getLocalLicense, so the release acts
    // on the same token storage that the check used.
    LocalLicensePassword password = new LocalLicensePassword( sPassword );
    TokenFilesStorage storage = new TokenFilesStorage( installDir, password );
    LocalLicenseValidator validator = new LocalLicenseValidator( machineId, sToolId, bExtendedCheckRequired, storage );
    validator.releaseToken( sFeatureName, appMajorVersion, appMinorVersion, password );
  }

  /**
   * Get the version string of the license server, or else null
   * @param serverDescriptor server connection settings
   * @return a String version, or null if not available
   */
  public String getServerVersion( LicenseServerDescriptor serverDescriptor )
  {
    // The default call sets verifyConnectionMode to false. Without a client, the result is null.
    return getServerVersion(serverDescriptor, false);
  }
  
  public String getServerVersion( LicenseServerDescriptor serverDescriptor, 
                                  boolean verifyConnectionMode )
  {
    ILicenseServerClient client = createClient(serverDescriptor);
    if (client == null) {
      return null;
    }
    return client.getServerVersion(verifyConnectionMode);
  }

  public String getCompanyName( LicenseServerDescriptor serverDescriptor ) {
    ILicenseServerClient client = createClient( serverDescriptor );
    if (client == null) {
      // The descriptor is logged through string concatenation. A null descriptor prints as "null",
      // and any other prints its URI.
      Logger.getLogger().warn( "Company name cannot be obtained, client not available for " 
          + "descriptor " + serverDescriptor );
      return null;
    }

    return client.getCompanyName();
  }
  
  private ILicenseServerClient createClient(LicenseServerDescriptor serverDescriptor) {
    // A null descriptor is the case here that produces a null client, and every public network
    // method checks for that.
    if(serverDescriptor == null) {
      Logger.getLogger().warn( "Server descriptor value is not set." );
      return null;
    }

    URI serviceUri = serverDescriptor.getServiceUri();
    IOidcService openIDConnectService = serverDescriptor.getOpenIDConnectService();
    
    ILicenseServerClient client;
    // V2 builds its client from the URI and credentials only, so the descriptor's OIDC service is
    // not used. V1 receives the OIDC service together with the credentials. Both paths get the
    // user name and password from the descriptor, which turns null values into empty strings.
    if (LicenseVersion.isLicenseV2()) {
      Logger.getLogger().info( "Using V2 DTP license validator." );
      client = LicenseServerClientV2.getClient( 
          serviceUri, serverDescriptor.getUserName(), serverDescriptor.getPassword() );
    } else {
      Logger.getLogger().info( "Using V1 LicenseServer license validator." );
      client = new LicenseServerClientV1( 
          serviceUri, openIDConnectService, serverDescriptor.getUserName(), serverDescriptor.getPassword() );
    }
    return client;
  }
}
