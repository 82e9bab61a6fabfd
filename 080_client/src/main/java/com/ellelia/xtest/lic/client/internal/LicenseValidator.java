package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.oidc.IOidcStatefulService;
import com.ellelia.xtest.common.oidc.OidcException;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicensePassword;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicenseValidator;
import com.ellelia.xtest.lic.client.internal.validator.network.ILicenseServerClient;
import com.ellelia.xtest.lic.client.internal.validator.network.LicenseServerClient;
import com.ellelia.xtest.lic.client.internal.validator.network.LicenseServerClientV2;
import com.ellelia.xtest.lic.client.internal.validator.tokens.TokenFilesStorage;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.LicenseFeature;

import java.io.File;
import java.net.URI;

/**
 * Entry point for license checks against a license server, the IDE license or local token files;
 * each server call builds a fresh client from the descriptor, so no connection state is kept
 * between calls.
 */
public class LicenseValidator
{
  /**
    * Creates new license validator instance.
    */
  public LicenseValidator()
  {
  }

  /**
    * Gets license for feature <code>sFeatureName</code>
    * from licserv according to current settings.
    * If no license server client is available, the reason is returned
    * (e.g. <code>LicenseStatus.NO_LICSERV</code>).
    *
    * @param machineId licserv machine license id
    * @param sFeatureName license feature name
    * @param appMajorVersion program major version
    * @param appMinorVersion program minor version
    * @param sClientId client id
    * @param serverDescriptor to access the server
    * @param context service context used to look up the OIDC service
    * @return LicenseResult Check/consume license result from Licserv.
    */
  public synchronized LicenseResult getLicservLicense(int machineId, String sFeatureName,
                                                      int appMajorVersion, int appMinorVersion,
                                                      String sClientId,
                                                      LicenseServerDescriptor serverDescriptor,
                                                      IParasoftServiceContext context)
  {
    // A null client means only that no descriptor was given; the reason reported to the caller is
    // worked out below from the OIDC state.
    ILicenseServerClient client = createClient( serverDescriptor);
    if (client == null) 
    {
      return getReasonOfMissingLicenseServerClient( context);
    }
    // Whatever status the server client returns is passed through unchanged.
    return client.getLicense( machineId, sFeatureName, appMajorVersion, appMinorVersion,
                              sClientId);
  }

  /**
    * Gets licenses for features <code>asFeaturesNames</code>
    * from licserv according to current settings.
    * If no license server client is available, the reason is returned
    * (e.g. <code>LicenseStatus.NO_LICSERV</code>).
    *
    * @param machineId licserv machine license id
    * @param asFeaturesNames license features names
    * @param appMajorVersion program major version
    * @param appMinorVersion program minor version
    * @param sClientId client id
    * @param serverDescriptor to access the server
    * @param context service context used to look up the OIDC service
    * @return LicenseResult Check/consume license result from Licserv.
    */
  public synchronized LicenseResult getLicservLicense(int machineId, String[] asFeaturesNames,
                                                      int appMajorVersion, int appMinorVersion,
                                                      String sClientId,
                                                      LicenseServerDescriptor serverDescriptor,
                                                      IParasoftServiceContext context)
  {
    ILicenseServerClient client = createClient( serverDescriptor);
    if (client == null) 
    {
      // Same fallback as the single-feature variant: NOT_ACTIVE or ACCESS_TOKEN_UNAVAILABLE when
      // OIDC is enabled but not usable, NO_LICSERV otherwise.
      return getReasonOfMissingLicenseServerClient( context);
    }
    return client.getLicense( machineId, asFeaturesNames, appMajorVersion, appMinorVersion,
                              sClientId);
  }

  /**
    * Checkouts license from licserv according to current settings.
    * If no license server client is available, 'LicenseStatus.NO_LICSERV' returned.
    *
    * @param machineId license machine id used by the server
    * @param sFeatureName license feature name
    * @param appMajorVersion program major version
    * @param appMinorVersion program minor version
    * @param sClientId client id
    * @param lDurationInMinutes borrow duration in minutes
    * @param serverDescriptor to access the server
    */
  public synchronized LicenseResult borrowLicservLicense(int machineId, String sFeatureName,
                                                         int appMajorVersion, int appMinorVersion,
                                                         String sClientId, long lDurationInMinutes,
                                                         LicenseServerDescriptor serverDescriptor)
  {
    ILicenseServerClient client = createClient( serverDescriptor);
    // Unlike getLicservLicense, borrowing does not consult OIDC; a missing client always yields
    // NO_LICSERV.
    if( client == null) { return new LicenseResult( LicenseStatus.NO_LICSERV);}
    return client.borrowLicense( machineId, sFeatureName, appMajorVersion, appMinorVersion,
                                 sClientId, lDurationInMinutes);
  }

