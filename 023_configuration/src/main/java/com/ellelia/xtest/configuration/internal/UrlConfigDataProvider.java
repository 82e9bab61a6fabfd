package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.configuration.AbstractConfigDataProvider;
import com.ellelia.xtest.configuration.ConfigurationUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Data provider for configurations with URL locations.
 */
public class UrlConfigDataProvider extends AbstractConfigDataProvider
{
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEditable()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getProviderProtocol()
  {
    return "url";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean accept( String sConfigUrl )
  {
    try {
      return getURL( sConfigUrl ) != null ? true : false;
    }
    catch( MalformedURLException mue ) {
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getAllTestConfigurationUrls()
  {
    // There is no directory to scan, so callers always get an empty list.
    return new ArrayList<String>(); // no way to obtain all the configurations for the given adapter
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Properties createConfiguration( String sConfigUrl, Properties properties )
    throws IOException
  {
    // Only "file" URLs can be written; for other protocols null is returned and nothing is stored.
    final File file = getLocalFile( sConfigUrl );
    if( file != null ) {
      storeConfigFile( file, properties );
      // return properties loaded from new file
      final FormattedProperties result = new FormattedProperties( toUrl( file ) );
      result.load();
      return result;
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean saveConfiguration( String sConfigUrl )
    throws IOException
  {
    // Returning false means saving is never done through this provider.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean deleteConfiguration( String sConfigUrl )
  {
    File file = getLocalFile( sConfigUrl );
    if( file != null ) {
      return file.delete();
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getConfigurationName( String sConfigUrl )
  {
    File file = getLocalFile( sConfigUrl );
    if( file != null ) {
      return ConfigurationUtil.getNameWithoutExtension( file.getAbsolutePath() );
    }
    // For non-local URLs the name is the URL spec, since there is no file name to strip.
    return new ConfigurationUrl( sConfigUrl ).getSpec();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getConfigurationUrlForName( String sConfigUrl, String sName )
  {
    File file = getLocalFile( sConfigUrl );
    if( file != null ) {
      String sExtension = PathUtil.getExtension( file );
      String sFileName = sExtension != null ? sName + '.' + sExtension : sName;
      // Replaces every occurrence of the old file name in the URL text, keeping the original
      // extension, e.g. "a/old.properties" renamed "new" gives "a/new.properties".
      return sConfigUrl.replace( file.getName(), sFileName );
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected URL getURL( String sConfigUrl )
    throws MalformedURLException
  {
    sConfigUrl = ConfigurationUrl.stripTool( sConfigUrl );
    String sPrefix = "url://";
    if( sConfigUrl.startsWith( sPrefix ) ) {
      sConfigUrl = sConfigUrl.substring( sPrefix.length() );
    }
    return UURL.toURL( sConfigUrl );
  }

  /**
   * Get the local {@link File} pointed by given URL.
   * 
   * @param sConfigUrl Configuration URL.
   * @return The local {@link File}, or null if it does not point local file.
   */
  private File getLocalFile( String sConfigUrl )
  {
    try {
      URL url = getURL( sConfigUrl );
      if( url != null && FILE_PROTOCOL.equalsIgnoreCase( url.getProtocol() ) ) {
        // Percent-escapes in url.getFile() are decoded so the File names the real path; '+' stays literal.
        String sPath = URLDecoder.decode( url.getFile().replace( "+", "%2B" ), "UTF-8" );
        return new File( sPath );
      }
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
    }
    return null;
  }

  private static final String FILE_PROTOCOL = "file";
}
