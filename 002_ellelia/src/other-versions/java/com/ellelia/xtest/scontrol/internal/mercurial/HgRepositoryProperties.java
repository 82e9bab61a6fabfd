/*
 * Holds the remote URL and local workspace path of a Mercurial repository, reads and writes them
 * in a Properties map under the keys "url" and "workspace", and compares two such sets. URLs go
 * through normalizeUrl in both the constructor and load(), so an empty URL becomes null. load()
 * needs at least one of the two keys and puts the JVM's user.dir in place of an empty workspace;
 * isLocalWorkspaceExists() then treats that value as not set. toProperties() and
 * equalsRepository() may leave out the workspace when a remote URL is present, depending on the
 * option given.
 */
package com.ellelia.xtest.scontrol.internal.mercurial;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;

import java.io.Serializable;
import java.util.Properties;

/**
 * Mercurial repository properties.
 */
public class HgRepositoryProperties implements IRepositoryProperties, Serializable
{
  private String      _sUrl        = null; // remote repository URL or null, when it is local one
  private String      _sWorkspace  = null; // workspace path; load() falls back to the current dir when it is empty

  private static final String WORKSPACE = "workspace"; //NON-NLS-1$

  public HgRepositoryProperties()
  {
    
  }
  /**
   * Create Mercurial properties.
   */
  public HgRepositoryProperties( String sUrl, String sWorkspace )
  {
    // Normalizing here keeps constructed instances comparable with loaded ones. The workspace is
    // stored exactly as given, so it may stay null.
    _sUrl = normalizeUrl( sUrl );
    _sWorkspace = sWorkspace;
  }

  @Override
  public String getURL()
  {
    return _sUrl;
  }

  @Override
  public String getWorkspace()
  {
    return _sWorkspace;
  }
  
  @Override
  public String getVendorId()
  {
    return "hg";
  }

  /**
   * See if the local workspace is really set (i.e. local dir structure exists).
   * @return true if value of _sWorkspace exists
   */
  public boolean isLocalWorkspaceExists()
  {
    // Checks only the string and never the file system: null, empty and the user.dir fallback
    // written by load() all give false, even though that directory exists.
    if( UString.isNonEmpty( _sWorkspace ) && !DUMMY_WORKSPACE_DIR.equals( _sWorkspace ) ) {
      return true;
    }
    return false;
  }
  
  @Override
  public void load( Properties properties ) throws IllegalArgumentException
  {
    // properties must not be null. An empty "url" value is turned into null by normalizeUrl.
    _sUrl = normalizeUrl( properties.getProperty( "url" ) ); //NON-NLS-1$
    _sWorkspace = properties.getProperty( WORKSPACE ); 
    
    // An empty "url" counts as missing because it is already null here, but an empty "workspace"
    // does not, so url="" with workspace="" passes this check and then gets the user.dir fallback.
    if( _sWorkspace == null && _sUrl == null ) { 
      throw new IllegalKeysException( new String[]{ WORKSPACE }, new String[]{ "url" } ); //NON-NLS-1$
    }
    
    // Covers both a missing key and an empty value, so after load() getWorkspace() is never null
    // or empty.
    if( UString.isEmpty( _sWorkspace ) ) {
      _sWorkspace =  DUMMY_WORKSPACE_DIR;
    }
  }
  
  @Override
  public Properties toProperties()
  {
    return toProperties( IRepositoryProperties.ExportOptions.Full );
  }

  @Override
  public Properties toProperties( ExportOptions options )
  {
    Properties props = new Properties();
    boolean bHasRemote = false;
    
    // A URL made only of whitespace is not exported and does not count as a remote.
    if( UString.isNonEmptyTrimmed( _sUrl ) ) {
      bHasRemote = true;
      props.setProperty( "url", _sUrl ); //NON-NLS-1$
    }
    
    if( (options == ExportOptions.Full || !bHasRemote)
      && UString.isNonEmptyTrimmed( _sWorkspace ) ) 
    {
      props.setProperty( WORKSPACE, _sWorkspace ); 
    }

    return props;
  }
  
  @Override
  public String format( IRepositoryCredentials credentials )
  {
    // A remote URL wins; otherwise the text is the workspace with a "Local: " prefix, e.g. "Local:
    // /home/w". The credentials are not read.
    if( UString.isNonEmpty( _sUrl ) ) {
      return _sUrl;
    }

    return new StringBuilder( "Local: " ) //$NON-NLS-1$
      .append( _sWorkspace )
      .toString();
  }

  @Override
  public boolean equalsRepository( IRepositoryProperties repositoryProperties )
  {
    return equalsRepository( repositoryProperties, RepositoryComparison.Full );
  }

  @Override
  public boolean equalsRepository( IRepositoryProperties properties, RepositoryComparison comparison )
  {
    // Only another Hg instance can match, and the URLs must be equal, with two nulls counting as
    // equal.
    if( !(properties instanceof HgRepositoryProperties) ) {
      return false;
    }
    HgRepositoryProperties other = (HgRepositoryProperties)properties;

    if( !UObject.equals( _sUrl, other._sUrl ) ) {
      return false;
    }

    // Workspaces are compared in every case except IgnoreLocalData when this side has a URL; since
    // the URLs already matched, both sides then point at the same remote.
    boolean bHasRemote = UString.isNonEmpty( _sUrl );
    if( (comparison != RepositoryComparison.IgnoreLocalData || !bHasRemote) 
      && !UObject.equals( _sWorkspace, other._sWorkspace ) ) 
    {
      return false;
    }

    return true;
  }
  
  /**
   * Null or empty becomes null. A URL ending in "/" is passed once through UString.chop before it
   * is stored.
   */
  private static String normalizeUrl( String sUrl )
  {
    if( UString.isEmpty( sUrl ) ) {
      return null;
    }
    if( sUrl.endsWith( "/" ) ) { //$NON-NLS-1$
      sUrl = UString.chop( sUrl );
    }
    return sUrl;
  }
  
  /**
   * hashCode and equals both use the two fields with exact string equality and agree with each
   * other. Neither applies the IgnoreLocalData rule of equalsRepository.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_sUrl == null) ? 0 : _sUrl.hashCode());
    result = prime * result + ((_sWorkspace == null) ? 0 : _sWorkspace.hashCode());
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    // Exact class match, so an instance of a subclass never equals an instance of this class.
    if( getClass() != obj.getClass() ) {
      return false;
    }
    HgRepositoryProperties other = (HgRepositoryProperties)obj;
    if( _sUrl == null ) {
      if( other._sUrl != null ) {
        return false;
      }
    } 
    else if( !_sUrl.equals( other._sUrl ) ) {
      return false;
    }
    if( _sWorkspace == null ) {
      if( other._sWorkspace != null ) {
        return false;
      }
    } 
    else if( !_sWorkspace.equals( other._sWorkspace ) ) {
      return false;
    }
    return true;
  }

  @Override
  public String toString()
  {
    return new StringBuilder( "HgRepositoryProperties" ) //$NON-NLS-1$
      .append( " [" ) //$NON-NLS-1$
      .append( "_sUrl=" ).append( _sUrl ) //$NON-NLS-1$
      .append( ", _sWorkspace=" ).append( _sWorkspace ) //$NON-NLS-1$
      .append( ']' )
      .toString();
  }
   
  /**
   * Read once when the class loads, so a later change to user.dir does not affect the fallback.
   */
  private static final String    DUMMY_WORKSPACE_DIR = System.getProperty("user.dir"); //NON-NLS-1$
  private static final long      serialVersionUID    = 1L;  
}
