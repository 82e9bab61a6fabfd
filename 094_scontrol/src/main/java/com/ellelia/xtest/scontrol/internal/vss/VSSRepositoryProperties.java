/*
 * Stores the settings for one VSS repository: the SourceSafe directory (SSDIR), the repository
 * root and a lookup flag. Values come in through a constructor or load(Properties) and go out
 * through toProperties, using the ssdir, projpath and lookup keys. equalsRepository treats SSDIR
 * alone as the repository identity, while equals and hashCode also include the root. getIniMapping
 * passes SSDIR to a per-instance VSSIniMappingAccesor, which rereads the INI files only when their
 * modification times change.
 */
package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

/**
 * SourceSafe property store.
 */
public class VSSRepositoryProperties implements IRepositoryProperties, Serializable {

  private static final long serialVersionUID = 1L;

  private String _sSSDIR = null;
  private String _sVSSRepositoryRoot = null; // Repository root where local projects are checkedout
                                             // to
  private boolean _bEnableLookup = true;

  // cached properties
  private final VSSIniFile.VSSIniMappingAccesor _mappingAccesor = new VSSIniFile.VSSIniMappingAccesor();

  static final String SSDIR = "ssdir"; //$NON-NLS-1$
  static final String PROJPATH = "projpath"; //$NON-NLS-1$
  static final String LOOKUP = "lookup"; //$NON-NLS-1$

  /**
   * Constructor.
   */
  public VSSRepositoryProperties( String sSsdir ) {
    _sSSDIR = sSsdir;
    // Without an explicit root, the whole repository "$/" is used; load applies the same default
    // when projpath is missing.
    _sVSSRepositoryRoot = IVSSConsts.REPOSITORY_PREFIX;
  }

  /**
   * Constructor allowing to specify non-null and non-empty SSDIR path.
   */
  public VSSRepositoryProperties( String sSSDIR, String sRepositoryRoot ) {
    // Lookup defaults to enabled, which matches the default used by load.
    this( sSSDIR, sRepositoryRoot, true );
  }

  /**
   * Constructor allowing to specify non-null and non-empty SSDIR path.
   */
  public VSSRepositoryProperties( String sSSDIR, String sRepositoryRoot, boolean bLookupEnabled ) {
    _sSSDIR = sSSDIR;
    _sVSSRepositoryRoot = sRepositoryRoot; // Repository root where local projects are checkedout
                                           // to
    _bEnableLookup = bLookupEnabled;
  }

  @Override
  public String getVendorId() {
    return "vss"; //$NON-NLS-1$
  }

  @Override
  public boolean equalsRepository( IRepositoryProperties properties ) {
    return equalsRepository( properties, RepositoryComparison.Full );
  }

  @Override
  public boolean equalsRepository(IRepositoryProperties repositoryProperties, RepositoryComparison comparison) {
    
    // Only SSDIR is compared, ignoring case. The comparison mode and the repository root play no
    // part, so two instances with different projpath values still count as the same repository.
    if( !(repositoryProperties instanceof VSSRepositoryProperties) ) {
      return false;
    }
    VSSRepositoryProperties prop = (VSSRepositoryProperties)repositoryProperties;
    return UString.equalsIgnoreCase( _sSSDIR, prop.getSSDIR() );
  }
  
  @Override
  public boolean equals( Object other ) {
    if( !(other instanceof VSSRepositoryProperties) ) {
      return false;
    }
    VSSRepositoryProperties prop = (VSSRepositoryProperties)other;
    // Both fields compare ignoring case, and hashCode folds case the same way, so equal objects
    // get equal hash codes.
    if( UString.equalsIgnoreCase( _sSSDIR, prop.getSSDIR() )
        && UString.equalsIgnoreCase( _sVSSRepositoryRoot, prop.getRepositoryRoot() ) ) {
      return true;
    }
    return false;
  }

