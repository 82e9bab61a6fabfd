package com.ellelia.xtest.configuration.api;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Provides the test configurations stored in one place (built-in, user, shared, server ...),
 * addressed by urls with its protocol.
 */
public interface ITestConfigurationDataProvider extends IParasoftService {

  /**
   * Factory for creating the service.
   */
  public interface Factory extends IParasoftServiceFactory<ITestConfigurationDataProvider, IParasoftServiceContext> {
  }

  /**
   * Returns the protocol of the urls of this provider, e.g. <code>builtin</code>.
   */
  public String getProviderProtocol();

  /**
   * Returns whether this provider can be used now.
   */
  public boolean isEnabled();

  /**
   * Returns whether configurations of this provider can be created, changed and deleted.
   */
  public boolean isEditable();

  /**
   * Returns whether the given url belongs to this provider.
   */
  public boolean accept( String sConfigUrl );

  /**
   * Returns the urls of all configurations of this provider.
   */
  public List<String> getAllTestConfigurationUrls();

  /**
   * Reads a configuration.
   * 
   * @param sConfigUrl the configuration url
   * @return the properties of the configuration
   * @throws IOException if the configuration cannot be read
   */
  public Properties getTestConfiguration( String sConfigUrl ) throws IOException;

  /**
   * Creates a configuration.
   * 
   * @param sConfigUrl the url of the new configuration
   * @param properties the initial properties
   * @return the properties of the created configuration
   * @throws IOException if the configuration cannot be created
   */
  public Properties createConfiguration( String sConfigUrl, Properties properties ) throws IOException;

  /**
   * Stores a configuration.
   * 
   * @param sConfigUrl the configuration url
   * @return <code>true</code> if stored
   * @throws IOException if the configuration cannot be stored
   */
  public boolean saveConfiguration( String sConfigUrl ) throws IOException;

  /**
   * Deletes a configuration.
   * 
   * @param sConfigUrl the configuration url
   * @return <code>true</code> if deleted
   */
  public boolean deleteConfiguration( String sConfigUrl ) throws IOException;

  /**
   * Returns the name of the configuration with the given url.
   */
  public String getConfigurationName( String sConfigUrl );

  /**
   * Returns the url that the configuration with the given url gets when renamed.
   * 
   * @param sConfigUrl the configuration url
   * @param sName the new name
   */
  public String getConfigurationUrlForName( String sConfigUrl, String sName );

}