  /**
    * Checkouts licenses for features <code>featureNames</code> from licserv according to current settings.
    * If no license server client is available, 'LicenseStatus.NO_LICSERV' returned.
    *
    * @param machineId license machine id used by the server
    * @param featureNames license features names
    * @param appMajorVersion program major version
    * @param appMinorVersion program minor version
    * @param sClientId client id
    * @param lDurationInMinutes borrow duration in minutes
    * @param serverDescriptor to access the server
    */
  public synchronized LicenseResult borrowLicservLicense(int machineId, String[] featureNames,
                                                         int appMajorVersion, int appMinorVersion,
                                                         String sClientId, long lDurationInMinutes,
                                                         LicenseServerDescriptor serverDescriptor)
  {
    ILicenseServerClient client = createClient( serverDescriptor);
    if( client == null) { return new LicenseResult( LicenseStatus.NO_LICSERV);}
    return client.borrowLicense( machineId, featureNames, appMajorVersion, appMinorVersion,
                                 sClientId, lDurationInMinutes);
  }

  /**
    * Releases the given features on the license server.
    * 
    * @param machineId license machine id used by the license server
    * @param featuresToRelease names of features to release
    * @param appMajorVersion current version major
    * @param appMinorVersion current version minor
    * @param serverDescriptor to access the server
    * @param sClientId client id
    */
  public synchronized LicenseResult releaseLicservLicense( int machineId, String[] featuresToRelease, int appMajorVersion, int appMinorVersion,
                                                           LicenseServerDescriptor serverDescriptor, String sClientId)
  {
    ILicenseServerClient client = createClient( serverDescriptor);
    // Release without a client also reports NO_LICSERV; nothing is released.
    if( client == null) { return new LicenseResult( LicenseStatus.NO_LICSERV);}
    return client.releaseLicense( machineId, featuresToRelease, appMajorVersion, appMinorVersion, sClientId);
  }

  /**
    * Checks whether 'Start Deactivated' property of licserv is turned on.
    *
    * @param serverDescriptor to access the server
    * @return <code>true</code> if deactivated, <code>false</code>
    *  otherwise (activated or we cannot decide).
    */
  public synchronized boolean getLicservStartDeactivated( LicenseServerDescriptor serverDescriptor)
  {
    ILicenseServerClient client = createClient( serverDescriptor);
    // Without a client the answer is "not deactivated", matching the documented "cannot decide"
    // case.
    if( client == null) { return false;}
    return client.getStartDeactivated();
  }

  /**
    * Gets <code>sFeatureName</code> feature state from IDE's license,
    * <code>LicenseStatus.CANT_DECODE</code> returned if the license or its
    * features states cannot be read.
    *
    * @param manager for reading license from IDE
    * @param sFeatureName license feature name
    * @return LicenseStatus
    */
  public LicenseStatus getIdeLicense( IdeLicenseManager manager, String sFeatureName)
  {
    IdeLicenseDescription licDescription = manager.getLicense();
    // Both a missing license and missing feature states map to CANT_DECODE, so callers cannot tell
    // these two cases apart.
    if( licDescription == null) { return LicenseStatus.CANT_DECODE;}

    FeaturesStates featuresStates = licDescription.getFeaturesStates();
    if( featuresStates == null) { return LicenseStatus.CANT_DECODE;}

    return (featuresStates.getState( new LicenseFeature( sFeatureName)));
  }
  
  /**
    * Gets local license status for feature <code>sFeatureName</code>,
    * local is bound to the machine given by <code>machineId</code>.
    * @param machineId license machine id
    * @param sToolId unique for tool requesting token e.g. "soatest"
    * @param installDir root token path
    * @param sFeatureName license feature name
    * @param appMajorVersion current tool major version
    * @param appMinorVersion current tool minor version
    * @param sPassword local license password
    * @param bExtendedCheckRequired whether extended check is required
    * @return local license status
    */
  public LicenseStatus getLocalLicense( int machineId, String sToolId, File installDir, String sFeatureName, int appMajorVersion,
                                        int appMinorVersion, String sPassword, boolean bExtendedCheckRequired)
  {
    // The same password object is used both to open the token storage and to validate the token.
    LocalLicensePassword password = new LocalLicensePassword( sPassword);
    TokenFilesStorage tokenStorage = new TokenFilesStorage( installDir, password);
    // This constructor takes no architecture id, unlike the one used in releaseLocalLicense.
    LocalLicenseValidator validator = new LocalLicenseValidator( machineId, sToolId, bExtendedCheckRequired, tokenStorage);
    
    return validator.getLocalLicense( sFeatureName, appMajorVersion, appMinorVersion, password);
  }
  
