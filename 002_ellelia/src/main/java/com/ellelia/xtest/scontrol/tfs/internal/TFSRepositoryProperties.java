package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;

import java.util.Properties;

/**
 * Properties of a Team Foundation Server repository: the URL of its team project collection.
 */
public class TFSRepositoryProperties implements IRepositoryProperties {

  /**
   * Key under which load reads and toProperties writes the URL.
   */
  static final String URL_KEY = "url"; //$NON-NLS-1$

  private String _sUrl = null;

  public TFSRepositoryProperties() {
  }

  public TFSRepositoryProperties( String sUrl ) {
    _sUrl = normalizeUrl( sUrl );
  }

  public String getURL() {
    return _sUrl;
  }

  @Override
  public String getVendorId() {
    return TFSSourceControlService.KEY;
  }

  @Override
  public void load( Properties properties ) throws IllegalArgumentException {
    _sUrl = normalizeUrl( properties.getProperty( URL_KEY ) );
    if( _sUrl == null ) {
      throw new IllegalKeysException( URL_KEY );
    }
  }

  @Override
  public Properties toProperties() {
    return toProperties( ExportOptions.Full );
  }

  @Override
  public Properties toProperties( ExportOptions options ) {
    Properties props = new Properties();
    // An unset URL writes no key, so calling load on the result throws IllegalKeysException.
    if( _sUrl != null ) {
      props.setProperty( URL_KEY, _sUrl );
    }
    return props;
  }

  @Override
  public String format( IRepositoryCredentials credentials ) {
    // Credentials are ignored; the formatted string is the URL alone.
    return _sUrl;
  }

  @Override
  public boolean equalsRepository( IRepositoryProperties properties ) {
    return equalsRepository( properties, RepositoryComparison.Full );
  }

  /**
   * Server URLs are compared ignoring case, as the server does.
   */
  @Override
  public boolean equalsRepository( IRepositoryProperties properties, RepositoryComparison comparison ) {
    if( !(properties instanceof TFSRepositoryProperties) ) {
      return false;
    }
    String sOtherUrl = ((TFSRepositoryProperties)properties)._sUrl;
    return _sUrl == null ? sOtherUrl == null : _sUrl.equalsIgnoreCase( sOtherUrl );
  }

  @Override
  public boolean equals( Object obj ) {
    return (obj instanceof TFSRepositoryProperties) && equalsRepository( (TFSRepositoryProperties)obj );
  }

  @Override
  public int hashCode() {
    // Lower-casing keeps the hash consistent with equals, which ignores case.
    return _sUrl == null ? 0 : _sUrl.toLowerCase().hashCode();
  }

  @Override
  public String toString() {
    return "TFSRepositoryProperties [_sUrl=" + _sUrl + ']'; //$NON-NLS-1$
  }

  /**
   * An empty URL becomes <code>null</code> and a trailing '/' is removed.
   */
  private static String normalizeUrl( String sUrl ) {
    if( UString.isEmptyTrimmed( sUrl ) ) {
      return null;
    }
    sUrl = sUrl.trim();
    return sUrl.endsWith( "/" ) ? UString.chop( sUrl ) : sUrl; //$NON-NLS-1$
  }
}
