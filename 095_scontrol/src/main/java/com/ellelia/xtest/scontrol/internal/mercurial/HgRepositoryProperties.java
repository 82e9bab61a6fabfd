package com.ellelia.xtest.scontrol.internal.mercurial;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;

import java.util.Properties;

/**
 * The Mercurial repository properties.
 */
@SuppressWarnings("nls")
public class HgRepositoryProperties implements IRepositoryProperties {

  private String _sUrl = null;
  private String _sWorkspace = null;

  /**
   * Constructs the empty properties.
   */
  public HgRepositoryProperties() {}

  /**
   * Constructs the {@link HgRepositoryProperties}
   * 
   * @param sUrl
   *          repository URL or remote location URL
   * @param sWorkspace
   *          local workspace path or more rarely remote location path
   */
  public HgRepositoryProperties(
    String sUrl, 
    String sWorkspace ) {
    // The URL is normalized here, but the workspace is stored as given, so an empty workspace
    // stays empty.
    _sUrl = normalizeUrl( sUrl );
    _sWorkspace = sWorkspace;
  }

  /**
   * Gets the URL.
   * <p>The URL <b>should</b> be normalized (use {@link #normalizeUrl(String)} to do this)
   * 
   * @return the URL
   */
  public String getURL() {
    return _sUrl;
  }

  /**
   * Gets the workspace.
   * 
   * @return the workspace
   */
  public String getWorkspace() {
    return _sWorkspace;
  }

  /**
   * @return "hg"
   */
  @Override
  public String getVendorId() {
    return "hg";
  }

  /**
   * Checks if local workspace exists
   * 
   * @return true if local workspace exists
   */
  public boolean isLocalWorkspaceExists() {
    // The fallback directory set by load() counts as no local workspace even though it is a real
    // path.
    if( UString.isNonEmpty( _sWorkspace ) && !DUMMY_WORKSPACE_DIR.equals( _sWorkspace ) ) {
      return true;
    }
    return false;
  }

  /**
   * Loads the properties <b>not ignoring case</b> and normalizes the URL.
   * 
   * @param properties
   *          the properties
   * @exception IllegalArgumentException
   *              IllegalKeysException with the list of illegal keys and lists of
   *              missing keys
   * @see IRepositoryProperties#load(java.util.Properties)
   * @see #normalizeUrl(String)
   */
  @Override
  public void load( Properties properties ) throws IllegalArgumentException {
    _sUrl = normalizeUrl( properties.getProperty( "url" ) );
    _sWorkspace = properties.getProperty( "workspace" );
    // Fails only when both keys are absent; an empty "url" counts as absent because normalizeUrl
    // turns it into null.
    if( _sWorkspace == null && _sUrl == null ) {
      throw new IllegalKeysException( new String [] {
        "workspace"
      }, new String [] {
        "url"
      } );
    }
    // An empty or missing workspace falls back to the JVM working directory, which
    // isLocalWorkspaceExists treats as no workspace.
    if( UString.isEmpty( _sWorkspace ) ) {
      _sWorkspace = DUMMY_WORKSPACE_DIR;
    }
  }

  /**
   * Converts this object to properties.
   * 
   * @return the properties
   * @see IRepositoryProperties#toProperties()
   */
  @Override
  public Properties toProperties() {
    return toProperties( ExportOptions.Full );
  }

  /**
   * Converts this object to properties with the given options.
   * 
   * @param options
   *          options for the conversion
   * @return the properties
   */
  public Properties toProperties( 
    ExportOptions options ) {
    Properties props = new Properties();
    boolean bHasRemote = false;
    // A blank URL such as "  " is not exported, even though normalizeUrl keeps it as non-null.
    if( UString.isNonEmptyTrimmed( _sUrl ) ) {
      bHasRemote = true;
      props.setProperty( "url", _sUrl );
    }
    // In a reduced export the workspace is written only when there is no remote URL. With the Full
    // option it is always written if it is non-blank.
    if( (options == ExportOptions.Full || !bHasRemote) //
      && UString.isNonEmptyTrimmed( _sWorkspace ) ) {
      props.setProperty( "workspace", _sWorkspace );
    }
    return props;
  }

  /**
   * Formats the repository properties and credentials.
   * 
   * If {@link #_sUrl} is not empty then it will be shown otherwise
   * {@link #_sWorkspace} will be shown with "Local: " prefix.
   * 
   * @param credentials
   *          repository credentials.
   * @return the formatted string
   * @see IRepositoryProperties#format(IRepositoryCredentials)
   */
  @SuppressWarnings("boxing")
  @Override
  public String format( 
    IRepositoryCredentials credentials ) {
    // An empty workspace with no URL still formats, as "Local: null" or "Local: ".
    if( UString.isNonEmpty( _sUrl ) ) {
      return String.format( "%s", _sUrl );
    } else {
      return String.format( "Local: %s", _sWorkspace );
    }
  }

