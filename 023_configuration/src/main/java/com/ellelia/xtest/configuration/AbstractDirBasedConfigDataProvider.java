/*
 * Serves test configurations from .properties files in one directory, whose path is read from the
 * service context under a key given at construction. The directory is resolved again on each call
 * through getConfigDir, and a null result disables the provider. A configuration URL's spec
 * becomes a file name with the .properties extension added, and getURL returns that file only when
 * it exists. Listing turns each .properties file in the directory back into a configuration URL
 * carrying this provider's protocol.
 */
package com.ellelia.xtest.configuration;

import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDirBasedConfigDataProvider extends AbstractConfigDataProvider {

  private final IParasoftServiceContext _context;
  private final String _sConfigsDirKey;

  protected AbstractDirBasedConfigDataProvider( IParasoftServiceContext context, String sConfigsDirKey ) {
    _context = context;
    _sConfigsDirKey = sConfigsDirKey;
  }

  protected static final String PROPERTIES_EXT = ".properties";
  
  @Override
  public boolean isEnabled() {
    if( getConfigDir() != null ) {
      return true;
    }
    return false;
  }

  @Override
  public boolean accept( String sConfigurationUrl ) {
    ConfigurationUrl configUrl = new ConfigurationUrl( sConfigurationUrl );
    String sAnalyzerId = getAnalyzerId();
    // URLs are accepted by protocol; the analyzer id rejects a URL only when both this provider
    // and the URL carry an id and the two differ.
    if( sAnalyzerId != null && configUrl.getAnalyzerId() != null && !sAnalyzerId.equals( configUrl.getAnalyzerId() ) ) {
      return false;
    }

    return this.getProviderProtocol().equals( configUrl.getProtocol() );

  }

  @Override
  public List<String> getAllTestConfigurationUrls() {
    File configDir = this.getConfigDir();
    String sTool = this.getAnalyzerId();
    return getConfigsFromDir( configDir, sTool, this.getProviderProtocol() );

  }

  @Override
  public String getConfigurationName( String sConfigUrl ) {
    ConfigurationUrl configUrl = new ConfigurationUrl( sConfigUrl );
    return configUrl.getSpec();
  }

  @Override
  public String getConfigurationUrlForName( String sConfigUrl, String sName ) {
    ConfigurationUrl configUrl = new ConfigurationUrl( sConfigUrl );
    // Keeps the analyzer id and protocol of the given URL and swaps only the spec, so a renamed
    // configuration stays with the same provider.
    ConfigurationUrl newUrl = new ConfigurationUrl( configUrl.getAnalyzerId(), configUrl.getProtocol(), sName );
    return newUrl.toExternalForm();
  }

  @Override
  protected URL getURL( String sConfigUrl ) throws MalformedURLException {
    File file = getConfigFile( sConfigUrl );
    // A missing file yields null rather than a URL, and the base class turns that null into an
    // IOException.
    if( file != null && file.exists() ) {
      return toUrl( file );
    }
    return null;
  }

  protected File getConfigDir() {
    // The key's value has its variables resolved, is canonicalized and then validated; a value
    // that fails validation disables the provider through isEnabled.
    String sDir = VariablesResolverUtil.getResolvedProperty( _sConfigsDirKey, _context );
    sDir = PreferenceUtil.canonicalize( sDir, null );
    if( PreferenceUtil.validate( sDir ) ) {
      return new File( sDir );
    }
    return null;
  }

  protected File getConfigFile( String sConfigUrl ) {
    File configDir = getConfigDir();
    if( configDir == null ) {
      Logger.getLogger().warn( "Config dir is null for provider: " + getProviderProtocol() );
      return null;
    }

    ConfigurationUrl configUrl = new ConfigurationUrl( sConfigUrl );
    String sFileName = configUrl.getSpec();
    // For example, spec abc maps to abc.properties in the config dir, while a spec of
    // abc.properties is used unchanged.
    if( !sFileName.endsWith( PROPERTIES_EXT ) ) {
      sFileName = sFileName + PROPERTIES_EXT;
    }
    return new File( configDir, sFileName );
  }

  protected String getAnalyzerId() {
    return getAnalyzerId( _context );
  }

  protected final IParasoftServiceContext getContext() {
    return _context;
  }

  private static List<String> getConfigsFromDir( File configDir, String sTool, String sProtocol ) {
    List<String> result = new ArrayList<String>();
    if( configDir == null || !configDir.isDirectory() ) {
      Logger.getLogger().warn( "The config dir for protocol " + sProtocol + " does not exist: " + configDir );
      return result;
    }
    File[] aFiles = configDir.listFiles();
    // listFiles returns null when the directory cannot be read, so that case also yields an empty
    // list.
    if( aFiles == null ) {
      Logger.getLogger().debug( "The config dir is empty: " + configDir );
      return result;
    }

    // Entries follow the order listFiles gives, which is unsorted. Each .properties file becomes a
    // URL built from the analyzer id, the protocol and the file's name without its extension, so
    // abc.properties gives spec abc.
    for( File file : aFiles ) {
      String sConfigName = file.getName();
      if( !sConfigName.endsWith( PROPERTIES_EXT ) ) {
        Logger.getLogger().debug( "Skip the config name without proper extension: " + sConfigName );
        continue;
      }
      sConfigName = FileUtil.getNoExtensionName( file );

      ConfigurationUrl configUrl = new ConfigurationUrl( sTool, sProtocol, sConfigName );
      result.add( configUrl.toExternalForm() );
    }

    return result;
  }
}
