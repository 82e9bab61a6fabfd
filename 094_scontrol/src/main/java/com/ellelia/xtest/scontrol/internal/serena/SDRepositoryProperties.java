/*
 * Describes one Serena repository connection by host, database name, database connection and
 * server locale, together with user workset mappings and an auto-id flag. Values come from a
 * constructor or from load(Properties), and toProperties writes the same keys back.
 * equalsRepository matches the repository itself, comparing hosts with SourceControlUtil and
 * leaving out the locale. equals and hashCode instead work on case-insensitive text and also
 * require the same server locale. getLocale maps the server locale string to a Java Locale once
 * and caches it.
 */
package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Wraps Serena repository properties.
 */
public final class SDRepositoryProperties implements IRepositoryProperties, Serializable {

  public SDRepositoryProperties( String sHost, String sDbName, String sDbConnection ) {
    this( sHost, sDbName, sDbConnection, null );
  }

  public SDRepositoryProperties( String sHost, String sDbName, String sDbConnection, String sServerLocale ) {
    _sHost = sHost;
    _sDbName = sDbName;
    _sDbConnection = sDbConnection;
    // A blank or null server locale falls back to the JVM default locale string, e.g. "en_US".
    _sServerLocale = UString.isEmptyTrimmed( sServerLocale ) ? Locale.getDefault().toString() : sServerLocale;
  }

  /**
   * Retrieve the name of the host.
   */
  public String getHost() {
    return _sHost;
  }

  /**
   * Retrieve the name of the database.
   */
  public String getDbName() {
    return _sDbName;
  }

  /**
   * Retrieve the database connection.
   */
  public String getDbConnection() {
    return _sDbConnection;
  }

  public String getServerLocale() {
    return _sServerLocale;
  }

  /**
   * Lazily resolves and caches the Java locale. An exact id match wins at once; otherwise the
   * longest available id starting with the server locale is kept. The loop stops at the first such
   * candidate that has a country, so for "de" a "de_AT" met before "de" is chosen. With no match
   * at all, the JVM default is used.
   */
  public synchronized Locale getLocale() {

    if( _locale != null)
      return _locale;

    // enumerate the available Java locales and match the server locale with the most appropriated
    // Java locale
    Locale[] aLocales = Locale.getAvailableLocales();
    for( Locale aLocale : aLocales ) {
      String sLocaleId = aLocale.toString();
      if( sLocaleId.equals( _sServerLocale ) ) {
        _locale = aLocale;
        break;
      }
      if( sLocaleId.startsWith( _sServerLocale ) )
        if( _locale == null || _locale.toString().length() < sLocaleId.length() ) {
          _locale = aLocale;
          if( UString.isNonEmpty( _locale.getCountry() ) )
            break;
        }
    }
    if( _locale == null )
      _locale = Locale.getDefault();

    return _locale;
  }

  public boolean isAutoIdGeneration() {
    return _bAutoIdGeneration;
  }

  public void setAutoIdGeneration( boolean bAutoIdGeneration ) {
    _bAutoIdGeneration = bAutoIdGeneration;
  }

  @Override
  public String getVendorId() {
    return "serena";
  }

  @Override
  public boolean equalsRepository( IRepositoryProperties properties ) {
    return equalsRepository( properties, RepositoryComparison.Full );
  }

  @Override
  public boolean equalsRepository( IRepositoryProperties repositoryProperties, RepositoryComparison comparison ) {

    if( !(repositoryProperties instanceof SDRepositoryProperties) ) {
      return false;
    }

    SDRepositoryProperties properties = (SDRepositoryProperties)repositoryProperties;

    if( !getDbName().equalsIgnoreCase( properties.getDbName() ) ) {
      return false;
    }
    if( !getDbConnection().equalsIgnoreCase( properties.getDbConnection() ) ) {
      return false;
    }
    if( !SourceControlUtil.compareHostNames( getHost(), properties.getHost() ) ) {
      return false;
    }
    return true;
  }

  @Override
  public String format( IRepositoryCredentials credentials ) {
    // Credentials are not used; the result is toString(), i.e. host:dbname@dbconn.
    return toString();
  }

  @Override
  public void load( Properties properties ) throws IllegalArgumentException {

    // The required keys are checked before any field is overwritten.
    SourceControlUtil.verifyProperties( properties, "host", DBCONN, DBNAME );

    _sHost = properties.getProperty( "host" );
    _sDbConnection = properties.getProperty( DBCONN );
    _sDbName = properties.getProperty( DBNAME );
    // Unlike the constructor, only a missing key falls back to the default locale; a blank value
    // is kept as it is.
    _sServerLocale = properties.getProperty( SERVER_LOCALE , Locale.getDefault().toString());

    _userWorksetMappings.load( properties );
  }

  @Override
  public Properties toProperties() {
    return toProperties( ExportOptions.Full );
  }

  @Override
  public Properties toProperties( ExportOptions options ) {
    Properties properties = new Properties();
    properties.setProperty( "host", _sHost );
    properties.setProperty( DBNAME, _sDbName );
    properties.setProperty( DBCONN, _sDbConnection );
    properties.setProperty( SERVER_LOCALE, _sServerLocale );
    // User workset mappings are exported only with Full options; other options write just the four
    // connection keys.
    if( options == ExportOptions.Full ) {
      _userWorksetMappings.store( properties );
    }
    return properties;
  }

  public WorksetMappings getUserMappings() {
    return _userWorksetMappings;
  }

  /**
   * Mappings are added to the existing final WorksetMappings object rather than replacing it.
   */
  public void setUserMappings( List mappings ) {
    _userWorksetMappings.addMappings( mappings );
  }

  /**
   * Provides a hash code based on the representative string.
   */
  @Override
  public int hashCode() {
    // Built from host, database and connection, lowercased, so objects that pass the
    // case-insensitive checks in equals share a hash. The locale is left out, which can only cause
    // hash collisions.
    String sValue = toString().toLowerCase();
    return sValue.hashCode();
  }

  /**
   * Verifies if the given object is SDRepositoryProperties carrying same repository properties.
   */
  @Override
  public boolean equals( Object object ) {
    if( !(object instanceof SDRepositoryProperties) ) {
      return false;
    }

    SDRepositoryProperties props = (SDRepositoryProperties)object;

    // The host is compared as plain text here, whereas equalsRepository uses
    // SourceControlUtil.compareHostNames and ignores the locale.
    if( !getHost().equalsIgnoreCase( props.getHost() ) ) {
      return false;
    }

    if( !getDbConnection().equalsIgnoreCase( props.getDbConnection() ) ) {
      return false;
    }

    if( !getDbName().equalsIgnoreCase( props.getDbName() ) ) {
      return false;
    }

    if( !getServerLocale().equals(props.getServerLocale()) ) {
      return false;
    }

    return true;
  }

  @Override
  public String toString() {
    return _sHost + ':' + _sDbName + '@' + _sDbConnection;
  }

  private String _sHost = null;
  private String _sDbName = null;
  private String _sDbConnection = null;
  private String _sServerLocale = null;
  private Locale _locale = null;
  /**
   * Not exported by toProperties and not part of equality.
   */
  private boolean _bAutoIdGeneration = false;
  private final WorksetMappings _userWorksetMappings = new WorksetMappings();

  static final String DBNAME = "dbname";
  static final String DBCONN = "dbconn";
  static final String SERVER_LOCALE = "server-locale";

}
