/*
 * Describes one SVN repository by its SVNURL and an optional branch, read from and written to
 * Properties. load takes the "url" key, and if that key is absent it first tries the older host,
 * port, path and protocol keys. equals and hashCode compare the whole URL. equalsRepository is
 * looser: it compares protocol, port and the path without leading or trailing slash, and the host
 * only for non-file URLs.
 */
package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.util.Properties;

/**
 * The properties needed for access Subversion.
 */
public class SVNRepositoryProperties implements IRepositoryProperties {

  private SVNURL _url = null;

  private String _branch = null;

  private static final String BRANCH = "branch"; //$NON-NLS-1$

  public SVNRepositoryProperties( SVNURL url )
  {
    _url = url;
  }

  public SVNURL getURL() {
    return _url;
  }

  public String getBranch()
  {
    return _branch;
  }

  public String getVendorId()
  {
    return
      "svn"; //$NON-NLS-1$
  }

  public void load( Properties properties )
    throws IllegalKeysException
  {
    // The older keys are tried only when "url" is missing and only count when host, port and path
    // are all present. Otherwise the key check for "url" runs. That route leaves _branch
    // unchanged.
    if (!properties.containsKey("url") && loadOld(properties)) { //$NON-NLS-1$
      return;
    }
    // verify keys
    SourceControlUtil.verifyProperties(properties, "url"); //$NON-NLS-1$
    // take properties
    String sUrl = properties.getProperty( "url" ); //$NON-NLS-1$
    _url = new SVNURL( sUrl );
    _branch = properties.getProperty( BRANCH );
  }

  public Properties toProperties()
  {
    return toProperties(ExportOptions.Full);
  }

  public Properties toProperties(ExportOptions options)
  {
    Properties properties = new Properties();

    properties.setProperty("url", _url.toString() ); //$NON-NLS-1$
    // The branch is written only for a full export and only when it is set.
    if( _branch != null && options == ExportOptions.Full )
    {
      properties.setProperty( BRANCH, _branch );
    }

    return properties;
  }

  public String format( IRepositoryCredentials credentials )
  {
    return
      _url.getURL();
  }

  public boolean equalsRepository( IRepositoryProperties properties )
  {
    return equalsRepository(properties, RepositoryComparison.Full);
  }

  public boolean equalsRepository(IRepositoryProperties repositoryProperties,
      RepositoryComparison comparison) {
    // Protocol, port and path must always match; the host is compared only for protocols other
    // than file.
    if (!(repositoryProperties instanceof SVNRepositoryProperties)) {
      return false;
    }
    SVNRepositoryProperties props = (SVNRepositoryProperties) repositoryProperties;
    if (!UObject.equals(_url.getProtocol(), props.getURL().getProtocol())) {
      return false;
    }
    if (_url.getPort() != props.getURL().getPort()) {
      return false;
    }
    // Both paths are normalized first, so "/svn/repo/" and "svn/repo" count as the same path.
    if (!UObject.equals(normalizePath(_url.getPath()), normalizePath(props._url.getPath()))) {
      return false;
    }
    if (!_url.isFileProtocol()) {
      if (!SourceControlUtil.compareHostNames(_url.getHost(), props.getURL().getHost())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Hashes the URL, the same value equals compares, so equal objects get equal hashes.
   */
  public int hashCode()
  {
    return getURL().hashCode();
  }

  public boolean equals( Object object )
  {
    if( !( object instanceof SVNRepositoryProperties ) ) {
      return false;
    }
    SVNRepositoryProperties props = ( SVNRepositoryProperties )object;
    return UObject.equals( getURL(), props.getURL() );
  }

  public String toString()
  {
    return
      getURL().toString();
  }

  // PRIVATE

  private boolean loadOld(Properties properties)
  {
    String sHost = properties.getProperty("host"); //$NON-NLS-1$
    String sPort = properties.getProperty("port"); //$NON-NLS-1$
    String sPath = properties.getProperty("path"); //$NON-NLS-1$
    String sProt = properties.getProperty("protocol"); //$NON-NLS-1$
    if( sHost != null && sPort != null && sPath != null )
    {
      int port = UInteger.parseInt( sPort, -1 );
      // The protocol may be null here, since only host, port and path are required.
      String sUrl = SVNURL.createURL( sProt, sHost, port, sPath, false );
      _url = new SVNURL( sUrl );
      return true;
    }
    return false;
  }

  /**
   * Strips at most one leading and one trailing slash, so "/svn/repo/" becomes "svn/repo". An
   * empty path is returned unchanged.
   */
  private static String normalizePath(String sPath) {
    if (UString.isEmpty(sPath)) {
      return sPath;
    }
    // remove first and last slash
    if (sPath.startsWith("/")) {
      sPath = sPath.substring(1);
    }
    if (sPath.endsWith("/")) {
      sPath = UString.chop(sPath);
    }
    return sPath;
  }
}
