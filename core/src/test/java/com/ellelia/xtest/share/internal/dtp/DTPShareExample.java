package com.ellelia.xtest.share.internal.dtp;

import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ISharingRepository;
import com.ellelia.xtest.share.api.remote.IRemoteRepository;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Example run of the remote team share, doing the host's part: registers the services from the
 * component descriptors on the class path, takes the settings (<code>key=value</code> arguments),
 * gets the report server's sharing repository from its factory, puts the named files into the
 * folder <code>files</code> of its share <code>team</code> and reads the folder back. Run in its own
 * JVM by {@link DTPShareTest}.
 */
public final class DTPShareExample {

  private DTPShareExample() {}

  public static void main( String[] args ) throws Exception {
    Properties settings = new Properties();
    List<File> files = new ArrayList<File>();
    for( String arg : args ) {
      // Only an argument with '=' after its first character is a setting. All other arguments,
      // including one that starts with '=', are file paths.
      int idx = arg.indexOf( '=' );
      if( idx > 0 ) {
        settings.setProperty( arg.substring( 0, idx ), arg.substring( idx + 1 ) );
      } else {
        files.add( new File( arg ) );
      }
    }
    // The LinkedHashSet drops duplicate folders and keeps class-path order.
    Set<File> pluginDirs = new LinkedHashSet<File>();
    for( URL url : Collections.list( DTPShareExample.class.getClassLoader().getResources( "OSGI-INF" ) ) ) {
      // For a jar, the plugins folder is the one holding the jar. For a directory, the OSGI-INF
      // URL's parent is the bundle folder and its parent is the plugins folder.
      pluginDirs.add( "jar".equals( url.getProtocol() )
        ? new File( ((JarURLConnection)url.openConnection()).getJarFileURL().toURI() ).getParentFile()
        : new File( url.toURI() ).getParentFile().getParentFile() );
    }
    OSGiServicesProviderSimulator services = new OSGiServicesProviderSimulator( pluginDirs.toArray( new File[0] ),
      Files.createTempDirectory( "share-example" ).toFile(), null );
    ServiceUtil.setServicesProvider( services );
    services.install();

    RawServiceContext context = new RawServiceContext( settings );
    for( ISharingRepository repository : ServiceUtil.getServices( ISharingRepository.class, context ) ) {
      if( repository instanceof IRemoteRepository ) {
        // A disabled repository ends the run with exit code 1, which the test sees as a failure.
        boolean bEnabled = repository.isEnabled( AsyncParams.SYNCH ).booleanValue();
        System.out.println( "Repository " + repository.getUniqueId() + " enabled: " + bEnabled );
        if( !bEnabled ) {
          System.exit( 1 );
        }
        IShare share = repository.getShare( "team" );
        for( File file : files ) {
          share.putFile( "files", file.getName(), Files.readAllBytes( file.toPath() ) );
        }
        String[] asNames = share.listFiles( "files" );
        // Sorted so the printed order does not depend on how the share lists its files.
        Arrays.sort( asNames );
        for( String sName : asNames ) {
          System.out.println( sName + ": " + new String( share.getFile( "files", sName ), StandardCharsets.UTF_8 ) );
        }
        // Only the first remote repository is used. The exit code is what DTPShareTest checks.
        System.exit( 0 );
      }
    }
    System.out.println( "No remote sharing repository." );
    // Reached only when no remote repository was returned.
    System.exit( 1 );
  }
}
