/*
 * Holds one local directory path as the demo vendor's repository settings. load and toProperties
 * convert it to and from a Properties object under the key "dir". It is compared as a File by
 * equalsRepository and as a raw string by equals and hashCode.
 */
package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;

import java.io.File;
import java.util.Properties;

public class DemoRepositoryProperties implements IRepositoryProperties {
  private String _sLocalDir;

  private static final String DIR_KEY = "dir"; //$NON-NLS-1$

  /**
   * Creates a blank properties object.
   */
  public DemoRepositoryProperties() {
    // A blank object holds an empty string, not null, so equals and hashCode work on it.
    this( "" ); //$NON-NLS-1$
  }

  /**
   * Creates a properties object with the given local directory.
   * @param sLocalDir The local directory.
   */
  public DemoRepositoryProperties( String sLocalDir ) {
    _sLocalDir = sLocalDir;
  }

  /**
   * Returns the root directory.
   * @return The root directory.
   */
  public String getRootDir() {
    return _sLocalDir;
  }

  /**
   * {@inheritDoc}
   */
  public String getVendorId() {
    return "demo"; //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public Properties toProperties() {
    // The options are ignored; toProperties always writes the single "dir" key.
    return toProperties( ExportOptions.Full );
  }

  /**
   * {@inheritDoc}
   */
  public Properties toProperties( ExportOptions options ) {
    final Properties props = new Properties();
    props.setProperty( DIR_KEY, _sLocalDir );
    return props;
  }

  public void load( Properties props ) throws IllegalArgumentException {
    //verify
    if( !props.containsKey( DIR_KEY ) ) {
      // The array holds the message first and the missing key second.
      throw new IllegalKeysException( new String[] {"Missing required property: " + DIR_KEY, //$NON-NLS-1$
                                                   DIR_KEY} );
    }
    _sLocalDir = props.getProperty( DIR_KEY );
    // getProperty returns null when the stored value is not a String, even though the key is
    // present, so null falls back to "".
    if( _sLocalDir == null ) {
      _sLocalDir = ""; //$NON-NLS-1$
    }
  }
  
  /** 
   * {@inheritDoc}
   */
  public boolean equalsRepository( IRepositoryProperties repository ) {
    return equalsRepository( repository, RepositoryComparison.Full );
  }

  /**
   * {@inheritDoc} 
   */
  public boolean equalsRepository( IRepositoryProperties repository, RepositoryComparison comparison ) {
    // The comparison mode is ignored. Paths are compared as File objects, so "a" and "a/" match,
    // but a path and its canonical form may not.
    if( !(repository instanceof DemoRepositoryProperties) ) {
      return false;
    }

    DemoRepositoryProperties dirRepos = (DemoRepositoryProperties)repository;
    File localDir = new File( _sLocalDir );
    File otherDir = new File( dirRepos._sLocalDir );
    return localDir.equals( otherDir );
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object object ) {
    if( !(object instanceof DemoRepositoryProperties) ) {
      return false;
    }

    // Raw string comparison, stricter than equalsRepository and consistent with hashCode.
    return _sLocalDir.equals( ((DemoRepositoryProperties)object)._sLocalDir );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return _sLocalDir.hashCode();
  }

  @Override
  public String toString() {
    return _sLocalDir;
  }

  /**
   * {@inheritDoc}.
   */
  public String format( IRepositoryCredentials credentials ) {
    // The credentials are unused; the directory is the whole description.
    return _sLocalDir;
  }
}
