package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;

import java.io.File;
import java.util.Properties;

/**
 * Demo repository described only by a local directory path, stored under the "dir" key.
 */
public class DemoRepositoryProperties implements IRepositoryProperties {


  private String       _sLocalDir;

  private static final String DIR_KEY = "dir";

  public DemoRepositoryProperties() {
    this( "" );
  }

  public DemoRepositoryProperties( String sLocalDir ) {
    _sLocalDir = sLocalDir;
  }

  /**
   * Returns the repository vendor id.
   * 
   * @return the vendor id of this repository
   */
  public String getVendorId() {
    return "demo";
  }

  /**
   * Returns the directory path.
   * 
   * @return the directory path
   */
  public String getRootDir() {
    return _sLocalDir;
  }

  /**
   * Converts this object to a set of properties.
   * 
   * @return a set of properties
   */
  public Properties toProperties() {
    return toProperties( ExportOptions.Full );
  }

  /**
   * Converts this object to a set of properties.
   * 
   * @param options
   *          options which properties to save
   * @return a set of properties
   */
  public Properties toProperties( ExportOptions options ) {
    // Every export option writes the same single key, so Full and partial exports are identical.
    Properties properties = new Properties();
    properties.setProperty( DIR_KEY, _sLocalDir );
    return properties;
  }

  /**
   * Loads this object state from a set of properties. If this object must have
   * data (i.e. actual directory path) then it throws an IllegalArgumentException
   * that must contain information about the missing properties.
   * 
   * @param properties
   *          the object properties
   * @throws IllegalArgumentException
   *           if this object can not be created due to wrong or missing
   *           properties
   */
  public void load( Properties properties ) throws IllegalArgumentException {
    // Only the presence of the key is checked; an empty value is accepted and gives an empty
    // directory path.
    if ( !properties.containsKey( DIR_KEY ) ) {
      throw new IllegalKeysException( "Missing required property: " + DIR_KEY, DIR_KEY );
    }
    // Null here means the stored value is not a String; it becomes an empty path.
    _sLocalDir = properties.getProperty( DIR_KEY );
    if ( _sLocalDir == null ) {
      _sLocalDir = "";
    }
  }

  /**
   * Check whether the specified object shares repository properties.
   * <b>Note: Care should be taken to not show warnings based on identical repository data, e.g. when two separate
   * location paths point to the same location.</b>
   * 
   * @param repository
   *          the repository to compare
   * @return True of the two repositories share the same properties.
   */
  public boolean equalsRepository( IRepositoryProperties repository ) {
    return equalsRepository( repository, RepositoryComparison.Full );
  }

  /**
   * Check whether the specified object shares repository properties.
   * Whether local data should be taken into consideration is determined by the {@code localOption} argument. See
   * {@link RepositoryComparison}.
   * <b>Note: Care should be taken to not show warnings based on identical repository data, e.g. when two separate
   * location paths point to the same location.</b>
   * 
   * @param repository
   *          the repository to compare
   * @param localOption
   *          how to treat local data
   * @return True of the two repositories share the same properties.
   */
  public boolean equalsRepository( IRepositoryProperties repository, RepositoryComparison localOption ) {
    if ( !(repository instanceof DemoRepositoryProperties) ) {
      return false;
    }
    // Comparison goes through File, so "repo" and "repo/" match here, while equals compares the
    // raw strings and treats them as different.
    DemoRepositoryProperties dirRepos = (DemoRepositoryProperties)repository;
    File localDir = new File(_sLocalDir);
    File otherDir = new File(dirRepos._sLocalDir);
    return localDir.equals(otherDir);
  }

  @Override
  public boolean equals( Object object ) {
    if ( !(object instanceof DemoRepositoryProperties) ) {
      return false;
    }
    // Raw string comparison keeps equals consistent with hashCode, which hashes the same string.
    return _sLocalDir.equals( ((DemoRepositoryProperties)object)._sLocalDir );
  }

  @Override
  public int hashCode() {
    return _sLocalDir.hashCode();
  }

  @Override
  public String toString() {
    return _sLocalDir;
  }

  public String format( IRepositoryCredentials credentials ) {
    return _sLocalDir;
  }

}
