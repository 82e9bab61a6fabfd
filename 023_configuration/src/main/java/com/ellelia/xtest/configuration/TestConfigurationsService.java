/*
 * Dispatches test configuration operations to data providers found in the service registry and
 * wraps the Properties they return as configuration objects. Each operation first picks the first
 * provider whose accept method takes the URL; create, save, delete and rename also require that
 * provider to be enabled and editable. Providers, their protocols and the upgraders are looked up
 * once and cached behind synchronized getters. When a direct load fails, loading falls back to a
 * name-based lookup. FormattedProperties results become storable configurations that can be saved
 * back.
 */
package com.ellelia.xtest.configuration;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.configs.IDtpTestConfigurationDataProvider;
import com.ellelia.xtest.common.configs.IStorableTestConfiguration;
import com.ellelia.xtest.common.configs.ITestConfigurationsService2;
import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.common.preferences.ParasoftPreferenceStore;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.configuration.api.ITestConfigurationsUpgradeService;
import com.ellelia.xtest.configuration.internal.LazyTestConfiguration;
import com.ellelia.xtest.configuration.internal.StorableTestConfiguration;
import com.ellelia.xtest.configuration.internal.TestConfiguration;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Test configurations service.
 * 
 */
public class TestConfigurationsService implements ITestConfigurationsService2, IDiagnosableService {

  /**
   * All data providers used by this service, loaded lazily from the registered services.
   */
  private List<ITestConfigurationDataProvider> _dataProviders = null;

  /**
   * Filled on the first call to getUpgraders; like the other caches here, it is never reset
   * afterwards.
   */
  private List<ITestConfigurationsUpgradeService> _configUpgraders = null;
  /**
   * Protocols of the providers in provider order, without duplicates; built once in
   * getKnownProviderProtocols.
   */
  private List<String> _protocols = null;
  
  private final IParasoftServiceContext _context;

  public TestConfigurationsService( IParasoftServiceContext context ) {
    _context = context;
  }
  
  public IParasoftServiceContext getContext() {
    return _context;
  }
  
  @Override
  public synchronized List<String> getKnownProviderProtocols() {
    if( _protocols == null ) {
      _protocols = new ArrayList<String>();
      for( ITestConfigurationDataProvider provider : getDataProviders() ) {
        final String sProviderProtocol = provider.getProviderProtocol();
        // A protocol already seen is logged as an error and kept only once. The later provider
        // still stays in the provider list, where getProviderForProtocol finds the earlier one
        // first.
        if( _protocols.contains( sProviderProtocol ) ) {
          Logger.getLogger().error( "Non unique provider protocol: " + sProviderProtocol );
        }
        else {
          _protocols.add( sProviderProtocol );
        }
      }
    }
    return _protocols; 
  }
  
  @Override
  public ITestConfiguration getTestConfiguration( String sConfigUrl ) {
    return getTestConfiguration( sConfigUrl, false );
  }
  
  @Override
  public ITestConfiguration getTestConfiguration( String sConfigUrl, boolean bAcceptInvalid ) {
    //try to get config for a team url
    sConfigUrl = mapTeamUrl( sConfigUrl );
    
    // internalGetTestConfiguration returns null, not an exception, when no provider or only a
    // disabled one is found, so the fallback below runs only when a load fails.
    try {
      return internalGetTestConfiguration( sConfigUrl, bAcceptInvalid );
    }
    catch( IOException e ) {
      //try to find the config by its name based url
      ITestConfiguration config = null;
      // Fallback: loads every configuration of the provider and matches the URL against URLs
      // rebuilt from each configuration's getName(). This way a URL that names a configuration by
      // its name can still be found when the file spec differs.
      ITestConfigurationDataProvider provider = getProviderForUrl( sConfigUrl );
      if( provider != null && provider.isEnabled() ) {
        Map<String, ITestConfiguration> allConfigs = getAllConfigsByNameBasedUrl( provider );
        config = allConfigs.get( sConfigUrl );
      }
      
      if( config != null ) {
        return config;
      }
      else { //not found
        // Only the original IOException message is logged, and the caller gets null.
        Logger.getLogger().debug( e.getMessage() );
      }
      return null;
    }
  }

