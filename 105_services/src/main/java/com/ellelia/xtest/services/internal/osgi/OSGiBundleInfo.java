package com.ellelia.xtest.services.internal.osgi;

import com.ellelia.xtest.services.api.IBundleInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.osgi.framework.Bundle;

/**
 * OSGi based implementation of
 * {@link com.ellelia.xtest.services.api.IBundleInfo}
 */
public class OSGiBundleInfo implements IBundleInfo
{
  
  private Bundle _bundle = null;

  private static final String REFERENCE_PREFIX = "reference:";
  private static final String FILE_PREFIX = "file:";
  /**
   * Locations shaped "reference:file:..." lose only "reference:" here so the file: step below can
   * parse the rest.
   */
  private static final String FILE_LOC = REFERENCE_PREFIX + FILE_PREFIX;
  
  /**
   * @param pBundle - framework native entity wrapped by this object
   */
  public OSGiBundleInfo( Bundle pBundle )
  {
    _bundle = pBundle;
  }
  


  /**
   * {@inheritDoc}
   */
  public String getSymbolicName()
  {
    return _bundle.getSymbolicName();
  }

  /**
   * {@inheritDoc}
   */
  public String getVersion()
  {
    String sVersion = _bundle.getHeaders().get("Bundle-Version");
    return sVersion != null ? sVersion.trim() : null;
  }

  /**
   * {@inheritDoc}
   */
  public File getLocation()
  {
    String sLocation = _bundle.getLocation();
    
    // Logged before any rewriting so the raw framework value shows up when a lookup fails.
    Logger.getLogger().debug("Bundle location url: " + sLocation);

    // strip the reference prefix, if any
    if( sLocation.startsWith( FILE_LOC) ){
      sLocation = sLocation.substring( REFERENCE_PREFIX.length() );

    }
    //if it is file system protocol in the URI,remove the protocol part
    if( sLocation.startsWith( FILE_PREFIX) ){
      try{
        URL url = new URL(sLocation);
        // URL.getFile keeps percent escapes, so a path with spaces may fail exists() until decoded
        // below.
        sLocation = url.getFile();
      }
      catch( MalformedURLException e ){
        Logger.getLogger().error( e );
      }   
    }
    
    File file = new File( sLocation );
    
    //Check to see if file exists
    try{
      if( file.exists() ){
        return file;
      }
      //Was file URL encoded?
      else{
        // URLDecoder turns '+' into a space; this try suits paths whose '+' stood for a space.
        String sDecodedLocation = URLDecoder.decode( sLocation, "UTF-8" );
        file = new File( sDecodedLocation );
        if( file.exists() ){
          return file;
        }
        //Was file URL encoded with RFC 3986 (special characters)?
        //RFC 3986 encoding: PLUS sign needs to be encoded
        String sLocationRfc3986 = sLocation.replace( "+", "%2B" );
        // Turning '+' into %2B first keeps a literal plus, e.g. "a+b%20c" decodes to "a+b c" and
        // not "a b c".
        String sDecodedLocationRfc3986 = URLDecoder.decode( sLocationRfc3986, "UTF-8" );
        file = new File( sDecodedLocationRfc3986 );
        if( file.exists() ){
          return file;
        }
      }
    } catch( Exception exc ){
      // Decoding failures are only logged, so the data file fallback below still runs.
      Logger.getLogger().warn( exc );
    }
    
    //Try to see if there is a data file that we could use to recover
    //the location of this bundle.
    File dataFile = tryRetrievingBundleDataFile();
    Logger.getLogger().debug("Bundle data file: " + (dataFile != null ? dataFile.getAbsolutePath() : "null"));
    if( dataFile != null ){
      //now, try finding the actual bundle location
      String sDataFile = dataFile.getAbsolutePath();
      
      // Backslashes become '/' so Windows data file paths split on the same separator as the
      // location.
      sDataFile = sDataFile.replace( '\\', '/');
      String[] asSegments = sDataFile.split( "/" );
      //Find the location of the first path segment that is common.
      StringBuilder path = new StringBuilder();
      
      for( String s : asSegments ){
        // Each data file segment is looked up as a whole "/seg/" part of the location. At the
        // first match the location's tail from that point is appended to the data file prefix
        // built so far; e.g. data "/ws/.meta/x" and location "rel/ws/b.jar" give "/ws/b.jar". A
        // match at index 0 is not counted.
        int i = sLocation.indexOf( "/" + s + '/' );
        if( i > 0 ){
          path.append( sLocation.substring( i + 1 ) );
          break;
        }
        else{
          path.append( s );
          path.append( '/' );
        }
      }
      //The path should now contain the location of the bundle
      file = new File( path.toString() );
      if( file.exists() ){
        return file;
      }
    }   
    // Null means every way to find the bundle on disk failed.
    return null;
  }

  /**
   * Attempts to retrieve the File as returned by Bundle.getDataFile(); if this method
   * exists. In some OSGi versions this method is not exposed, causing the lookup
   * to fail.
   *
   * @return File retrieved via Bundle.getDataFile(); - can be null.
   */
  private File tryRetrievingBundleDataFile()
  {
    try
    {
      //Get the getDataFile() method.
      Method getDataFile = Bundle.class.getMethod( "getDataFile",
                                          String.class
                                        );
      // getMethod throws instead of returning null, so this branch is only a guard.
      if( getDataFile == null ){
        return null;
      }

    //Invoke the getDataFile() method.
    return (File)getDataFile.invoke(_bundle, "/");

    } catch( SecurityException e )
    {
      Logger.getLogger().debug(e);
      return null;
    } catch( NoSuchMethodException e )
    {
      // Frameworks whose Bundle lacks getDataFile are expected, so this is logged at debug, not
      // error.
      Logger.getLogger().debug( "No getDataFile() in current OSGI, unable to find bundle location by data file." );
      return null;
    } catch( IllegalArgumentException e )
    {
      Logger.getLogger().error(e);
      return null;
    }catch( IllegalAccessException e )
    {
      Logger.getLogger().error(e);
      return null;
    }catch( InvocationTargetException e )
    {
      Logger.getLogger().error(e);
      return null;
    }
  }
}
