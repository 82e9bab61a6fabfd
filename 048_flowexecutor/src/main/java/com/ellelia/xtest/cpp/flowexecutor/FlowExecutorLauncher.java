package com.ellelia.xtest.cpp.flowexecutor;

import com.ellelia.xtest.common.BundleUtil;
import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nativecode.NativeLibsUtil;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.common.services.simulator.ServiceComponent;
import com.ellelia.xtest.cpp.api.flow.IFlowExecutor;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Command line start of the C/C++ analysis outside OSGi: installs the services declared by the
 * OSGI-INF component descriptors found on the class path and runs the flow executor service with
 * the command line arguments; the process ends with the exit code of the flow.
 */
public final class FlowExecutorLauncher {

  private FlowExecutorLauncher() {}

  public static void main( String[] args ) throws Exception {
    // The process exits with the flow's exit code, or 1 when no executor service is found.
    System.exit( run( args ) );
  }

  /**
   * @return exit code of the flow
   */
  public static int run( String[] args ) throws IOException, URISyntaxException {
    NativeLibsUtil.configure( "com.ellelia.xtest.cpp.flowexecutor", null ); //$NON-NLS-1$
    // Working folder for the services. It is deleted in the finally block after the services are
    // uninstalled.
    File workDir = Files.createTempDirectory( "cpptest-launcher" ).toFile(); //$NON-NLS-1$
    // Keeps class path order and drops duplicate folders when several bundles share one.
    Set<File> pluginDirs = new LinkedHashSet<File>();
    final Set<String> bundleNames = new HashSet<String>();
    findBundles( pluginDirs, bundleNames );
    // Only the bundles found on the class path are read, not other folders or jars next to them
    // (such as the classes folder next to the jar built from it).
    OSGiServicesProviderSimulator services = new OSGiServicesProviderSimulator( pluginDirs.toArray( new File[pluginDirs.size()] ),
      workDir, new ITypedFilter<String>() {

        @Override
        public boolean accepts( String sBundleName ) {
          // a jar is asked for by its symbolic name (null for plain jars), a folder by its name
          return bundleNames.contains( sBundleName );
        }
      } );
    // A class serving several interfaces (an analyzer that is also a client of the code analyzer)
    // has one component per interface; all of them get the same instance.
    final Map<String, Object> instances = new HashMap<String, Object>();
    services.setObjectFactory( new OSGiServicesProviderSimulator.IObjectFactory() {

      @Override
      public synchronized Object newInstance( ServiceComponent component ) {
        // Keyed by implementation class name, so every component of one class gets the same
        // instance. The method is synchronized so two concurrent requests cannot create two
        // instances.
        Object instance = instances.get( component.getImplementation() );
        if( instance == null ) {
          try {
            // Needs a no-argument constructor. If it is missing or the class cannot be loaded, an
            // IllegalStateException is thrown.
            instance = Class.forName( component.getImplementation() ).getDeclaredConstructor().newInstance();
          } catch( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
          }
          instances.put( component.getImplementation(), instance );
        }
        return instance;
      }
    } );
    ServiceUtil.setServicesProvider( services );
    services.install();
    try {
      IFlowExecutor executor = ServiceUtil.getService( IFlowExecutor.class );
      if( executor == null ) {
        System.err.println( "No flow executor service found." ); //$NON-NLS-1$
        return 1;
      }
      return executor.executeFlow( args );
    } finally {
      // Uninstalled before the working folder is deleted, since the services may still use files
      // in it.
      services.uninstall();
      FileUtil.recursiveDelete( workDir );
    }
  }

  /**
   * Collects the folders holding the bundles (folders or jars) with the OSGI-INF component
   * descriptors found on the class path, and the names of these bundles (the folder name, the jar
   * name without extension, and <code>null</code> for jars without symbolic name).
   */
  private static void findBundles( Set<File> pluginDirs, Set<String> bundleNames ) throws IOException, URISyntaxException {
    Enumeration<URL> urls = FlowExecutorLauncher.class.getClassLoader().getResources( "OSGI-INF" ); //$NON-NLS-1$
    while( urls.hasMoreElements() ) {
      URL url = urls.nextElement();
      // Resources from other protocols are ignored.
      if( "jar".equals( url.getProtocol() ) ) { //$NON-NLS-1$
        // A jar URL points inside the jar, so the jar file itself gives the plugin folder and the
        // bundle names.
        File jar = new File( ((JarURLConnection)url.openConnection()).getJarFileURL().toURI() );
        pluginDirs.add( jar.getParentFile() );
        bundleNames.add( FileUtil.getNoExtensionName( jar ) );
        // This may add null. HashSet accepts it, and the filter then accepts jars without a
        // symbolic name.
        bundleNames.add( BundleUtil.getBundleName( jar ) );
      } else if( "file".equals( url.getProtocol() ) ) { //$NON-NLS-1$
        // The URL is the OSGI-INF folder. For example, plugins/foo/OSGI-INF gives bundle foo in
        // plugin folder plugins.
        File bundleDir = new File( url.toURI() ).getParentFile();
        pluginDirs.add( bundleDir.getParentFile() );
        bundleNames.add( bundleDir.getName() );
      }
    }
  }
}