  private String mapTeamUrl( String sConfigUrl ) {
    ConfigurationUrl url = new ConfigurationUrl( sConfigUrl );
    // Team URLs are served by the user provider: a team URL with spec X becomes a user URL with
    // the same analyzer id and spec X.
    if( "team".equals( url.getProtocol() ) ) { //$NON-NLS-1$
      ConfigurationUrl mapped = new ConfigurationUrl( url.getAnalyzerId(), "user", url.getSpec() ); //$NON-NLS-1$
      return mapped.toExternalForm();
    }
    return sConfigUrl;
  }

  private ITestConfiguration internalGetTestConfiguration( final String sConfigUrl, boolean bAcceptInvalid ) throws IOException {
    final ITestConfigurationDataProvider provider = getProviderForUrl( sConfigUrl );
    if( provider == null ) {
      Logger.getLogger().warn( "No config provider registered for url: " + sConfigUrl );
      return null;
    }
    if( !provider.isEnabled() ) {
      Logger.getLogger().warn( "Config provider for url: " + sConfigUrl + " is not enabled." );
      return null;
    }
    
    // For a DTP provider, the properties are not read yet when config info exists and either
    // invalid configs are accepted or the info has no error message; LazyTestConfiguration calls
    // the Callable later to load them. In every other case the properties are loaded right away
    // below.
    if( provider instanceof IDtpTestConfigurationDataProvider ) {
      IDtpTestConfigurationDataProvider dtpProvider = (IDtpTestConfigurationDataProvider)provider;
      ConfigInfo configInfo = dtpProvider.getConfigurationInfo( sConfigUrl );
      if( configInfo != null && ( bAcceptInvalid || UString.isEmpty( configInfo.getErrorMessage() ) ) ) {
        Callable<ITestConfiguration> callable = new Callable<ITestConfiguration>() {
          @Override
          public ITestConfiguration call() throws IOException  {
            Properties properties = provider.getTestConfiguration( sConfigUrl );
            return getConfiguration( sConfigUrl, properties );
          }
        };
        
        return new LazyTestConfiguration( configInfo, callable );
      }
    }
    Properties properties = provider.getTestConfiguration( sConfigUrl );
    return getConfiguration( sConfigUrl, properties );
  }

  @Override
  public List<String> getAllTestConfigurationUrls() {
    List<String> result = new ArrayList<String>();
    for( ITestConfigurationDataProvider provider : getDataProviders() ) {
      if( !provider.isEnabled() ) {
        continue;
      }

      // A provider may return null here; such a provider simply adds nothing.
      List<String> urls = provider.getAllTestConfigurationUrls();
      if( urls != null ) {
        result.addAll( urls );
      }
    }
    return result;
  }
  
  @Override
  public List<String> getAllTestConfigurationUrls( String sProviderProtocol ) {
    ITestConfigurationDataProvider provider = getProviderForProtocol( sProviderProtocol );
    if( provider != null && provider.isEnabled() ) {
      return provider.getAllTestConfigurationUrls();
    }
    // Returns null, not an empty list, when the protocol is unknown or its provider is disabled.
    return null;
  }
  
  @Override
  public ITestConfiguration createConfiguration( String sConfigUrl, ITestConfiguration baseConfig ) {
    // With no base config, both the properties and the path are passed on as null to
    // getInitialProperties.
    Properties properties = getSourceProperties( baseConfig );
    String[] asPath = baseConfig == null ? null : baseConfig.getPath();
    
    return createConfiguration( sConfigUrl, asPath, properties );
  }
  
  public ITestConfiguration createConfiguration(
    String sConfigUrl, String[] asPath, Properties initialProperties )
  {
    ITestConfigurationDataProvider provider = getProviderForUrl( sConfigUrl );
    if( !canBeUsed( provider ) ) {
      return null;
    }
    
    try {
      String sConfigName = provider.getConfigurationName( sConfigUrl );
      // The name stored in the new properties comes from the provider's reading of the URL, not
      // from the base configuration.
      FormattedProperties properties = getInitialProperties( initialProperties, sConfigName, asPath );
      Properties props = provider.createConfiguration( sConfigUrl, properties );
      return getConfiguration( sConfigUrl, props );
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
      return null;
    }
  }

