/*
 * Reports a bundle's symbolic name, its trimmed Bundle-Version header and its file on local disk.
 * getLocation first turns the location string into a path: it drops a leading "reference:" before
 * "file:" and takes the path part of a "file:" URL, returning that file if it exists. Otherwise it
 * calls getDataFile("/") reflectively and rebuilds a path by walking the data file's segments
 * until one appears as "/segment/" in the location.
 */
package com.ellelia.xtest.services.internal.osgi;

import com.ellelia.xtest.services.api.IBundleInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import org.osgi.framework.Bundle;

/**
 * Implementation for retrieving bundle location on local file system
 * on OSGI environment.
 * 
 */
public class OSGiBundleInfo implements IBundleInfo {

  private Bundle _bundle = null;

  private static final String REFERENCE_PREFIX = "reference:";
  private static final String FILE_PREFIX = "file:";
  /**
   * The combined "reference:file:" prefix. Only when a location starts with it is the "reference:"
   * part removed.
   */
  private static final String FILE_LOC = REFERENCE_PREFIX + FILE_PREFIX;

  public OSGiBundleInfo( Bundle bundle ) {
    _bundle = bundle;
  }

  @Override
  public String getSymbolicName() {
    return _bundle.getSymbolicName();
  }

  @Override
  public String getVersion() {
    // A value of " 1.2.0 " becomes "1.2.0". A missing header gives null.
    String sVersion = (String)_bundle.getHeaders().get( "Bundle-Version" );
    return (sVersion != null) ? sVersion.trim() : null;
  }

  @Override
  public File getLocation() {
    String sLocation = _bundle.getLocation();
    String sBundleLocalUrl = sLocation;
    Logger.getLogger().debug( "Bundle location url: " + sBundleLocalUrl );

    // when installed from local file system, remove "reference:" prefix
    if( sLocation.startsWith( FILE_LOC ) ) {
      // For example, "reference:file:/opt/b.jar" becomes "file:/opt/b.jar".
      sLocation = sLocation.substring( REFERENCE_PREFIX.length() );
    }

    if( sLocation.startsWith( FILE_PREFIX ) ) {
      try {
        URL url = new URL( sLocation );
        // URL.getFile keeps the path and any query but does not decode escapes, so
        // "file:/opt/b.jar" becomes "/opt/b.jar". On a malformed URL the string stays as it was.
        sLocation = url.getFile();
      } catch( MalformedURLException e ) {
        Logger.getLogger().error( e );
      }
    }

    // Location strings in any other form are used verbatim as a path.
    File file = new File( sLocation );
    try {
      if( file.exists() ) {
        return file;
      }
    } catch( Exception exc ) {
      Logger.getLogger().warn( exc );
    }

    File dataFile = tryRetrievingBundleDataFile();
    Logger.getLogger().debug( "Bundle data file: " + ((dataFile != null)? dataFile.getAbsolutePath() : "null" ));
    if( dataFile != null ) {
      // resolve bundle location relative to the data file path
      String sDataFile = dataFile.getAbsolutePath();
      sDataFile = sDataFile.replace( '\\', '/' );
      String[] asSegments = sDataFile.split( "/" );
      StringBuilder path = new StringBuilder();
      for( String name : asSegments ) {
        // Example: data file "/ws/cfg/data" with location "x/ws/b.jar". The first segment "" finds
        // no "//", so path becomes "/". Then "ws" matches "/ws/" at index 1, and "ws/b.jar" is
        // appended, giving "/ws/b.jar". A match at index 0 is treated as not found.
        int index = sLocation.indexOf( new StringBuilder( String.valueOf( '/' ) ).append( name ).append( '/' ).toString() );
        // do not verify slash before/after as there can be present \ or file:
        if( index > 0 ) {
          path.append( sLocation.substring( index + 1 ) );
          break;
        } else {
          path.append( name );
          path.append( '/' ); // assemble path with '/' separator
        }
      }
      file = new File( path.toString() );
      // If no segment matched, the path is the whole data-file path with a trailing slash. The
      // result is returned only if the file exists.
      return file.exists() ? file : null;
    }
    return null;
  }

  private File tryRetrievingBundleDataFile() {
    try {
      Method getDataFile = Bundle.class.getMethod( "getDataFile", String.class );
      if( getDataFile == null ) {
        return null;
      }
      // Asks for the bundle's persistent data root. Any reflection failure is logged and yields
      // null.
      return (File)getDataFile.invoke( _bundle, "/" );
    } catch( SecurityException e ) {
      Logger.getLogger().debug( e );
      return null;
    } catch( NoSuchMethodException e ) {
      // no such method in current OSGi
      Logger.getLogger().debug(
        "No getDataFile() in current OSGI, unable to find bundle location by data file." );
      return null;
    } catch( IllegalArgumentException e ) {
      Logger.getLogger().error( e );
      return null;
    } catch( IllegalAccessException e ) {
      Logger.getLogger().error( e );
      return null;
    } catch( InvocationTargetException e ) {
      Logger.getLogger().error( e );
      return null;
    }
  }

}
