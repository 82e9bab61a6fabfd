/*
 * Serves license requests from three sources: a license server, an IDE license manager and local
 * token files. Each network method builds a new server client from the descriptor, a V1 client for
 * Network_LicServ and a V2 client for any other type, and passes the call to it. When the
 * descriptor is null there is no client, and the methods answer NO_LICSERV, false or null instead.
 * Every network method except getServerVersion is synchronized on the validator, so no two of them
 * run at once. The local methods build a new password, token storage and local validator on each
 * call and keep nothing between calls.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.oidc.OidcException;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicensePassword;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicenseValidator;
import com.ellelia.xtest.lic.client.internal.validator.network.ILicenseServerClient;
import com.ellelia.xtest.lic.client.internal.validator.network.LicenseServerClientV1;
import com.ellelia.xtest.lic.client.internal.validator.network.LicenseServerClientV2;
import com.ellelia.xtest.lic.client.internal.validator.tokens.TokenFilesStorage;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.io.File;
import java.net.URI;

public class LicenseValidator {
   public synchronized LicenseResult getLicservLicense( int machineId, String sFeatureName, int appMajorVersion,
      int appMinorVersion, String sClientId, LicenseServerDescriptor serverDescriptor,
      IParasoftServiceContext context ) {
      // createClient returns null only for a null descriptor.
      ILicenseServerClient client = createClient( serverDescriptor );
      if( null == client ) {
         // distinguish a missing access token from a missing license server
         IOidcService service = ServiceUtil.getService( IOidcService.class, context );
         // With OIDC enabled, a failing access-token request turns the answer into
         // ACCESS_TOKEN_UNAVAILABLE; if the token is obtained, or OIDC is absent or disabled, the
         // answer is still NO_LICSERV.
         if( null != service && service.isEnabled() ) {
            try {
               service.getAccessToken();
            } catch( OidcException e ) {
               return new LicenseResult( LicenseStatus.ACCESS_TOKEN_UNAVAILABLE );
            }
         }
         return new LicenseResult( LicenseStatus.NO_LICSERV );
      }

      return client.getLicense( machineId, sFeatureName, appMajorVersion, appMinorVersion, sClientId );
   }

   /**
    * Takes several feature names in one request; unlike the single-feature variant, it makes no
    * OIDC check.
    */
   public synchronized LicenseResult getLicservLicense( int machineId, String[] asFeaturesNames, int appMajorVersion,
      int appMinorVersion, String sClientId, LicenseServerDescriptor serverDescriptor ) {
      ILicenseServerClient client = createClient( serverDescriptor );
      if( null == client ) {
         return new LicenseResult( LicenseStatus.NO_LICSERV );
      }
      return client.getLicense( machineId, asFeaturesNames, appMajorVersion, appMinorVersion, sClientId );
   }

   /**
    * The borrow duration is passed to the client in minutes, unchanged.
    */
   public synchronized LicenseResult borrowLicservLicense( int machineId, String sFeatureName, int appMajorVersion,
      int appMinorVersion, String sClientId, long lDurationInMinutes, LicenseServerDescriptor serverDescriptor ) {
      ILicenseServerClient client = createClient( serverDescriptor );
      if( null == client ) {
         return new LicenseResult( LicenseStatus.NO_LICSERV );
      }
      return client.borrowLicense( machineId, sFeatureName, appMajorVersion, appMinorVersion, sClientId,
         lDurationInMinutes );
   }

   /**
    * Releases with a null client id; the overload below passes a caller-supplied id.
    */
   public synchronized LicenseStatus releaseLicservLicense( int machineId, String sFeatureName, int appMajorVersion,
      int appMinorVersion, LicenseServerDescriptor serverDescriptor ) {
      ILicenseServerClient client = createClient( serverDescriptor );
      if( null == client ) {
         return LicenseStatus.NO_LICSERV;
      }
      return client.releaseLicense( machineId, sFeatureName, appMajorVersion, appMinorVersion, null );
   }

   public synchronized LicenseStatus releaseLicservLicense( int machineId, String sFeatureName, int appMajorVersion,
      int appMinorVersion, LicenseServerDescriptor serverDescriptor, String sClientId ) {
      ILicenseServerClient client = createClient( serverDescriptor );
      if( null == client ) {
         return LicenseStatus.NO_LICSERV;
      }
      return client.releaseLicense( machineId, sFeatureName, appMajorVersion, appMinorVersion, sClientId );
   }

   /**
    * With no descriptor the answer is false.
    */
   public synchronized boolean getLicservStartDeactivated( LicenseServerDescriptor serverDescriptor ) {
      ILicenseServerClient client = createClient( serverDescriptor );
      if( null == client ) {
         return false;
      }
      return client.getStartDeactivated();
   }

   /**
    * Feature states come from the manager's license; CANT_DECODE is returned when there is no
    * license or it has no feature states.
    */
   public LicenseStatus getIdeLicense( IdeLicenseManager manager, String sFeatureName ) {
      IdeLicenseDescription licDescription = manager.getLicense();
      if( null != licDescription ) {
         FeaturesStates featuresStates = licDescription.getFeaturesStates();
         if( null != featuresStates ) {
            return featuresStates.getState( new LicenseFeature( sFeatureName ) );
         }
      }

      // error, no license
      return LicenseStatus.CANT_DECODE;
   }

   public LicenseStatus getLocalLicense( int machineId, String sToolId, File installDir, String sFeatureName,
      int appMajorVersion, int appMinorVersion, String sPassword, boolean bExtendedCheckRequired ) {
      // The same password object goes to the token storage and to the license check.
      LocalLicensePassword oLicPass = new LocalLicensePassword( sPassword );
      TokenFilesStorage oLicStorage = new TokenFilesStorage( installDir, oLicPass );
      LocalLicenseValidator oLicValidator = new LocalLicenseValidator( machineId, sToolId, bExtendedCheckRequired,
         oLicStorage );

      return oLicValidator.getLocalLicense( sFeatureName, appMajorVersion, appMinorVersion, oLicPass );
   }

   public void releaseLocalLicense( int machineId, String sToolId, File installDir, String sFeatureName,
      int appMajorVersion, int appMinorVersion, String sPassword, boolean bExtendedCheckRequired ) {
      // Builds the same objects as getLocalLicense, so the release reads the token files that the
      // check used.
      LocalLicensePassword oLicPass = new LocalLicensePassword( sPassword );
      TokenFilesStorage oLicStorage = new TokenFilesStorage( installDir, oLicPass );
      LocalLicenseValidator oLicValidator = new LocalLicenseValidator( machineId, sToolId, bExtendedCheckRequired,
         oLicStorage );

      oLicValidator.releaseToken( sFeatureName, appMajorVersion, appMinorVersion, oLicPass );
   }

   /**
    * Returns the server version or null if the server does not support this information.
    * @return the server version or null
    */
   public String getServerVersion( LicenseServerDescriptor serverDescriptor ) {
      // This is the only network method here without synchronization.
      ILicenseServerClient client = createClient( serverDescriptor );
      if( null == client ) {
         return null;
      }
      return client.getServerVersion();
   }

   /**
    * A new client is made on every call; nothing is cached between requests.
    */
   private ILicenseServerClient createClient( LicenseServerDescriptor serverDescriptor ) {
      if( null == serverDescriptor ) {
         return null;
      }
      URI uri = serverDescriptor.getServiceUri();
      IOidcService openIDConnectService = serverDescriptor.getOpenIDConnectService();
      ILicenseServerClient client;
      // Only Network_LicServ selects V1; any other type, null included, selects V2.
      if( serverDescriptor.getLicenseType() == LicenseType.Network_LicServ ) {
         Logger.getLogger().info( "Using LicenseServer license validator." );
         client = new LicenseServerClientV1( uri, openIDConnectService, serverDescriptor.getUserName(),
            serverDescriptor.getPassword() );
      } else {
         Logger.getLogger().info( "Using DTP license validator." );
         client = new LicenseServerClientV2( uri, openIDConnectService, serverDescriptor.getUserName(),
            serverDescriptor.getPassword() );
      }
      return client;
   }
}