  @Override
  public boolean deleteConfiguration( ITestConfiguration config ) {
    String sUrl = config.getConfigurationUrl();
    ITestConfigurationDataProvider provider = getProviderForUrl( sUrl );
    if( !canBeUsed( provider ) ) {
      return false;
    }

    try {
      boolean bDeleted = provider.deleteConfiguration( sUrl );
      Logger.getLogger().debug( "Deleted test configuration "  + sUrl + ": " + bDeleted );
      // After a successful delete, the preference store of a storable configuration is also
      // unloaded by its URL.
      if( bDeleted && config instanceof IStorableTestConfiguration ) {
        IParasoftPreferenceStore store = ((IStorableTestConfiguration)config).getStore();
        ParasoftPreferenceStore.unloadStore( store.getURL() );
      }
      return bDeleted;
    } catch (IOException e) {
      Logger.getLogger().warn( e );
      return false;
    }
  }

  @Override
  public boolean saveConfiguration( ITestConfiguration config ) {
    ITestConfigurationDataProvider provider = getProviderForUrl( config.getConfigurationUrl() );
    if( !canBeUsed( provider ) ) {
      return false;
    }
    
    try {
      if( config instanceof StorableTestConfiguration ) {
        StorableTestConfiguration storableConfig = ( StorableTestConfiguration )config;
        FormattedProperties sourceProperties = storableConfig.getSourceProperties();
        // Edited source text takes precedence: it is saved and the configuration is reopened from
        // it; otherwise the preference store is written. In both cases the provider's
        // saveConfiguration runs last, and a non-storable configuration goes straight to it.
        if( sourceProperties.isDirty() ) {
          sourceProperties.save();
          storableConfig.reopen();
        }
        else {
          IParasoftPreferenceStore store = storableConfig.getStore();
          try {
            store.store();
          }
          catch( PreferenceException e ) {
            Logger.getLogger().warn( e );
            return false;
          }
        }
      }
      return provider.saveConfiguration( config.getConfigurationUrl() );
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
      return false;
    }
  }

  @Override
  public ITestConfiguration renameConfiguration(
    ITestConfiguration config, String sName )
  {
    String sConfigUrl = config.getConfigurationUrl();
    ITestConfigurationDataProvider provider = getProviderForUrl( sConfigUrl );
    if( !canBeUsed( provider ) ) {
      return null;
    }
    
    // The new URL keeps the same provider; an empty or blank result aborts the rename.
    String sNewUrl = provider.getConfigurationUrlForName( sConfigUrl, sName );
    if( UString.isEmptyTrimmed( sNewUrl ) ) {
      return null;
    }
    try {
      Properties baseProperties = getSourceProperties( config );
      // The copy takes the old configuration's source properties, sets configuration.name to the
      // new name and keeps the old path.
      Properties properties = getInitialProperties( baseProperties, sName, config.getPath() );
      properties = provider.createConfiguration( sNewUrl, properties );
      ITestConfiguration renamed = getConfiguration( sNewUrl, properties );
      if( renamed == null ) {
        return null;
      }
      // The old configuration is deleted only after the renamed one has been created and wrapped,
      // so a failed creation leaves the original in place.
      deleteConfiguration( config );
      return renamed;
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
      return null;
    }
  }

