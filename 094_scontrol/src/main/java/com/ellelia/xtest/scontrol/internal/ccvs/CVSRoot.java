/*
 * Parses a CVS root string of the shape shown on CVS_URL_REGEX into connection type, user,
 * password, host, port and repository path, and formats it back through toString. Each value is
 * taken from its regex group first and otherwise from CVSNT-style key=value properties written
 * after the type, both through getValue. The port may stay undefined (-1); the first getPort call
 * replaces it with the connection type's default, and equals and usesDefaultPort read it through
 * getPort. Equality ignores the user, while equalsFull also compares it.
 */
package com.ellelia.xtest.scontrol.internal.ccvs;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.text.UString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores information taken from the $CVSROOT variable.
 */
public final class CVSRoot implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Normalised by the parsing constructor: "local" when no type is given and there is no colon,
   * and "ext" for any type containing "ext", such as "extssh".
   */
  private final String _sConnectionType;
  private String _sUser = null;
  private String _sPassword = null;
  private String _sHost = null;
  /**
   * Stays -1 until parsed or resolved, and getPort overwrites it lazily with the default.
   */
  private int _port = _UNDEFINED_PORT;
  private String _sRepository = null;

  /**
   * If the port is undefined, the default port of the connection type is used.
   */
  private static final int _UNDEFINED_PORT = -1;

  /**
   * Group numbers in CVS_URL_REGEX, counted by opening parentheses; any change to the pattern's
   * parentheses requires renumbering these.
   */
  private static final int GROUP_IDX_CONNECTION_TYPE = 3;
  private static final int GROUP_IDX_CVSNT_PROPERTIES = 4;
  private static final int GROUP_IDX_USER = 7;
  private static final int GROUP_IDX_PASSWORD = 10;
  private static final int GROUP_IDX_HOST = 12;
  private static final int GROUP_IDX_PORT = 14;
  private static final int GROUP_IDX_REPOSITORY_PATH = 15;

  private static final String CVSNT_SINGLE_QUOTE = "'";
  private static final String CVSNT_PROPERTY_SEPARATOR = ";";

  /**
   * The password is left null. A blank port stays undefined, and an unparsable one falls back to
   * the type's default port, which is why _sConnectionType is assigned before the port.
   */
  public CVSRoot( String sConnectionType, String sUser, String sHost, String sPort, String sRepository ) {
    _sConnectionType = sConnectionType;
    _sUser = sUser;
    _sHost = sHost;
    if( UString.isNonEmptyTrimmed( sPort ) ) {
      try {
        _port = Integer.parseInt( sPort );
      } catch( NumberFormatException e ) {
        _port = getDefaultPort();
      }
    }
    _sRepository = sRepository;
  }

  /**
   * Creates a new <tt>CVSRoot</tt> based on the string representing the repository URL.
   * @param sRoot the repository URL used to extract the connection data.
   * @throws IllegalArgumentException if the repository URL is malformed.
   */
  public CVSRoot( String sRoot ) throws IllegalArgumentException {
    final Matcher matcher = CVS_URL_REGEX.matcher( sRoot );
    if( !matcher.matches() ) {
      throw new IllegalArgumentException();
    }

    String sConnectionType = UString.getNullOrNonEmpty( matcher.group( GROUP_IDX_CONNECTION_TYPE ) );
    if( sConnectionType == null ) {
      // local cvs root has no connection type
      sConnectionType = sRoot.contains(":") ? "ext" : "local";
    }
    // Substring match: "extssh" and "ext" both become "ext".
    if( sConnectionType.indexOf("ext") >= 0 ) {
      sConnectionType = "ext";
    }

    _sConnectionType = sConnectionType;

    Map<String, String> properties = new HashMap<>();    
    // The group keeps its leading ';', which StringTokenizer drops as an empty token, so
    // ";username=u;port=2222" yields two pairs. Pairs without '=' are skipped, and the value is
    // whatever follows the first '='.
    String sProperties = UString.getNullOrNonEmpty( matcher.group( GROUP_IDX_CVSNT_PROPERTIES ) );
    if( sProperties != null ) {
      for( StringTokenizer st = new StringTokenizer( sProperties, CVSNT_PROPERTY_SEPARATOR ); st.hasMoreTokens(); ) {
        final String sPair = st.nextToken();
        final int d = sPair.indexOf( '=' );
        if( d == -1 && d < sPair.length() - 1) {
          continue;
        }
        final String sKey = sPair.substring( 0, d );
        final String sValue = sPair.substring( d + 1 );
        properties.put( sKey, sValue );
      }
    }
    // For "local", user, password and host remain null. For other types a host is mandatory, and
    // the user defaults to "".
    if( !"local".equals( sConnectionType ) ) {
      _sUser = getValue( GROUP_IDX_USER, CVSNT_USERNAME_PROPNAMES, "", matcher, properties );
      _sPassword = getValue( GROUP_IDX_PASSWORD, CVSNT_PASSWORD_PROPNAMES, null, matcher, properties );
      _sHost = getValue( GROUP_IDX_HOST, CVSNT_HOST_PROPNAMES, null, matcher, properties );
      if( _sHost == null ) {
        throw new IllegalArgumentException("Wrong or missing host name in " + sRoot );
      }
    }
    // The port comes from the regex group, then from the "port" property. A non-numeric value is
    // logged and replaced by the default. With no port, a remote root gets the default, while a
    // local one stays undefined.
    String sPort = getValue( GROUP_IDX_PORT, CVSNT_PORT_PROPNAMES, null, matcher, properties );
    if( sPort != null ) {
      try {
        _port = Integer.parseInt( sPort );
      } catch( NumberFormatException e ) {
        Logger.getLogger().warn( "Cannot extract port number from " + sPort );
        _port = getDefaultPort();
      }
    } else {
      if( _sHost != null ) {
        _port = getDefaultPort();
      }
    }
    _sRepository = UString.getNullOrNonEmpty( matcher.group( GROUP_IDX_REPOSITORY_PATH ) );
    if( _sRepository == null ) {
      throw new IllegalArgumentException("wrong repository path"); //$NON-NLS-1$
    }
  }

  /**
   * The regex group wins over properties. Property names are tried in array order, and the first
   * hit is returned. Enclosing single quotes are stripped only when the value is longer than two
   * characters, so "'u'" becomes "u" but "''" is kept.
   */
  private static String getValue( int index, String[] asProperties, String sDefault, Matcher matcher, Map<String, String> properties ) {
    String sResult = UString.getNullOrNonEmpty( matcher.group( index ) );
    if( sResult != null ) {
      return sResult;
    } else {
      if( properties.isEmpty() ) {
        return sDefault;
      } else {
        for( String asPropertie : asProperties ) {
          sResult = properties.get( asPropertie );
          if( sResult != null ) {
            if( sResult.startsWith( CVSNT_SINGLE_QUOTE ) && sResult.endsWith( CVSNT_SINGLE_QUOTE ) && sResult.length() > 2 ) {
              sResult = sResult.substring( 1, sResult.length() - 1 );
            }
            return sResult;
          }
        }
        return sDefault;
      }
    }
  }

  public String getConnectionType() {
    return _sConnectionType;
  }

  public String getHost() {
    return _sHost;
  }

  /**
   * Has a side effect: an undefined port is stored as the default, so later reads see a concrete
   * value.
   */
  public int getPort() {
    if( _port == _UNDEFINED_PORT ) {
      _port = getDefaultPort();
    }
    return _port;
  }

  public String getRepository() {
    return _sRepository;
  }

  public String getUser() {
    return _sUser;
  }

  public String getPassword() {
    return _sPassword;
  }

  public void setUser( String sUser ) {
    _sUser = sUser;
  }

  @Override
  public String toString() {
    return toString( false );
  }

  /**
   * Returns a string which represents the string provided in the constructor.
   * @param bIncludeDefaultPort if {@code true} then the port part is present in the returned object 
   */
  private String toString( boolean bIncludeDefaultPort ) {
    if( "local".equals( _sConnectionType ) ) {
      return ":local:" + _sRepository;
    } else {
      final StringBuffer buffer = new StringBuffer( 128 );
      buffer
        .append( ':' )
        .append( _sConnectionType )
        .append( ':' )
        .append( _sUser )
        .append( '@' )
        .append( _sHost )
        .append( ':' );

      boolean bPortAdded = false;
      if( _port != _UNDEFINED_PORT ) {
        if( bIncludeDefaultPort || _port != getDefaultPort() ) {
          buffer.append( _port );
          bPortAdded = true;
        }
      } else if( bIncludeDefaultPort ) {
        buffer.append( getDefaultPort() );
        bPortAdded = true;
      }
      // A ':' separates port and path only when the path does not begin with '/', for example
      // ":ext:u@h:2222:C:/cvs".
      if( bPortAdded && !_sRepository.startsWith( "/" ) ) {
        buffer.append( ':' );
      }
      buffer.append( _sRepository );
      return buffer.toString();
    }
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == this ) {
      return true;
    } else if( !( obj instanceof CVSRoot ) ) {
      return false;
    } else {
      final CVSRoot root = (CVSRoot)obj;

      // The user and password are not compared. Ports go through getPort, so an undefined port
      // equals an explicit default port.
      if( !UObject.equals( _sConnectionType, root.getConnectionType() ) ||
          !UObject.equals( _sHost, root.getHost() ) ||
          getPort() != root.getPort() ||
          !UObject.equals( _sRepository, root.getRepository() ) ) {
        return false;
      }

      return true;
    }
  }

  /**
   * A "full" equality checking also takes the user name into account.
   * Use this method to compare if the CVS roots refer to different repositories, or their
   * user names were changed.
   * 
   * @param obj the object to compare with.
   * @return <code>true</code> if both objects are fully equal, <code>false</code> otherwise.
   */
  public boolean equalsFull( Object obj ) {
    if( obj == this ) {
      return true;
    }
    if( !( obj instanceof CVSRoot ) ) {
      return false;
    }

    if( !equals( obj ) ) {
      return false;
    }
    final CVSRoot root = (CVSRoot)obj;
    return UObject.equals( root.getUser(), _sUser );
  }

  @Override
  public int hashCode() {
    // Built from toString(false), which includes the user and omits a default port.
    return toString().hashCode();
  }

  /**
   * Checks whether the port used to connect to the repository is the same as
   * the default port for the selected protocol.
   * @return <code>true</code> if the default port is used, <code>false</code> otherwise.
   */
  public boolean usesDefaultPort() {
    final int currentPort = getPort();
    if( currentPort == getDefaultPort() ) {
      return true;
    } else {
      return false;
    }
  }
  
  public boolean isPServer() {
    return "pserver".equals( _sConnectionType );
  }
  
  public boolean isLocal() {
    return "local".equals( _sConnectionType );
  }
  
  private int getDefaultPort() {
    int port = _UNDEFINED_PORT;
    // "ext" and "server" default to 22. Every other type, including "pserver" and "local",
    // defaults to 2401.
    if( "ext".equals( _sConnectionType ) || "server".equals( _sConnectionType ) ) {
      port = 22;
    } else {
      port = 2401;
    }
    return port;
  }
  
  /**
   * Checked in array order by getValue, so the longer name takes precedence when both are present.
   */
  private static final String[] CVSNT_USERNAME_PROPNAMES = { "username", "user" };
  private static final String[] CVSNT_PASSWORD_PROPNAMES = { "password", "pass" };
  private static final String[] CVSNT_HOST_PROPNAMES = { "hostname", "host" };
  private static final String[] CVSNT_PORT_PROPNAMES = { "port" };

  /**
   * Matches {@code [:type[;properties]:][user[:password]@][host[:port]][:]path}.
   */
  private static final Pattern CVS_URL_REGEX =
      Pattern.compile( "^(:(([a-z]+)(;[^:]+)?):)?" +
          "(((([^:@/]*))(:([^:@/]*))?)@)?" +
          "(([^:@/]{2,})(:([0-9]+))?)?+:?" +
          "(([a-zA-Z]:)?[^:]+)$" );
}
