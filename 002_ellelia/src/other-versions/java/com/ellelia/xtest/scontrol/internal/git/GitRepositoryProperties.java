package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;

import java.io.Serializable;
import java.util.Properties;

/**
 * Properties containing all information needed to customize a Git repository.
 *
 */
public class GitRepositoryProperties implements IRepositoryProperties, Serializable {

  /**
   * Null whenever no remote is set; an empty url is never stored, only null.
   */
  private String _url = null;

  private String _workspace = null;

  private boolean _bPush = false;
  
  private boolean _bPull = true;

  /**
   * Default branch name which will be used when local workspace only is used
   * (no url to remote).
   */
  public static final String DEFAULT_BRANCH = "master";

  static final String WORKSPACE = "workspace";
  private static final String WORKSPACE_OLD = "gitWorkspace";

  private static final boolean DEFAULT_PULL = true;
  private static final boolean DEFAULT_PUSH = false;
  
  private static final long serialVersionUID = 8586497528295849441L;

  /**
   * Empty constructor.
   */
  public GitRepositoryProperties() {
  }

  /**
   * Creates a Git Repository based on a URL and a Workspace. The URL is
   * allowed to be empty, but the Workspace is not.
   * 
   * @param url
   * @param workspace
   */
  public GitRepositoryProperties( String url, String workspace ) {
    this( url, workspace, DEFAULT_PUSH, DEFAULT_PULL );
  }

  /**
   * Creates a Git Repository based on a URL and a Workspace. The URL is
   * allowed to be empty, but the Workspace is not.
   * 
   * @param url
   * @param workspace
   * @param bPush
   * @param bPull
   */
  public GitRepositoryProperties( String url, String workspace, boolean bPush, boolean bPull  ) {
    _workspace = workspace;
    setNormalizedUrl( url );
    _bPush = bPush;
    _bPull = bPull;
  }

  /**
   * Sets normalized url (without trailing slash). If url is empty {@link #_url} will be null.
   */
  private void setNormalizedUrl( String url ) {
    if( UString.isEmpty( url ) ) {
      _url = null;
    }
    else {
      if( url.endsWith( "/" ) ) { //$NON-NLS-1$
        url = UString.chop( url );
      }
      _url = url;
    }
  }

  /**
   * Gets string representing remote repository url.
   * 
   * @return remote url or null if not set
   */
  public String getURL() {
    return _url;
  }

  /**
   * Sets url of remote repository.
   * 
   * @param url
   */
  public void setURL( String url ) {
    setNormalizedUrl( url );
  }

  /**
   * Gets string representing path to local (disk) workspace directory. Unless
   * working in workspaceless mode this should always be set.
   * 
   * @return local directory path
   */
  public String getWorkspace() {
    return _workspace;
  }

  /**
   * Sets local workspace directory.
   * 
   * @param workspace
   */
  public void setWorkspace( String workspace ) {
    _workspace = workspace;
  }
  
  /**
   * Check if push should be enabled.
   * @return push enabled
   */
  public boolean allowPush() {
    return _bPush;
  }
  
  /**
   * Sets push.
   * @param bPush
   */
  public void setPush( boolean bPush  ) {
    _bPush = bPush;
  }
  
  /**
   * Check if pull should be enabled.
   * @return pull enabled.
   */
  public boolean allowPull() {
    return _bPull;
  }
  
    /**
   * Sets pull.
   * @param bPull
   */
  public void setPull( boolean bPull  ) {
    _bPull = bPull;
  }
  
  public String getVendorId() {
    return "git";
  }

  public void load( Properties properties ) throws IllegalArgumentException {
    setNormalizedUrl( properties.getProperty( "url" ) );
    // The "workspace" key wins; "gitWorkspace" is read only when it is absent, so files using the
    // old key still load.
    _workspace = properties.getProperty( WORKSPACE );
    if( _workspace == null ) {
      _workspace = properties.getProperty( WORKSPACE_OLD );
    }
    
    // An empty url was already turned into null, so loading needs either a workspace key or a
    // non-empty url.
    if( _workspace == null && _url == null ) {
      throw new IllegalKeysException( new String[] { WORKSPACE }, new String[] { "url" } );
    }
    
    // Runs after the check, so properties with only a url get the JVM working directory as
    // workspace.
    if( UString.isEmpty( _workspace )  ) {
      _workspace = System.getProperty( "user.dir" );
    }
    
  }

  public Properties toProperties() {
    return toProperties( ExportOptions.Full );
  }

  public Properties toProperties( ExportOptions options ) {
    Properties props = new Properties();
    boolean bHasRemote = false;
    // A blank or whitespace-only url is not written and counts as having no remote.
    if (UString.isNonEmptyTrimmed(_url))
    {
      bHasRemote = true;
      props.setProperty("url", _url);
    }
    
    // With a remote, only Full export writes the workspace; a local-only repository always writes
    // it, since nothing else would identify it.
    if( ( options == ExportOptions.Full || !bHasRemote ) && UString.isNonEmptyTrimmed( _workspace ) ) {
      props.setProperty( WORKSPACE, _workspace );
    }

    return props;
  }

  public String format( IRepositoryCredentials credentials ) {
    if( UString.isNonEmpty( _url ) ) {
      return _url;
    }
    else {
      return "Local: " + _workspace; //$NON-NLS-1$
    }
  }

  public boolean equalsRepository( IRepositoryProperties repositoryProperties ) {
    return equalsRepository( repositoryProperties, RepositoryComparison.Full );
  }

  public boolean equalsRepository( IRepositoryProperties properties,
                                   RepositoryComparison localOption ) {
    if ( !(properties instanceof GitRepositoryProperties) ) {
      return false;
    }
    GitRepositoryProperties other = (GitRepositoryProperties)properties;
    // Use URL and if necessary workspace
    if( !UObject.equals( _url, other._url ) ) {
      return false;
    }
    boolean bHasRemote = UString.isNonEmpty( _url );
    // IgnoreLocalData skips the workspace only when there is a remote; two local-only repositories
    // must still share the same workspace.
    return ( localOption == RepositoryComparison.IgnoreLocalData && bHasRemote )
           || UObject.equals( _workspace, other._workspace );
  }

  @Override
  public int hashCode() {
    // Hashes only url and workspace, matching equals; the push and pull flags play no part in
    // equality.
    final int prime = 31;
    int result = 1;
    result = prime * result + (_url == null ? 0 : _url.hashCode());
    result = prime * result + (_workspace == null ? 0 : _workspace.hashCode());
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if ( this == obj )
      return true;
    if ( obj == null )
      return false;
    if ( getClass() != obj.getClass() )
      return false;
    GitRepositoryProperties other = (GitRepositoryProperties)obj;
    if ( _url == null ) {
      if ( other._url != null )
        return false;
    }
    else if ( !_url.equals( other._url ) )
      return false;
    if ( _workspace == null ) {
      if ( other._workspace != null )
        return false;
    }
    else if ( !_workspace.equals( other._workspace ) )
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "GitRepositoryProperties [_url=" + _url + ", _workspace=" + _workspace + ']';
  }

}
