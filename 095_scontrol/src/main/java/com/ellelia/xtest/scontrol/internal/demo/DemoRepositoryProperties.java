/*
 * Describes a demo repository by one local directory path, stored under the "dir" key, and reports
 * the demo service key as its vendor. It has two comparisons: equals and hashCode use the exact
 * path string, while equalsRepository compares the paths as File objects. So "/repo/" and "/repo"
 * match under equalsRepository but not under equals.
 */
package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;

import java.io.File;
import java.util.Properties;

public class DemoRepositoryProperties implements IRepositoryProperties {

  public DemoRepositoryProperties()
  {
    this("");
  }

  public DemoRepositoryProperties( String sLocalDir )
  {
    _sLocalDir = sLocalDir;
  }

  public String getRootDir()
  {
    return _sLocalDir;
  }

  public String getVendorId()
  {
    return DemoSourceControlService.KEY;
  }

  public Properties toProperties()
  {
    return toProperties( ExportOptions.Full );
  }

  /**
   * Every export option yields the same single dir entry.
   */
  public Properties toProperties( ExportOptions options )
  {
    Properties props = new Properties();
    props.setProperty( DIR_KEY, _sLocalDir );
    return props;
  }

  /**
   * @see IRepositoryProperties#load(Properties)
   */
  public void load( Properties props ) throws IllegalArgumentException
  {
    if (!props.containsKey(DIR_KEY))
    {
      throw new IllegalKeysException(new String[] {"Missing required property: " + DIR_KEY, DIR_KEY});
    }
    // if dir is not set method return null
    // for compatibility it method return empty String
    _sLocalDir = props.getProperty( DIR_KEY );
    // The key can be present while getProperty gives null, as when the stored value is not a
    // String. An empty path keeps equals and hashCode off null.
    if (_sLocalDir == null) {
      _sLocalDir = "";
    }
  }

  public boolean equalsRepository( IRepositoryProperties repository )
  {
    return equalsRepository(repository, RepositoryComparison.Full);
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.api.IRepositoryProperties#equalsRepository(com.ellelia.xtest.scontrol.api.IRepositoryProperties, com.ellelia.xtest.scontrol.api.IRepositoryProperties.RepositoryComparison)
   */
  public boolean equalsRepository(IRepositoryProperties repository, RepositoryComparison comparison) {
    // The comparison mode does not change the result, and a properties object of another class
    // never matches.
    if (!(repository instanceof DemoRepositoryProperties )) {
      return false;
    }

    DemoRepositoryProperties dirRepos = (DemoRepositoryProperties)repository;
    File localDir = new File( _sLocalDir );
    File otherDir = new File( dirRepos._sLocalDir );
    return localDir.equals( otherDir );
  }

  public boolean equals( Object object )
  {
    if( !(object instanceof DemoRepositoryProperties ) ) {
      return false;
    }
    return _sLocalDir.equals(((DemoRepositoryProperties)object)._sLocalDir);
  }

  public int hashCode()
  {
    return _sLocalDir.hashCode();
  }

  public String toString()
  {
    return _sLocalDir;
  }

  /**
   * The credentials play no part; the formatted repository is just the directory path.
   */
  public String format(IRepositoryCredentials credentials) {
    return _sLocalDir;
  }

  private String _sLocalDir;

  /** Key of directory property. */
  private static final String DIR_KEY = "dir";
}
