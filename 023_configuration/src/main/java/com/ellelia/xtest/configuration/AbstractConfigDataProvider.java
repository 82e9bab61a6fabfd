/*
 * Loads and stores test configurations as FormattedProperties addressed by URL. Subclasses turn a
 * configuration URL string into a concrete URL through getURL. getTestConfiguration resolves that
 * URL, fails with IOException when nothing resolves, and loads the properties from that location.
 * storeConfigFile is the write path: for local files it first makes sure the parent directory and
 * the target file exist, then writes the given properties through FormattedProperties.
 */
package com.ellelia.xtest.configuration;

import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public abstract class AbstractConfigDataProvider implements ITestConfigurationDataProvider {

  protected AbstractConfigDataProvider() {}

  /**
   * Returns a url to the configuration file.
   */
  protected abstract URL getURL( String sConfigUrl ) throws MalformedURLException;

  @Override
  public final Properties getTestConfiguration( String sConfigUrl ) throws IOException {
    // A MalformedURLException is only logged, so a bad URL and a null returned from getURL both
    // end in the same IOException below.
    URL url = null;
    try {
      url = getURL( sConfigUrl );
    }
    catch( MalformedURLException e ) {
      Logger.getLogger().warn( e );
    }
    if( url == null ) {
      throw new IOException( "Cannot load configuration URL: " + sConfigUrl );
    }

    FormattedProperties result = new FormattedProperties( url );
    // load reads the content from the URL given to the constructor, and the same object can later
    // be saved back there.
    result.load();
    return result;
  }

  protected static void storeConfigFile( File file, Properties properties ) throws IOException {
    if( file == null ) {
      throw new IOException( "Configuration file not found" );
    }
    URL url = toUrl( file );
    validateTargetLocation( url );

    // Null properties are replaced by an empty set, so the target file is still written, just with
    // no entries.
    if( properties == null ) {
      properties = new Properties();
    }
    FormattedProperties toSave = new FormattedProperties( url );
    toSave.setRawBytes( FormattedProperties.toRawBytes( properties ) );
    toSave.save();
  }

  private static void validateTargetLocation( URL url ) throws IOException {
    File file = UURL.getLocalFile( url );
    // When no local file lies behind the URL there is nothing to prepare, and the save goes ahead
    // directly.
    if( file == null ) {
      return;
    }
    
    File configDir = file.getParentFile();
    if( configDir == null ) {
      return;
    }
    
    if( !configDir.exists() ) {
      Logger.getLogger().debug( "Creating configs directory in " + configDir.getAbsolutePath() );
      if( !configDir.mkdirs() ) {
        throw new IOException( "Cannot create configurations directory: " + configDir.getAbsolutePath() );
      }
    }
    
    // An absent file is created empty; a failed mkdirs or createNewFile aborts the save with an
    // IOException.
    if( !file.isFile() ) {
      Logger.getLogger().debug( "Initializing new test configuration file: " + file.getAbsolutePath() );
      if( !file.createNewFile() ) {
        throw new IOException( "Cannot create configuration file: " + file.getAbsolutePath() );
      }
    }
  }

  /**
   * @return url to the file.
   */
  protected static URL toUrl( File file ) throws MalformedURLException {
    return file.toURL();
  }

  protected static String getAnalyzerId( IParasoftServiceContext context ) {
    return null;
  }

}
