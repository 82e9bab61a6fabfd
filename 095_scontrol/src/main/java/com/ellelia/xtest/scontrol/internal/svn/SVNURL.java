package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.common.UObject;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Container for SVN URL used for creation SVN module descriptors.
 */
public final class SVNURL {

  /**
   * SVN URL
   */
  private String _sURL = null;

  /**
   * Protocol name
   */
  private String _sProtocol = null;

  /**
   * Host name
   */
  private String _sHost = null;

  private String _sPath = null;

  /**
   * -1 means no explicit port; createURL then leaves the port out.
   */
  private int _port = -1;

  private static final String FILE_PROTOCOL = "file";
  private static final int DEFAULT_PORT = -1;

  /**
   * Creates URL container based on the raw string.
   * 
   * @param sURL string representation of URL.
   * @throws IllegalArgumentException when the URL string is incorrect.
   */
  public SVNURL( String sURL ) throws IllegalArgumentException {
    _sURL = sURL;
    parseURL( sURL );
  }

  /**
   * @param sURL URL string to check
   * @return {@code true} if {@code sURL} is recognized by SVNURL as an SVN URL,
   *         {@code false} if not
   */
  public static boolean isURL( String sURL ) {
    try {
      new SVNURL( sURL );
      return true;
    } catch( IllegalArgumentException iae ) {
      return false;
    }
  }

  /**
   * @return the string representation of the SVN URL
   */
  public String getURL() {
    return _sURL;
  }

  /**
   * @return the protocol part of the SVN URL
   */
  public String getProtocol() {
    return _sProtocol;
  }

  /**
   * @return the host part of the SVN URL
   */
  public String getHost() {
    return _sHost;
  }

  /**
   * @return the path part of the SVN URL
   */
  public String getPath() {
    return _sPath;
  }

  /**
   * @return the port part of the SVN URL or {@link #DEFAULT_PORT} if not set
   */
  public int getPort() {
    return _port;
  }

  /**
   * @return {@code true} if URL has file protocol
   */
  public boolean isFileProtocol() {
    return FILE_PROTOCOL.equals( _sProtocol );
  }

  /**
   * Initialize internal state of SVNURL. In the case of invalid URL string
   * exception is thrown.
   * 
   * @param sURL URL string to parse
   * @throws IllegalArgumentException when the URL string is incorrect.
   */
  private void parseURL( String sURL ) throws IllegalArgumentException {
    String parsed = sURL;
    int idx = parsed.indexOf( "://" );
    if( idx == -1 ) {
      throw new IllegalArgumentException( INVALID_SVN_URL_MSG + sURL );
    }
    _sProtocol = parsed.substring( 0, idx ).toLowerCase();
    if( !isValidProtocol( _sProtocol ) ) {
      throw new IllegalArgumentException( INVALID_SVN_URL_MSG + sURL );
    }
    parsed = parsed.substring( idx + 3 );
    if( parsed.length() == 0 ) {
      throw new IllegalArgumentException( INVALID_SVN_URL_MSG + sURL );
    }
    idx = parsed.indexOf( '/' );
    if( idx == -1 ) {
      idx = parsed.length();
    }
    // For non-file URLs, host and port come from the text before the first '/'. The host is
    // lowercased; a non-numeric port is rejected.
    if( !FILE_PROTOCOL.equalsIgnoreCase( _sProtocol ) ) {
      String hostPort = parsed.substring( 0, idx ).toLowerCase();
      // "h:1:2" splits into three parts and falls into the else branch, which keeps "h" and drops
      // the port.
      String[] hostportArray = hostPort.split( ":" );
      if( hostportArray.length == 0 ) {
        throw new IllegalArgumentException( INVALID_SVN_URL_MSG + sURL );
      } else if( hostportArray.length == 2 ) {
        _sHost = hostportArray[0];

        try {
          _port = Integer.parseInt( hostportArray[1] );
        } catch( NumberFormatException nfe ) {
          throw new IllegalArgumentException( INVALID_SVN_URL_MSG + sURL );
        }

      } else {
        _sHost = hostportArray[0];
        _port = DEFAULT_PORT;
      }
    } else { // file protocol: no port
      _port = DEFAULT_PORT;
      if( idx == 0 ) {
        _sHost = "";
      } else {
        _sHost = parsed.substring( 0, idx );
      }
    }
    if( idx < parsed.length() ) {
      parsed = parsed.substring( idx );
      _sPath = parsed;
    } else {
      _sPath = "/";
    }

    // handle decoded path properly for URL like "file:///tmp/xy/aa%20aa"
    // which decodes to "/tmp/xy/aa%20aa", but should decode into "/tmp/xy/aa aa"
    if( _sPath.indexOf( '%' ) >= 0 ) {
      try {
        URI uri = new URI( sURL );
        _sPath = uri.getPath();
      } catch( URISyntaxException e ) {
        Logger.getLogger().warn( e );
      }
    }
  }

  /**
   * Creates SVN URL string.
   * 
   * @param sProtocol the protocol part of the URL
   * @param sHost the host part of the URL
   * @param port the port of resource. Can be equal {@link #DEFAULT_PORT}. In this case URL does not have defined port.
   * @param sPath the path part of the URL
   * @param bEncode whether the path should be escaped when it contains no '%' yet
   * @return SVN URL string
   */
  public static String createURL( String sProtocol, String sHost, int port, String sPath, boolean bEncode ) {
    // A path that already has '%' is treated as escaped and appended raw, so it is not escaped
    // twice.
    if( bEncode && sPath.indexOf( '%' ) == -1 ) {
      try {
        // use URI class to properly escape URL
        URI uri = new URI( sProtocol, null, sHost, port, sPath, null, null );
        return uri.toASCIIString();
      } catch( URISyntaxException e ) {
        // On a URI error, the URL is built by plain concatenation below.
        Logger.getLogger().warn( e );
      }
    }

    StringBuffer buffer = new StringBuffer();
    buffer.append( sProtocol );
    buffer.append( "://" );
    buffer.append( sHost );
    if( port >= 0 ) {
      buffer.append( ':' );
      buffer.append( port );
    }
    buffer.append( sPath );
    return buffer.toString();
  }

  @Override
  public String toString() {
    return getURL();
  }

  /**
   * @return hash code taken from the string representation of the URL.
   */
  @Override
  public int hashCode() {
    return getURL().hashCode();
  }

  @Override
  public boolean equals( Object object ) {
    if( !(object instanceof SVNURL) ) {
      return false;
    }
    SVNURL url = (SVNURL)object;
    return UObject.equals( _sURL, url.getURL() );
  }

  private static final String[] VALID_PROTOCOLS = { "svn", "svn+ssh", "http", "https", FILE_PROTOCOL };

  private static boolean isValidProtocol( String sProtocol ) {
    for( String element : VALID_PROTOCOLS ) {
      if( element.equals( sProtocol ) ) {
        return true;
      }
    }
    return false;
  }

  private static final String INVALID_SVN_URL_MSG = "Invalid svn url: ";

}