  /**
   * Check if this {@link HgRepositoryProperties} are equals for the specified
   * {@link IRepositoryProperties}.
   * 
   * @param repositoryProperties
   *          repository properties to check. <b>Has no effect if passed
   *          properties are not {@link HgRepositoryProperties}!</b>
   * 
   * @return true if this {@link HgRepositoryProperties} are equals for the
   *         specified {@link IRepositoryProperties}, otherwise false.
   * @see #equalsRepository(IRepositoryProperties, RepositoryComparison)
   */
  @Override
  public boolean equalsRepository( 
    IRepositoryProperties repositoryProperties ) {
    return equalsRepository( repositoryProperties, RepositoryComparison.Full );
  }

  /**
   * Performs a specified level of comparison of this
   * {@link HgRepositoryProperties} with the specified
   * {@link IRepositoryProperties}:
   * <ul>
   * <li>when ignoring local data, the <b>Workspace</b> values are compared
   * only if the <b>URL</b> value is empty,</li>
   * <li>at the <b>full</b> level <b>URL</b> and <b>Workspace</b> values are
   * compared.</li>
   * </ul>
   * 
   * @param properties
   *          the repository properties to check. <b>Has no effect if passed
   *          properties are not {@link HgRepositoryProperties}!</b>
   * @param comparison
   *          the level of comparison
   * @return <code>true</code> if repositories are equal considering
   *         given level of comparison, otherwise <code>false</code>
   */
  @SuppressWarnings("synthetic-access")
  @Override
  public boolean equalsRepository( 
    IRepositoryProperties properties, 
    RepositoryComparison comparison ) {
    if( !(properties instanceof HgRepositoryProperties) ) {
      return false;
    }

    final HgRepositoryProperties other = (HgRepositoryProperties)properties;
    // URLs must match at every comparison level; two null URLs count as matching.
    if( !UObject.equals( _sUrl, other._sUrl ) ) {
      return false;
    }

    final boolean bHasRemote = UString.isNonEmpty( _sUrl );
    // Only a non-empty remote lets local workspace differences be ignored; without a URL the
    // workspaces decide.
    if( comparison == RepositoryComparison.IgnoreLocalData && bHasRemote ) { // remote
                                                                             // already
                                                                             // matches
      return true;
    }
    return UObject.equals( _sWorkspace, other._sWorkspace );
  }

  /**
   * Normalize repository URL:
   * <ul>
   * <li>empty URL becomes null,</li>
   * <li>remove ending '/'</li>
   * </ul>
   *
   * @param sUrl
   *          the URL to normalize
   * @return the normalized URL
   */
  private static String normalizeUrl( 
    String sUrl ) {
    // Removes a single trailing '/' only, so "a//" becomes "a/".
    if( UString.isEmpty( sUrl ) ) {
      return null;
    } else if( sUrl.endsWith( "/" ) ) {
      sUrl = UString.chop( sUrl );
    }
    return sUrl;
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public int hashCode() {
    // Hashes both fields, matching equals(), which compares both fields exactly.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_sUrl == null) ? 0 : _sUrl.hashCode());
    result = prime * result + ((_sWorkspace == null) ? 0 : _sWorkspace.hashCode());
    return result;
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    // Uses an exact class check, unlike equalsRepository, which accepts subclasses through
    // instanceof.
    if( getClass() != obj.getClass() ) {
      return false;
    }
    HgRepositoryProperties other = (HgRepositoryProperties)obj;
    if( _sUrl == null ) {
      if( other._sUrl != null ) {
        return false;
      }
    } else if( !_sUrl.equals( other._sUrl ) ) {
      return false;
    }
    if( _sWorkspace == null ) {
      if( other._sWorkspace != null ) {
        return false;
      }
    } else if( !_sWorkspace.equals( other._sWorkspace ) ) {
      return false;
    }
    return true;
  }

  @SuppressWarnings("boxing")
  @Override
  public String toString() {
    return String.format( "HgRepositoryProperties [_sUrl=%s, _sWorkspace=%s]", _sUrl, _sWorkspace );
  }

  /** Dummy workspace directory used when no workspace is given. */

  private final static String DUMMY_WORKSPACE_DIR =
    System.getProperty( "user.dir" );
}