  public String format( IRepositoryCredentials credentials ) {
    if( credentials instanceof VSSRepositoryCredentials ) {
      // For example, root "$/proj", SSDIR "C:\vss" and user "tester" give "$/proj -sC:\vss
      // -Ytester". Other credential types, or null, drop the -Y part.
      return _sVSSRepositoryRoot + " -s" + _sSSDIR + " -Y" + ( (VSSRepositoryCredentials)credentials ).getUser(); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return _sVSSRepositoryRoot + " -s" + _sSSDIR; //$NON-NLS-1$
  }

  @Override
  public int hashCode() {
    // A null field contributes 0.
    return 31 * caseInsensitiveHash( _sSSDIR ) + caseInsensitiveHash( _sVSSRepositoryRoot );
  }

  private static int caseInsensitiveHash( String s ) {
    if( s == null ) {
      return 0;
    }
    int h = 0;
    for( int i = 0; i < s.length(); i++ ) {
      // Upper-casing and then lower-casing each char mirrors the per-character folding of
      // String.equalsIgnoreCase, so "AB" and "ab" both give 31*97+98 = 3105.
      h = 31 * h + Character.toLowerCase( Character.toUpperCase( s.charAt( i ) ) );
    }
    return h;
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer( "SSDIR=" ); //$NON-NLS-1$
    buffer.append( _sSSDIR );
    buffer.append( " RepositoryRoot=" ); //$NON-NLS-1$
    buffer.append( _sVSSRepositoryRoot );
    return buffer.toString();
  }

  public void load( Properties properties ) throws IllegalArgumentException {
    // SSDIR is passed as the required key, and projpath and lookup as the optional ones.
    SourceControlUtil.verifyProperties(
        properties,
        new String[] { SSDIR },
        new String[] { PROJPATH, LOOKUP } );
    _sSSDIR = properties.getProperty( SSDIR );
    _sVSSRepositoryRoot = properties.getProperty( PROJPATH );
    if( _sVSSRepositoryRoot == null ) {
      _sVSSRepositoryRoot = IVSSConsts.REPOSITORY_PREFIX;
    }
    try
    {
      // Boolean.valueOf yields true only for "true" in any letter case, so a value such as "yes"
      // disables lookup, while a missing key falls back to "true".
      _bEnableLookup = Boolean.valueOf( properties.getProperty( LOOKUP, "true" ) ).booleanValue(); //$NON-NLS-1$
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e.getMessage() );
      _bEnableLookup = true;
    }
  }

  public Properties toProperties() {
    return toProperties( ExportOptions.Full );
  }
  
  /**
   * The options argument is not consulted. A null SSDIR or root is left out, but lookup is always
   * written.
   */
  public Properties toProperties(ExportOptions options) {
    Properties props = new Properties();
    if( _sSSDIR != null )
      props.setProperty( SSDIR, _sSSDIR );
    if( _sVSSRepositoryRoot != null )
      props.setProperty( PROJPATH, _sVSSRepositoryRoot );
    props.setProperty( LOOKUP, String.valueOf( _bEnableLookup ) );
    return props;
  }

  public String getSSDIR() {
    return _sSSDIR;
  }

  public String getRepositoryRoot() {
    return _sVSSRepositoryRoot;
  }

  /**
   * Returns the absolute path of srcsafe.ini inside SSDIR, or null when SSDIR is unset or the file
   * does not exist.
   */
  public String getVssIniFile() {
    if( _sSSDIR == null ) {
      return null;
    }
    File iniFile = new File( _sSSDIR, "srcsafe.ini" ); //$NON-NLS-1$
    return iniFile.exists() ? iniFile.getAbsolutePath() : null;
  }

  /**
   * Returns <b>true</b> if lookups are enabled.
   */
  public boolean isLookupEnabled() {
    return _bEnableLookup;
  }

  public void setLookupEnabled( boolean bEnabled ) {
    _bEnableLookup = bEnabled;
  }

  /**
   * The result is null when srcsafe.ini, the users file or the user's configuration file cannot be
   * read or names no entry. Otherwise its keys are lowercased local working directories and its
   * values are repository section names starting with "$/".
   */
  public Map getIniMapping( String sUserName ) {
    return _mappingAccesor.getMapping( sUserName, getSSDIR() );
  }

}
