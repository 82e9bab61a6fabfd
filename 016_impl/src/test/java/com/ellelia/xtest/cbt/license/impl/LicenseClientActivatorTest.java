package com.ellelia.xtest.cbt.license.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ellelia.xtest.cbt.license.osgi.LicenseClientFactory;
import com.ellelia.xtest.cbt.license.osgi.ServiceAccessException;
import com.ellelia.xtest.configuration.api.IPreferencesService;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

public class LicenseClientActivatorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Started in a framework that offers a logger factory, the bundle registers its license client factory; without
   * the installation's preferences service no client is made.
   */
  @Test
  public void registersLicenseClientFactory() throws Exception {
    Map<String, String> config = new HashMap<>();
    // Bundle storage goes into a temporary folder, so every run starts without cached bundles.
    config.put( Constants.FRAMEWORK_STORAGE, tmp.newFolder( "bundles" ).getPath() );
    Framework framework = new FrameworkFactory().newFramework( config );
    framework.start();
    try {
      BundleContext context = framework.getBundleContext();
      // The logger factory is registered before the activator starts, matching the framework this
      // test describes.
      context.registerService( ILoggerFactory.class, LoggerFactory.getILoggerFactory(), null );
      // The activator is started directly with the system bundle's context, without installing a
      // bundle.
      new LicenseClientActivator().start( context );

      ServiceReference<LicenseClientFactory> ref = context.getServiceReference( LicenseClientFactory.class );
      assertNotNull( ref );
      try {
        context.getService( ref ).createClient( tmp.newFolder( "work" ).toPath(), tmp.newFile( "settings.properties" ).toPath() );
        fail( "license client made without the preferences service" );
      } catch( ServiceAccessException e ) {
        // No preferences service is registered, so creating a client fails and the message names
        // the missing service type.
        assertEquals( "Service not available: " + IPreferencesService.class.getName(), e.getMessage() );
      }
    } finally {
      framework.stop();
      // Waits without a time limit (0) until the framework has stopped, before the temporary
      // folder is removed.
      framework.waitForStop( 0 );
    }
  }

}
