package com.ellelia.xtest.configuration.api;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.util.List;
import java.util.Properties;

/**
 * Service that finds, creates, stores and deletes test configurations through the registered
 * {@link ITestConfigurationDataProvider}s.
 */
public interface ITestConfigurationsService extends IParasoftService {

  /**
   * Factory for creating the service.
   */
  public interface Factory extends IParasoftServiceFactory<ITestConfigurationsService, IParasoftServiceContext> {
  }

  /**
   * Returns the protocols of all data providers.
   */
  public List<String> getKnownProviderProtocols();

  /**
   * Returns all data providers.
   */
  public List<ITestConfigurationDataProvider> getDataProviders();

  /**
   * Returns the configuration with the given url.
   * 
   * @param sConfigUrl the configuration url
   * @return the configuration, or <code>null</code> if there is none
   */
  public ITestConfiguration getTestConfiguration( String sConfigUrl );

  /**
   * Returns the urls of the configurations of all enabled providers.
   */
  public List<String> getAllTestConfigurationUrls();

  /**
   * Returns the urls of the configurations of the provider with the given protocol.
   */
  public List<String> getAllTestConfigurationUrls( String sProviderProtocol );

  /**
   * Creates a configuration as a copy of another one.
   * 
   * @param sConfigUrl the url of the new configuration
   * @param baseConfig the configuration to copy, or <code>null</code>
   * @return the new configuration, or <code>null</code> if it cannot be created
   */
  public ITestConfiguration createConfiguration( String sConfigUrl, ITestConfiguration baseConfig );

  /**
   * Creates a configuration.
   * 
   * @param sConfigUrl the url of the new configuration
   * @param asPath the path of the new configuration, or <code>null</code>
   * @param initialProperties the initial properties, or <code>null</code>
   * @return the new configuration, or <code>null</code> if it cannot be created
   */
  public ITestConfiguration createConfiguration( String sConfigUrl, String[] asPath, Properties initialProperties );

  /**
   * Deletes a configuration.
   */
  public boolean deleteConfiguration( ITestConfiguration config );

  /**
   * Stores a configuration.
   */
  public boolean saveConfiguration( ITestConfiguration config );

  /**
   * Renames a configuration; the renamed configuration is of the same kind as the given one.
   * 
   * @return the renamed configuration, or <code>null</code> if it cannot be renamed
   */
  public <T extends ITestConfiguration> T renameConfiguration( T config, String sName );

}
