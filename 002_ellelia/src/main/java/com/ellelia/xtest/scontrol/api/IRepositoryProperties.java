package com.ellelia.xtest.scontrol.api;

import java.util.Properties;

/**
 * Properties that identify a source control repository (location, workspace, ...).
 */
public interface IRepositoryProperties {

  /**
   * What {@link IRepositoryProperties#toProperties(ExportOptions)} writes.
   */
  enum ExportOptions {
    /** All the properties */
    Full,
    /** Only the properties that identify the repository, without data of the local machine (workspace, branch, ...) */
    IgnoreLocalData
  }

  /**
   * How {@link IRepositoryProperties#equalsRepository(IRepositoryProperties, RepositoryComparison)} compares.
   */
  enum RepositoryComparison {
    /** All the properties must match */
    Full,
    /** Data of the local machine (workspace, branch, ...) is not compared */
    IgnoreLocalData
  }

  /**
   * @return the key of the source control vendor these properties belong to
   */
  String getVendorId();

  /**
   * Reads the properties.
   * @throws IllegalArgumentException (usually {@link IllegalKeysException}) when required keys are missing
   */
  void load( Properties properties ) throws IllegalArgumentException;

  /**
   * @return all the properties, readable by {@link #load(Properties)}
   */
  Properties toProperties();

  /**
   * @return the properties selected by the given options
   */
  Properties toProperties( ExportOptions options );

  /**
   * @return a text that describes the repository to users
   */
  String format( IRepositoryCredentials credentials );

  /**
   * @return <code>true</code> when both properties describe the same repository
   */
  boolean equalsRepository( IRepositoryProperties properties );

  /**
   * @return <code>true</code> when both properties describe the same repository, compared as given
   */
  boolean equalsRepository( IRepositoryProperties properties, RepositoryComparison comparison );
}
