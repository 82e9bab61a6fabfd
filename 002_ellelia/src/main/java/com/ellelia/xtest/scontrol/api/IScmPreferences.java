package com.ellelia.xtest.scontrol.api;

import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Source control settings: the enabled source controls, their client settings and the defined
 * repositories.
 */
public interface IScmPreferences {

  /**
   * @return the context the settings are read from
   */
  IParasoftServiceContext getContext();

  /**
   * @return <code>true</code> when the source control with the given key is enabled
   */
  boolean isSourceControlEnabled( String sVendorId );

  /**
   * Enables or disables the source control with the given key.
   */
  void setSourceControlEnabled( String sVendorId, boolean bEnabled );

  /**
   * @return <code>true</code> when repositories are configured automatically
   */
  boolean isAutoconfEnabled();

  /**
   * @return all the settings of the given source control
   */
  Properties getSettings( String sVendorId );

  /**
   * Stores the given settings of the given source control.
   */
  void setSettings( String sVendorId, Properties settings );

  /**
   * @return the value of the given settings key or <code>null</code>
   */
  String getSetting( String sSettingKey );

  /**
   * @return the client settings (usually the path of the client executable) of the given source
   *         control, or <code>null</code> when not set
   */
  String getClientSettings( String sVendorId );

  /**
   * Stores the client settings of the given source control.
   */
  void setClientSettings( String sVendorId, String sClientSettings );

  /**
   * @return all the defined repositories
   */
  RepositoryDescription[] getRepositoryDescriptions();

  /**
   * @return the defined repositories of the given source control
   */
  RepositoryDescription[] getRepositoryDescriptions( String sVendorId );

  /**
   * @return the defined repositories whose source control is enabled
   */
  RepositoryDescription[] getEnabledRepositories();

  /**
   * Adds a repository description, unless an equal one is defined.
   * @return <code>true</code> if the description has been added
   */
  boolean addRepositoryDescription( RepositoryDescription desc );

  /**
   * Removes the given repository description.
   */
  void removeSourceControlDescription( RepositoryDescription desc );

  /**
   * Replaces the source description with the target one.
   * @return <code>true</code> if the source description has been found
   */
  boolean updateSourceControlDescription( RepositoryDescription source, RepositoryDescription target );

  /**
   * @return the first enabled repository whose properties equal the given ones, or <code>null</code>
   */
  RepositoryDescription lookUpRepository( IRepositoryProperties properties,
                                          IRepositoryProperties.RepositoryComparison comparison );

  /**
   * Remembers a repository description that lacks data given by users.
   */
  void addIncompleteRepositoryDescription( RepositoryDescription repositoryDesc );

  /**
   * @return the repository descriptions that lack data given by users
   */
  Set<RepositoryDescription> getIncompleteRepositories();

  /**
   * @return the repository settings that could not be read
   */
  List<Properties> getInvalidRepositories();
}
