package com.ellelia.xtest.cbt.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JtestEngineFactoryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** An installation without the libraries the license check needs: the engine is not created. */
  @Test
  public void refusesInstallationWithoutLibraries() throws IOException {
    // The folder is left empty, so none of the bundles the factory looks for can be found below
    // it.
    Path install = tmp.newFolder( "install" ).toPath();
    try {
      new JtestEngineFactory().createEngine( install, tmp.newFolder( "work" ).toPath() );
      fail( "engine created without the installation's libraries" );
    } catch( EngineException e ) {
      // Only the start of the message is checked, so the test holds whatever list of missing
      // libraries follows it.
      assertTrue( e.getMessage(), e.getMessage().startsWith( "Unable to load all of the necessary" ) );
    }
  }

  /**
   * An installation whose required bundles resolve (empty bundles made here): the engine starts and installs its
   * license client bundle, which cannot resolve against them, so no license client factory is offered.
   */
  @Test
  public void startsEngineFromInstallationBundles() throws Exception {
    File install = tmp.newFolder( "install" );
    // The factory looks for its bundles in this folder below the installation.
    File plugins = new File( install, "plugins/builtin/plugins" );
    plugins.mkdirs();
    for( String name : new String[] { "org.apache.felix.scr", "com.ellelia.xtest.logging.api",
        "com.ellelia.xtest.services.api", "com.ellelia.xtest.common", "com.ellelia.xtest.lic.client",
        "com.ellelia.jtest.common" } ) {
      // Each jar holds only a manifest, which is enough for the framework to install and resolve
      // it as a bundle.
      writeBundle( new File( plugins, name + ".jar" ), name );
    }

    Path work = tmp.newFolder( "work" ).toPath();
    Engine engine = new JtestEngineFactory().createEngine( install.toPath(), work );
    try {
      assertTrue( engine.isRunning() );
      engine.getLicenseClientFactory().createClient( work );
      fail( "license client created without the license client service" );
    } catch( IllegalStateException e ) {
      assertEquals( "License client factory service not available.", e.getMessage() );
    } finally {
      // Closing in finally stops the engine even when an assertion fails, and the check after the
      // block relies on it.
      engine.close();
    }
    assertFalse( engine.isRunning() );
  }

  private static void writeBundle( File jar, String symbolicName ) throws IOException {
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put( Attributes.Name.MANIFEST_VERSION, "1.0" );
    attributes.putValue( "Bundle-ManifestVersion", "2" );
    attributes.putValue( "Bundle-SymbolicName", symbolicName );
    attributes.putValue( "Bundle-Version", "1.0.0" );
    new JarOutputStream( new FileOutputStream( jar ), manifest ).close();
  }

}