  @Override
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    return TestConfigurationsServiceDiagnostics.getServiceSettings( context );
  }

  @Override
  public String getDiagnosticInfo(
    IParasoftServiceContext context, VerbosityLevel verbosity )
  {
    return TestConfigurationsServiceDiagnostics.getDiagnosticInfo( this );
  }

  @Override
  public void upgrade( Properties configProperties ) {
    // Each upgrader runs in turn on the same Properties object, in the order getUpgraders returns;
    // their boolean results are not used.
    for( ITestConfigurationsUpgradeService service : getUpgraders() ) {
      service.performUpgrade( configProperties );
    }
  }

  public synchronized List<ITestConfigurationDataProvider> getDataProviders() {
    if( _dataProviders == null ) {
      _dataProviders = new ArrayList<ITestConfigurationDataProvider>();
      // The registry is queried once, so providers registered later are not picked up by this
      // instance.
      _dataProviders.addAll( ServiceUtil.getServices( ITestConfigurationDataProvider.class, _context ) );
    }
    return _dataProviders;
  }
  
  private ITestConfiguration getConfiguration( String sConfigUrl, Properties props ) {
    if( props == null ) {
      return null;
    }
    // FormattedProperties give a StorableTestConfiguration, which saveConfiguration handles by
    // saving its source properties or its store; any other Properties give a plain
    // TestConfiguration.
    if( props instanceof FormattedProperties ) {
      FormattedProperties sp = (FormattedProperties)props;
      return new StorableTestConfiguration( sConfigUrl, sp, this );
    }
    return new TestConfiguration( sConfigUrl, props, this );
  }
  
  private ITestConfigurationDataProvider getProviderForProtocol( String sProviderProtocol ) {
    for( ITestConfigurationDataProvider provider : getDataProviders() ) {
      // Matching is exact and case-sensitive, and the first provider with the protocol wins.
      if( provider.getProviderProtocol().equals( sProviderProtocol ) ) {
        return provider;
      }
    }
    return null;
  }

  private ITestConfigurationDataProvider getProviderForUrl( String sConfigUrl ) {
    for( ITestConfigurationDataProvider provider : getDataProviders() ) {
      // Provider order decides the result when several providers accept the same URL.
      if( provider.accept( sConfigUrl ) ) {
        return provider;
      }
    }
    return null;
  }

  private synchronized List<ITestConfigurationsUpgradeService> getUpgraders() {
    if( _configUpgraders == null ) {
      // Unlike getDataProviders, this lookup passes no service context.
      _configUpgraders = ServiceUtil.getServices( ITestConfigurationsUpgradeService.class );
    }
    return _configUpgraders;
  }

  private static boolean canBeUsed( ITestConfigurationDataProvider provider ) {
    // Being enabled is enough for reading; the writing operations also need isEditable.
    if( provider == null || !provider.isEnabled() || !provider.isEditable() ) {
      return false;
    }
    return true;
  }

  private static Properties getSourceProperties( ITestConfiguration config ) {
    Properties properties = null;
    // A storable configuration gives its source properties, any other configuration falls back to
    // getProperties, and a null config stays null.
    if( config instanceof IStorableTestConfiguration ) {
      properties = ((IStorableTestConfiguration)config).getSourceProperties();
    }
    else if( config != null ) {
      properties = config.getProperties();
    }
    return properties;
  }

  private static FormattedProperties getInitialProperties(
    Properties initialProperties, String sConfigName, String[] asPath ) throws IOException
  {
    // The result is built from a byte serialization of the source rather than from the source
    // object itself.
    byte[] abContent = FormattedProperties.toRawBytes( initialProperties );
    FormattedProperties result = new FormattedProperties( abContent );
    result.setProperty( "configuration.name", sConfigName ); //$NON-NLS-1$
    // A non-empty path is joined with '/' by arrayToPrefString into configuration.path; an empty
    // or null path removes any inherited value.
    if( !UArrays.isEmpty( asPath ) ) {
      String sPath = PreferenceUtil.arrayToPrefString( asPath, '/', false );
      result.setProperty( "configuration.path", sPath ); //$NON-NLS-1$
    }
    else {
      result.remove( "configuration.path" ); //$NON-NLS-1$
    }
    // These two keys are dropped from the properties of every new or renamed configuration.
    result.remove( "com.ellelia.xtest.checkers.api.config.name" ); //$NON-NLS-1$
    result.remove( "com.ellelia.xtest.checkers.api.config.path" ); //$NON-NLS-1$

    return result;
  }

  private Map<String, ITestConfiguration> getAllConfigsByNameBasedUrl( ITestConfigurationDataProvider provider ) {
    Map<String, ITestConfiguration> result = new HashMap<String, ITestConfiguration>();
    List<String> urls = provider.getAllTestConfigurationUrls();
    if( urls == null ) {
      return result;
    }
    for( String sConfigUrl : urls ) {
      try {
        // Each configuration is loaded with bAcceptInvalid set to false. One that fails is logged
        // and skipped, and configurations without a name are left out of the map.
        ITestConfiguration config = internalGetTestConfiguration( sConfigUrl, false );
        if( config != null ) {
          String sName = config.getName();
          if( sName != null ) {
            String sNameBasedUrl = provider.getConfigurationUrlForName( sConfigUrl, sName );
            // When two configurations map to the same name-based URL, only the later one stays in
            // the map.
            result.put( sNameBasedUrl, config );
          }
        }
      }
      catch( IOException e ) {
        Logger.getLogger().warn( e.toString() );
      }
    }
    return result;
  }

}
