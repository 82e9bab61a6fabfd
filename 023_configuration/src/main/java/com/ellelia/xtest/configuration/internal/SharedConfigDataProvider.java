/*
 * Exposes test configurations kept in a shared repository through the shared-provider interface by
 * delegating to a SharedConfigManager built from the "configuration.share.path" preference. Most
 * operations first call getManager, which reuses the cached manager or rebuilds it when the raw
 * preference string has changed. With no usable path they fall back to false, null, -1 or an empty
 * list. Configurations are addressed by "team" protocol URLs, which the manager maps to local
 * files. Writes store the file locally and then upload it, while reads download only when the
 * local copy is missing or empty.
 */
package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.configuration.AbstractConfigDataProvider;
import com.ellelia.xtest.configuration.ConfigurationUtil;
import com.ellelia.xtest.configuration.ISharedTestConfigurationsDataProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Provider of test configurations stored in repository.
 */
public class SharedConfigDataProvider extends AbstractConfigDataProvider implements ISharedTestConfigurationsDataProvider {

  /**
   * Supplies the preferences read on every manager lookup and is handed to each new manager.
   */
  private final IParasoftServiceContext _context;

  /**
   * Raw, unresolved preference value the cached manager was built for; getManager compares it to
   * detect a changed setting.
   */
  private String                        _sPath         = null;
  /**
   * Stays null when the resolved path is blank, which makes the dependent methods return their
   * fallback values.
   */
  private SharedConfigManager           _sharedManager = null;

  /**
   * The protocol under which configs from a shared config are referenced.
   */
  static final String                   PROTOCOL       = "team";

  public SharedConfigDataProvider( IParasoftServiceContext context ) {
    _context = context;
  }

  /**
   * If the saved manager is for a different repository than indicated in preferences, a new one will be created to match the current preferences.
   * The manager that you get from this method will match the present preference settings. Note that the repository might be unavailable so
   * the manager might not return any configurations.
   */
  private synchronized SharedConfigManager getManager() {
    //check if our preferences have changed so that we don't use stale data
    String sCurrentPath = _context.getPreferences().getProperty( "configuration.share.path" );
    // Compares the raw string before variable resolution, so only a change in the raw value
    // triggers a rebuild.
    if( UObject.equals( sCurrentPath, _sPath ) ) {
      return _sharedManager;
    }

    // Recorded before building, so an empty path is cached too and is not evaluated again on each
    // call.
    _sPath = sCurrentPath;
    //get new values from preferences, and make sure all dynamic values are resolved
    String sSharePath = VariablesResolverUtil.getResolvedProperty( "configuration.share.path", _context );
    String[] asSegments = null;
    if( UString.isNonEmptyTrimmed( sSharePath ) ) {
      asSegments = PathUtil.splitPath( sSharePath );
    }
    // The first segment names the share and the segments from index 1 on are joined with "/";
    // segments [a, b, c] give share id "a" and configs path "b/c".
    if( !UArrays.isEmpty( asSegments ) ) {
      String sShareId = asSegments[0];
      String sShareConfigsPath = UString.concatenate( asSegments, 1, String.valueOf( "/" ) );
      _sharedManager = new SharedConfigManager( _context, sShareId, sShareConfigsPath );
    } else {
      // Clearing here means a blank path disables the provider rather than leaving the previous
      // manager in use.
      _sharedManager = null;
    }
    return _sharedManager;
  }

  /*
   * @see com.ellelia.xtest.configuration.ISharedTestConfigurationsDataProvider#isEnabled()
   */
  @Override
  public boolean isEnabled() {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return false;
    }

