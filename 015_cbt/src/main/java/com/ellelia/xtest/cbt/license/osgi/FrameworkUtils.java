package com.ellelia.xtest.cbt.license.osgi;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Constants;
import org.osgi.framework.launch.FrameworkFactory;

/** Class <code>FrameworkUtils</code> provides common util methods used by other classes in this package. */
public final class FrameworkUtils {

  private FrameworkUtils() {
    // private constructor
  }

  /**
   * Returns a framework factory.
   * 
   * @return the framework factory
   * @throws IllegalStateException if a framework factory cannot be loaded.
   */
  public static FrameworkFactory getFrameworkFactory() {
    // Only the first factory found on the class path is used; any others are ignored.
    Iterator<FrameworkFactory> itr = ServiceLoader.load( FrameworkFactory.class ).iterator();
    if( itr.hasNext() ) {
      return itr.next();
    }

    throw new IllegalStateException( "Expected framework factory service not found!" );
  }

  /**
   * Returns the default configuration properties to use for creating the engine's OSGi framework.
   * 
   * @param workingDir a working directory
   * @return the default configuration properties for the OSGi framework
   * @throws NullPointerException if the given <code>workingDir</code> argument is <code>null</code>.
   */
  public static Map<String, String> createFrameworkConfig( Path workingDir ) {
    if( workingDir == null ) {
      throw new NullPointerException( "Provided working dir cannot be null!" );
    }

    // A new mutable map is built on each call, so callers may add or override entries.
    Map<String, String> config = new HashMap<>();

    // Use custom directory for bundles storage
    config.put( Constants.FRAMEWORK_STORAGE, workingDir.resolve( ".bundles" ).toAbsolutePath().toString() );
    // Storage is wiped on the first init of each framework instance, so bundles installed by an
    // earlier run are not reused.
    config.put( Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT );

    // Export required core packages
    config.put( Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
      "com.ellelia.xtest.cbt.license.osgi," + //
          "org.slf4j; version=1.7.25," + //
          "org.slf4j.*; version=1.7.25" //
    );

    // Delegate the listed packages to the parent class loader
    config.put( Constants.FRAMEWORK_BOOTDELEGATION, "sun.*,com.sun.*,javax.*,org.omg.*,org.w3c.*,org.xml.*" );

    // Disable the URL handlers service
    config.put( "felix.service.urlhandlers", Boolean.FALSE.toString() );

    // Enable 'jar' URL handling
    config.put( "felix.jarurls", Boolean.TRUE.toString() );

    return config;
  }

}
