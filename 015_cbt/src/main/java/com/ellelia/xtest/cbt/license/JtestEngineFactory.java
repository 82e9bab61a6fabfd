/*
 * Creates a Jtest engine by scanning the installation for bundles, launching an OSGi framework,
 * installing the Jtest bundles plus an implementation jar packaged with this class, and wrapping
 * the result. The scan runs before launch, so a scan failure leaves no framework running. A
 * failure after launch stops the framework before the exception is rethrown.
 */
package com.ellelia.xtest.cbt.license;

import com.ellelia.xtest.cbt.license.osgi.EngineBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.FrameworkWiring;

public class JtestEngineFactory implements EngineFactory {

  /**
   * The leading slash makes this an absolute classpath resource rather than one relative to this
   * class's package.
   */
  private static final String _IMPL_BUNDLE = "/bundles/cbt-ci-license-impl.jar";

  @Override
  public EngineType getType() {
    return EngineType.JTEST;
  }

  @Override
  public Engine createEngine( Path installDir, Path workingDir ) throws EngineException {
    if( installDir == null ) {
      throw new NullPointerException( "Installation directory cannot be null!" );
    }

    JtestBundlesLoader bundleLoader = JtestBundlesLoader.createLoader( installDir );

    Framework framework = null;
    try {
      framework = FrameworkLauncher.launchFramework( workingDir );
    } catch( BundleException | SecurityException e ) {
      throw new EngineException( e );
    }

    BundleContext bundleContext = framework.getBundleContext();
    // A null context means the framework is not in a started state; the exception is created
    // before stopping so that a failed stop can be attached to it as suppressed.
    if( bundleContext == null ) {
      IllegalStateException e = new IllegalStateException( "Engine is not running." );
      stopFramework( framework, e );
      throw e;
    }

    FrameworkWiring wiring = (FrameworkWiring)framework.adapt( FrameworkWiring.class );

    try {
      bundleLoader.loadBundles( bundleContext, wiring );
      Bundle implBundle = installImplBundle( bundleContext );

      // The implementation jar is resolved on its own, after the required Jtest bundles have
      // already been loaded.
      wiring.resolveBundles( Collections.singleton( implBundle ) );
      Engine engine = new EngineBase( framework );
      return new JtestEngineImpl( engine, installDir );
    } catch( EngineException e ) {
      stopFramework( framework, e );
      throw e;
    }
  }

  private static void stopFramework( Framework framework, Throwable cause ) {
    if( framework == null ) {
      return;
    }

    try {
      framework.stop();
      // A timeout of 0 waits indefinitely, so the framework is fully down before the caller sees
      // the exception.
      framework.waitForStop( 0 );
    } catch( BundleException | InterruptedException stopFailure ) {
      // A failed stop is attached to the original error instead of replacing it.
      cause.addSuppressed( stopFailure );
    }
  }

  private static Bundle installImplBundle( BundleContext bundleContext )
    throws EngineException
  {
    URL bundleUrl = JtestEngineFactory.class.getResource( _IMPL_BUNDLE );
    try( InputStream bundleStream =
        JtestEngineFactory.class.getResourceAsStream( _IMPL_BUNDLE ) )
    {
      return bundleContext.installBundle( bundleUrl.toString(), bundleStream );
    } catch( BundleException | IOException e ) {
      throw new EngineException( e );
    }
  }

}