    return sharedManager.isRepositoryEnabled();
  }

  @Override
  public boolean isAvailable( boolean bForceCheck ) {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return false;
    }

    return sharedManager.isRepositoryAvailable( bForceCheck );
  }

  @Override
  public boolean isEditable() {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return false;
    }

    return sharedManager.isEditable();
  }

  @Override
  public String getActiveSharedConfigurationUrl() {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return null;
    }

    // Reads only the manager's cache and triggers no refresh, unlike getAllTestConfigurationUrls.
    ConfigurationUrl url = sharedManager.getActiveSharedConfigurationFromCache();
    if( url == null ) {
      return null;
    }

    return url.toExternalForm();
  }

  @Override
  public String getActiveMultiToolSharedConfigurationUrl() {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return null;
    }

    ConfigurationUrl url = sharedManager.getActiveMultiToolConfigurationFromCache();
    if( url == null ) {
      return null;
    }

    return url.toExternalForm();
  }

  @Override
  public String getSharedHost() {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return null;
    }

    return sharedManager.getHost();
  }

  @Override
  public int getSharedPort() {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      // -1 stands for no port when no shared repository is configured.
      return -1;
    }

    return sharedManager.getPort();
  }

  @Override
  public String getSharedUserName() {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return null;
    }

    return sharedManager.getUserName();
  }

  @Override
  public void refresh() {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return;
    }

    sharedManager.refresh();
  }

  @Override
  public String getProviderProtocol() {
    return SharedConfigDataProvider.PROTOCOL;
  }

  @Override
  public boolean accept( String sConfigurationUrl ) {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return false;
    }

    ConfigurationUrl configUrl = new ConfigurationUrl( sConfigurationUrl );
    // Any URL with the "team" protocol is accepted, without checking that the entry exists in the
    // repository.
    return getProviderProtocol().equals( configUrl.getProtocol() );
  }

  @Override
  public List<String> getAllTestConfigurationUrls() {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return Collections.emptyList();
    }

    List<String> result = new ArrayList<String>();
    // Refreshing before reading the cache makes the listing reflect the repository rather than
    // earlier cached contents.
    sharedManager.refresh();

    List<ConfigurationUrl> aConfigs = sharedManager.getSharedConfigsFromCache();
    // A null cache yields an empty list instead of null.
    if( aConfigs != null ) {
      for( ConfigurationUrl url : aConfigs ) {
        result.add( url.toExternalForm() );
      }
      return result;
    }

    return result;
  }

  @Override
  public Properties createConfiguration( String sConfigUrl, Properties properties ) throws IOException {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return null;
    }

    ConfigurationUrl url = new ConfigurationUrl( sConfigUrl );
    File file = sharedManager.getSharedConfigFile( url );
    // The properties are written locally before the upload, so the repository receives exactly the
    // given properties.
    storeConfigFile( file, properties );
    sharedManager.uploadConfigurationFile( file, url );

    // The result is loaded back from the local file, so it reflects what was written.
    Properties result = new FormattedProperties( toUrl( file ) );
    ((FormattedProperties)result).load();
    return result;
  }

  @Override
  public boolean saveConfiguration( String sConfigUrl ) throws IOException {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return false;
    }

    ConfigurationUrl url = new ConfigurationUrl( sConfigUrl );
    File file = sharedManager.getSharedConfigFile( url );
    // Uploads the local file as it currently is without rewriting it, so edits must already be
    // stored in that file.
    sharedManager.uploadConfigurationFile( file, url );

    Logger.getLogger().debug( "Uploading shared configuration for url " + url.toExternalForm() );
    return true;
  }

  @Override
  public boolean deleteConfiguration( String sConfigurationUrl ) {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return false;
    }

    ConfigurationUrl url = new ConfigurationUrl( sConfigurationUrl );
    // A failure to locate the local copy is only logged; the repository entry is still deleted and
    // true is returned.
    try {
      File file = sharedManager.getSharedConfigFile( url );
      if( file.isFile() ) {
        file.delete();
      }
    } catch( IOException e ) {
      Logger.getLogger().warn( e );
    }

    sharedManager.deleteConfigurationEntry( url );
    return true;
  }

  @Override
  public String getConfigurationName( String sConfigUrl ) {
    ConfigurationUrl url = new ConfigurationUrl( sConfigUrl );
    // The name is the URL's spec without its extension.
    return ConfigurationUtil.getNameWithoutExtension( url.getSpec() );
  }

  @Override
  public String getConfigurationUrlForName( String sConfigUrl, String sName ) {
    ConfigurationUrl url = new ConfigurationUrl( sConfigUrl );
    // Keeps the analyzer id and protocol and replaces only the spec with the new name.
    url = new ConfigurationUrl( url.getAnalyzerId(), url.getProtocol(), sName );
    return url.toExternalForm();
  }

  @Override
  protected URL getURL( String sConfigUrl ) throws MalformedURLException {
    SharedConfigManager sharedManager = getManager();
    if( sharedManager == null ) {
      return null;
    }

    ConfigurationUrl url = new ConfigurationUrl( sConfigUrl );
    try {
      File file = sharedManager.getSharedConfigFile( url );
      // Downloads only when the local copy is missing or empty; a non-empty local file is used as
      // is.
      if( !configurationExists( file ) ) {
        sharedManager.downloadConfigurationFile( file, url );
      }
      // Checked again after the download, so a download that produced no content yields null.
      if( !configurationExists( file ) ) {
        return null;
      }
      return toUrl( file );
    } catch( IOException e ) {
      Logger.getLogger().warn( e );
      return null;
    }
  }

  private static boolean configurationExists( File file ) {

    // A zero-length file counts as absent, so an empty copy leads getURL to download it again on
    // the next access.
    if( file.isFile() && file.length() > 0 ) {
      return true;
    }

    return false;
  }

}
