/*
 * Wraps an OSGi Bundle to expose its symbolic name, its trimmed Bundle-Version header and a root
 * directory on disk. getLocation turns the bundle's location string into a path by stripping
 * "reference:" and decoding a file: URL, and returns it if that path exists. Otherwise it fetches
 * the bundle's data file reflectively, rebuilds a path from it and the location, and returns that
 * path if it exists; in every other case it returns null.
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
 * Implementation of bundle information for OSGI environment.
 */
public class OSGiBundleInfo implements IBundleInfo {

  /**
   * Creates instance of the BundleInfo.
   * 
   * @param bundle
   *          non-null bundle instance.
   */
  public OSGiBundleInfo( Bundle bundle ) {
    _bundle = bundle;
  }

  public String getSymbolicName() {
    return _bundle.getSymbolicName();
  }

  public String getVersion() {
    // A missing header yields null rather than an empty string.
    String sVersion = (String)_bundle.getHeaders().get( "Bundle-Version" );
    return ( null != sVersion ) ? sVersion.trim() : null;
  }

  /**
   * Returns location of bundle directory or null, if not available.
   */
  public File getLocation() {
    String sBundleLoc = _bundle.getLocation();
    Logger.getLogger().debug( "Bundle location url: " + sBundleLoc );

    // Only the "reference:" part is removed, leaving the "file:" prefix for the next check;
    // "reference:file:/opt/p/x/" becomes "file:/opt/p/x/" and then "/opt/p/x/".
    if( sBundleLoc.startsWith( FILE_LOC ) ) { // 'reference:file:'
      sBundleLoc = sBundleLoc.substring( REFERENCE_PREFIX.length() );
    }
    if( sBundleLoc.startsWith( FILE_PREFIX ) ) { // 'file:'
      try {
        URL bundleLocationUrl = new URL( sBundleLoc );
        // getFile keeps the URL path without decoding percent escapes. On a malformed URL the
        // string keeps its "file:" prefix.
        sBundleLoc = bundleLocationUrl.getFile();
      } catch( MalformedURLException e ) {
        Logger.getLogger().error( e );
      }
    }

    File bundleRootFromLocation = new File( sBundleLoc );
    try {
      if( bundleRootFromLocation.exists() ) {
        return bundleRootFromLocation;
      }
    } catch( Exception e ) {
      Logger.getLogger().warn( e );
    }

    //reflectively try to get data file (not available in every OSGi version)
    File dataFile = tryRetrievingBundleDataFile();
    Logger.getLogger()
          .debug( "Bundle data file: " + ( null != dataFile ? dataFile.getAbsolutePath() : "null" ) );
    if( null != dataFile ) {
      //find common part of paths
      final String sDataFileLoc = dataFile.getAbsolutePath();
      // For each segment of the data file path, the code looks for "/segment/" in the location; at
      // the first hit past index 0, the rest of the location is appended to the segments collected
      // so far. Example: data "/home/u/ws/data" and location "../ws/plugins/x/" build "/home/u/"
      // and then append "ws/plugins/x/". If nothing matches, the result is the data path with a
      // trailing slash.
      final String[] asDirs = sDataFileLoc.replace( '\\', '/' ).split( "/" );
      StringBuilder dirBuilder = new StringBuilder();
      for( String sDir : asDirs ) {
        int iSubIdx = sBundleLoc.indexOf( '/' + sDir + '/' );
        if( iSubIdx > 0 ) {
          dirBuilder.append( sBundleLoc.substring( iSubIdx + 1 ) );
          break;
        }
        dirBuilder.append( sDir );
        dirBuilder.append( '/' );
      }
      bundleRootFromLocation = new File( dirBuilder.toString() );
      if( bundleRootFromLocation.exists() ) {
        return bundleRootFromLocation;
      }
    }

    return null;
  }

  private File tryRetrievingBundleDataFile() {
    try {
      final Method getDataFile = Bundle.class.getMethod( "getDataFile", String.class );
      if( null == getDataFile ) {
        return null;
      }
      // The call is made reflectively with "/" because getDataFile may be absent. Each failure is
      // logged and mapped to null, so getLocation then returns null.
      return (File)getDataFile.invoke( _bundle, "/" );
    } catch( SecurityException e ) {
      Logger.getLogger().debug( e );
      return null;
    } catch( NoSuchMethodException e ) {
      Logger.getLogger().debug( "No getDataFile() in current OSGI, unable to find bundle location by data file." );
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

  private Bundle _bundle = null;

  private static final String REFERENCE_PREFIX = "reference:";
  private static final String FILE_PREFIX = "file:";
  private static final String FILE_LOC = REFERENCE_PREFIX + FILE_PREFIX;

}
