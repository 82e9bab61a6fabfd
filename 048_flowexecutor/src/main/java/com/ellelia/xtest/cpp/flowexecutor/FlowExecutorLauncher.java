package com.ellelia.xtest.cpp.flowexecutor;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.cpp.api.flow.IFlowExecutor;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Command line start of the C/C++ analysis outside OSGi: installs the services declared by the
 * OSGI-INF component descriptors found on the class path and runs the flow executor service with
 * the command line arguments; the process ends with the exit code of the flow.
 */
public final class FlowExecutorLauncher {

  private FlowExecutorLauncher() {}

  public static void main( String[] args ) throws Exception {
    System.exit( run( args ) );
  }

  /**
   * @return exit code of the flow
   */
  public static int run( String[] args ) throws IOException, URISyntaxException {
    File workDir = Files.createTempDirectory( "cpptest-launcher" ).toFile(); //$NON-NLS-1$
    OSGiServicesProviderSimulator services = new OSGiServicesProviderSimulator( findPluginDirs(), workDir, null );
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
      services.uninstall();
      FileUtil.recursiveDelete( workDir );
    }
  }

  /**
   * @return folders holding the bundles (folders or jars) with the OSGI-INF component descriptors
   *         found on the class path
   */
  private static File[] findPluginDirs() throws IOException, URISyntaxException {
    Set<File> dirs = new LinkedHashSet<File>();
    Enumeration<URL> urls = FlowExecutorLauncher.class.getClassLoader().getResources( "OSGI-INF" ); //$NON-NLS-1$
    while( urls.hasMoreElements() ) {
      URL url = urls.nextElement();
      if( "jar".equals( url.getProtocol() ) ) { //$NON-NLS-1$
        URL jarUrl = ((JarURLConnection)url.openConnection()).getJarFileURL();
        dirs.add( new File( jarUrl.toURI() ).getParentFile() );
      } else if( "file".equals( url.getProtocol() ) ) { //$NON-NLS-1$
        dirs.add( new File( url.toURI() ).getParentFile().getParentFile() );
      }
    }
    return dirs.toArray( new File[dirs.size()] );
  }
}