  /**
    * Releases licenses given through <code>featuresToRelease</code>,
    * local is bound to the machine given by <code>machineId</code>.
    * @param machineId license machine id
    * @param sToolId unique for tool requesting token e.g. "soatest"
    * @param installDir root token path
    * @param featuresToRelease features names to release
    * @param appMajorVersion current tool major version
    * @param appMinorVersion current tool minor version
    * @param sPassword local license password
    * @param bExtendedCheckRequired whether extended check is required
    */
  public void releaseLocalLicense( int machineId, String sToolId, File installDir, String[] featuresToRelease, int appMajorVersion,
                                   int appMinorVersion, String sPassword, boolean bExtendedCheckRequired)
  {
    LocalLicensePassword password = new LocalLicensePassword( sPassword);
    TokenFilesStorage tokenStorage = new TokenFilesStorage( installDir, password);
    // Architecture id from ArchInfo is passed here, so release goes through a different validator
    // constructor than the check above.
    LocalLicenseValidator validator = new LocalLicenseValidator( ArchInfo.getArchId(), machineId, sToolId, bExtendedCheckRequired, tokenStorage);
  
    // Features are released one at a time in array order; an empty array releases nothing.
    for( String sFeatureToRelease : featuresToRelease)
    {
      validator.releaseToken( sFeatureToRelease, appMajorVersion, appMinorVersion, password);
    }
  }
  
  /**
   * Returns the company name reported by the license server, or null when no descriptor was given.
   */
  public String getCompanyName( LicenseServerDescriptor serverDescriptor)
  {
    ILicenseServerClient client = createClient( serverDescriptor);

    if( client == null)
    {
      // Logs the descriptor text to help trace which configuration lacked a server.
      Logger.getLogger().warn( "Company name cannot be obtained, client not available for descriptor " + serverDescriptor); //NON-NLS-1
      return null;
    }

    return client.getCompanyName();
  }
  
  
  //
  // private methods
  //


  private ILicenseServerClient createClient( LicenseServerDescriptor serverDescriptor)
  {
    if( serverDescriptor == null)
    {
      Logger.getLogger().warn( "Server descriptor value is not set."); //NON-NLS-1
      return null;
    }
    
    URI serviceUri = serverDescriptor.getServiceUri();
    IOidcService oidcService = serverDescriptor.getOpenIDConnectService();
    // Versions below 4 use the older client; 4 and above use LicenseServerClientV2.
    if( serverDescriptor.getServerVersion() < 4) 
    {
      Logger.getLogger().info( "Using V1.x LicenseServer license validator."); 
      return new LicenseServerClient( serviceUri, oidcService,
                                      serverDescriptor.getUserName(), serverDescriptor.getPassword());
    }
    else
    {
      Logger.getLogger().info( "Using V1.2+ LicenseServer license validator."); 
      return new LicenseServerClientV2( serviceUri, oidcService,
                                        serverDescriptor.getUserName(), serverDescriptor.getPassword());
    }
  }
  
  /**
   * Explains why no client could be built, giving the OIDC state precedence over a plain
   * missing-server answer.
   */
  private LicenseResult getReasonOfMissingLicenseServerClient( IParasoftServiceContext context) 
  {
    IOidcService service = ServiceUtil.getService( IOidcService.class, context);
    // OIDC is checked only when the service is registered and enabled; otherwise the result is
    // NO_LICSERV.
    if( service != null && service.isEnabled()) 
    {
      if( !oidcReady( service)) 
      {
        Logger.getLogger().debug( "Setting license not active as OIDC service is not ready yet.");
        // A not-yet-ready stateful service yields NOT_ACTIVE, so callers can retry later instead
        // of treating it as a missing server.
        return new LicenseResult( LicenseStatus.NOT_ACTIVE);
      }
      try 
      {
        // The token itself is not used; the call only probes whether one can be obtained.
        service.getAccessToken();
      }
      catch( OidcException oidce) 
      {
        // Failure to get a token is reported distinctly from a missing server.
        return new LicenseResult( LicenseStatus.ACCESS_TOKEN_UNAVAILABLE);
      }
    }
    
    // Reached when OIDC is disabled or absent, and also when a token was obtained successfully.
    return new LicenseResult( LicenseStatus.NO_LICSERV);
  }
  

  /**
   * Only stateful services report readiness; any other service is treated as ready.
   */
  private boolean oidcReady( IOidcService service) 
  {
    if( service instanceof IOidcStatefulService) 
    {
      IOidcStatefulService statefulService = (IOidcStatefulService)service;
      return statefulService.isReady();
    }
    
    return true;
  }
}
