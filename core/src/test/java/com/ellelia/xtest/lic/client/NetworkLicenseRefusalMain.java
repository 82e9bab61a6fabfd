package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.lic.client.all.LicClientServicesProvider;
import com.ellelia.xtest.lic.client.internal.service.LicClientDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;

import java.util.Properties;

/**
 * Activates the network license of the license client with the given settings
 * (<code>key=value</code> arguments) and prints the resulting status; run in its own JVM by
 * {@link NetworkLicenseRefusalTest}.
 */
public final class NetworkLicenseRefusalMain {

  private NetworkLicenseRefusalMain() {}

  public static void main( String[] args ) {
    Properties settings = new Properties();
    for( String arg : args ) {
      // An argument without '=' makes idx -1 and substring throw, so every argument must be
      // key=value; only the first '=' splits, so a value may hold more.
      int idx = arg.indexOf( '=' );
      settings.setProperty( arg.substring( 0, idx ), arg.substring( idx + 1 ) );
    }
    ILicenseDefinitionProvider definitionProvider = LicClientDefinitionProvider.getLicenseDefinitionProvider();
    try( LicClientServicesProvider provider = new LicClientServicesProvider() ) {
      provider.registerDefaultServices();
      provider.registerPreferenceServices();
      provider.registerLicenseDefinitionProvider( definitionProvider );
      com.ellelia.xtest.services.api.ServiceUtil.setServicesProvider( provider );

      // The command-line settings become the service context, which is how the network URL reaches
      // the license module.
      RawServiceContext context = new RawServiceContext( settings );
      LicenseModule module = new LicenseModule( new LicenseDefinitionStorage( definitionProvider.getLicenseDefinition(), context ), false );
      module.initializeModule();
      module.activateLicense( AsyncParams.<Boolean>defaultSynch() );
      System.out.println( "Status: " + module.getLicenseStatus( AsyncParams.<LicenseStatus>defaultSynch() ).getStatus() );
    }
    // Ends the JVM with exit code 0, which the calling test asserts, even if non-daemon threads
    // are still running after the provider is closed.
    System.exit( 0 );
  }
}
