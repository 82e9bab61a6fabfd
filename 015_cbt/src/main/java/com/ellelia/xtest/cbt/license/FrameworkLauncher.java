/*
 * Builds and starts an OSGi framework configured for a given working directory, then prepares its
 * bundle context before returning it. The framework must be started first, because its bundle
 * context is only available once it has started. That context registers the host logger factory
 * and adds two bundle listeners, so bundles installed afterwards see that service and trigger
 * those listeners.
 */
package com.ellelia.xtest.cbt.license;

import com.ellelia.xtest.cbt.license.osgi.BundleAutoStarter;
import com.ellelia.xtest.cbt.license.osgi.BundleAutoUninstaller;
import com.ellelia.xtest.cbt.license.osgi.FrameworkUtils;

import java.nio.file.Path;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

public final class FrameworkLauncher {

  private FrameworkLauncher() {}

  public static Framework launchFramework( Path workingDir ) throws BundleException {
    FrameworkFactory factory = FrameworkUtils.getFrameworkFactory();
    Map<String, String> frameworkConfig = FrameworkUtils.createFrameworkConfig( workingDir );
    Framework framework = factory.newFramework( frameworkConfig );
    framework.start();

    BundleContext context = framework.getBundleContext();

    // Register the host's slf4j logger factory as a service
    context.registerService(
        ILoggerFactory.class, LoggerFactory.getILoggerFactory(), null );

    // Add helper to auto-start newly installed bundles
    context.addBundleListener( new BundleAutoStarter() );

    // Add helper to auto-uninstall bundles
    context.addBundleListener( new BundleAutoUninstaller() );

    return framework;
  }

}
