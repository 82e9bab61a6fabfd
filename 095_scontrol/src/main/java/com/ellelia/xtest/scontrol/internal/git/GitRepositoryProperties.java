/*
 * Holds the settings that identify one Git repository: an optional remote URL, a local workspace
 * directory, a branch, and push/pull permissions. Values come in through the constructors, the
 * setters or load from a Properties object. They go out through toProperties, format and the
 * comparison methods. Every path that writes the URL goes through setNormalizedUrl, so a blank URL
 * is stored as null and one trailing slash is dropped. The push and pull flags take no part in
 * export, equals, hashCode, equalsRepository or toString.
 */
package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;

import java.util.Properties;

/**
 * Properties of a Git repository.
 * <p>
 * If no remote URL is provided, the workspace is used as the repository
 * location.
 * @php.exclude
 */
public class GitRepositoryProperties implements IRepositoryProperties {

  /**
   * Remote location, or null when none was given; a null URL makes format and toProperties fall
   * back to the workspace.
   */
  private String _url = null;
  private String _workspace = null;
  private String _branch = null;
  /**
   * Push starts off and pull starts on, matching DEFAULT_PUSH and DEFAULT_PULL; load never changes
   * these two flags.
   */
  private boolean _bPush = false;
  private boolean _bPull = true;

  /**
   * Default branch value used when none is explicitly provided.
   */
  public static final String DEFAULT_BRANCH = "master";

  // Property key strings.
  static final String WORKSPACE = "workspace";
  static final String BRANCH = "branch";

  /**
   * Legacy key for workspace.
   */
  public static final String WORKSPACE_OLD = "gitWorkspace";

  private static final boolean DEFAULT_PULL = true;
  private static final boolean DEFAULT_PUSH = false;

  public GitRepositoryProperties() {
  }

  /**
   * Uses the default permissions of push false and pull true, and stores the workspace as given
   * without any check.
   */
  public GitRepositoryProperties( String url, String workspace ) {
    this( url, workspace, DEFAULT_PUSH, DEFAULT_PULL );
  }

  public GitRepositoryProperties( String url, String workspace, boolean bPush, boolean bPull ) {
    _workspace = workspace;
    setNormalizedUrl( url );
    _bPush = bPush;
    _bPull = bPull;
  }

  /**
   * Sets the given value to {@link #_url} after normalizing it.
   * <ul>
   * <li>An empty URL is stored as <code>null</code>.
   * <li>A trailing '/' is removed.
   * </ul>
   */
  private void setNormalizedUrl( String url ) {
    if( UString.isEmpty( url ) ) {
      //ensure empty strings are stored as null
      _url = null;
    }
    else {
      if( url.endsWith( "/" ) ) {
        url = UString.chop( url );
      }
      _url = url;
    }
  }

  public String getURL() {
    return _url;
  }

  public void setURL( String url ) {
    setNormalizedUrl( url );
  }

  public String getWorkspace() {
    return _workspace;
  }

  public void setWorkspace( String workspace ) {
    _workspace = workspace;
  }

  public String getBranch() {
    return _branch;
  }

  public void setBranch( String branch ) {
    _branch = branch;
  }

  public boolean allowPush() {
    return _bPush;
  }

  public void setPush( boolean bPush ) {
    _bPush = bPush;
  }

  public boolean allowPull() {
    return _bPull;
  }

  public void setPull( boolean bPull ) {
    _bPull = bPull;
  }

  @Override
  public String getVendorId() {
    return GitSourceControlService.KEY;
  }

  /**
   * Reads url, workspace (falling back to the legacy gitWorkspace key) and branch, while push and
   * pull keep their current values. Throws IllegalKeysException, naming the workspace key and url,
   * when there is neither a workspace value nor a URL.
   */
  public void load( Properties properties ) throws IllegalArgumentException {
    setNormalizedUrl( properties.getProperty( "url" ) );
    _workspace = properties.getProperty( WORKSPACE );
    if ( _workspace == null ) { // compatibility with old property key
      _workspace = properties.getProperty( WORKSPACE_OLD );
    }
    if ( _workspace == null && _url == null ) {
      throw new IllegalKeysException( new String[]{ WORKSPACE }, new String[]{ "url" } );
    }

    if ( UString.isEmpty( _workspace ) ) {
      // Use current directory by default if none provided (i.e. for unversioned workspace)
      _workspace = System.getProperty( "user.dir" );
    }

    // The branch is overwritten on every load, so a missing key resets it to null.
    _branch = properties.getProperty( BRANCH );
  }

  @Override
  public Properties toProperties() {
    return toProperties( ExportOptions.Full );
  }

  public Properties toProperties( ExportOptions options ) {
    Properties props = new Properties();
    boolean bHasRemote = false;
    if( UString.isNonEmptyTrimmed( _url ) ) {
      bHasRemote = true;
      props.setProperty( "url", _url );
    }
    if( (options == ExportOptions.Full || !bHasRemote) && UString.isNonEmptyTrimmed( _workspace ) ) {
      props.setProperty( WORKSPACE, _workspace );
    }
    if( options == ExportOptions.Full ) {
      if( UString.isNonEmptyTrimmed( _branch ) ) {
        props.setProperty( BRANCH, _branch );
      }
    }
    return props;
  }

  @Override
  public String format( IRepositoryCredentials credentials ) {
    if( UString.isNonEmpty( _url ) ) {
      return _url;
    }
    else {
      return new StringBuilder( "Local: " ).append( _workspace ).toString();
    }
  }

  @Override
  public boolean equalsRepository( IRepositoryProperties repositoryProperties ) {
    return equalsRepository( repositoryProperties, RepositoryComparison.Full );
  }

  @Override
  public boolean equalsRepository( IRepositoryProperties properties, RepositoryComparison comparison ) {
    if( !(properties instanceof GitRepositoryProperties) ) {
      return false;
    }
    GitRepositoryProperties other = (GitRepositoryProperties)properties;
    if( !UObject.equals( _url, other._url ) ) {
      return false;
    }

    // Workspaces are compared unless local data is ignored and a remote URL is defined
    boolean bHasRemote = UString.isNonEmpty( _url );
    // Example: both URLs null, IgnoreLocalData, workspaces /a and /b. bHasRemote is false, so the
    // workspaces are compared and the result is false.
    if( !(comparison == RepositoryComparison.IgnoreLocalData && bHasRemote) &&
        !UObject.equals( _workspace, other._workspace ) ) {
      return false;
    }

    if( !(comparison == RepositoryComparison.IgnoreLocalData) && !UObject.equals( _branch, other._branch ) ) {
      return false;
    }

    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Combines the same three fields that equals compares, so equal objects hash alike; push and
    // pull are left out of both.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_url == null) ? 0 : _url.hashCode());
    result = prime * result + ((_workspace == null) ? 0 : _workspace.hashCode());
    result = prime * result + ((_branch == null) ? 0 : _branch.hashCode());
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    // An exact class check, unlike the instanceof test in equalsRepository, so an instance of a
    // subclass never equals an instance of this class.
    if( getClass() != obj.getClass() )
      return false;
    GitRepositoryProperties other = (GitRepositoryProperties)obj;
    if( !UObject.equals( _url, other._url ) )
      return false;
    if( !UObject.equals( _workspace, other._workspace ) )
      return false;
    if( !UObject.equals( _branch, other._branch ) )
      return false;
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return new StringBuilder( "GitRepositoryProperties [_url=" )
      .append( _url )
      .append( ", _workspace=" )
      .append( _workspace )
      .append( ", _branch=" )
      .append( _branch )
      .append( ']' )
      .toString();
  }

}
